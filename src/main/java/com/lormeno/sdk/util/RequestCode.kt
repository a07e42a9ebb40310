/*
 * Labels each request so ResponseEvent subscribers can tell which call a reply answers.
 */
package com.lormeno.sdk.util

enum class RequestCode
{
    REGISTER,
    LOGIN,
    TOURIST_LOGIN,
    SEND_EMAIL,
    SET_NEW_PASSWORD,
    BIND_EMAIL,
    CHANGE_PASSWORD,
    CREATE_PURCHASE_ODER,
    SYNCHRONIZATION_ODER,
    CHECK_GOOGLE_ODER_VERIFY,
}
