/*
 * Contract for a screen: whether it uses EventBus, its layout id, and its data setup.
 */
package com.lormeno.sdk.base

interface UICallback {
    // 是否要使用EventBus.
    fun useEventBus(): Boolean

    // 返回值为xml文件的id，绑定要显示的视图.
    fun getLayoutId(): Int

    // 主要处理一些数据.
    fun initData()
}
