/*
 * Shows a centered, full-width loading dialog from the sdk's loading layout that the user cannot
 * cancel.
 */
package com.lormeno.sdk.ui.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import com.lormeno.sdk.R

class LoadingDialog(activity: Activity) : Dialog(activity, R.style.dialog) {

    init {
        setContentView(R.layout.dialog_loading)
        window?.setGravity(Gravity.CENTER)//设置窗口显示的位置
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCancelable(false)
    }
}
