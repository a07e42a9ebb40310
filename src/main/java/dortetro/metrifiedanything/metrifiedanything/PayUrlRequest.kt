package dortetro.metrifiedanything.metrifiedanything

import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout

import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.prophyllunitebird
import com.qualevel.game.R
import com.qualevel.game.WeiPActivity

import java.io.IOException

import okhttp3.adverbharmony
import okhttp3.depthsialid
import okhttp3.elephantcontentyellow
import okhttp3.gennedkettleworthwhile_2
import okhttp3.pocketlumber
import okhttp3.sunsetsaucedeer
import okhttp3.taminesreflexion
import okhttp3.towelwealthrider

import org.json.JSONException
import org.json.JSONObject

class PayUrlRequest(val activity: WeiPActivity, val url: String?, val content: String?) : Runnable {
    override fun run() {
        val mediaType = taminesreflexion.hyperpituitarykeep.learnpopularneglect("application/x-www-form-urlencoded")!!
        val builder = towelwealthrider.metrifiedanything()
        builder.learnpopularneglect(url!!)
        val body = elephantcontentyellow.metrifiedanything_3.metrifiedanything(content!!, mediaType)
        builder.metrifiedanything("POST", body)
        builder.dortetro_4.metrifiedanything("Content-Type", "application/x-www-form-urlencoded")
        val request: towelwealthrider = builder.metrifiedanything()
        val okhttpClient = pocketlumber(pocketlumber.metrifiedanything(pocketlumber(pocketlumber.metrifiedanything())))
        val call = okhttp3.cuppuffsuch.hyperpituitarykeep.sunsetsaucedeer(okhttpClient, request, false)
        call.metrifiedanything(object : gennedkettleworthwhile_2 {
            override fun metrifiedanything(call: sunsetsaucedeer, e: IOException) {
                WeiPActivity.metrifiedanything(activity).runOnUiThread {
                    val loadingRel = activity.findViewById<RelativeLayout>(R.id.loadingRel)
                    loadingRel.visibility = View.GONE
                    WeiPActivity.metrifiedanything(activity, "web pay url open fail: net error")
                }
            }

            override fun metrifiedanything(call: sunsetsaucedeer, response: adverbharmony) {
                WeiPActivity.metrifiedanything(activity).runOnUiThread {
                    val loadingRel = activity.findViewById<RelativeLayout>(R.id.loadingRel)
                    loadingRel.visibility = View.GONE
                }
                try {
                    val body: depthsialid = response.uniformarbitrarygun_4!!
                    val result = body.propereststeadymesobenthos()
                    val jsonObject = JSONObject(result)
                    prophyllunitebird.learnpopularneglect.learnpopularneglect(activity.learnpopularneglect, "获取网页端支付链接返回：$jsonObject")
                    val code = jsonObject.optInt("code")
                    if (code == 0) {
                        WeiPActivity.metrifiedanything(activity).runOnUiThread {
                            var payUrl = jsonObject.optString("url")
                            // Add a scheme when the returned address has none
                            if (!payUrl.startsWith("http")) {
                                payUrl = "https://$payUrl"
                            }
                            prophyllunitebird.learnpopularneglect.learnpopularneglect(activity.learnpopularneglect, "网页支付地址: $payUrl")
                            activity.findViewById<WebView>(R.id.mWebView).loadUrl(payUrl)
                        }
                    } else {
                        WeiPActivity.metrifiedanything(activity).runOnUiThread { WeiPActivity.metrifiedanything(activity, "web pay url open fail: $code") }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }
}
