/*
 * Reports a login result as a string payload or failure message.
 */
package com.lormeno.sdk.sdk.callback

interface LoginCallback {

    fun loginSuccess(data:String)

    fun loginFail(message:String)

}
