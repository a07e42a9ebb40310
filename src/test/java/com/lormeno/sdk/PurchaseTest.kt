/*
 * Tests the game's pay request from start to finish. setUp starts the SDK on a plain Activity with
 * a local GameServer. logIn registers a user there and stores its uid where the SDK reads it. pay
 * sets the product map, builds the bridge through SdkFactory and calls GamePayHandler.pay with
 * order and role JSON. Tests that install BillingShadow check the server's purchaseOrder request,
 * the skus Play was asked for, consumption and AppsFlyer calls, answering the flow with
 * BillingShadow.update. One test runs without the shadow. Answers arrive on the main looper, so
 * each step waits with AppHost.runUntil.
 */
package com.lormeno.sdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.lormeno.sdk.sdk.GameSdkAPI
import com.lormeno.sdk.sdk.callback.LoginCallback
import com.qualevel.game.AppHost
import com.qualevel.game.AppsFlyerEvents
import com.qualevel.game.TestSupport

import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkFactory
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile.GamePayHandler

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

import standin.GameServer

/** The game's pay call through the SDK: the order on the server, Play billing, the events. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppsFlyerEvents::class], instrumentedPackages = ["com.appsflyer", "com.android.billingclient.api.BillingClient\$Builder"])
class PurchaseTest {
    private lateinit var server: GameServer
    private lateinit var activity: Activity
    private lateinit var handler: GamePayHandler

    @Before
    fun setUp() {
        TestSupport.freshProcess()
        // BillingShadow's fields are static, so they are cleared even for the test that does not
        // install it.
        BillingShadow.reset()
        AppHost.prepareDevice()
        server = TestSupport.server("{}")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameSdkAPI.getInstance()!!.initSdk(activity, object : LoginCallback {
            override fun loginSuccess(data: String) {}
            override fun loginFail(message: String) {}
        })
        // initSdk may leave the login dialog up; dismissing it means alert() sees only payment
        // alerts.
        AppHost.shownDialog()?.dismiss()
        // Drops the calls made during initSdk, so tests compare only payment events.
        AppsFlyerEvents.calls.clear()
    }

    @After
    fun tearDown() = server.stop()

    /** Registers a user on the stand-in server and saves its id as the SDK's login does. */
    private fun logIn(): String {
        // Registers through the server's own endpoint instead of the SDK's login screen, then
        // stores data.uid under gameSdk/userId.
        val connection = URL("${TestSupport.SERVER}/userRegister").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("username=ann@x.io&password=pw".toByteArray()) }
        val uid = JSONObject(connection.inputStream.reader().readText()).getJSONObject("data").getString("uid")
        // commit so the id is stored before pay reads it.
        activity.getSharedPreferences("gameSdk", Context.MODE_PRIVATE).edit().putString("userId", uid).commit()
        return uid
    }

    private fun pay(money: String, productIdMap: String? = null) {
        // Passing null clears a map left by an earlier pay call in the same test.
        SdkParams.getInstance()!!.productIdMap = productIdMap?.let { JSONObject(it) }
        // A new handler on every call, so the second pay in a test goes through a new bridge.
        handler = SdkFactory(activity, null, SdkParams.getInstance()!!).sdkBridge as GamePayHandler
        // moneyString 1999 later shows up as af_revenue 19.99 and the event af_pay_1999.
        val order = JSONObject().put("moneyString", money).put("productName", "Gems").put("orderId", "cp1")
            .put("extraParams", "a|b|c")
        val role = JSONObject().put("roleId", "r7").put("roleName", "Hero").put("serverName", "S1").put("roleLevel", "12")
        handler.pay(JSONObject().put("orderInfo", order.toString()).put("roleInfo", role.toString()).toString())
    }

    /**
     * Parameters of every /purchaseOrder request the server received, in arrival order.
     */
    private fun orders() = server.requests.filter { it.path == "/purchaseOrder" }.map { it.params }

    /**
     * Only an alert still showing counts, so a dismissed one reads as null.
     */
    private fun alert(): String? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        ?.let { shadowOf(it).message.toString() }

    @Test
    @Config(shadows = [BillingShadow::class])
    fun payOrdersTheGameGoodsFromTheServerAndBadDataShowsTheParseError() {
        val uid = logIn()
        pay("1999")
        assertTrue(AppHost.runUntil { BillingShadow.launched == 1 })
        val order = orders().single()
        assertEquals(uid, order["userId"])
        assertEquals("com.shiba.fafafa.6", order["goodsId"])
        assertEquals("cp1", order["cpOrderNo"])
        assertEquals("Gems", order["orderSubject"])
        assertEquals("Hero", order["roleName"])
        assertEquals("S1", order["serverName"])
        // The game's extraParams a|b|c arrives rewritten: only its third part, c, is kept, between
        // parts the SDK adds.
        assertEquals("Android|com.shiba.fafafa.Android|c|", order["extrasParams"])
        assertEquals("30", order["payType"])

        // With productIdMap {"4999":"big"}, amount 4999 takes the suffix big, giving
        // com.shiba.fafafa.big.
        pay("4999", """{"4999":"big"}""")
        assertTrue(AppHost.runUntil { BillingShadow.launched == 2 })
        // queried holds both ids in order, because reset ran only in setUp.
        assertEquals(listOf("com.shiba.fafafa.6", "com.shiba.fafafa.big"), BillingShadow.queried)

        // Unparseable input shows the json_exception alert right away, with no looper turn.
        handler.pay("{not json")
        assertEquals(activity.getString(R.string.json_exception), alert())
    }

    @Test
    fun withoutPlayServiceThePaymentFailsAndSaysSo() {
        logIn()
        // Without BillingShadow the real billing library is used; the test expects a pay fail
        // alert and no purchaseOrder request.
        pay("99")
        assertTrue(AppHost.runUntil { alert() != null })
        assertTrue(alert()!!.startsWith("pay fail: "))
        assertTrue(orders().isEmpty())
    }

    @Test
    @Config(shadows = [BillingShadow::class])
    fun aVerifiedPurchaseIsConsumedAndReportedToAppsFlyer() {
        logIn()
        pay("1999")
        assertTrue(AppHost.runUntil { BillingShadow.launched == 1 })
        // Only the form of sign is checked: 32 lowercase hex digits.
        assertTrue(orders().single()["sign"]!!.matches(Regex("[0-9a-f]{32}")))
        // Answers the launched flow with purchase t1 in state 0. The SDK verifies it on the server
        // and then consumes it.
        BillingShadow.update(BillingResponseCode.OK, BillingShadow.purchase("t1"))
        assertTrue(AppHost.runUntil { BillingShadow.consumed == listOf("t1") })

        val verify = server.requests.single { it.path == "/postGooglePlayVerify" }.params
        // purchaseData is sent Base64-encoded. Decoding it with flag 0 must give back the purchase
        // JSON with token t1.
        assertTrue(String(Base64.decode(verify["purchaseData"], 0)).contains("\"purchaseToken\":\"t1\""))
        val purchase = HashMap<String, String>().apply {
            put("af_order_id", "cp1"); put("af_revenue", "19.99"); put("af_content_type", "Gems")
            put("af_content_id", "com.shiba.fafafa.6"); put("af_currency", "USD")
        }
        // The whole call list is compared, so the count and order of events are fixed. af_revenue
        // 19.99 is 1999 divided by 100, and the currency is USD.
        assertEquals(listOf("af_purchase $purchase", "af_purchase×2", "af_purchase×2", "af_pay_1999"), AppsFlyerEvents.calls)
        assertNull(alert())
    }

    @Test
    @Config(shadows = [BillingShadow::class])
    fun aCancelShowsNothingAndAnItemAlreadyOwnedIsConsumed() {
        logIn()
        pay("99")
        assertTrue(AppHost.runUntil { BillingShadow.launched == 1 })
        // A cancel consumes nothing and shows no alert.
        BillingShadow.update(BillingResponseCode.USER_CANCELED)
        // Set before the ITEM_ALREADY_OWNED answer, which makes the SDK read owned purchases. The
        // pending one (state 4) must be skipped.
        BillingShadow.owned = listOf(BillingShadow.purchase("old1"), BillingShadow.purchase("pending", 4), BillingShadow.purchase("old2"))
        BillingShadow.update(BillingResponseCode.ITEM_ALREADY_OWNED)
        // Only the purchased items are consumed, in list order: old1, then old2.
        assertTrue(AppHost.runUntil { BillingShadow.consumed == listOf("old1", "old2") })
        assertNull(alert())
        assertTrue(AppsFlyerEvents.calls.isEmpty())
    }

    @Test
    @Config(shadows = [BillingShadow::class])
    fun aRefusedOrderOrAFailedVerificationShowsPayFail() {
        // No logIn has run yet, so the server refuses the order, and its message appears after
        // "pay fail: ".
        pay("99")
        assertTrue(AppHost.runUntil { alert() == "pay fail: unknown user" })
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        logIn()
        pay("99")
        assertTrue(AppHost.runUntil { BillingShadow.launched == 1 })
        // With the network gone after launch, verification fails with the network error before any
        // looper turn, and nothing is consumed or reported.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        BillingShadow.update(BillingResponseCode.OK, BillingShadow.purchase("t2"))
        assertEquals("pay fail: " + activity.getString(R.string.game_sdk_network_error), alert())
        assertTrue(BillingShadow.consumed.isEmpty())
        assertTrue(AppsFlyerEvents.calls.isEmpty())
    }
}
