/*
 * Drives the web game's pay page, WeiPActivity, and the SSL error dialogs of the app's web views
 * under Robolectric, against a local GameServer. game starts a server whose settings open the web
 * game in mode 2 with web pay on at the given address, logs in as a tourist and waits for the game
 * page. pei then calls the game's pei bridge and returns the intent it started, and open turns
 * that intent into a created and resumed WeiPActivity. Each test clears the app's singletons in
 * setUp and stops its server in tearDown.
 */
package com.qualevel.game

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView

import com.lormeno.sdk.ui.AgreementActivity

import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams

import java.util.Date

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import standin.GameServer

@RunWith(RobolectricTestRunner::class)
class WebPayTest {
    private var server: GameServer? = null

    @Before fun setUp() = TestSupport.freshProcess()
    @After fun tearDown() { server?.stop() }

    /** The web game after a tourist login, with web pay on at this address. */
    private fun game(payUrl: String): MainActivity {
        // webUrl is the page the game view loads after login, as game checks next; wpeiurl is
        // where the pay page asks for its pay URL.
        server = TestSupport.server("""{"testMode":2,"webVer":1,"webUrl":"$GAME","loginServer":"${TestSupport.SERVER}",
            "wpei":true,"wpeiurl":"$payUrl"}""")
        val game = startGame()
        touristLogin()
        assertTrue(AppHost.runUntil { shadowOf(game.gameWebView).lastLoadedUrl == GAME })
        return game
    }

    /** What the game's pei starts. */
    private fun pei(game: MainActivity): Intent {
        bridge(game).pei(PAY)
        // nextStartedActivity takes the intent off the queue, so each pei call returns its own
        // intent.
        return shadowOf(game).nextStartedActivity
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(WeiPActivity::class.java, intent).setup().get()
    private fun webView(page: Activity) = page.findViewById<WebView>(R.id.mWebView)
    private fun alerted(text: String) = AppHost.runUntil { text in AppHost.dialogTexts() }

    @Test
    fun peiOpensWebPayWhichLoadsTheServersPayPageUntilThePagePaysOrBackIsPressed() {
        val intent = pei(game("${TestSupport.SERVER}/webpay"))
        assertEquals(WeiPActivity::class.java.name, intent.component!!.className)
        val pay = open(intent)
        // The server's /webpay answer names a paypage URL that carries an orderNo, and the page's
        // web view then loads it.
        assertTrue(AppHost.runUntil { shadowOf(webView(pay)).lastLoadedUrl?.startsWith("${TestSupport.SERVER}/paypage?orderNo=") == true })
        assertEquals(View.GONE, pay.findViewById<View>(R.id.loadingRel).visibility)
        // single also requires exactly one request to /webpay; these are all the form fields it
        // carried.
        assertEquals(mapOf("productCode" to "fafafa", "userId" to "100001", "goodsId" to "com.shiba.fafafa.5", "cpOrderNo" to "o1",
            "orderSubject" to "Gems", "goodsName" to "Gems", "roleName" to "Hero", "serverName" to "s1", "roleLevel" to "9",
            "extrasParams" to "Android|com.shiba.fafafa.Android|c|", "clientLang" to "en"),
            server!!.requests.single { it.path == "/webpay" }.params)

        (shadowOf(webView(pay)).getJavascriptInterface("jsbind") as WeiPActivity.JsInterface).call()
        assertEquals("Pay Success", AppHost.toast())
        assertTrue(pay.isFinishing)

        // A second page from the same intent closes on its back image.
        val again = open(intent)
        again.findViewById<View>(R.id.backImageView).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun webPayAddsHttpsToAnAddressWithoutSchemeAndAlertsOnAnotherCodeNoAnswerOrNoUrl() {
        Answer().use { webpay ->
            val intent = pei(game(webpay.url))
            webpay.body = """{"code":0,"url":"pay.example/p?o=1"}"""
            val pay = open(intent)
            assertTrue(AppHost.runUntil { shadowOf(webView(pay)).lastLoadedUrl == "https://pay.example/p?o=1" })

            // Any other code is shown in the alert.
            webpay.body = """{"code":7}"""
            open(intent)
            assertTrue(alerted("web pay url open fail: 7"))
            // With the answerer closed, no answer comes, which gives the net error alert.
            webpay.close()
            open(intent)
            assertTrue(alerted("web pay url open fail: net error"))
            SdkParams.getInstance()!!.wpeiurl = null // the settings lose the address after pei opened the page
            open(intent)
            assertTrue(alerted("web pay url is null"))
        }
    }

    @Test
    fun sslErrorDialogsOfTheGamePayAndAgreementViewsCancelTheLoadOnEveryAnswer() {
        val game = game("${TestSupport.SERVER}/webpay")
        // The game view, the pay view and the agreement view each cancel the load for Continue,
        // Cancel and the back key alike.
        assertEquals(listOf("cancel", "cancel", "cancel"), sslAnswers(game.gameWebView!!))
        assertEquals(listOf("cancel", "cancel", "cancel"), sslAnswers(webView(open(pei(game)))))
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        // The agreement view's dialog uses yes and no as its texts.
        assertEquals(listOf("cancel", "cancel", "cancel"), sslAnswers(webView(agreement), listOf("yes", "no")))
    }

    /** What the view's client tells the handler for Continue, Cancel and the back key in its SSL error dialog. */
    private fun sslAnswers(view: WebView, texts: List<String> = listOf("ssl error", "Continue", "Cancel")): List<String> {
        val answers = mutableListOf<String>()
        // One handler serves all three presses, so answers gets one entry for each call of proceed
        // or cancel.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate("game", "ca", Date(), Date()), GAME)
        val presses = listOf<(Dialog) -> Unit>(
            { it.findViewById<View>(android.R.id.button1).performClick() },
            { it.findViewById<View>(android.R.id.button2).performClick() },
            { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) })
        for (press in presses) {
            shadowOf(view).webViewClient.onReceivedSslError(view, handler, error)
            // Throws at !! if the client shows no dialog.
            val dialog = AppHost.shownDialog()!!
            assertTrue(AppHost.dialogTexts().containsAll(texts))
            press(dialog)
            // Runs the click and the dismissal before the dialog is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }
        return answers
    }
}
