package com.lormeno.sdk.util

/**
 * 签名类型
 */
enum class SignatureType(val type: String) {
    /**
     * 普通商品签名类型
     */
    CommonGoods("SIGNATURE-V3"),

    /**
     * 订阅商品签名类型
     */
    SubscriptionGoods("SUBSCRIPTIONS-V3")
}
