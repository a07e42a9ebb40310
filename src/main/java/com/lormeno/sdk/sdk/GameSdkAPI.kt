/*
 * Public facade for the game: every method forwards to the GameSdk singleton and holds no state of
 * its own. Only logout switches threads: it runs on the activity's UI thread because it shows a
 * dialog and removes the float ball. The host must call initSdk first and forward its activity's
 * lifecycle and permission results here, since GameSdk depends on the activity and callback set
 * there.
 */
package com.lormeno.sdk.sdk

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import com.lormeno.sdk.sdk.bean.GameSdkOderInfo
import com.lormeno.sdk.sdk.bean.GameSdkUserInfo
import com.lormeno.sdk.sdk.callback.LoginCallback
import com.lormeno.sdk.sdk.callback.OnPaymentIAPCallback
import com.lormeno.sdk.util.AFEventType

class GameSdkAPI {


    companion object {
        /**
         * Same lazy pattern as GameSdk: created on first call, with a second check inside a lock
         * on the class.
         */
        fun getInstance(): GameSdkAPI? {
            if (mInstance == null) {
                synchronized(GameSdkAPI::class.java) {
                    if (mInstance == null) {
                        mInstance = GameSdkAPI()
                    }
                }
            }
            return mInstance
        }

        private var mInstance: GameSdkAPI? = null
    }

    fun exit(activity: Activity) {
        GameSdk.getInstance()?.sdkExit(activity)
    }

    /**
     * Must come before pay, trackAFEvent, logout or switchAccount, which use the activity stored
     * here.
     */
    fun initSdk(activity: Activity, loginCallback: LoginCallback) {
        GameSdk.getInstance()?.initSdk(activity, loginCallback)
    }

    fun logout(activity: Activity) {
        // Posted to the UI thread so logout can safely be called from any thread.
        activity.runOnUiThread {
            GameSdk.getInstance()?.sdkLogout(activity)
        }
    }

    fun onActivityResult(
        requestCode: Int,
        permission: Array<String>,
        grantResults: IntArray
    ) {
        // Forwards to a GameSdk hook whose body is empty.
        GameSdk.getInstance()?.onActivityResult(requestCode, permission, grantResults)
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        GameSdk.getInstance()?.onConfigurationChanged(newConfig)
    }

    fun onDestroy() {
        GameSdk.getInstance()?.onDestroy()
    }

    fun onNewIntent(newIntent: Intent) {
        GameSdk.getInstance()?.onNewIntent(newIntent)
    }

    fun onPause() {
        GameSdk.getInstance()?.onPause()
    }

    fun onRestart() {
        GameSdk.getInstance()?.onRestart()
    }

    fun onResume() {
        GameSdk.getInstance()?.onResume()
    }

    fun onSaveInstanceState(bundle: Bundle) {
        GameSdk.getInstance()?.onSaveInstanceState(bundle)
    }

    fun onStart() {
        GameSdk.getInstance()?.onStart()
    }

    fun onStop() {
        GameSdk.getInstance()?.onStop()
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        GameSdk.getInstance()?.onWindowFocusChanged(hasFocus)
    }

    fun pay(
        gameSdkOderInfo: GameSdkOderInfo,
        gameSdkUserInfo: GameSdkUserInfo,
        onPaymentIAPCallback: OnPaymentIAPCallback
    ) {
        // Forwards the order, user and callback unchanged; GameSdk passes them to GooglePayManager
        // with the activity saved at initSdk.
        GameSdk.getInstance()?.sdkPay(gameSdkOderInfo, gameSdkUserInfo, onPaymentIAPCallback)
    }

    fun requestPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Grants lead GameSdk to show the login dialog; denials show an alert listing the
        // permissions passed here.
        GameSdk.getInstance()?.requestPermissionResult(requestCode,permissions,grantResults)

    }

    fun switchAccount() {
        // Kills the process after relaunching, so code after this call may never run.
        GameSdk.getInstance()?.switchAccount()
    }

    fun trackAFEvent(type:AFEventType,map: Map<String, Any>?)
    {
        GameSdk.getInstance()?.trackAFEvent(type,map)
    }

}
