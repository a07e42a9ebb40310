/*
 * Shows a dialog where the user enters an email, a verification code and a new password, then
 * sends a signed "setNewPass" request through HttpUtil. The reply comes back later as a
 * ResponseEvent on the EventBus, not as a return value, so the dialog registers itself in init and
 * unregisters in onStop. On a successful reply it saves the new password in shared preferences and
 * closes itself. Otherwise it shows the message in the error panel, which the close button hides
 * again.
 */
package com.lormeno.sdk.ui.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lormeno.sdk.R
import com.lormeno.sdk.util.CommonUtil
import com.lormeno.sdk.util.HttpUtil
import com.lormeno.sdk.util.RequestCode
import com.lormeno.sdk.util.ResponseEvent
import com.lormeno.sdk.util.SharedPref

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe

/**
 * 找回密码对话框2
 */
class FindPasswordDialog2(private val mContext: Activity) : Dialog(mContext, R.style.dialog) {

    // 密码key-value
    private var passwordSp by SharedPref(mContext, "password", "")


    //初始化
    init {
        // The layout must be set before initClickListener and the other findViewById calls, or
        // those lookups find no views.
        setContentView(R.layout.dialog_find_password2)
        var width: Int = ViewGroup.LayoutParams.MATCH_PARENT
        var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT

        val window = window
        window?.setGravity(Gravity.CENTER)

        window?.setLayout(width, height)

        // Back and outside touches do not close the dialog, so the back button's dismiss is the
        // user's only way out.
        setCancelable(false)
        // 注册事件总线
        EventBus.getDefault().register(this)
        initClickListener()
    }

    /**
     * 更改密码
     */
    private fun changePassword() {
        // Checks run in order (email, then code, then password), and each failure returns at once,
        // so only the first problem is shown.
        val email = findViewById<EditText>(R.id.emailEditText).text.trim().toString()
        if (email.isEmpty()) {
            val errorText = mContext.getString(R.string.game_sdk_please_input_email)
            showErrorMessage(errorText)
            return
        } else if (!CommonUtil.isEmail(email)) {
            val errorText = mContext.getString(R.string.game_sdk_email_format_error)
            showErrorMessage(errorText)
            return
        }
        val code = findViewById<EditText>(R.id.codeEditText).text.trim().toString()
        if (code.isEmpty()) {
            val errorText = mContext.getString(R.string.game_sdk_please_input_code)
            showErrorMessage(errorText)
            return
        }

        val newPassword = findViewById<EditText>(R.id.newPasswordEditText).text.trim().toString()
        if (newPassword.isEmpty()) {
            val errorText = mContext.getString(R.string.game_sdk_please_input_password)
            showErrorMessage(errorText)
            return
        }

        // 更改密码
        val productCode = mContext.getString(R.string.product_code)
        val openId = mContext.getString(R.string.open_id)

        // md5
        val newPasswordMD5 = CommonUtil.string32Md5(newPassword)

        // The signed string uses the same values as params, including the MD5 of the password
        // rather than the typed text, in the fixed order openId, productCode, email, code,
        // newPassword.
        val dataStr = "openId=$openId&productCode=$productCode&email=$email&code=$code&newPassword=$newPasswordMD5"
        val sign = CommonUtil.getSign(mContext, dataStr)

        val params = HashMap<String, String>()
        params["openId"] = mContext.getString(R.string.open_id)
        params["productCode"] = mContext.getString(R.string.product_code) // 产品码

        params["email"] = email
        params["code"] = code
        params["newPassword"] = newPasswordMD5
        params["sign"] = sign

        // If getInstance returns null, the safe call sends nothing and no error appears.
        HttpUtil.getInstance()?.doPost(mContext, "setNewPass", params, RequestCode.SET_NEW_PASSWORD, true)
    }


    private fun initClickListener() {
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { v -> dismiss() }

        findViewById<Button>(R.id.changePasswordBtn).setOnClickListener { v -> changePassword() }

        findViewById<Button>(R.id.closeErrorTipBtn).setOnClickListener { v ->
            val errorRel = findViewById<RelativeLayout>(R.id.errorRel)
            errorRel.visibility = View.GONE
        }
    }

    private fun showErrorMessage(errorText: String) {
        findViewById<TextView>(R.id.errorMessageTv).text = errorText
        val errorRel = findViewById<RelativeLayout>(R.id.errorRel)
        errorRel.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResponseEvent(responseEvent: ResponseEvent) {
        // Every registered subscriber receives each ResponseEvent, so codes other than
        // SET_NEW_PASSWORD are ignored here.
        when (responseEvent.requestCode) {

            // 设置新密码
            RequestCode.SET_NEW_PASSWORD -> if (responseEvent.isRequestSuccess) {

                // isRequestSuccess reports whether the request completed, while status is the
                // server's verdict; a false status displays the server's message.
                if (responseEvent.status) {

                    // 更换密码
                    passwordSp = findViewById<EditText>(R.id.newPasswordEditText).text.trim().toString()

                    // The password saved just above is read again from the field when the reply
                    // arrives, and it is the trimmed plain text, not its MD5.
                    this.dismiss()
                } else {
                    showErrorMessage(responseEvent.message)
                }
            } else {
                val errorText = mContext.getString(R.string.game_sdk_network_error)
                showErrorMessage(errorText)
            }
            else -> {
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here pairs with the register call in init.
        EventBus.getDefault().unregister(this)
    }
}
