/*
 * Declares the Android Activity lifecycle, result and permission hooks as an interface with
 * identical names and parameters. An implementer receives these events only when some host
 * forwards them. The interface itself fixes no caller and no call order.
 */
package com.lormeno.sdk.sdk.callback

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

interface ActivityCallback {

    fun onCreate(savedInstanceState: Bundle?)

    fun onStart()

    fun onResume()

    fun onWindowFocusChanged(hasFocus: Boolean)

    fun onNewIntent(intent: Intent)

    fun onPause()

    fun onStop()

    fun onDestroy()

    fun onRestart()

    fun onSaveInstanceState(outState: Bundle)

    fun onBackPressed()

    fun onConfigurationChanged(newConfig: Configuration)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onRequestPermissionsResult(requestCode: Int, permissions : Array<String>, grantResults : Array<Int>)

}
