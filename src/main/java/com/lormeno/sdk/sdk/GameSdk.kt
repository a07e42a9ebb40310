/*
 * Keeps one process-wide SDK state: the host activity, the login callback and a lazily built login
 * dialog. initSdk must run before anything else, because it sets the lateinit activity and
 * callback that payment, tracking, account switching and showLoginDialog read. It starts AppsFlyer
 * tracking and sets up the HTTP client. It then shows the login dialog at once only when the
 * permission check returns true; otherwise the dialog waits until requestPermissionResult reports
 * a grant. Logout clears the saved userId and reopens the dialog, and onDestroy dismisses the
 * dialog and removes the float ball.
 */
package com.lormeno.sdk.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import com.appsflyer.AppsFlyerLib
import com.lormeno.sdk.R
import com.lormeno.sdk.sdk.bean.GameSdkOderInfo
import com.lormeno.sdk.sdk.bean.GameSdkUserInfo
import com.lormeno.sdk.sdk.callback.LoginCallback
import com.lormeno.sdk.sdk.callback.OnPaymentIAPCallback
import com.lormeno.sdk.ui.view.FloatBall
import com.lormeno.sdk.ui.view.LoginDialog
import com.lormeno.sdk.util.AFEventType
import com.lormeno.sdk.util.EquipmentUtil
import com.lormeno.sdk.util.GooglePayManager
import com.lormeno.sdk.util.HttpUtil
import com.lormeno.sdk.util.LoggerUtil
import com.lormeno.sdk.util.PermissionRequestUtil
import com.lormeno.sdk.util.SharedPref
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.LogLevel

class GameSdk {

    private val TAG = GameSdk::class.java.simpleName
    private var loginDialog: LoginDialog? = null
    /**
     * Set only by initSdk; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity
    /**
     * Also lateinit, so getLoginCallBack throws if called before initSdk.
     */
    lateinit var loginCallback: LoginCallback
    /**
     * Stays 0 and is the request code handed to the permission check in initSdk.
     */
    private var requestCode: Int = 0
    /**
     * Reset to ERROR again by every initSdk call.
     */
    var currentLogcatLevel: LogLevel = LogLevel.ERROR

    companion object {
        /**
         * Creates the shared instance on first call, checking again inside a lock on the class. It
         * returns that same instance afterwards.
         */
        fun getInstance(): GameSdk? {
            if (mInstance == null) {
                synchronized(GameSdk::class.java) {
                    if (mInstance == null) {
                        mInstance = GameSdk()
                    }
                }
            }
            return mInstance
        }

        private var mInstance: GameSdk? = null
    }

    /**
     * The Android id is handed to AppsFlyer before startTracking, using the tracking key read from
     * a string resource.
     */
    private fun initAF() {
        LoggerUtil.logError(TAG,"AndroidId: ${EquipmentUtil.getAndroidId(mActivity)}")
        LoggerUtil.logError(TAG,"AppsFlyerKey: ${mActivity.resources.getString(R.string.appflyerKey)}")
        AppsFlyerLib.getInstance()
            .setAndroidIdData(EquipmentUtil.getAndroidId(mActivity))
        AppsFlyerLib.getInstance().startTracking(mActivity, mActivity.resources.getString(R.string.appflyerKey))
    }

