package dortetro.dortetro.metrifiedanything.sunsetsaucedeer;

import okhttp3.Response;

// 响应结果转换器，通过 okhttp3.Response 数据转换为具体数据类型
public interface ResponseConverter<T> {

    // 将 okhttp3.Response 数据转换为具体数据类型之后返回
    T convertResponse(Response response) throws Throwable;
}
