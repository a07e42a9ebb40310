// Stand-in for OkGo's PostRequest (OkGo is not served by any registry): a form-encoded POST
// sent with okhttp on a background thread; the result goes to a StringCallback on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import dortetro.dortetro.metrifiedanything.sunsetsaucedeer.ResponseBodyConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostRequest<T> {

    private final String url;
    private Object tag;
    private final Map<String, List<String>> params = new LinkedHashMap<>();

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    // replace true drops earlier values for the key; false adds another value.
    public PostRequest<T> params(String key, String value, boolean replace) {
        List<String> values = params.get(key);
        if (values == null || replace) {
            values = new ArrayList<>();
            params.put(key, values);
        }
        values.add(value);
        return this;
    }

    public PostRequest<T> params(String key, int value, boolean replace) {
        return params(key, String.valueOf(value), replace);
    }

    public PostRequest<T> params(String key, long value, boolean replace) {
        return params(key, String.valueOf(value), replace);
    }

    public PostRequest<T> params(String key, float value, boolean replace) {
        return params(key, String.valueOf(value), replace);
    }

    public PostRequest<T> params(String key, double value, boolean replace) {
        return params(key, String.valueOf(value), replace);
    }

    public void execute(final StringCallback callback) {
        OkGo okGo = OkGo.getInstance();
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            for (String value : entry.getValue()) {
                form.add(entry.getKey(), value == null ? "" : value);
            }
        }
        Request.Builder builder = new Request.Builder().url(url).tag(tag).post(form.build());
        for (Map.Entry<String, String> header : okGo.getCommonHeaders().getHeaders().entrySet()) {
            // The body is a form, so its own Content-Type (application/x-www-form-urlencoded)
            // is sent; a common Content-Type header (HttpUtil sets application/json) is left out.
            if (HttpHeaders.HEAD_KEY_CONTENT_TYPE.equalsIgnoreCase(header.getKey())) {
                continue;
            }
            builder.addHeader(header.getKey(), header.getValue());
        }
        final Request request = builder.build();
        final okhttp3.OkHttpClient client = okGo.getOkHttpClient();
        final int retryCount = okGo.getRetryCount();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String body = null;
                for (int attempt = 0; attempt <= retryCount; attempt++) {
                    try (okhttp3.Response response = client.newCall(request).execute()) {
                        body = new ResponseBodyConverter().convertResponseToString(response);
                        success = response.isSuccessful();
                        break;
                    } catch (IOException e) {
                        // tried again, up to retryCount more times
                    } catch (Throwable t) {
                        break;
                    }
                }
                // Every failure, including one that still fails after all retries, goes straight
                // to onError. This stub keeps no cache, whereas OkGo in REQUEST_FAILED_READ_CACHE
                // mode would first try a cached answer.
                final boolean ok = success;
                final Response<String> result = new Response<>(body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(result);
                        }
                        callback.onFinish();
                    }
                });
            }
        }).start();
    }
}
