/*
 * Wraps android.util.Log so that each message is printed only when the value of GameSdk's current
 * logcat level is at least the value of the method's own LogLevel. Each method reads that level
 * through GameSdk.getInstance() at call time, so changing the setting takes effect on the next
 * call.
 */
package com.lormeno.sdk.util

import android.util.Log

import com.lormeno.sdk.sdk.GameSdk
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.LogLevel

class LoggerUtil
{
    companion object
    {
        // The !! throws a NullPointerException if GameSdk.getInstance() or its level is null, so
        // every logging call depends on GameSdk being available.
        fun logDebug(TAG:String,msg:String)
        {
            // Until initSdk sets GameSdk's level it is ERROR, so logging before setup works too.
            if (GameSdk.getInstance()?.currentLogcatLevel!!.value >= LogLevel.DEBUG.value)
            {
                Log.d(TAG,msg)
            }
        }

        fun logError(TAG:String,msg:String)
        {
            if (GameSdk.getInstance()?.currentLogcatLevel!!.value >= LogLevel.ERROR.value)
            {
                Log.e(TAG,msg)
            }
        }

        fun logInfo(TAG:String,msg:String)
        {
            if (GameSdk.getInstance()?.currentLogcatLevel!!.value >= LogLevel.INFO.value)
            {
                Log.i(TAG,msg)
            }
        }

        fun logVerbose(TAG:String,msg:String)
        {
            if (GameSdk.getInstance()?.currentLogcatLevel!!.value >= LogLevel.VERBOSE.value)
            {
                Log.v(TAG,msg)
            }
        }

        fun logWarn(TAG:String,msg:String)
        {
            if (GameSdk.getInstance()?.currentLogcatLevel!!.value >= LogLevel.WARN.value)
            {
                Log.w(TAG,msg)
            }
        }
    }
}
