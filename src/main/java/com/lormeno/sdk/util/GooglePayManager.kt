/*
 * Runs one Google Play in-app purchase for the game SDK and reports the outcome through
 * OnPaymentIAPCallback. initPayData stores the order and user data and connects a BillingClient. A
 * connected client triggers a server order request. The EventBus reply to that request starts the
 * SKU query and the billing flow. A bought item is sent to the server for verification, and a
 * verified item is consumed before the connection is ended. The steps are chained only by
 * asynchronous callbacks and EventBus replies, so initPayData must run first to fill the lateinit
 * fields the later steps read.
 */
package com.lormeno.sdk.util

import android.app.Activity
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.lormeno.sdk.R
import com.lormeno.sdk.sdk.bean.GameSdkOderInfo
import com.lormeno.sdk.sdk.bean.GameSdkUserInfo
import com.lormeno.sdk.sdk.callback.OnPaymentIAPCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class GooglePayManager {
    companion object {
        @JvmField
        var mInstance: GooglePayManager? = null
        /**
         * Creates the single instance on first access, checking twice around the lock, and
         * registers it with EventBus at that moment so onResponseEvent receives every
         * ResponseEvent posted afterwards.
         */
        val instance: GooglePayManager?
            get() {
                if (mInstance == null) {
                    synchronized(HttpUtil::class.java) {
                        if (mInstance == null) {
                            mInstance = GooglePayManager()
                            EventBus.getDefault().register(mInstance)
                        }
                    }
                }
                return mInstance
            }
    }

    private val TAG = GooglePayManager::class.java.simpleName

    private var mBillingClient: BillingClient? = null
    /**
     * Holds the game's cpOrderNo, which is the id passed to every success, cancel and failure
     * callback.
     */
    private lateinit var oderId: String
    /**
     * Server order number read from the purchaseOrder reply; it is set before the billing flow
     * starts, so checkGoogleOrderVerify can read it.
     */
    private lateinit var orderNo: String
    /**
     * Google order id of the last purchase sent for verification, used to skip repeat reports of
     * the same purchase.
     */
    private var currentOderId: String? = ""
    /**
     * Purchase kept between the verification request and its reply so that it can be consumed; it
     * is cleared after a successful consume.
     */
    private var currentPurchase: Purchase? = null
    private lateinit var mActivity: Activity

    private lateinit var userId: String
    private lateinit var payOderInfo: GameSdkOderInfo
    private lateinit var payUserInfo: GameSdkUserInfo

    private lateinit var onPaymentIAPCallback: OnPaymentIAPCallback

    /**
     * 初始化支付参数
     */
    fun initPayData(mActivity: Activity, payOderInfo: GameSdkOderInfo, payUserInfo: GameSdkUserInfo, onPaymentIAPCallback: OnPaymentIAPCallback){
        this.mActivity = mActivity
        val uid: String by SharedPref(this.mActivity, "userId", "")
        this.userId = uid
        this.payOderInfo = payOderInfo
        this.payUserInfo = payUserInfo
        this.onPaymentIAPCallback = onPaymentIAPCallback

        this.oderId = this.payOderInfo.cpOrderNo

        // Nothing more happens synchronously here; every later step is driven by a billing or
        // EventBus callback.
        this.initBillingClient()

    }

    /**
     * 切断Google支付
     */
    private fun destroyConnect(){
        // Only a ready client is ended; nulling the field means the next initBillingClient always
        // builds a new client.
        if (mBillingClient != null && mBillingClient?.isReady!!){
            LoggerUtil.logVerbose(TAG, "断开支付连接")
            mBillingClient?.endConnection()
            mBillingClient = null
        }
    }

    /**
     * Receives the result of each launched billing flow. In the OK branch, only purchases in the
     * PURCHASED state go on to verification, so pending ones are ignored here. The
     * ITEM_ALREADY_OWNED branch reports nothing to the game; it only consumes the owned items so
     * that a later attempt can buy again.
     */
    private val purchasesUpdateListener = PurchasesUpdatedListener() { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
        when(billingResult.responseCode){
            BillingClient.BillingResponseCode.OK -> {
                LoggerUtil.logVerbose(TAG, "支付成功")
                purchases?.forEach {
                    if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        checkGoogleOrderVerify(it)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                LoggerUtil.logVerbose(TAG, "支付取消")
                onPaymentIAPCallback.onPayCancel(oderId, mActivity.getString(R.string.game_sdk_pay_cancel))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LoggerUtil.logVerbose(TAG, "上次购买的商品未消耗")
                // queryPurchases returns its result directly rather than through a listener, so
                // the owned purchases can be consumed in the same callback.
                val purchasesResult = mBillingClient?.queryPurchases(BillingClient.SkuType.INAPP)
                if (purchasesResult != null && purchasesResult.responseCode == BillingClient.BillingResponseCode.OK){
                    purchasesResult.purchasesList!!.forEach {
                        consumePurchase(it)
                    }
                }
            }
            // Rebuilding the client repeats the setup callback, which on success posts a new
            // server purchase order.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // 重新初始化Billing Client
                initBillingClient()
            }

            else -> {
                LoggerUtil.logVerbose(TAG, "支付失败："+billingResult.debugMessage+"-> "+billingResult.responseCode)
                onPaymentIAPCallback.onPaymentFail(oderId, billingResult.debugMessage+billingResult.responseCode)
            }
        }
    }

    /**
     * 初始化Billing Client
     */
    private fun initBillingClient(){
        // The builder requires enablePendingPurchases, or build fails.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(purchasesUpdateListener).enablePendingPurchases().build()
        // A freshly built client is not yet ready, so startConnection is the normal path; the else
        // branch reports a failure.
        if (!mBillingClient?.isReady!!){
            LoggerUtil.logVerbose(TAG, "开始连接 Google pay")
            mBillingClient?.startConnection(object : BillingClientStateListener{
                override fun onBillingServiceDisconnected() {
                    onPaymentIAPCallback.onPaymentFail(oderId, "onBillingServiceDisconnected")
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {

                    when(billingResult.responseCode){
                        BillingClient.BillingResponseCode.OK ->{
                            // The server order is created only once the billing connection is set
                            // up, so the flow launched after the reply has a connected client.
                            createPurchaseOrder()

                        }else ->{
                            onPaymentIAPCallback.onPaymentFail(oderId, billingResult.debugMessage)
                        }
                    }

                }

            })
        }else{
            onPaymentIAPCallback.onPaymentFail(oderId, "BillingClient ready fail")
        }

    }

    /**
     * 请求查询付费内容
     */
    private fun querySkuDetails(){

        // Only the single goodsId is requested, as an in-app product.
        val skuList: MutableList<String> = ArrayList()
        skuList.add(payOderInfo.goodsId)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        // A null or empty detail list counts as a failure, just like a non-OK response code.
        mBillingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                // Process the result.
                paySku(skuDetailsList)
            }else{
                onPaymentIAPCallback.onPaymentFail(oderId, mActivity.resources.getString(R.string.game_sdk_query_goods_fail))
            }
        }

    }

    /**
     * 商品支付
     */
    private fun paySku(skuDetailsList: MutableList<SkuDetails>) {
        // launchBillingFlow is called on the UI thread; one flow is launched per returned SKU,
        // which is normally one because only one id was asked for.
        mActivity.runOnUiThread {
            skuDetailsList.forEach {
                val flowParams: BillingFlowParams = BillingFlowParams.newBuilder().setObfuscatedAccountId(userId).setSkuDetails(it).build()
                mBillingClient?.launchBillingFlow(mActivity, flowParams)
            }
        }

    }

    /**
     * 校验订单
     */
    private fun checkGoogleOrderVerify(currentPurchase: Purchase) {
        // The String? equals extension tolerates null. For example, if the listener reports order
        // "A" twice, the first call sets currentOderId to "A" and the second call skips
        // verification.
        if (!currentOderId.equals(currentPurchase.orderId)){
            val purchaseData = currentPurchase.originalJson
            LoggerUtil.logVerbose(TAG, "验证Google订单票据: $purchaseData")
            this.currentPurchase = currentPurchase
            currentOderId = currentPurchase.orderId
            // Base64.DEFAULT inserts line breaks; the same encoded string goes
            // into both the signed text and the params, so they stay equal.
            val data = Base64.encodeToString(purchaseData.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            // openId and productCode come from string resources and appear in both the signed text
            // and the request.
            val productCode = mActivity.getString(R.string.product_code)
            val openId = mActivity.getString(R.string.open_id)
            val signature = SignatureType.CommonGoods.type
            // The signed text lists the keys in the fixed order openId, productCode, signature,
            // purchaseData, orderNum, using the same values that are put into the params below.
            val sign = CommonUtil.getSign(mActivity, "openId=$openId&productCode=$productCode&signature=$signature&purchaseData=$data&orderNum=$orderNo")
            val parmas: MutableMap<String, Any> = HashMap()
            parmas["openId"] = openId
            parmas["productCode"] = productCode
            parmas["signature"] = signature
            parmas["purchaseData"] = data
            parmas["orderNum"] = orderNo
            parmas["sign"] = sign

            // The reply arrives through onResponseEvent under CHECK_GOOGLE_ODER_VERIFY.
            HttpUtil.getInstance()?.doPost(mActivity, "postGooglePlayVerify", parmas, RequestCode.CHECK_GOOGLE_ODER_VERIFY, false)
        }
    }

    /**
     * 消耗掉当前购买的商品
     * 商品不被消耗再次支付会显示已拥有
     */
    private fun consumePurchase(purchase: Purchase) {

        // Only PURCHASED items are consumed, so pending purchases found through ITEM_ALREADY_OWNED
        // stay owned.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            LoggerUtil.logVerbose(TAG, "消耗商品"+purchase.originalJson)
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            mBillingClient?.consumeAsync(consumeParams, object : ConsumeResponseListener {
                override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {

                    when(billingResult.responseCode){
                        BillingClient.BillingResponseCode.OK ->{
                            LoggerUtil.logVerbose(TAG, "商品消耗成功")
                            currentPurchase = null
                            // Ending the connection here closes the cycle; the next payment needs
                            // a new initPayData call.
                            destroyConnect()
                        }else ->{
                            // The failure is only logged, and the item stays owned until a later
                            // ITEM_ALREADY_OWNED result consumes it.
                            LoggerUtil.logVerbose(TAG, "商品消耗失败: "+billingResult.responseCode)
                        }
                    }

                }

            })
        }

    }

    /**
     * 创建内购订单
     */
    private fun createPurchaseOrder(){
        LoggerUtil.logVerbose(TAG, "创建内购订单")
        val productCode = mActivity.getString(R.string.product_code)
        val openId = mActivity.getString(R.string.open_id)
        val goodsId = payOderInfo.goodsId
        val cpOrderNo = payOderInfo.cpOrderNo
        val orderSubject = payOderInfo.orderSubject
        val extrasParams = payOderInfo.extrasParams
        val roleName = payUserInfo.roleName
        val serverName = payUserInfo.serverName
        val payType = PayType.GOOGLE_PAY.type
        // The signed text keeps this key order, and each value matches the corresponding entry in
        // params.
        val sign = CommonUtil.getSign(mActivity, "openId=$openId&productCode=$productCode&userId=$userId&goodsId=$goodsId&payType=$payType&cpOrderNo=$cpOrderNo&extrasParams=$extrasParams&orderSubject=$orderSubject&roleName=$roleName&serverName=$serverName")
        val params: MutableMap<String, Any> = HashMap()
        params["openId"] = openId
        params["productCode"] = productCode
        params["userId"] = userId
        params["goodsId"] = goodsId
        params["cpOrderNo"] = cpOrderNo
        params["orderSubject"] = orderSubject
        params["roleName"] = roleName
        params["serverName"] = serverName
        params["extrasParams"] = extrasParams
        params["payType"] = payType
        params["sign"] = sign
        // The reply arrives through onResponseEvent under CREATE_PURCHASE_ODER.
        HttpUtil.getInstance()?.doPost(mActivity, "purchaseOrder", params, RequestCode.CREATE_PURCHASE_ODER, true)
    }


    /**
     * With the default EventBus thread mode, this handler runs on whichever thread posted the
     * event.
     */
    @Subscribe
    fun onResponseEvent(event: ResponseEvent) {

        when (event.requestCode) {
            // A request that did not succeed is reported with the network error string, while a
            // successful request whose status is false is reported with the server's message.
            RequestCode.CHECK_GOOGLE_ODER_VERIFY -> if (event.isRequestSuccess) {
                if (event.status) {
                    LoggerUtil.logVerbose(TAG, "验证google票据成功")
                    val payInfo = JSONObject()
                    payInfo.put("oderId", oderId)
                    payInfo.put("goodsAmount", payOderInfo.amount)
                    payInfo.put("goodsName", payOderInfo.orderSubject)
                    payInfo.put("goodsId", payOderInfo.goodsId)
                    payInfo.put("currency", payOderInfo.suggestCurrency)
                    // Success is reported before consumption, so a later consume failure does not
                    // change what the game was told.
                    onPaymentIAPCallback.onPaymentSuccessful(payInfo.toString(), event.message)
                    // currentPurchase was set in checkGoogleOrderVerify before the verification
                    // request was posted.
                    consumePurchase(currentPurchase!!)
                } else {
                    LoggerUtil.logVerbose(TAG, "验证google票据失败")
                    onPaymentIAPCallback.onPaymentFail(oderId, event.message)
                }
            } else {
                onPaymentIAPCallback.onPaymentFail(oderId, mActivity.getString(R.string.game_sdk_network_error))
            }
            RequestCode.CREATE_PURCHASE_ODER -> if (event.isRequestSuccess) {
                if (event.status) {
                    val jsonObject = JSONObject(event.data)
                    // getString throws a JSONException if the reply data has no "orderNo" field,
                    // and in that case the SKU query never runs.
                    orderNo = jsonObject.getString("orderNo")
                    querySkuDetails()
                } else {
                    onPaymentIAPCallback.onPaymentFail(oderId, event.message)
                }
            } else {
                onPaymentIAPCallback.onPaymentFail(oderId, mActivity.getString(R.string.game_sdk_network_error))
            }

            else->{}
        }

    }
}
