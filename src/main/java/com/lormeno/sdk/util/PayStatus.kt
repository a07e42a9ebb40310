/*
 * Integer codes for a payment result: 1 for success, 0 for failure.
 */
package com.lormeno.sdk.util

enum class PayStatus(val status: Int)
{
    PAY_SUCCESS(1),
    PAY_FAIL(0)
}
