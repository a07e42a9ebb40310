/*
 * Reports a payment outcome, passing the order ID and a message.
 */
package com.lormeno.sdk.sdk.callback

interface OnPaymentIAPCallback {
    fun onPaymentSuccessful(orderID:String,message:String)
    fun onPayCancel(orderID:String,message:String)
    fun onPaymentFail(orderID:String, message:String)
}
