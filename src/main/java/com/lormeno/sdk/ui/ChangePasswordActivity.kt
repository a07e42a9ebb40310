/*
 * Lets the user kept under the shared "userId" key change their password. changePassword checks
 * the two fields, passes both through CommonUtil.string32Md5, signs the parameters with
 * CommonUtil.getSign and posts them through HttpUtil. The reply comes back on the main thread as a
 * ResponseEvent tagged RequestCode.CHANGE_PASSWORD, which onResponseEvent turns into a toast and,
 * on success, uses to close the screen.
 */
package com.lormeno.sdk.ui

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
import com.lormeno.sdk.util.SharedPref

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChangePasswordActivity : BaseActivity() {
    /**
     * Falls back to an empty string when no userId has been stored; that value is then signed and
     * sent unchanged.
     */
    private var userId by SharedPref(this, "userId", "")
    private val backBtn: ImageView by lazy { findViewById(R.id.backBtn) }
    private val submitBtn: Button by lazy { findViewById(R.id.submitBtn) }
    private val oldPasswordEditText: EditText by lazy { findViewById(R.id.oldPasswordEditText) }
    private val newPasswordEditText: EditText by lazy { findViewById(R.id.newPasswordEditText) }

    override fun getLayoutId() = R.layout.activity_change_password

    override fun initData() {
        backBtn.setOnClickListener {
            finish()
        }
        submitBtn.setOnClickListener {
            changePassword()
        }
    }

    /**
     * Both passwords are trimmed before any check, so " abc " and "abc" count as the same, and the
     * same-password check rejects them.
     */
    private fun changePassword() {
        val oldPassword = oldPasswordEditText.text.toString().trim()
        if (oldPassword.isEmpty()) {
            Toast.makeText(this, getString(R.string.game_sdk_please_input_old_password), Toast.LENGTH_SHORT).show()
            return
        }
        val password = newPasswordEditText.text.toString().trim()
        if (password.isEmpty()) {
            Toast.makeText(this, getString(R.string.game_sdk_please_input_new_password), Toast.LENGTH_SHORT).show()
            return
        }
        // Compared as plain text before hashing; equal inputs stop here and no request is sent.
        if (password == oldPassword) {
            Toast.makeText(this, getString(R.string.game_sdk_password_same), Toast.LENGTH_SHORT).show()
            return
        }
        val productCode = getString(R.string.product_code)
        val openId = getString(R.string.open_id)
        val oldPasswordMd5 = CommonUtil.string32Md5(oldPassword)
        val newPasswordMd5 = CommonUtil.string32Md5(password)
        // The sign covers the request parameters in this fixed order
        val str = "openId=$openId&productCode=$productCode&userId=$userId&" +
                "oldPassword=$oldPasswordMd5&newPassword=$newPasswordMd5"
        // Computed over the fixed-order string before the sign is added to params; the five params
        // entries carry the same values as that string.
        val sign = CommonUtil.getSign(this, str)
        val params = hashMapOf<String, Any>(
                "openId" to getString(R.string.open_id),
                "productCode" to getString(R.string.product_code),
                "userId" to userId,
                "oldPassword" to oldPasswordMd5,
                "newPassword" to newPasswordMd5
        )
        params["sign"] = sign
        HttpUtil.getInstance()?.doPost(this, "userChangePass", params, RequestCode.CHANGE_PASSWORD, true)
    }

    /**
     * A failed request shows the generic network message, and an answer with status false shows
     * the server's message. Success shows a confirmation and closes the screen. Other request
     * codes fall through to the empty else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResponseEvent(event: ResponseEvent) {
        when (event.requestCode) {
            RequestCode.CHANGE_PASSWORD -> {
                if (event.isRequestSuccess) {
                    if (event.status) {
                        Toast.makeText(this, getString(R.string.game_sdk_change_password_success), Toast.LENGTH_LONG).show()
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
