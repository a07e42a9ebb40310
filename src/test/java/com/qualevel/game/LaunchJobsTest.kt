/*
 * Runs LaunchActivity under Robolectric against a local GameServer and checks where each launch
 * mode, update case, OBB state and permission answer leads: the dialog shown, the activity
 * started, the files written or the exit status. The server's settings.json is the shared base
 * members plus each test's own. launch starts the server and the activity, and the looper is then
 * turned with AppHost.runUntil or waitForWorkers until the launch's background threads finish. The
 * app keeps state in singletons and the server holds a fixed port, so every further launch within
 * a test follows TestSupport.freshProcess. setUp and tearDown wait for earlier launch threads so
 * none of them posts into a later test.
 */
package com.qualevel.game

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Log
import android.widget.TextView

import com.shiba.fafafa.R
import com.unity3d.player.UnityPlayerActivity

import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.GameUpdateUtil
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.ReadUtil

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.concurrent.thread

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import standin.GameServer

/** The launch screen's jobs, each driven from LaunchActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    private val server = TestSupport.SERVER
    /**
     * These are JSON members without braces; launch wraps them with the test's own members as
     * {base,settings}. The game URL here decides gameDir's folder, and forceUrl is the address the
     * force-upgrade button opens.
     */
    private val base = """"url":"$server/game/index.html","update":"$server/update","currentNetIpUrl":"$server/ip","forceUrl":"market://x""""
    /**
     * Holds the server of the latest launch; it is stopped before the next one starts and in
     * tearDown.
     */
    private var running: GameServer? = null
    private lateinit var activity: Activity
    /**
     * Holds the threads alive when setUp finished, so workers() sees only the threads this test
     * started.
     */
    private lateinit var before: Set<Thread>

    /** The game folder: the preload path plus the game URL's folder. */
    private val gameDir get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "game/http/127.0.0.1#0A18080/game")

    @Before
    fun setUp() {
        // A launch an earlier test left running would post into this test and write its settings.
        assertTrue(AppHost.runUntil { Thread.getAllStackTraces().values.none { s -> s.any { it.className == LaunchActivity::class.java.name } } })
        // Clears the app's singletons so this launch builds them again from its own server's
        // settings, not from a previous test's.
        TestSupport.freshProcess()
        before = Thread.getAllStackTraces().keys
    }

    @After
    fun tearDown() {
        // Waits before stopping the server, so no worker is still in the middle of a request when
        // the server goes, or still posting to the looper when the next test starts.
        waitForWorkers()
        running?.stop()
    }

    /** Starts the server with these settings (JSON members) and files, then the launcher. */
    private fun launch(settings: String, files: Map<String, String> = emptyMap()) {
        // The port is fixed, so the previous server has to release it before another can start on
        // it.
        running?.stop()
        running = TestSupport.server("{$base,$settings}", files)
        AppHost.prepareDevice()
        activity = AppHost.launch()
    }

    /** The versions of the game already in the game folder. */
    private fun localVersions(base: String, resource: String) {
        // mkdirs makes the whole path, so this works before any launch has created the folder.
        gameDir.mkdirs()
        File(gameDir, "base.version").writeText(base)
        File(gameDir, "resource.version").writeText(resource)
    }

    /** The app's plain threads (the launch's worker, a Cancel's) started during this test and still running. */
    private fun workers() = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Thread-") }

    /** Turns the main looper until those threads have ended and nothing more is queued. */
    private fun waitForWorkers() {
        // Turning the looper while waiting lets the workers' posted steps run and chain on; idle
        // then runs whatever the last of them queued.
        assertTrue(AppHost.runUntil { workers().isEmpty() })
        idle()
    }

    /**
     * peek leaves the intent queued, so it can be looked at repeatedly; the Unity test's loop
     * takes it off with nextStartedActivity instead.
     */
    private fun started(): Intent? = shadowOf(activity).peekNextStartedActivity()

    private fun startedClass() = started()?.component?.className

    /**
     * Gives null when no dialog is shown; a shown dialog that is not an AlertDialog throws
     * ClassCastException here.
     */
    private fun dialog() = AppHost.shownDialog() as AlertDialog?

    private fun message() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Throws NullPointerException when no dialog is shown, which fails the test at the click.
     */
    private fun click(which: Int) = dialog()!!.getButton(which).performClick()

    /** Clicks the dialog's button (its click runs from the looper) and gives the exit status it caused. */
    private fun exitOn(which: Int) = TestSupport.exitStatus { click(which); idle() }

    /**
     * Runs the tasks queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text() = activity.findViewById<TextView>(R.id.loadingMsgTv).text.toString()

    private fun string(id: Int) = activity.getString(id)

    @Test
    fun settingsFromTheEntryPointChooseTheUpgradeDialogsOrTheUnknownError() {
        launch(""""testMode":0,"forceBuild":"2"""")
        waitForWorkers()
        // The launch reads two config files from the server, in this order.
        assertEquals(listOf("/setting_BSSDK_Android.bin", "/com_shiba_fafafa.bin"), running!!.requests.map { it.path }.filter { it.endsWith(".bin") })
        assertEquals(string(R.string.upgrade_force), message())
        assertFalse(dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        assertEquals(0, exitOn(AlertDialog.BUTTON_POSITIVE))
        assertEquals("market://x", started()!!.dataString)

        TestSupport.freshProcess()
        // noForceBuild shows the same upgrade text but with a negative button, and declining it
        // goes on to mode 0's network error.
        launch(""""testMode":0,"noForceBuild":"2"""")
        waitForWorkers()
        assertEquals(string(R.string.upgrade_force), message())
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(AppHost.runUntil { message() == string(R.string.check_network) })

        TestSupport.freshProcess()
        // With nothing after the colon, the settings text ends in testMode:} and is not valid
        // JSON, which gives the unknown-error dialog.
        launch(""""testMode":""")
        assertTrue(AppHost.runUntil { message() == string(R.string.unknown_error) })
    }

    @Test
    fun modeZeroShowsTheNetworkErrorWhoseButtonQuits() {
        // Android1 at 0 wins over testMode 2: the network error shows instead of the game that
        // testMode 2 alone opens in the next test.
        launch(""""Android1":0,"testMode":2""")
        waitForWorkers()
        assertEquals(string(R.string.check_network), message())
        // The dialog's negative button quits the process with status 0.
        assertEquals(0, exitOn(AlertDialog.BUTTON_NEGATIVE))
    }

    // The preloaded game (assets game/info, game/enc/*) is not in src/main/assets, so mode 2 unpacks
    // nothing here (DecodeUtil.decodeInfo catches the missing asset); it still opens the game.
    @Test
    fun modeTwoOpensTheGameWithThePreloadPath() {
        launch(""""testMode":2""")
        assertTrue(AppHost.runUntil { started() != null })
        assertEquals(MainActivity::class.java.name, startedClass())
        assertEquals(gameDir.parentFile!!.parentFile!!.parent + "/", started()!!.getStringExtra("preloadPath"))
    }

    @Test
    fun modeThreeOrAnAllowedIpEntersUnityOrTheGameWithSdkLogin() {
        for ((settings, expected) in listOf(
            """"testMode":3""" to UnityPlayerActivity::class.java,
            """"testMode":4,"blackWhiteL":"127.0.0.1","unityGameSdkLogin":true""" to MainActivity::class.java,
            """"testMode":4,"blackWhiteLNetSegment":"10.1.|127.0."""" to UnityPlayerActivity::class.java,
        )) {
            // Each case needs its own fresh singletons, because the settings differ.
            TestSupport.freshProcess()
            launch(settings)
            assertTrue(settings, AppHost.runUntil { started() != null })
            // The settings text is the assertion message, so a failure names its case.
            assertEquals(settings, expected.name, shadowOf(activity).nextStartedActivity.component!!.className)
            waitForWorkers()
        }
        // running holds the third case's server, whose requests must include no /update/ path.
        assertTrue(running!!.requests.none { it.path.startsWith("/update/") })
    }

    @Test
    fun newerBaseIsDownloadedUnzippedAndRelocatedThenTheGameOpens() {
        // Local versions of 1 and 1, against the server's base 2, make the local base out of date.
        localVersions("1", "1")
        // Files under update/base and update/all come back as /update/base.zip and
        // /update/all.zip, as the last assertion shows, so the server serves each folder as a zip.
        launch(""""testMode":4""", mapOf("update/base.version" to "2", "update/resource.version" to "1",
            "update/base/base.version" to "2", "update/base/resource/assets/image/a/logo.png" to "logo",
            "update/all/resource.version" to "1"))
        // The progress text is checked while the update runs, before the game opens.
        assertTrue(AppHost.runUntil { text().startsWith(string(R.string.updating) + " : ") })
        assertTrue(AppHost.runUntil { started() != null })
        assertEquals(MainActivity::class.java.name, startedClass())
        assertEquals("updating : 100%", text())
        // The base.version inside the archive has replaced the local 1.
        assertEquals("2", File(gameDir, "base.version").readText())
        assertTrue(File(gameDir, "resource/assets/image/a/logo.png").exists()) // game/vc, {}, maps nothing
        // A newer base is followed by the all archive, even though the resource versions match.
        assertEquals(listOf("/update/base.zip", "/update/all.zip"), running!!.requests.map { it.path }.filter { it.endsWith(".zip") })
        // The launch's own setup (preload path, game URL) with a version config that maps the image:
        GameUpdateUtil.versionConfig = JSONObject("""{"/image/a/logo.png":"/moved/logo.png"}""")
        // With the mapping set, relocateImages moves resource/assets/image/a/logo.png in gameDir
        // to resource/assets/moved/logo.png and keeps its contents.
        GameUpdateUtil.relocateImages()
        assertEquals("logo", File(gameDir, "resource/assets/moved/logo.png").readText())
    }

    @Test
    fun newerResourceIsDownloadedByItsUpgradePatch() {
        localVersions("1", "1")
        // upgrade.json maps the local resource version, 1, to patch.zip, which is served from the
        // update/patch folder; that folder's resource.version 2 replaces the local one.
        launch(""""testMode":4""", mapOf("update/base.version" to "1", "update/resource.version" to "2",
            "update/upgrade.json" to """{"1":"patch.zip"}""", "update/patch/resource.version" to "2"))
        assertTrue(AppHost.runUntil { started() != null })
        assertEquals(MainActivity::class.java.name, startedClass())
        assertEquals("2", File(gameDir, "resource.version").readText())
    }

    @Test
    fun sameVersionsOpenTheGameWithoutDownloading() {
        localVersions("1", "1")
        // Both sides have equal versions, so no zip is requested and the game opens.
        launch(""""testMode":4""", mapOf("update/base.version" to "1", "update/resource.version" to "1"))
        assertTrue(AppHost.runUntil { started() != null })
        assertEquals(MainActivity::class.java.name, startedClass())
        assertTrue(running!!.requests.none { it.path.endsWith(".zip") })
    }

    @Test
    fun missingServerBaseVersionOrFailedDownloadIsReported() {
        // Without update/base.version on the server, the launch toasts the quoted text.
        launch(""""testMode":4""", mapOf("update/resource.version" to "1"))
        assertTrue(AppHost.runUntil { AppHost.toast() == "Server base.version is Not Exist" })
        waitForWorkers()

        TestSupport.freshProcess()
        // The server reports base 2 but has no update/base folder to zip, so the download fails
        // into the network error and no activity starts.
        launch(""""testMode":4""", mapOf("update/base.version" to "2", "update/resource.version" to "1"))
        assertTrue(AppHost.runUntil { message() == string(R.string.check_network) })
        assertNull(started())
        assertEquals(0, exitOn(AlertDialog.BUTTON_NEGATIVE))
        waitForWorkers()

        // An archive that cannot be written out fails the same way: here a folder stands where base.version goes.
        File(gameDir, "base.version").mkdirs()
        TestSupport.freshProcess()
        launch(""""testMode":4""", mapOf("update/base.version" to "2", "update/resource.version" to "",
            "update/base/base.version" to "2"))
        assertTrue(AppHost.runUntil { message() == string(R.string.check_network) })
        waitForWorkers()
        assertNull(started())

        // So does an update server that does not answer.
        dialog()!!.dismiss()
        running!!.stop()
        running = TestSupport.server("""{"url":"$server/game/index.html","update":"http://127.0.0.1:1/update","testMode":4}""")
        TestSupport.freshProcess()
        AppHost.prepareDevice()
        activity = AppHost.launch()
        assertTrue(AppHost.runUntil { message() == string(R.string.check_network) })
        assertNull(started())
    }

    @Test
    fun serverConfigIsReadWhenSentInChunksAndAnAnswerCutShortFailsWithAnErrorLogged() {
        // The first answer sends abc and de as two chunks, so the body read is abcde. The second
        // declares 10 bytes but sends 5, and then the connection closes.
        val answers = listOf("Transfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n", "Content-Length: 10\r\n\r\nabcde")
        // Port 0 lets the system choose a free port, which is read back through localPort.
        ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { socket ->
            thread {
                // One connection is accepted per answer, in order, and each is closed after its
                // answer is written.
                for (answer in answers) socket.accept().use {
                    val request = it.getInputStream().bufferedReader()
                    // Skips the request's header lines up to the blank line that ends them.
                    while (request.readLine().isNotEmpty()) continue
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n$answer".toByteArray())
                }
            }
            val url = "http://127.0.0.1:${socket.localPort}/setting_BSSDK_Android.bin"
            assertEquals("abcde", String(ReadUtil.loadBytesRetry(url, 1)!!))
            // The short body makes loadBytesRetry give null instead of the five bytes.
            assertNull(ReadUtil.loadBytesRetry(url, 1))
        }
        // The failure is logged at ERROR level under the ReadUtil tag.
        assertTrue(ShadowLog.getLogsForTag("ReadUtil").any { it.type == Log.ERROR })
    }

    @Test
    fun obbIsUnzippedOnceIntoTheGameFolder() {
        val obb = File(RuntimeEnvironment.getApplication().obbDir, "main.1.com.shiba.fafafa.obb")
        fun writeObb(text: String) = ZipOutputStream(obb.apply { parentFile!!.mkdirs() }.outputStream()).use {
            it.putNextEntry(ZipEntry("resource/obb.txt")); it.write(text.toByteArray())
        }
        writeObb("first")
        // Only the first 50 bytes of the zip remain, so the entry cannot be read, extraction fails
        // and no .done marker is written.
        obb.writeBytes(obb.readBytes().copyOf(50)) // a copy cut short is kept and extracted again later
        launch(""""testMode":0""")
        waitForWorkers()
        assertFalse(File(gameDir, "main.1.com.shiba.fafafa.obb.done").exists())
        assertTrue(obb.exists())

        writeObb("first")
        TestSupport.freshProcess()
        launch(""""testMode":0""")
        // The .done marker, named after the OBB, appears once the complete archive has been
        // unpacked into gameDir.
        assertTrue(AppHost.runUntil { File(gameDir, "main.1.com.shiba.fafafa.obb.done").exists() })
        waitForWorkers()
        assertEquals("decompressing : 100%", text())
        assertEquals("first", File(gameDir, "resource/obb.txt").readText())
        // The OBB is deleted after a successful unpack.
        assertFalse(obb.exists())
        // Then the OBB's version config (asset game/vc_obb) is read and the launch goes on.
        assertEquals(JSONObject().toString(), GameUpdateUtil.versionConfigObb.toString())
        // testMode 0 then ends on the network error as usual.
        assertEquals(string(R.string.check_network), message())

        // A new OBB with different content is not unpacked, because the .done marker from the
        // previous launch is still there.
        writeObb("second")
        TestSupport.freshProcess()
        launch(""""testMode":0""")
        waitForWorkers()
        assertEquals("first", File(gameDir, "resource/obb.txt").readText())
    }

    @Test
    fun backShowsTheQuitDialog() {
        // Storage is not granted here, as in the permission test, where the launch asks for it
        // first.
        AppHost.prepareDevice(grantStorage = false)
        activity = AppHost.launch()
        activity.onBackPressed()
        assertEquals(string(R.string.quit_game), message())
        // The negative button closes the quit dialog without exiting.
        click(AlertDialog.BUTTON_NEGATIVE)
        idle()
        assertNull(dialog())
        activity.onBackPressed()
        // The positive button quits with status 0.
        assertEquals(0, exitOn(AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun deniedStorageShowsThePermissionAlertWhichAsksAgain() {
        AppHost.prepareDevice(grantStorage = false)
        activity = AppHost.launch()
        val first = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), first.requestedPermissions.toList())
        // Answers the request as denied.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(com.lormeno.sdk.R.string.game_sdk_permission_needed), message())
        // The alert's positive button asks for the permission again, which records a new request.
        click(AlertDialog.BUTTON_POSITIVE)
        idle()
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
