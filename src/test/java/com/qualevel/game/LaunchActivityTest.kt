/*
 * Launches the app through AppHost on a prepared device, then turns the looper with runUntil until
 * the loading panel is visible and its message equals the read_cfg string.
 */
package com.qualevel.game

import android.view.View
import android.widget.TextView

import com.shiba.fafafa.R

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun grantedStorageShowsTheLoadingViewReadingTheConfig() {
        AppHost.prepareDevice()
        val activity = AppHost.launch()
        assertTrue(AppHost.runUntil {
            activity.findViewById<View>(R.id.loadingRel).visibility == View.VISIBLE &&
                activity.findViewById<TextView>(R.id.loadingMsgTv).text.toString() == activity.getString(R.string.read_cfg)
        })
    }
}
