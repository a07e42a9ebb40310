/*
 * Shows a centred, full-width confirmation dialog for switching account that the back key cannot
 * dismiss. Cancel simply dismisses it, while confirm only forwards to the listener supplied
 * through `setOnConfirmClickListener`, leaving dismissal to that listener.
 */
package com.lormeno.sdk.ui.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button

import com.lormeno.sdk.R

class ChangeAccountDialog(mContext: Activity): Dialog(mContext, R.style.dialog) {

    /**
     * Being `lateinit`, this must be set before the confirm button is tapped, otherwise reading it
     * throws `UninitializedPropertyAccessException`.
     */
    private lateinit var onConfirmClickListener: OnConfirmClickListener
    private val cancelBtn: Button by lazy { findViewById(R.id.cancelBtn) }
    private val confirmBtn: Button by lazy { findViewById(R.id.confirmBtn) }

    init {

        // The content view must be set before `initClickListener` runs, because the lazy button
        // lookups resolve against this layout.
        setContentView(R.layout.dialog_change_account)
        this.window?.setGravity(Gravity.CENTER)
        this.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCancelable(false)//设置不返回

        initClickListener()

    }

    private fun initClickListener(){
        cancelBtn.setOnClickListener { dismiss() }

        confirmBtn.setOnClickListener {
            onConfirmClickListener.click()

        }
    }

    interface OnConfirmClickListener{
        fun click()
    }

    fun setOnConfirmClickListener(listener: OnConfirmClickListener){
        this.onConfirmClickListener = listener
    }
}
