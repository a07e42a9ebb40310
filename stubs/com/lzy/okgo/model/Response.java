// Stand-in for OkGo's Response (OkGo is not served by any registry): the converted body of an
// answer.
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;

    public Response(T body) {
        this.body = body;
    }

    // Null when there was no answer or no body.
    public T body() {
        return body;
    }
}
