package com.lormeno.sdk.util

import android.util.Log

import com.lormeno.sdk.sdk.GameSdk

/**
 * Each method logs only when the current level's value is at or above its own.
 */
class LoggerUtil
{
    companion object
    {
        fun logDebug(TAG:String,msg:String)
        {
            // The !! throws if GameSdk has no instance or no level, so nothing can be logged
            // before setup.
            if (GameSdk.getInstance()?.currentLogcatLevel!!.level >= LogcatLevel.DEBUG.level)
            {
                Log.d(TAG,msg)
            }
        }

        fun logError(TAG:String,msg:String)
        {
            if (GameSdk.getInstance()?.currentLogcatLevel!!.level >= LogcatLevel.ERROR.level)
            {
                Log.e(TAG,msg)
            }
        }

        fun logInfo(TAG:String,msg:String)
        {
            if (GameSdk.getInstance()?.currentLogcatLevel!!.level >= LogcatLevel.INFO.level)
            {
                Log.i(TAG,msg)
            }
        }

        fun logVerbose(TAG:String,msg:String)
        {
            if (GameSdk.getInstance()?.currentLogcatLevel!!.level >= LogcatLevel.VERBOSE.level)
            {
                Log.v(TAG,msg)
            }
        }

        fun logWarn(TAG:String,msg:String)
        {
            if (GameSdk.getInstance()?.currentLogcatLevel!!.level >= LogcatLevel.WARN.level)
            {
                Log.w(TAG,msg)
            }
        }
    }
}
