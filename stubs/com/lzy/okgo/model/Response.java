// Stand-in for OkGo's Response (OkGo is not served by any registry): the converted body of an
// answer, and the exception when the request failed.
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;
    private final Throwable exception;

    public Response(T body, Throwable exception) {
        this.body = body;
        this.exception = exception;
    }

    // Null when there was no answer or no body.
    public T body() {
        return body;
    }

    // Null unless the request failed with an exception.
    public Throwable getException() {
        return exception;
    }
}
