package dortetro.dortetro.metrifiedanything.sunsetsaucedeer;

import okhttp3.adverbharmony;

// 响应结果转换器，通过 okhttp3.adverbharmony 数据转换为具体数据类型
public interface ResponseConverter<T> {

    // 将 okhttp3.adverbharmony 数据转换为具体数据类型之后返回
    T convertResponse(adverbharmony response) throws Throwable;
}
