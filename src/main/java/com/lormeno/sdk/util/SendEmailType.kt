/*
 * Integer code telling which purpose an email request serves.
 */
package com.lormeno.sdk.util

enum class SendEmailType(val type: Int)
{
    BIND_EMAIL(2),
    FIND_PASSWORD(4)
}
