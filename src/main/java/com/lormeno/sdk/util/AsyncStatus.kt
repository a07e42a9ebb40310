package com.lormeno.sdk.util

//数据上报状态信息
 enum class AsyncStatus(val status:Int) {
     // 上报成功
     ASYNC_SUCCESS(0),

     // 上报失败
     ASYNC_FAIL(1)
}
