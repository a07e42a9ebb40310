/*
 * Shows a login dialog where the user signs in either with email and password or as a guest
 * identified by a device id. Each attempt builds a signed argument map and posts it through
 * HttpUtil. The result comes back later as a ResponseEvent on the EventBus and is handled in
 * onResponseEvent, which goes on to loginSuccess or loginFail. The credentials, user id and last
 * login mode are kept in SharedPref-delegated properties, and they drive both the field prefill in
 * onStart and the delayed auto-login.
 */
package com.lormeno.sdk.ui.view

import android.app.Activity
import android.app.Dialog
import android.text.Editable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.lormeno.sdk.R
import com.lormeno.sdk.sdk.GameSdk
import com.lormeno.sdk.util.AccountMode
import com.lormeno.sdk.util.CommonUtil
import com.lormeno.sdk.util.EquipmentUtil
import com.lormeno.sdk.util.HttpUtil
import com.lormeno.sdk.util.LoggerUtil
import com.lormeno.sdk.util.RequestCode
import com.lormeno.sdk.util.ResponseEvent
import com.lormeno.sdk.util.SharedPref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * Login dialog
 */
class LoginDialog(private val mContext: Activity, cancelable: Boolean = true) :
    Dialog(mContext, R.style.dialog) {

    /**
     * Each property is delegated to SharedPref under the quoted key with the given default, so
     * reads and writes go through the stored preferences rather than a plain field.
     */
    private var email: String by SharedPref(mContext, "email", "")
    private var password: String by SharedPref(mContext, "password", "")
    private var userId: String by SharedPref(mContext, "userId", "")
    private var deviceId: String by SharedPref(mContext, "deviceId", "")
    /**
     * Holds an AccountMode mode string; autoLogin picks the guest or account path by matching it,
     * and loginSuccess rewrites it after each successful login.
     */
    private var isGuest: String by SharedPref(mContext, "isGuest", AccountMode.TOURIST_LOGIN.mode)
    /**
     * Stays true until the first successful guest login, so the registration event in
     * onResponseEvent is tracked only once per stored preference set.
     */
    private var isFirstTouristLogin: Boolean by SharedPref(mContext, "isFirstTouristLogin", true)

    private val TAG = LoginDialog::class.java.simpleName
    /**
     * True only while a timer-started attempt is running; the login and guest buttons reset it,
     * and its inverse is passed as the last doPost argument.
     */
    private var isAutoLogin = false
    private var isCancelAutoLogin = false // 是否取消自动登录
    private var autoLoginTimer: Timer? = null

    init {
        setContentView(R.layout.dialog_login)

        window?.setGravity(Gravity.CENTER)
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The dialog is always non-cancelable; the constructor's cancelable flag only decides
        // whether auto-login may start.
        setCancelable(false)
        // Register with the event bus to receive response events
        EventBus.getDefault().register(this)

        initClickListener()

        // Example: a stored userId and cancelable = false start auto-login, while an empty userId
        // or the default cancelable = true leave the dialog waiting for input.
        if (userId.isNotEmpty() && !cancelable) {
            autoLogin()
        }
    }

    private fun autoLogin() {
        isAutoLogin = true

        findViewById<RelativeLayout>(R.id.autoLoginRel).visibility = View.VISIBLE

        // TimerTask runs on a background thread, so the body hops to the UI thread before login
        // reads the EditTexts. It fires once after 2000 ms, and an isGuest value matching neither
        // mode does nothing.
        autoLoginTimer = Timer()
        autoLoginTimer?.schedule(object : TimerTask() {
            override fun run() = mContext.runOnUiThread {
                when (isGuest) {
                    AccountMode.TOURIST_LOGIN.mode -> {
                        touristLogin()
                    }
                    AccountMode.ACCOUNT_LOGIN.mode -> {
                        login()
                    }
                }
            }
        }, 2000)
    }

    /**
     * Nulling the field makes repeated calls no-ops; it is reached from register, cancel
     * auto-login, loginFail and loginSuccess.
     */
    private fun cancelTimer() {
        if (autoLoginTimer != null) {
            autoLoginTimer?.cancel()
            autoLoginTimer = null
        }
    }

    /**
     * Bind window button listener
     */
    private fun initClickListener() {
        // Opens the other dialog on top without dismissing this one or cancelling a pending
        // auto-login timer.
        findViewById<TextView>(R.id.forgetPasswordBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                FindPasswordDialog1(mContext).show()
            }
        })
        findViewById<TextView>(R.id.registerBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The timer must stop before dismissing, or the scheduled task could still send a
                // login request after this dialog is gone.
                cancelTimer()
                RegisterDialog(mContext).show()
                dismiss()
            }
        })
        findViewById<Button>(R.id.loginBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                isAutoLogin = false
                login()
            }
        })
        findViewById<Button>(R.id.touristLoginBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                isAutoLogin = false
                touristLogin()
            }
        })
        findViewById<Button>(R.id.closeErrorTipBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<RelativeLayout>(R.id.errorRel).visibility = View.GONE
            }
        })
        findViewById<TextView>(R.id.cancelAutoLoginBtn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // The flag is never cleared, so for the rest of this dialog's life loginFail and
                // loginSuccess treat later auto-login responses as cancelled.
                isCancelAutoLogin = true
                findViewById<RelativeLayout>(R.id.autoLoginRel).visibility = View.GONE
                cancelTimer()
            }
        })
    }

    /**
     * 帐号密码登录
     */
    private fun login() {
        // An account auto-login reads these fields too, so it depends on onStart having filled
        // them from the stored email and password.
        val email = findViewById<EditText>(R.id.emailEditText).text.trim().toString()
        val password = findViewById<EditText>(R.id.passwordEditText).text.trim().toString()

        // An empty email or password stops before any request is sent, so no ResponseEvent arrives
        // for that attempt.
        if (email.isEmpty()) {
            showErrorMessage(mContext.getString(R.string.game_sdk_please_input_email))
            return
        }
        if (password.isEmpty()) {
            showErrorMessage(mContext.getString(R.string.game_sdk_please_input_password))
            return
        }

        // 计算签名
        val productCode = mContext.getString(R.string.product_code)
        val openId = mContext.getString(R.string.open_id)
        // The signed string carries the same values as args, in the order openId, productCode,
        // username, password, with the password as its MD5 hash in both places.
        val signStr = "openId=$openId&productCode=$productCode&username=$email&password=${CommonUtil.string32Md5(password)}"
        val sign = CommonUtil.getSign(mContext, signStr)

        val args = HashMap<String, String>()
        args["openId"] = mContext.getString(R.string.open_id)
        args["productCode"] = mContext.getString(R.string.product_code)
        args["username"] = email
        args["password"] = CommonUtil.string32Md5(password)
        args["sign"] = sign

        // The last argument is false for timer-started attempts and true for button presses.
        HttpUtil.getInstance()?.doPost(
            mContext,
            "userLogin",
            args,
            RequestCode.LOGIN,
            !isAutoLogin
        )
    }

    private fun loginFail(message: String) {
        // The overlay is hidden here only when the user has not already hidden it by cancelling;
        // the error message is shown in every case.
        if (isAutoLogin && !isCancelAutoLogin) {
            cancelTimer()
            findViewById<RelativeLayout>(R.id.autoLoginRel).visibility = View.GONE
        }
        showErrorMessage(message)
    }

    private fun loginSuccess(isTourist: Boolean, message: String) {
        // A response to an auto-login the user cancelled is dropped without saving anything or
        // dismissing; a manual attempt sets isAutoLogin to false and gets past this check.
        if (isAutoLogin && isCancelAutoLogin) {
            return
        }

        // Guest logins clear the stored credentials, while account logins store the trimmed field
        // text so that onStart can prefill it next time.
        if (isTourist) {
            email = ""
            password = ""

            isGuest = AccountMode.TOURIST_LOGIN.mode
        } else {
            email = findViewById<EditText>(R.id.emailEditText).text.trim().toString()
            password = findViewById<EditText>(R.id.passwordEditText).text.trim().toString()

            isGuest = AccountMode.ACCOUNT_LOGIN.mode
        }

        // event.data must be JSON with a "uid" string; getString throws JSONException if it is
        // missing, after the preferences above are already written.
        var jsonObj = JSONObject(message)

        userId = jsonObj.getString("uid")

        // The stored userId is handed to GameSdk for tracking before the login callback runs and
        // the float ball is shown.
        GameSdk.getInstance()?.startTrackAFEvent(userId)

        GameSdk.getInstance()?.getLoginCallBack()?.loginSuccess(message)
        GameSdk.getInstance()?.showFloatBall(mContext)

        cancelTimer()

        dismiss()
    }

    /**
     * 游客登录
     */
    private fun touristLogin() {
        // The device id is fetched only once and then reused from preferences, so later guest
        // logins send the same id.
        if (deviceId.isEmpty()) {
            deviceId = EquipmentUtil.getDeviceId(mContext)
        }

        LoggerUtil.logVerbose(TAG, "deviceId: $deviceId")

        // 计算签名
        val productCode = mContext.getString(R.string.product_code)
        val openId = mContext.getString(R.string.open_id)
        val signStr = "openId=$openId&productCode=$productCode&deviceId=$deviceId"
        val sign = CommonUtil.getSign(mContext, signStr)

        val args = HashMap<String, String>()
        args["openId"] = mContext.getString(R.string.open_id)
        args["productCode"] = mContext.getString(R.string.product_code)
        args["deviceId"] = deviceId
        args["sign"] = sign

        HttpUtil.getInstance()?.doPost(
            mContext,
            "visitorReg",
            args,
            RequestCode.TOURIST_LOGIN,
            !isAutoLogin
        )
    }

    /**
     * Displays error information
     */
    private fun showErrorMessage(errorMessage: String) {
        findViewById<TextView>(R.id.errorMessageTv).text = errorMessage
        findViewById<RelativeLayout>(R.id.errorRel).visibility = View.VISIBLE
    }

    /**
     * Delivered on the main thread, so the handlers can touch views directly; request codes other
     * than the two login codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResponseEvent(event: ResponseEvent) {
        when (event.requestCode) {
            RequestCode.LOGIN -> {
                // isRequestSuccess separates a transport failure, shown as a generic network
                // error, from a server reply whose status flag picks success or its own message.
                if (event.isRequestSuccess) {
                    if (event.status) {
                        loginSuccess(false, event.data)
                    } else {
                        loginFail(event.message)
                    }
                } else {
                    loginFail(mContext.getString(R.string.game_sdk_network_error))
                }
            }
            RequestCode.TOURIST_LOGIN -> {
                if (event.isRequestSuccess) {
                    if (event.status) {
                        if (isFirstTouristLogin) {
                            LoggerUtil.logVerbose(TAG, "第一次游客登录，新增注册埋点")

                            isFirstTouristLogin = false

                            // AppsFlyer registration event
                            AppsFlyerLib.getInstance().trackEvent(mContext,
                                "af_complete_registration", null)
                        }
                        loginSuccess(true, event.data)
                    } else {
                        loginFail(event.message)
                    }
                } else {
                    loginFail(mContext.getString(R.string.game_sdk_network_error))
                }
            }
            else -> {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // init registers already, and onStop unregisters; this check re-registers after a stop
        // without registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Stored values are written into the empty fields only when present, so a guest login,
        // which clears them, leaves the fields blank.
        if (email.isNotEmpty()) {
            findViewById<EditText>(R.id.emailEditText)
                .setText(Editable.Factory.getInstance().newEditable(email))
        }
        if (password.isNotEmpty()) {
            findViewById<EditText>(R.id.passwordEditText)
                .setText(Editable.Factory.getInstance().newEditable(password))
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
