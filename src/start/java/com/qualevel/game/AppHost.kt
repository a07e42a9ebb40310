package com.qualevel.game

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app in Robolectric as a device would: storage mounted, the main looper turned while
 * the app's worker threads go on, each started activity brought up in turn, and what the screen
 * shows (texts, dialogs, toasts) read off it.
 */
object AppHost {

    fun prepareDevice(grantStorage: Boolean = true) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /** Starts the launcher; its worker thread's posts stay queued for runUntil. */
    fun launch(): Activity = Robolectric.buildActivity(LaunchActivity::class.java).create().start().postCreate(null).resume().get()

    /** Runs the main looper's tasks one at a time until the condition holds; false after the timeout. */
    fun runUntil(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            if (condition()) return true
        }
        return false
    }

    /** Brings up the activity that the given one started, if any. */
    fun next(activity: Activity): Activity? {
        val intent = shadowOf(activity).nextStartedActivity ?: return null
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun texts(view: View?): List<String> {
        if (view == null || view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return if (view.text.isNullOrEmpty()) emptyList() else listOf(view.text.toString())
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }

    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogTexts(): List<String> = texts(shownDialog()?.window?.decorView)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
