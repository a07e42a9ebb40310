package com.qualevel.game

import java.io.File
import java.nio.file.Files
import java.security.Permission

import standin.GameServer

/**
 * What the tests share: a fresh app process (the app's singletons cleared, as a new process would
 * have them) and the stand-in server on the app's port, serving the test's own settings and files.
 */
object TestSupport {
    const val PORT = 18080
    const val SERVER = "http://127.0.0.1:$PORT"

    private val singletons = listOf(
        "dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams" to "mInstance",
        "dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.ObbUnzipper" to "instance",
        "com.lormeno.sdk.sdk.GameSdk" to "mInstance",
        "com.lormeno.sdk.sdk.GameSdkAPI" to "mInstance",
        "com.lormeno.sdk.util.HttpUtil" to "instance",
        "com.lormeno.sdk.util.PermissionRequestUtil" to "mInstance",
        "com.lormeno.sdk.util.GooglePayManager" to "mInstance",
        "com.lormeno.sdk.ui.view.FloatBall" to "mInstance",
        "org.greenrobot.eventbus.EventBus" to "defaultInstance",
    )

    fun freshProcess() {
        for ((cls, name) in singletons) {
            val field = Class.forName(cls).getDeclaredField(name)
            field.isAccessible = true
            field.set(null, null)
        }
    }

    /** Starts the stand-in server with these settings and files (path under its folder to text). */
    fun server(settings: String, files: Map<String, String> = emptyMap()): GameServer {
        val dir = Files.createTempDirectory("standin").toFile()
        File(dir, "settings.json").writeText(settings)
        for ((path, text) in files) {
            File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
        }
        return GameServer.start(dir, PORT)
    }

    private class ExitCalled(val status: Int) : SecurityException()

    /** Runs the block; an exitProcess inside it is stopped and its status returned (null: none). */
    fun exitStatus(block: () -> Unit): Int? {
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitCalled(status)
        })
        try {
            block()
            return null
        } catch (e: ExitCalled) {
            return e.status
        } finally {
            System.setSecurityManager(previous)
        }
    }
}
