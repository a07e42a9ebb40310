/*
 * Maps each event constant to the string held in typeValue. The value often differs from the
 * constant name, so any matching must use typeValue.
 */
package com.lormeno.sdk.util

/**
 * 类型说明：AFEventType
 */
 enum class AFEventType(val typeValue: String) {


    //AF事件类型Start↓
    AF_CREATE_ROLE("af_create_role"),
    /**
     * The name uses LST while typeValue reads 1stpaygift, so a match by name and a match by value
     * will not agree.
     */
    AF_LST_PAY_GIFT_GET("af_1stpaygift_get"),
    AF_TUTORIAL_COMPLETION("af_tutorial_completion"),
    AF_PURCHASE("af_purchase"),
    /**
     * typeValue holds the non-ASCII multiplication sign ×, not the letter x, so string comparisons
     * need that exact character.
     */
    AF_PURCHASE_X2("af_purchase×2"),
    AF_PAY_099("af_pay_099"),
    AF_PAY_199("af_pay_199"),
    AF_PAY_299("af_pay_299"),
    AF_PAY_499("af_pay_499"),
    AF_PAY_999("af_pay_999"),
    AF_PAY_1299("af_pay_1299"),
    AF_PAY_1499("af_pay_1499"),
    AF_PAY_1999("af_pay_1999"),
    AF_PAY_2999("af_pay_2999"),
    AF_PAY_4999("af_pay_4999"),
    AF_PAY_9999("af_pay_9999"),
    AF_PAY_19999("af_pay_19999")
    //AF事件类型End↑
}
