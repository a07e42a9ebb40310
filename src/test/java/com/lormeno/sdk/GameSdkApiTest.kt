/*
 * Drives GameSdkAPI the way a game does, with a plain Activity as host and AppsFlyer calls
 * captured by the AppsFlyerEvents shadow. Each test calls initSdk, then checks what the SDK shows
 * on screen: the login dialog, the permission alert, the float ball. It also checks what the SDK
 * sends: AppsFlyer calls, OkGo settings and EventBus ResponseEvents. The test with a server turns
 * the main looper with AppHost.runUntil until both answers have arrived. The offline test expects
 * its single event before any looper turn.
 */
package com.lormeno.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Process
import android.view.View
import android.view.WindowManagerGlobal

import com.lormeno.sdk.sdk.GameSdk
import com.lormeno.sdk.sdk.GameSdkAPI
import com.lormeno.sdk.sdk.callback.LoginCallback
import com.lormeno.sdk.ui.view.LoadingDialog
import com.lormeno.sdk.ui.view.LoginDialog
import com.lormeno.sdk.util.AFEventType
import com.lormeno.sdk.util.HttpUtil
import com.lormeno.sdk.util.RequestCode
import com.lormeno.sdk.util.ResponseEvent
import com.lzy.okgo.OkGo
import com.qualevel.game.AppHost
import com.qualevel.game.AppsFlyerEvents
import com.qualevel.game.LaunchActivity
import com.qualevel.game.TestSupport

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess

