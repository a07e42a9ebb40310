// Stand-in for OkGo's StringCallback (OkGo is not served by any registry): what
// PostRequest.execute reports to, always on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {

    // An HTTP 2xx answer, body as text.
    public abstract void onSuccess(Response<String> response);

    // A non-2xx answer (body as text, may be null) or a failure (body null).
    public void onError(Response<String> response) {
    }

    // Called after onSuccess or onError.
    public void onFinish() {
    }
}
