package com.lormeno.sdk.util

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lormeno.sdk.R

/**
 * Checks and requests runtime permissions, and hands their results to a listener.
 */
class PermissionRequestUtil {

    companion object {
        private var mInstance: PermissionRequestUtil? = null

        fun getInstance(): PermissionRequestUtil? {
            if (mInstance == null) {
                synchronized(PermissionRequestUtil::class.java) {
                    if (mInstance == null) {
                        mInstance = PermissionRequestUtil()
                    }
                }
            }
            return mInstance
        }
    }

    /**
     * The launch screen's listener; LaunchActivity hands its permission results to it.
     */
    var launchListener: PermissionRequestListener? = null

    interface PermissionRequestListener {
        fun onPermissionResult(requestCode: Int, permissionGranted: Boolean)

        // 请求被中断，没有结果
        fun onPermissionInterrupted() {
        }
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones and returns false.
     */
    fun checkNotAllowPermission(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return false
    }

    fun solvePermissionRequestResult(requestCode: Int, grantResults: IntArray, listener: PermissionRequestListener) {
        if (grantResults.isEmpty()) {
            listener.onPermissionInterrupted()
        } else {
            listener.onPermissionResult(requestCode, grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }

    /**
     * Tells the user the permissions are needed, then asks for them again.
     */
    fun showAlertDialog(activity: Activity, permissions: Array<String>, requestCode: Int) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.alert)
            .setMessage(R.string.game_sdk_permission_needed)
            .setCancelable(false)
            .setPositiveButton(R.string.confirm) { _, _ ->
                ActivityCompat.requestPermissions(activity, permissions, requestCode)
            }
            .show()
    }
}
