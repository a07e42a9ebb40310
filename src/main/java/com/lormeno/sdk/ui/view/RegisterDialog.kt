/*
 * Runs the email registration form. Tapping register checks the inputs on the device, then posts
 * them with an md5 password and a signature through HttpUtil under RequestCode.REGISTER. The reply
 * returns as a ResponseEvent on the EventBus, which the dialog joins when built and leaves in
 * onStop. A successful reply saves the credentials, reports a completed registration to AppsFlyer
 * and returns to the login dialog. Any failure appears in the in-dialog error banner.
 */
package com.lormeno.sdk.ui.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.lormeno.sdk.R
import com.lormeno.sdk.sdk.GameSdk
import com.lormeno.sdk.ui.AgreementActivity
import com.lormeno.sdk.util.CommonUtil
import com.lormeno.sdk.util.HttpUtil
import com.lormeno.sdk.util.RequestCode
import com.lormeno.sdk.util.ResponseEvent
import com.lormeno.sdk.util.SharedPref
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegisterDialog(private val mContext: Activity) : Dialog(mContext, R.style.dialog) {

    /**
     * Both are delegated to SharedPref under the keys email and password, defaulting to an empty
     * string; assigning them in onResponseEvent writes the stored values.
     */
    private var emailSp: String by SharedPref(mContext, "email", "")
    private var passwordSp: String by SharedPref(mContext, "password", "")

    init {
        setContentView(R.layout.dialog_register)
        window?.setGravity(Gravity.CENTER)//设置窗口显示的位置
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCancelable(false)
        // Registration must happen before any request is sent, because the POST result only
        // reaches onResponseEvent through the bus.
        EventBus.getDefault().register(this)
        initClickListener()
    }

    private fun initClickListener() {
        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            GameSdk.getInstance()?.showLoginDialog()
            dismiss()
        }

        findViewById<Button>(R.id.registerBtn).setOnClickListener {
            registerAccount()
        }

        findViewById<Button>(R.id.closeErrorTipBtn).setOnClickListener {
            findViewById<RelativeLayout>(R.id.errorRel).visibility = View.GONE
        }

        findViewById<TextView>(R.id.agreementBtn).setOnClickListener {
            mContext.startActivity(Intent(mContext, AgreementActivity::class.java))
        }
    }

    private fun registerAccount() {
        val email = findViewById<EditText>(R.id.emailEditText).text.trim().toString()
        if (email.isEmpty()) {
            showErrorMessage(mContext.getString(R.string.game_sdk_please_input_email))
            return
        }
        if(!CommonUtil.isEmail(email)) {
            showErrorMessage(mContext.getString(R.string.game_sdk_email_format_error))
            return
        }
        val password = findViewById<EditText>(R.id.passwordEditText).text.trim().toString()
        if (password.isEmpty()) {
            showErrorMessage(mContext.getString(R.string.game_sdk_please_input_password))
            return
        }
        if (!findViewById<CheckBox>(R.id.agreementCb).isChecked) {
            showErrorMessage(mContext.getString(R.string.game_sdk_please_check_agreement))
            return
        }

        val openId = mContext.getString(R.string.open_id)
        val productCode = mContext.getString(R.string.product_code)
        // The signed string lists the same four values that go into the map, in this fixed order
        // and with the md5 of the password, so the signature covers exactly the posted fields.
        val paraString = "openId=$openId&productCode=$productCode&username=$email&password=${CommonUtil.string32Md5(password)}"
        val sign = CommonUtil.getSign(mContext, paraString)
        val data = HashMap<String, String>()
        data["openId"] = mContext.getString(R.string.open_id)
        data["productCode"] = mContext.getString(R.string.product_code)
        data["username"] = email
        data["password"] = CommonUtil.string32Md5(password)
        data["sign"] = sign
        HttpUtil.getInstance()?.doPost(mContext, "userRegister", data, RequestCode.REGISTER, true)
    }

    private fun showErrorMessage(message: String) {
        findViewById<TextView>(R.id.errorMessageTv).text = message
        findViewById<RelativeLayout>(R.id.errorRel).visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResponseEvent(responseEvent: ResponseEvent) {
        when (responseEvent.requestCode) {
            RequestCode.REGISTER -> {
                // isRequestSuccess false means the request itself failed and gets a generic
                // network message; status false means the server answered with a refusal, and its
                // own message is shown.
                if(responseEvent.isRequestSuccess) {
                    if(responseEvent.status) {
                        // Values are read again from the fields rather than kept from
                        // registerAccount, so any edits made while the request was pending are
                        // what get saved.
                        emailSp = findViewById<EditText>(R.id.emailEditText).text.trim().toString()
                        passwordSp = findViewById<EditText>(R.id.passwordEditText).text.trim().toString()
                        AppsFlyerLib.getInstance().trackEvent(mContext, AFInAppEventType.COMPLETE_REGISTRATION, null)
                        GameSdk.getInstance()?.showLoginDialog()
                        dismiss()
                    } else {
                        showErrorMessage(responseEvent.message)
                    }
                } else {
                    showErrorMessage(mContext.getString(R.string.game_sdk_network_error))
                }
            }
            else -> {
            }
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
