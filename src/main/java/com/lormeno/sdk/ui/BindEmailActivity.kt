/*
 * Lets a signed-in user attach an email address to the account kept under the shared "userId" key,
 * in two steps. getCode asks the server to send a code to the address, then bindEmail submits the
 * address, the code and the password. Each step checks its input first, signs its parameters with
 * CommonUtil.getSign and posts them through HttpUtil with its own request code. Replies come back
 * as ResponseEvents on the main thread, where onResponseEvent tells the two requests apart by that
 * code.
 */
package com.lormeno.sdk.ui

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.lormeno.sdk.R
import com.lormeno.sdk.base.BaseActivity
import com.lormeno.sdk.util.CommonUtil
import com.lormeno.sdk.util.HttpUtil
import com.lormeno.sdk.util.RequestCode
import com.lormeno.sdk.util.ResponseEvent
import com.lormeno.sdk.util.SendEmailType
import com.lormeno.sdk.util.SharedPref

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BindEmailActivity : BaseActivity() {
    /**
     * Read from the shared "userId" entry, or an empty string if none is stored; bindEmail sends
     * it both in the signed string and as a parameter.
     */
    private var userId by SharedPref(this, "userId", "")
    private val backBtn: ImageView by lazy { findViewById(R.id.backBtn) }
    private val getCodeBtn: Button by lazy { findViewById(R.id.getCodeBtn) }
    private val bindBtn: Button by lazy { findViewById(R.id.bindBtn) }
    private val emailEditText: EditText by lazy { findViewById(R.id.emailEditText) }
    private val codeEditText: EditText by lazy { findViewById(R.id.codeEditText) }
    private val passwordEditText: EditText by lazy { findViewById(R.id.passwordEditText) }

    override fun getLayoutId() = R.layout.activity_bind_email

    override fun initData() {
        backBtn.setOnClickListener {
            finish()
        }
        getCodeBtn.setOnClickListener {
            getCode()
        }
        bindBtn.setOnClickListener {
            bindEmail()
        }
    }

    private fun getCode() {
        val email = emailEditText.text.toString().trim()
        if (email.isEmpty()) {
            Toast.makeText(this, getString(R.string.game_sdk_please_input_email), Toast.LENGTH_LONG).show()
            return
        }
        if (!CommonUtil.isEmail(email)) {
            Toast.makeText(this, getString(R.string.game_sdk_email_format_error), Toast.LENGTH_LONG).show()
            return
        }
        val productCode = getString(R.string.product_code)
        val openId = getString(R.string.open_id)
        // The sign covers the request parameters in this fixed order
        val str = "openId=$openId&productCode=$productCode" +
                "&email=$email&sendType=${SendEmailType.BIND_EMAIL.type}"
        // The sign is computed before it is put into params, so it covers only the four fields and
        // never itself.
        val sign = CommonUtil.getSign(this, str)
        // Keys and values mirror the signed string, so adding or changing a field means editing
        // both places.
        val params = hashMapOf<String, Any>(
                "openId" to getString(R.string.open_id),
                "productCode" to getString(R.string.product_code),
                "email" to email,
                "sendType" to SendEmailType.BIND_EMAIL.type
        )
        params["sign"] = sign
        // The reply arrives later through onResponseEvent under RequestCode.SEND_EMAIL; if
        // getInstance returns null, nothing is sent and no message is shown.
        HttpUtil.getInstance()?.doPost(this, "sendCodeByEmail", params, RequestCode.SEND_EMAIL, true)
    }

    private fun bindEmail() {
        val email = emailEditText.text.toString().trim()
        if (email.isEmpty()) {
            Toast.makeText(this, getString(R.string.game_sdk_please_input_email), Toast.LENGTH_LONG).show()
            return
        }
        if (!CommonUtil.isEmail(email)) {
            Toast.makeText(this, getString(R.string.game_sdk_email_format_error), Toast.LENGTH_LONG).show()
            return
        }
        // Unlike the email, the code and the password are used untrimmed, so any spaces typed
        // around them are sent as part of the value.
        val code = codeEditText.text.toString()
        if (code.isEmpty()) {
            Toast.makeText(this, getString(R.string.game_sdk_please_input_code), Toast.LENGTH_LONG).show()
            return
        }
        val password = passwordEditText.text.toString()
        if (password.isEmpty()) {
            Toast.makeText(this, getString(R.string.game_sdk_please_input_password), Toast.LENGTH_LONG).show()
            return
        }
        val productCode = getString(R.string.product_code)
        val openId = getString(R.string.open_id)
        // Only the string32Md5 result of the password leaves this method, in both the signed
        // string and params.
        val passwordMd5 = CommonUtil.string32Md5(password)
        // The sign covers the request parameters in this fixed order
        val str = "openId=$openId&productCode=$productCode&userId=$userId" +
                "&email=$email&code=$code&password=$passwordMd5"
        val sign = CommonUtil.getSign(this, str)
        val params = hashMapOf<String, Any>(
                "openId" to getString(R.string.open_id),
                "productCode" to getString(R.string.product_code),
                "userId" to userId,
                "email" to email,
                "code" to code,
                "password" to passwordMd5
        )
        params["sign"] = sign
        HttpUtil.getInstance()?.doPost(this, "bindEmail", params, RequestCode.BIND_EMAIL, true)
    }

    /**
     * Runs on the main thread, so it can update views and show toasts. When isRequestSuccess is
     * false the request itself failed and a generic network message is shown; otherwise status
     * decides between success handling and showing the server's message. Other request codes are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResponseEvent(event: ResponseEvent) {
        when (event.requestCode) {
            RequestCode.SEND_EMAIL -> {
                if (event.isRequestSuccess) {
                    if (event.status) {
                        getCodeBtn.text = getString(R.string.game_sdk_already_sent)
                        // Once a code has been sent, the button stays labelled as sent and
                        // unclickable; nothing in this class makes it clickable again.
                        getCodeBtn.isClickable = false
                    } else {
                        Toast.makeText(this, event.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.game_sdk_network_error), Toast.LENGTH_LONG).show()
                }
            }
            RequestCode.BIND_EMAIL -> {
                if (event.isRequestSuccess) {
                    if (event.status) {
                        val intent = Intent()
                        // The trimmed email goes back to the calling screen in the "email" extra
                        // before this one closes.
                        intent.putExtra("email", emailEditText.text.toString().trim())
                        setResult(Activity.RESULT_CANCELED, intent)
                        finish()
                    } else {
                        Toast.makeText(this, event.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.game_sdk_network_error), Toast.LENGTH_LONG).show()
                }
            }
            else -> {
            }
        }
    }

    override fun useEventBus() = true
}
