/*
 * Shows the signed-in account's status and lets the user bind an email, change password or switch
 * account. `isGuest` and `email` are delegated properties backed by `SharedPref`, so reads and
 * writes go through that delegate rather than a plain field. `initData` sets the views from the
 * stored mode and wires the click handlers. A tourist tapping the bind row launches
 * `BindEmailActivity` for a result, which `onActivityResult` uses to update the stored email and
 * the views. Switching account opens `ChangeAccountDialog`, whose confirm handler hands off to
 * `GameSdk.changeAccount`.
 */
package com.lormeno.sdk.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lormeno.sdk.R
import com.lormeno.sdk.base.BaseActivity
import com.lormeno.sdk.sdk.GameSdk
import com.lormeno.sdk.ui.view.ChangeAccountDialog
import com.lormeno.sdk.util.AccountMode
import com.lormeno.sdk.util.SharedPref

class UserCenterActivity : BaseActivity() {

    private var email: String by SharedPref(this, "email", "")
    private var isGuest: String by SharedPref(this, "isGuest", AccountMode.TOURIST_LOGIN.mode)
    /**
     * Request code 0 is passed to `startActivityForResult` and matched again in
     * `onActivityResult`, so both must keep reading this same field.
     */
    private var jumpToBindEmailActivity = 0
    var mActivity: UserCenterActivity? = null
    private val accountStatusTv: TextView by lazy { findViewById(R.id.accountStatusTv) }
    private val bindEmailImage: ImageView by lazy { findViewById(R.id.bindEmailImage) }
    private val bindEmailTv: TextView by lazy { findViewById(R.id.bindEmailTv) }
    private val bindEmailLl: LinearLayout by lazy { findViewById(R.id.bindEmailLl) }
    private val changePasswordRel: RelativeLayout by lazy { findViewById(R.id.changePasswordRel) }
    private val backBtn: ImageView by lazy { findViewById(R.id.backBtn) }
    private val changeAccountBtn: Button by lazy { findViewById(R.id.changeAccountBtn) }


    override fun getLayoutId(): Int {
        return R.layout.activity_user_center
    }

    override fun initData() {
        mActivity = this

        // When `isGuest` equals neither mode, neither branch runs and the views keep their layout
        // defaults, while the click listeners below are still attached.
        if (isGuest == AccountMode.ACCOUNT_LOGIN.mode) {
            accountStatusTv.text = getString(R.string.game_sdk_account_email)
            bindEmailImage.visibility = View.GONE
            bindEmailTv.text = email
            changePasswordRel.visibility = View.VISIBLE

        } else if (isGuest == AccountMode.TOURIST_LOGIN.mode) {
            accountStatusTv.text = getString(R.string.game_sdk_account_tourist)
            bindEmailImage.visibility = View.VISIBLE
            bindEmailTv.text = getString(R.string.game_sdk_go_to_bind)
            changePasswordRel.visibility = View.GONE
        }


        backBtn.setOnClickListener { finish() }

        // Only the tourist mode launches binding; in account mode the row is displayed but tapping
        // it does nothing.
        bindEmailLl.setOnClickListener {
            if (isGuest == AccountMode.TOURIST_LOGIN.mode) startActivityForResult(Intent(this@UserCenterActivity,BindEmailActivity::class.java),jumpToBindEmailActivity)
        }

        changeAccountBtn.setOnClickListener {
            showChangeAccountDialog()
        }

        changePasswordRel.setOnClickListener {
            startActivity(Intent(this,ChangePasswordActivity::class.java))
        }
    }

    private fun showChangeAccountDialog(){
        // The dialog does not dismiss itself on confirm, so the listener closes it before asking
        // the SDK to change account.
        val dialog = ChangeAccountDialog(this)
        dialog.setOnConfirmClickListener(object : ChangeAccountDialog.OnConfirmClickListener{
            override fun click() {
                dialog.dismiss()
                GameSdk.getInstance()?.changeAccount()

            }

        })
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a non-null `data` Intent returned with `RESULT_CANCELED` is read here; any other
        // result code leaves the screen as it was.
        if (requestCode == jumpToBindEmailActivity) {
            if (data != null) {
                if (resultCode == Activity.RESULT_CANCELED) {

                    if (data.getStringExtra("email").toString().isNotEmpty()) {
                        // Assigning `email` writes through the `SharedPref` delegate, and the
                        // three view updates mirror the account-mode branch of `initData` apart
                        // from the change-password row.
                        email = data.getStringExtra("email").toString()
                        accountStatusTv.text = getString(R.string.game_sdk_account_email)
                        bindEmailImage.visibility = View.GONE
                        bindEmailTv.text = email
                    }
                }
            }
        }
    }
}
