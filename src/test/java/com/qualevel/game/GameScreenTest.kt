/*
 * Starts the game from LaunchActivity under Robolectric against the local game server with varying
 * settings JSON. It checks which game screen MainActivity builds: a WebView loading the web
 * address, or the egret runtime in nativeAndroid. testMode, webVer and the ts keys pick the
 * address, while loginServer and tsLoginServer decide whether a login dialog and a
 * loginchecknative request gate the launch. The tests then drive the game's calls through the
 * jsbind bridge or the egret external interfaces and check the started intents, the AppsFlyer
 * calls and the startGame data. The top-level helpers are internal so other tests in the module
 * can launch and log in the same way.
 */
package com.qualevel.game

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Process
import android.util.Base64
import android.view.View
import android.view.ViewGroup

import com.lormeno.sdk.ui.UserCenterActivity
import com.lormeno.sdk.ui.view.LoginDialog
import com.shiba.fafafa.R
import com.sun.net.httpserver.HttpServer

import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.ReadUtil

import java.io.File
import java.net.InetSocketAddress

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

import standin.GameServer
import unnamed.NativeCallback

/**
 * The game page on the test server; loaded and initialized addresses are compared against it.
 */
internal const val GAME = "${TestSupport.SERVER}/game/index.html"
/**
 * orderInfo and roleInfo are JSON objects encoded as strings inside the outer object, hence their
 * escaped quotes.
 */
internal const val PAY = """{"orderInfo":"{\"moneyString\":\"999\",\"productName\":\"Gems\",\"orderId\":\"o1\",\"extraParams\":\"a|b|c\"}",
    "roleInfo":"{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"serverName\":\"s1\",\"roleLevel\":\"9\"}"}"""

/** Turns the launch (from LaunchActivity, or from the activity given) until the game screen is up. */
internal fun startGame(from: Activity? = null): MainActivity {
    // Only a new launch prepares the device; continuing from an activity means it is already set
    // up.
    if (from == null) AppHost.prepareDevice()
    var activity = from ?: AppHost.launch()
    // Each round moves to the activity AppHost.next reports as started, walking the chain from the
    // launch screen until a MainActivity is reached; the identity check keeps an old game screen
    // passed as from from counting as the new one.
    assertTrue(AppHost.runUntil { AppHost.next(activity)?.let { activity = it }; activity is MainActivity && activity !== from })
    return activity as MainActivity
}

/** Logs in as a tourist through the SDK login dialog. */
internal fun touristLogin() {
    // Waits for the dialog but not for the login; callers wait on what the login leads to, such as
    // the loaded address.
    assertTrue(AppHost.runUntil { AppHost.shownDialog() is LoginDialog })
    AppHost.shownDialog()!!.findViewById<View>(com.lormeno.sdk.R.id.touristLoginBtn).performClick()
}

/**
 * The object registered on the WebView under "jsbind"; the cast fails if something else was
 * registered.
 */
internal fun bridge(game: MainActivity) = shadowOf(game.gameWebView).getJavascriptInterface("jsbind") as MainActivity.JsBridge

/** A one-route server on a free port; it answers every request with the body a test sets. */
internal class Answer : AutoCloseable {
    /**
     * Set on the test thread and read on the server's thread, hence volatile; each request gets
     * whatever body is set at that moment.
     */
    @Volatile var body = ""
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The length is the byte count of the encoded body, which differs from the character
            // count for non-ASCII text.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"
    /**
     * Stops at once; after this, requests to url fail to connect, which the login-check test uses
     * as its no-answer case.
     */
    override fun close() = http.stop(0)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppsFlyerEvents::class], instrumentedPackages = ["com.appsflyer"])
class GameScreenTest {
    /**
     * Nullable because one test builds its own server with extra files instead of calling start;
     * tearDown stops whichever was set.
     */
    private var server: GameServer? = null

    /**
     * The device is prepared later, by startGame.
     */
    @Before fun setUp() { TestSupport.freshProcess(); AppsFlyerEvents.calls.clear() }
    @After fun tearDown() { server?.stop() }

    /**
     * Serves the given settings with empty update/base.version and update/resource.version files,
     * then launches the game.
     */
    private fun start(settings: String): MainActivity {
        server = TestSupport.server(settings, mapOf("update/base.version" to "", "update/resource.version" to ""))
        return startGame()
    }

