/*
 * Fetches a web payment address and shows it in WeiPActivity's web view. run sends content to url
 * as a form-encoded POST through a new OkHttpClient and enqueues the call. The callbacks then
 * arrive on an OkHttp worker thread, so every view change and alert is posted through
 * runOnUiThread. Every outcome first hides the loading overlay. A reply with code 0 loads its url
 * field, and any other code or a parse failure shows an alert.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout

import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.Logger
import com.qualevel.game.R
import com.qualevel.game.WeiPActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

class PayUrlRequest(val activity: WeiPActivity, val url: String?, val content: String?) : Runnable {
    override fun run() {
        val mediaType = "application/x-www-form-urlencoded".toMediaTypeOrNull()!!
        val builder = Request.Builder()
        // url and content must be non-null when run is called, or the !! asserts throw.
        builder.url(url!!)
        val body = content!!.toRequestBody(mediaType)
        builder.method("POST", body)
        builder.header("Content-Type", "application/x-www-form-urlencoded")
        val request: Request = builder.build()
        val okhttpClient = OkHttpClient()
        val call = okhttpClient.newCall(request)
        // enqueue returns at once, so run does not wait for the reply.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                WeiPActivity.getActivity(activity).runOnUiThread {
                    val loadingRel = activity.findViewById<RelativeLayout>(R.id.loadingRel)
                    loadingRel.visibility = View.GONE
                    WeiPActivity.showAlert(activity, "web pay url open fail: net error")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                WeiPActivity.getActivity(activity).runOnUiThread {
                    val loadingRel = activity.findViewById<RelativeLayout>(R.id.loadingRel)
                    loadingRel.visibility = View.GONE
                }
                // Only JSONException is caught here, and the overlay is already hidden before
                // parsing begins.
                try {
                    val body: ResponseBody = response.body!!
                    val result = body.string()
                    val jsonObject = JSONObject(result)
                    Logger.v(activity.tag, "获取网页端支付链接返回：$jsonObject")
                    // optInt yields 0 when code is missing or not numeric, so a reply without code
                    // takes the success branch.
                    val code = jsonObject.optInt("code")
                    if (code == 0) {
                        WeiPActivity.getActivity(activity).runOnUiThread {
                            var payUrl = jsonObject.optString("url")
                            // Add a scheme when the returned address has none
                            if (!payUrl.startsWith("http")) {
                                // A bare host and path gains the https prefix, while anything
                                // starting with http, including https, is kept unchanged.
                                payUrl = "https://$payUrl"
                            }
                            Logger.v(activity.tag, "网页支付地址: $payUrl")
                            // The load is posted to the UI thread because WebView calls must run
                            // there.
                            activity.findViewById<WebView>(R.id.mWebView).loadUrl(payUrl)
                        }
                    } else {
                        WeiPActivity.getActivity(activity).runOnUiThread { WeiPActivity.showAlert(activity, "web pay url open fail: $code") }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    WeiPActivity.getActivity(activity).runOnUiThread { WeiPActivity.showAlert(activity, "web pay url open fail: ${e.message}") }
                }
            }
        })
    }
}
