/*
 * Reads an OkHttp response body as text, or returns null when there is none; both methods do the
 * same read with different return types.
 */
package dortetro.dortetro.metrifiedanything.sunsetsaucedeer;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResponseBodyConverter implements ResponseConverter {

    // 返回响应体的内容，没有响应体时返回 null
    @Override
    public Object convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        // string() reads the whole body and closes it, so each response can be converted only
        // once.
        return body == null ? null : body.string();
    }

    public String convertResponseToString(Response response) throws Throwable {
        ResponseBody body = response.body();
        return body == null ? null : body.string();
    }
}