/** GameSdkAPI as the game calls it: init, events, account calls, lifecycle; and a post offline. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppsFlyerEvents::class], instrumentedPackages = ["com.appsflyer"])
class GameSdkApiTest {
    /**
     * A getter, so each use calls getInstance() anew rather than keeping an instance from an
     * earlier test.
     */
    private val api get() = GameSdkAPI.getInstance()!!
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSupport.freshProcess()
        // The recorded calls live in a shared list, so they are emptied before each test.
        AppsFlyerEvents.calls.clear()
    }

    /**
     * With grantStorage false, WRITE_EXTERNAL_STORAGE stays ungranted, which makes initSdk ask for
     * it instead of showing the login.
     */
    private fun initSdk(grantStorage: Boolean = true) {
        AppHost.prepareDevice(grantStorage)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The callback does nothing; the tests judge the SDK by the dialogs and calls it makes.
        api.initSdk(activity, object : LoginCallback {
            override fun loginSuccess(data: String) {}
            override fun loginFail(message: String) {}
        })
    }

    private fun loginShown() = AppHost.shownDialog() is LoginDialog

    /**
     * Searches every window WindowManagerGlobal holds, not only the activity's own view tree.
     */
    private fun floatBallShown() = WindowManagerGlobal.getInstance().windowViews
        .any { it.findViewById<View>(R.id.floatBall1) != null }

    @Test
    fun initSdkStartsAppsFlyerAndOkGoAndShowsTheLoginAndEventsReachAppsFlyer() {
        // Clears the retry count and client first, so the asserted 3 retries and 60000 ms read
        // timeout can only have come from initSdk.
        OkGo.getInstance().setRetryCount(0).setOkHttpClient(null)
        initSdk()
        // The whole list is compared, so the android id must be passed before tracking starts and
        // nothing else may be called.
        assertEquals(listOf("androidId a1b2c3d4e5f60718", "startTracking fafafaAfKey"), AppsFlyerEvents.calls)
        assertEquals(3, OkGo.getInstance().retryCount)
        assertEquals(60000, OkGo.getInstance().okHttpClient.readTimeoutMillis)
        assertTrue(loginShown())

        api.trackAFEvent(AFEventType.AF_CREATE_ROLE, mapOf("af_role_id" to "r7"))
        // The event's value map is recorded through its toString, so the single pair reads
        // {af_role_id=r7}.
        assertEquals("af_create_role {af_role_id=r7}", AppsFlyerEvents.calls.last())
    }

    @Test
    fun withoutStorageInitSdkAsksAndTheAnswerDecides() {
        initSdk(grantStorage = false)
        // Robolectric keeps the last permission request; its code and permissions are replayed
        // below as the user's answer.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        assertFalse(loginShown())

        // A denial shows the needed-permission alert. Dismissing it lets the later check see the
        // dialog that follows.
        api.requestPermissionResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.game_sdk_permission_needed), shadowOf(alert).message)
        alert.dismiss()

        // Answering the same request with a grant lets initSdk go on and show the login.
        api.requestPermissionResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(loginShown())
    }

    @Test
    fun switchAccountRestartsTheLauncherInANewProcess() {
        initSdk()
        api.switchAccount()
        // Switching both starts the launcher and kills this process, as Robolectric records it.
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun logoutForgetsTheUserAndOnDestroyAndExitCloseTheSdk() {
        initSdk()
        AppHost.shownDialog()!!.dismiss()
        val prefs = activity.getSharedPreferences("gameSdk", Context.MODE_PRIVATE)
        // commit rather than apply, so the id is stored before logout reads it.
        prefs.edit().putString("userId", "100001").commit()
        GameSdk.getInstance()!!.showFloatBall(activity)
        api.logout(activity)
        // Logout writes an empty id instead of removing the key; a removed key would read back as
        // the null default.
        assertEquals("", prefs.getString("userId", null))
        assertTrue(loginShown())
        assertFalse(floatBallShown())

        GameSdk.getInstance()!!.showFloatBall(activity)
        assertTrue(floatBallShown())
        // onDestroy must close the login dialog shown by logout and also the float ball shown
        // again after it.
        api.onDestroy()
        assertNull(AppHost.shownDialog())
        assertFalse(floatBallShown())

        api.exit(activity)
        assertTrue(activity.isFinishing)
    }

    /**
     * Collects every ResponseEvent posted on the default EventBus once a test registers it.
     */
    class Events {
        val received = mutableListOf<ResponseEvent>()

        @Subscribe
        fun on(event: ResponseEvent) {
            received += event
        }
    }

    @Test
    fun doPostWithoutANetworkFailsAtOnceWithoutLoading() {
        initSdk()
        val events = Events().also { EventBus.getDefault().register(it) }
        // Removing the active network makes doPost fail before any request is made.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        HttpUtil.getInstance()!!.doPost(activity, "userLogin", mapOf("username" to "a"), RequestCode.SEND_EMAIL, true)
        // single() demands exactly one event, and it must have arrived before any looper turn.
        val event = events.received.single()
        assertFalse(event.isRequestSuccess)
        assertEquals(RequestCode.SEND_EMAIL, event.requestCode)
        assertTrue(ShadowDialog.getShownDialogs().none { it is LoadingDialog })
    }

    @Test
    fun postsWithLoadingEachCloseTheirOwnDialogAndAnAnswerThatIsNotJsonFails() {
        initSdk()
        val events = Events().also { EventBus.getDefault().register(it) }
        val server = TestSupport.server("{}")
        try {
            HttpUtil.getInstance()!!.doPost(activity, "game/index.html", mapOf("a" to "1"), RequestCode.SEND_EMAIL, true)
            HttpUtil.getInstance()!!.doPost(activity, "visitorReg", mapOf("deviceId" to "d1"), RequestCode.BIND_EMAIL, true)
            // Both posts are in flight at once; the loop ends once both answers have produced
            // their events.
            assertTrue(AppHost.runUntil { events.received.size == 2 })
        } finally {
            server.stop()
        }
        // With the same server, the post to game/index.html (SEND_EMAIL) fails and the post to
        // visitorReg (BIND_EMAIL) succeeds; each event keeps its own request code.
        assertEquals(mapOf(RequestCode.SEND_EMAIL to false, RequestCode.BIND_EMAIL to true),
            events.received.associate { it.requestCode to it.isRequestSuccess })
        // Each post opened its own loading dialog: two were shown, and none is still showing.
        assertEquals(2, ShadowDialog.getShownDialogs().count { it is LoadingDialog })
        assertTrue(ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing })
    }
}