    /**
     * Relaunches the package's launch activity with CLEAR_TOP and then kills this process. The
     * game restarts from its entry activity and all in-memory state, including this singleton, is
     * lost.
     */
    fun changeAccount() {
        val intent: Intent? =
            mActivity.packageManager.getLaunchIntentForPackage(mActivity.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mActivity.startActivity(intent)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    fun getLoginCallBack(): LoginCallback {
        return loginCallback
    }

    fun initSdk(activity: Activity, callback: LoginCallback) {
        this.mActivity = activity
        this.loginCallback = callback
        currentLogcatLevel = LogLevel.ERROR;
        initAF()
        HttpUtil.getInstance()?.initOkGo(activity.application)

        // The `!!` throws if PermissionRequestUtil.getInstance() returns null. A false result
        // leaves the dialog unshown until requestPermissionResult calls back with a grant.
        if(PermissionRequestUtil.getInstance()?.checkNotAllowPermission(this.mActivity,permissions,requestCode)!!){
            showLoginDialog()
        }
    }

    /**
     * Initialised at construction, so it is ready before initSdk reads it.
     */
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )

    fun onActivityResult(requestCode: Int, permission: Array<String>, grantResults: IntArray) {

    }

    fun onConfigurationChanged(newConfig: Configuration) {

    }

    /**
     * Clearing loginDialog makes the next showLoginDialog build a fresh dialog on the current
     * mActivity.
     */
    fun onDestroy() {

        LoggerUtil.logError(TAG,"sdk destroy")
        loginDialog?.dismiss()
        loginDialog = null
        FloatBall.instance?.removeFloatBall()

    }

    fun onNewIntent(newIntent: Intent) {

    }

    fun onPause() {

    }

    fun onRestart() {

    }

    fun onResume() {

    }

    fun onSaveInstanceState(bundle: Bundle) {

    }

    fun onStart() {

    }

    fun onStop() {

    }

    fun onWindowFocusChanged(hasFocus: Boolean) {

    }

    fun requestPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        // Inside this listener, `permissions` is the method parameter, which shadows the class
        // array. `requestCode` is the listener's own argument.
        PermissionRequestUtil.getInstance()?.solvePermissionRequestResult(requestCode,grantResults,object :
            PermissionRequestUtil.PermissionRequestListener {
            override fun onPermissionResult(requestCode: Int, permissionGranted: Boolean) {
                if (permissionGranted) { // 权限授予成功，可以继续操作
                    showLoginDialog()
                } else { // 权限未授予，可以提示用户或者跳转到应用程序设置页面
                    PermissionRequestUtil.getInstance()?.showAlertDialog(mActivity,permissions,requestCode)
                }
            }
        })

    }

    /**
     * Only finishes the given activity; the dialog, float ball and process are left as they are.
     */
    fun sdkExit(activity: Activity) {
        activity.finish()

    }


    /**
     * Forgets the saved user, so the login dialog shown again does not log in automatically.
     */
    fun sdkLogout(activity: Activity) {
        // A delegated local, so assigning to it goes through SharedPref's setter for key "userId"
        // rather than a plain variable.
        var userId: String by SharedPref(activity, "userId", "")
        userId = ""
        FloatBall.instance?.removeFloatBall()
        showLoginDialog()
    }

    fun sdkPay(
        gameSdkOderInfo: GameSdkOderInfo,
        gameSdkUserInfo: GameSdkUserInfo,
        callback: OnPaymentIAPCallback
    ) {

        // Uses mActivity from initSdk, not a caller-supplied activity.
        GooglePayManager.instance?.initPayData(mActivity,gameSdkOderInfo,gameSdkUserInfo,callback)

    }


    fun showFloatBall(activity: Activity) {

        FloatBall.instance?.createFloatBall(activity)

    }

    /**
     * Reuses one dialog, built on the first call. It stays tied to the activity current at that
     * time until onDestroy clears it, and show is skipped while it is already visible.
     */
    fun showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = LoginDialog(mActivity,false)
        }
        if (!loginDialog?.isShowing!!) {
            loginDialog?.show()
        }
    }

    fun startTrackAFEvent(userId : String)
    {
        // The customer user id is set first, so the af_login event sent next carries it.
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
        AppsFlyerLib.getInstance().trackEvent(mActivity, "af_login", null)
    }

    fun switchAccount() {
        // Same as changeAccount: restarts the app and kills the current process.
        changeAccount()
    }

    fun trackAFEvent(type:AFEventType,map: Map<String, Any>?)
    {
        // The event name comes from type.typeValue, and the map may be null.
        AppsFlyerLib.getInstance().trackEvent(mActivity, type.typeValue, map)
    }

}
