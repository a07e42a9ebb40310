// Stand-in for OkGo's HttpHeaders (OkGo is not served by any registry): a plain name -> value map.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaders {

    public static final String HEAD_KEY_CONTENT_TYPE = "Content-Type";

    private final Map<String, String> headers = new LinkedHashMap<>();

    public void put(String key, String value) {
        headers.put(key, value);
    }

    // The headers in the order they were put.
    public Map<String, String> getHeaders() {
        return headers;
    }
}
