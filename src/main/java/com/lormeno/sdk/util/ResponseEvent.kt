/*
 * EventBus payload for one request outcome: isRequestSuccess is false for network or parse
 * failures, while status holds the server's own flag.
 */
package com.lormeno.sdk.util

class ResponseEvent(
    var isRequestSuccess:Boolean,
    var requestCode: RequestCode,
    var status:Boolean,
    var data:String,
    var message: String
){}
