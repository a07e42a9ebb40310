package com.qualevel.game

import android.app.Activity

import com.lormeno.sdk.ui.view.LoginDialog

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.GameServer

/**
 * Starts the stand-in game server, then the app from its launcher, and prints each screen's
 * texts, dialogs and toasts until the SDK login dialog shows on the game screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = GameServer.start(File("stubs/standin"), 18080)
        try {
            AppHost.prepareDevice()
            var activity: Activity = AppHost.launch()
            var shown = ""
            AppHost.runUntil(120000) {
                AppHost.next(activity)?.let { activity = it }
                val now = "screen ${activity.javaClass.simpleName}: ${AppHost.texts(activity.window.decorView)}" +
                        "\n  dialog: ${AppHost.dialogTexts()}\n  toast: ${AppHost.toast()}"
                if (now != shown) println(now)
                shown = now
                activity is MainActivity && AppHost.shownDialog() is LoginDialog
            }
            println(if (AppHost.shownDialog() is LoginDialog) "The SDK login dialog shows; stopping." else "Stopped waiting.")
        } finally {
            server.stop()
        }
    }
}
