/*
 * Runs the first step of password recovery. It reads an email address, validates it locally, then
 * posts a signed `sendCodeByEmail` request tagged `RequestCode.SEND_EMAIL`. The reply arrives
 * later as a `ResponseEvent` on the default `EventBus`, which this dialog joins in `init` and
 * leaves in `onStop`. On a successful reply the dialog dismisses itself and opens
 * `FindPasswordDialog2`; any failure is shown in the inline error panel instead.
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
import com.lormeno.sdk.util.SendEmailType

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FindPasswordDialog1(val mContext: Activity): Dialog(mContext, R.style.dialog) {

    private val backBtn: ImageView by lazy { findViewById(R.id.backBtn) }
    private val sendBtn: Button by lazy { findViewById(R.id.sendBtn) }
    private val closeErrorTipBtn: Button by lazy { findViewById(R.id.closeErrorTipBtn) }
    private val errorRel: RelativeLayout by lazy { findViewById(R.id.errorRel) }
    private val emailEditText: EditText by lazy { findViewById(R.id.emailEditText) }
    private val errorMessageTv: TextView by lazy { findViewById(R.id.errorMessageTv) }

    init {
        setContentView(R.layout.dialog_find_password1)
        this.window?.setGravity(Gravity.CENTER)
        this.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCancelable(false)//设置是否返回
        // Registered at construction so SEND_EMAIL responses reach onResponseEvent while this
        // dialog shows; onStop unregisters it.
        EventBus.getDefault().register(this)


        // Listeners are attached after `setContentView`, because the lazy view lookups need that
        // layout.
        initClickListener()
    }

    private fun initClickListener(){
        backBtn.setOnClickListener { dismiss() }

        sendBtn.setOnClickListener{ sendEmail() }

        closeErrorTipBtn.setOnClickListener {
            errorRel.visibility = View.GONE
        }


    }

    /**
     * The empty check comes before the format check so that blank input gets its own message;
     * either failure returns before any request is sent.
     */
    private fun sendEmail(){
        val email = emailEditText.text.toString().trim()
        if (email.isEmpty()){
            showErrorMessage(mContext.getString(R.string.game_sdk_please_input_email))
            return
        }
        if (!CommonUtil.isEmail(email)){
            showErrorMessage(mContext.getString(R.string.game_sdk_email_format_error))
            return
        }
        // `openId` and `productCode` come from string resources rather than user input.
        val productCode = mContext.getString(R.string.product_code)
        val openId = mContext.getString(R.string.open_id)
        // request parameters are signed over this query-style string
        val rawStr = "openId=$openId&productCode=$productCode&email=$email&sendType=${SendEmailType.FIND_PASSWORD.type}"
        // The `params` below repeat the same four values carried in `rawStr`, so any field added
        // or changed must be updated in both places for the sign to match what is sent.
        val sign = CommonUtil.getSign(mContext, rawStr)
        val params = HashMap<String, Any>()
        params["openId"] = mContext.getString(R.string.open_id)
        params["productCode"] = mContext.getString(R.string.product_code)
        params["email"] = email
        params["sendType"] = SendEmailType.FIND_PASSWORD.type
        params["sign"] = sign
        // Nothing is returned here; the outcome comes back as a `ResponseEvent` with
        // `RequestCode.SEND_EMAIL`, handled in `onResponseEvent`.
        HttpUtil.getInstance()?.doPost(mContext,"sendCodeByEmail", params, RequestCode.SEND_EMAIL, true)

    }

    /**
     * A single panel shows every error, so each new message replaces the previous one until
     * `closeErrorTipBtn` hides it.
     */
    private fun showErrorMessage(message: String){
        errorMessageTv.text = message
        errorRel.visibility = View.VISIBLE
    }

    /**
     * `MAIN` thread mode delivers the event on the main thread, so the handler can update views
     * directly.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    fun onResponseEvent(event: ResponseEvent){
        // Every `ResponseEvent` on the default bus reaches this handler while it is registered, so
        // replies with other request codes fall through and are ignored.
        when (event.requestCode) {
            RequestCode.SEND_EMAIL -> {
                // `isRequestSuccess` false produces the generic network error, while true with
                // `status` false shows the message carried in the reply.
                if (event.isRequestSuccess) {
                    if (event.status) {
                        // Dismissing first triggers `onStop`, which unregisters this dialog before
                        // the next dialog is shown.
                        dismiss()
                        FindPasswordDialog2(mContext).show()
                    } else {
                        showErrorMessage(event.message)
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
        // Unregistering here pairs with the registration made in `init`.
        EventBus.getDefault().unregister(this)
    }
}