    private fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }
    /**
     * The resource id the background drawable was made from, which tells bg from bg_xx.
     */
    private fun drawableOf(game: MainActivity) = shadowOf(game.bgImage!!.drawable).createdFromResId
    /**
     * Consumes the next started intent; if nothing was started, the null fails the non-null return
     * type and the call throws.
     */
    private fun started(game: Activity): Intent = shadowOf(game).nextStartedActivity

    @Test
    fun webGameWithoutLoginServerLoadsAtOnceUnderTheOverlayWithTheBridgeAndOpensAgainOnRefresh() {
        val game = start("""{"testMode":2,"webVer":1,"webUrl":"$GAME"}""")
        // With webVer 1 and no loginServer, the WebView loads webUrl at once and no login dialog
        // appears.
        assertEquals(GAME, shadowOf(game.gameWebView).lastLoadedUrl)
        // The overlay sits inside the WebView as background, mask and loading bar, in that order.
        assertEquals(listOf(game.bgImage, game.maskImage, game.loadingBar), children(game.gameWebView!!))
        assertEquals(R.drawable.bg, drawableOf(game))
        assertNull(AppHost.shownDialog())

        bridge(game).changeView()
        // changeView removes every overlay child.
        assertTrue(AppHost.runUntil { game.gameWebView!!.childCount == 0 })

        bridge(game).refresh() // with no SDK set up, the old game screen still ends and the game opens again
        // The test ends the old activity itself, then follows the launch from it to a new game
        // screen that loads the same address.
        Instrumentation().callActivityOnDestroy(game)
        val next = startGame(game)
        assertEquals(GAME, shadowOf(next.gameWebView).lastLoadedUrl)
    }

    @Test
    fun egretGameInMode1TakesTheTsAddressesAndGetsTheOverlayAndTheElevenInterfaces() {
        // In mode 1 the egret runtime is initialized with tsUrl, not url.
        val game = start("""{"testMode":1,"url":"${TestSupport.SERVER}/other.html","tsUrl":"$GAME",
            "update":"${TestSupport.SERVER}/update","loginServer":"${TestSupport.SERVER}"}""")
        val egret = game.nativeAndroid!!
        assertEquals(GAME, egret.initializedUrl)
        assertEquals(listOf(game.bgImage, game.maskImage, game.loadingBar), children(egret.rootFrameLayout))
        // This launch gets bg_xx where the web launch without ts addresses got bg.
        assertEquals(R.drawable.bg_xx, drawableOf(game))
        assertNull(AppHost.shownDialog()) // mode 1 logs in only through tsLoginServer
        // Each name's callback carries a kind equal to the name's index here, from 0 for
        // switchAccount to 10 for openURL.
        listOf("switchAccount", "userCenter", "changeView", "changeLanguage", "refresh", "startGame", "pei",
            "giveLike", "contact", "report2Third", "openURL").forEachIndexed { kind, name ->
            assertEquals(name, kind, (egret.getExternalInterface(name) as NativeCallback).kind)
        }
    }

    @Test
    fun loginGateLaunchesTheGameWhenTheLoginCheckAnswersCode0() {
        // loginServer points at port 1; the loginchecknative request recorded on the test server
        // shows the check went to tsLoginServer.
        val game = start("""{"testMode":1,"webVer":1,"webUrl":"${TestSupport.SERVER}/other.html","tsWebUrl":"$GAME",
            "update":"${TestSupport.SERVER}/update","loginServer":"http://127.0.0.1:1","tsLoginServer":"${TestSupport.SERVER}"}""")
        val launchView = game.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Before login the launch view offers only a Login button, and nothing is loaded.
        assertEquals(listOf("Login"), children(launchView).filterIsInstance<android.widget.Button>().map { it.text })
        assertNull(shadowOf(game.gameWebView).lastLoadedUrl)

        touristLogin()
        assertTrue(AppHost.runUntil { shadowOf(game.gameWebView).lastLoadedUrl == GAME })
        assertEquals(R.drawable.bg_xx, drawableOf(game))
        // The single login check carries exactly these parameters: the tourist's uid and name, the
        // package and version fields, and device fields as Robolectric reports them.
        assertEquals(mapOf("uid" to "100001", "username" to "guest100001", "usermode" to "1", "osVersion" to "35",
            "packageName" to "com.shiba.fafafa", "appVersion" to "1", "sourceVersion" to "20200418", "brand" to "robolectric",
            "model" to "robolectric", "os" to "Android", "sdk" to "BSSDK"),
            server!!.requests.single { it.path == "/loginchecknative" }.params)
    }

    @Test
    fun loginCheckWithAnotherCodeShowsItsMessageAndWithNoAnswerCheckNetwork() {
        Answer().use { check ->
            val game = start("""{"testMode":2,"webVer":1,"webUrl":"$GAME","loginServer":"${check.url}"}""")
            val loginButton = (game.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)
            // Three rounds: a code other than 0 shows msg, or message when msg is absent, and a
            // closed server shows the check_network text.
            for ((answer, shown) in listOf("""{"code":1,"msg":"banned"}""" to "banned",
                    """{"code":2,"message":"closed"}""" to "closed", null to game.getString(R.string.check_network))) {
                if (answer == null) check.close() else check.body = answer
                loginButton.performClick() // the launch view's login button opens the login dialog again
                touristLogin()
                assertTrue(shown, AppHost.runUntil { AppHost.toast() == shown })
            }
            // No round launched the game.
            assertNull(shadowOf(game.gameWebView).lastLoadedUrl)
        }
    }

    @Test
    fun webGameEventsAfterTheLogin() {
        val game = start("""{"testMode":2,"webVer":1,"webUrl":"$GAME","loginServer":"${TestSupport.SERVER}","loginKey":"k1",
            "clientParams":{"supportLang":[{"lang":"en"}]},"wpei":false,"wpeiurl":"${TestSupport.SERVER}/webpay"}""")
        touristLogin()
        assertTrue(AppHost.runUntil { shadowOf(game.gameWebView).lastLoadedUrl == GAME })
        val js = bridge(game)

        // Cleared so only the report2Third calls below are compared.
        AppsFlyerEvents.calls.clear()
        js.report2Third("""{"stepKey":2,"stepParam":"{\"roleId\":\"r1\"}"}""")
        // Four reports record three events, so one of steps 10, 11 and 5 records none; stepParam's
        // roleId goes into af_create_role's values.
        for (step in listOf(10, 11, 5)) js.report2Third("""{"stepKey":$step}""")
        assertEquals(listOf("af_create_role {af_role_id=r1}", "af_1stpaygift_get", "af_tutorial_completion"), AppsFlyerEvents.calls)

        js.giveLike("{}")
        // giveLike opens the store page of the app's own package; contact starts a SENDTO mail
        // intent and openURL a VIEW intent for the given address.
        assertEquals("market://details?id=com.shiba.fafafa", started(game).dataString)
        js.contact()
        assertEquals(Intent.ACTION_SENDTO to "mailto:support@fafafa.example", started(game).let { it.action to it.dataString })
        js.openURL("https://example.org/news")
        assertEquals(Intent.ACTION_VIEW to "https://example.org/news", started(game).let { it.action to it.dataString })

        js.pei(PAY) // wpei off: the SDK purchase, which has no Play service here
        // The failure shows in a dialog, and no activity is started.
        assertTrue(AppHost.runUntil { AppHost.dialogTexts().any { it.startsWith("pay fail") } })
        assertNull(shadowOf(game).nextStartedActivity)

        js.startGame()
        assertTrue(AppHost.runUntil { shadowOf(game.gameWebView).lastEvaluatedJavascript != null })
        // The Base64 payload decodes to this JSON: thirdParams and clientParams are strings
        // holding JSON, org.json escapes the slashes in loginServer, and no loginKey is sent
        // although the settings give one.
        assertEquals("""{"version":"100.10000","versionConfig":{},"thirdParams":"{\"code\":0}","thirdChannel":"BSSDK",""" +
            """"language":"en","loginServer":"http:\/\/127.0.0.1:18080","clientParams":"{\"supportLang\":[{\"lang\":\"en\"}]}"}""",
            startData(shadowOf(game.gameWebView).lastEvaluatedJavascript).toString())

        js.changeLanguage("fr")
        // changeLanguage saves the language and restarts from LaunchActivity; peeking leaves the
        // intent for startGame to follow.
        assertEquals("fr", game.getSharedPreferences("gameSdk", 0).getString("defaultLanguage", null))
        assertEquals(LaunchActivity::class.java.name, shadowOf(game).peekNextStartedActivity().component!!.className)
        Instrumentation().callActivityOnDestroy(game) // the old game screen ends as on a device
        val next = startGame(game)
        assertTrue(AppHost.runUntil { shadowOf(next.gameWebView).lastLoadedUrl == GAME }) // logs in again by itself
        bridge(next).startGame()
        assertTrue(AppHost.runUntil { shadowOf(next.gameWebView).lastEvaluatedJavascript != null })
        // The relaunched game's startGame data carries the saved language.
        assertEquals("fr", startData(shadowOf(next.gameWebView).lastEvaluatedJavascript).getString("language"))

        bridge(next).refresh()
        // refresh starts LaunchActivity and finishes the game screen.
        assertEquals(LaunchActivity::class.java.name, started(next).component!!.className)
        assertTrue(next.isFinishing)
    }

    @Test
    fun refreshRunsTheLaunchAgainWithOneLoginCheckPerLoginAndNoSecondDownload() {
        // update/base.version and update/base/base.version both read 2; base.zip is downloaded
        // once on the first launch and not again after refresh.
        server = TestSupport.server("""{"testMode":4,"webVer":1,"webUrl":"$GAME","update":"${TestSupport.SERVER}/update",
            "loginServer":"${TestSupport.SERVER}"}""", mapOf("update/base.version" to "2", "update/resource.version" to "",
            "update/base/base.version" to "2"))
        val game = startGame()
        touristLogin()
        assertTrue(AppHost.runUntil { shadowOf(game.gameWebView).lastLoadedUrl == GAME })
        bridge(game).refresh()
        Instrumentation().callActivityOnDestroy(game)
        val next = startGame(game)
        assertTrue(AppHost.runUntil { shadowOf(next.gameWebView).lastLoadedUrl == GAME }) // logs in again by itself
        // Waits a full second so any late check or download is counted.
        AppHost.runUntil(1000) { false }
        // One login check per login: the first by tap, the second by the relaunch itself.
        assertEquals(2, server!!.requests.count { it.path == "/loginchecknative" })
        assertEquals(1, server!!.requests.count { it.path == "/update/base.zip" })
    }

    /**
     * Takes the quoted argument of javascript:startGame('...') and decodes it from Base64 into
     * JSON; the !! fails the test when the script has another form.
     */
    private fun startData(js: String): JSONObject {
        val b64 = Regex("^javascript:startGame\\('(.*)'\\)$").find(js)!!.groupValues[1]
        return JSONObject(String(Base64.decode(b64, Base64.DEFAULT)))
    }

    @Test
    fun egretGameEventsAfterTheLogin() {
        val game = start("""{"testMode":2,"url":"$GAME","loginServer":"${TestSupport.SERVER}","loginKey":"k1",
            "clientParams":{"supportLang":[{"lang":"en"}]}}""")
        touristLogin()
        val egret = game.nativeAndroid!!
        // The tourist login leads to the runtime being initialized with url.
        assertTrue(AppHost.runUntil { egret.initializedUrl == GAME })
        fun call(name: String, message: String? = "") = egret.getExternalInterface(name).callback(message)

        assertTrue(AppHost.runUntil { egret.rootFrameLayout.width > 0 }) // laid out, as when the game asks
        // A JSON file under the preload path, in the folder ReadUtil.baseUrlOf derives from the
        // game address, appears in jsonB64Map under the key a_json, encoded in Base64.
        File(game.intent.getStringExtra("preloadPath") + ReadUtil.baseUrlOf(GAME) + "/resource/json/a.json")
            .apply { parentFile!!.mkdirs() }.writeText("{}")
        // The OBB's version config, as read after its extraction, goes along with the main one.
        ReflectionHelpers.setField(game, "versionConfigObb", JSONObject("""{"b.png":"c.png"}"""))
        call("startGame")
        // Unlike the web data, the egret startGame value is plain JSON; the OBB config's keys sit
        // at its top level, and jsonB64Map, screenSize from the laid-out root and loginKey are
        // added.
        assertEquals("""{"version":"100.10000","versionConfig":{},"b.png":"c.png","jsonB64Map":{"a_json":"e30="},"screenSize":{"width":720,"height":1057},""" +
            """"thirdParams":"{\"code\":0}","thirdChannel":"BSSDK","language":"en","loginServer":"http:\/\/127.0.0.1:18080",""" +
            """"loginKey":"k1","clientParams":"{\"supportLang\":[{\"lang\":\"en\"}]}"}""",
            egret.externalCalls.single { it.name == "startGame" }.value)

        call("changeView")
        // changeView empties the root frame layout.
        assertTrue(AppHost.runUntil { egret.rootFrameLayout.childCount == 0 })

        call("userCenter")
        assertEquals(UserCenterActivity::class.java.name, started(game).component!!.className)
        // A cancelled result from the user center is delivered by reflection; afterwards a
        // giveLike with a null message throws and starts no activity.
        ReflectionHelpers.callInstanceMethod<Unit>(game, "onActivityResult", ClassParameter.from(Int::class.java, 1),
            ClassParameter.from(Int::class.java, Activity.RESULT_CANCELED), ClassParameter.from(Intent::class.java, null))
        assertThrows(NullPointerException::class.java) { call("giveLike", null) }
        assertNull(shadowOf(game).nextStartedActivity)

        call("switchAccount")
        // switchAccount, like the SDK's change-account confirm, starts LaunchActivity and kills
        // the process.
        assertEquals(LaunchActivity::class.java.name, started(game).component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
