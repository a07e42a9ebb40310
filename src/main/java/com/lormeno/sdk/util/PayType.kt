/*
 * Pairs each payment channel with the integer code held in type.
 */
package com.lormeno.sdk.util

enum class PayType(val type: Int)
{
    GOOGLE_PAY(30),
    IOS_PAY(8)
}
