// Stand-in for OkGo's CacheMode (OkGo is not served by any registry). No cache is kept by this
// stand-in: the mode is only stored, every request goes to the network.
package com.lzy.okgo.cache;

public enum CacheMode {
    REQUEST_FAILED_READ_CACHE
}
