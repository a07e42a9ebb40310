/*
 * Replaces Play billing in Robolectric tests. The shadowed builder keeps the app's purchase
 * listener and builds a PlayStore. PlayStore records each call the app makes in the shared
 * companion fields and answers through the main looper, so a test must turn the looper (for
 * example with AppHost.runUntil) before any answer arrives. The companion state is static and
 * outlives a single test, so reset() has to come first. A test drives the purchase flow itself by
 * calling update, which works only after setListener has run.
 */
package com.lormeno.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ConnectionState
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * A Play billing service that sets up and sells, in place of the library's own client (Robolectric
 * cannot instrument BillingClientImpl, so the builder is shadowed and builds this one). It answers
 * later on the main thread; every sku queried exists; a launched flow waits for the test to hand
 * a result to the app's listener (update); consuming succeeds; the owned purchases are the test's.
 * Use with @Config(shadows = [BillingShadow::class],
 * instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"]); reset() first.
 */
@Implements(BillingClient.Builder::class, isInAndroidSdk = false)
class BillingShadow {
    companion object {
        /**
         * Set only by setListener. update dereferences it with !!, so calling update before the
         * app has built its client throws.
         */
        private var listener: PurchasesUpdatedListener? = null
        /**
         * Every sku id from every querySkuDetailsAsync call, in call order with duplicates kept,
         * so tests can compare it to an exact list.
         */
        val queried = mutableListOf<String>()
        /**
         * Tokens in the order consumeAsync received them. A token is recorded even though its
         * answer comes only later.
         */
        val consumed = mutableListOf<String>()
        var launched = 0
        /**
         * Returned by queryPurchases. A test sets it before update(ITEM_ALREADY_OWNED) to choose
         * what the app finds owned.
         */
        var owned = listOf<Purchase>()

        fun reset() {
            // Clears every companion field, because these outlive one test and would otherwise
            // leak counts and the listener into the next.
            listener = null; queried.clear(); consumed.clear(); launched = 0; owned = listOf()
        }

        fun result(code: Int): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()

        /** A purchase as Play gives it; JSON purchaseState 0 is purchased, 4 pending. */
        fun purchase(token: String, state: Int = 0) = Purchase(
            """{"orderId":"GPA.$token","packageName":"com.shiba.fafafa","productId":"p","purchaseState":$state,"purchaseToken":"$token"}""",
            "signature",
        )

        /** What Play answers to the launched flow. */
        fun update(code: Int, vararg purchases: Purchase) =
            listener!!.onPurchasesUpdated(result(code), purchases.toMutableList())
    }

    /**
     * Robolectric fills this with the builder being shadowed, so setListener can return it and the
     * app's builder chain keeps working.
     */
    @RealObject
    private lateinit var builder: BillingClient.Builder

    /**
     * Keeps the listener here for update instead of handing it to the client; PlayStore never
     * holds it.
     */
    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        BillingShadow.listener = listener
        return builder
    }

    /**
     * Each build() gives a new PlayStore, which is not ready until startConnection is called.
     */
    @Implementation
    fun build(): BillingClient = PlayStore()

    class PlayStore : BillingClient() {
        private var ready = false

        // ready turns true at once, but setup-finished reaches the app only on a later main-looper
        // task.
        override fun startConnection(stateListener: BillingClientStateListener) {
            ready = true
            later { stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
        }

        override fun isReady() = ready

        override fun endConnection() {
            ready = false
        }

        override fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
            queried += params.skusList
            // Every requested sku gets the same inapp details priced $0.99, so any id the app asks
            // for is found.
            val details = params.skusList.map { SkuDetails("""{"productId":"$it","type":"inapp","price":"$0.99"}""") }
            later { responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details.toMutableList()) }
        }

        // Only counts the launch; no purchase follows until the test calls update, so tests wait
        // on launched to know the flow began.
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            launched++
            return result(BillingResponseCode.OK)
        }

        override fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) {
            consumed += params.purchaseToken
            later { responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken) }
        }

        // Answers OK with the owned list synchronously, whatever type is asked for.
        override fun queryPurchases(type: String) = Purchase.PurchasesResult(result(BillingResponseCode.OK), owned)

        override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
        override fun isFeatureSupported(feature: String) = result(BillingResponseCode.OK)
        // These four calls throw UnsupportedOperationException, so a test fails loudly if the app
        // makes one of them.
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = unused()
        override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) = unused()
        override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = unused()
        override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = unused()
        /** Play answers on the main thread, after the call has returned. */
        private fun later(answer: () -> Unit) = Handler(Looper.getMainLooper()).post(answer)
        private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")
    }
}
