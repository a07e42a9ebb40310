/*
 * Shows a screen that pays through a web page. onCreate reads the required "weipParams" extra and
 * sets up the WebView with JavaScript and DOM storage enabled. It then passes the configured web
 * pay URL and those parameters to PayUrlRequest. The page reports a finished payment by calling
 * jsbind.call(), which shows a toast and closes the activity; the back button also closes it. If
 * no pay URL is configured, an alert dialog with a confirm button is shown instead.
 */
package com.qualevel.game

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import dortetro.metrifiedanything.metrifiedanything.PayUrlRequest
import dortetro.metrifiedanything.metrifiedanything.AppWebViewClient
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.Logger
import com.shiba.fafafa.R

class WeiPActivity : AppCompatActivity() {

    val tag = "WeiPActivity"
    private val mWebView: WebView by lazy { findViewById(R.id.mWebView) }
    private val backImageView: ImageView by lazy { findViewById(R.id.backImageView) }
    /**
     * This is set to this in onCreate before anything reads it. getActivity and both showAlert
     * functions use it, so they throw if called before onCreate.
     */
    private lateinit var mActivity: Activity
    private lateinit var weipParams: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weip)
        mActivity = this
        // The !! makes startup throw if the launching intent has no "weipParams" string.
        weipParams = mActivity.intent.getStringExtra("weipParams")!!
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.allowFileAccessFromFileURLs = false
        mWebView.settings.allowUniversalAccessFromFileURLs = false
        mWebView.settings.allowFileAccess = true
        mWebView.settings.loadsImagesAutomatically = true
        mWebView.settings.allowContentAccess = true
        mWebView.settings.setAppCacheEnabled(true)
        mWebView.settings.displayZoomControls = false
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.savePassword = false

        // The client and the JavaScript bridge are attached before the request thread starts.
        mWebView.webViewClient = AppWebViewClient(this)
        // WebView支付结果H5回调
        mWebView.addJavascriptInterface(JsInterface(this), "jsbind")
        // 网页支付链接
        val url: String? = SdkParams.getInstance()!!.webPayUrl
        if (url != null) {
            Logger.v(tag, "开始打开网页端支付：$url")
            Logger.v(tag, "参数：$weipParams")
            // PayUrlRequest runs on a new thread, not on the main thread.
            val runnable = PayUrlRequest(this, url, weipParams)
            val thread = Thread(runnable)
            thread.start()
        } else {
            showAlert("web pay url is null")
        }

        backImageView.setOnClickListener {
            getActivity(this@WeiPActivity).finish()
        }
    }

    /**
     * WebView支付结果js回调监听
     */
    class JsInterface(private val mActivity: Activity) {

        /**
         * This is exposed to page scripts as jsbind.call(). The WebView calls it on its own
         * background thread, not the main thread.
         */
        @JavascriptInterface
        fun call() {
            Log.v("WeiPActivity", "Js To Android")
            Toast.makeText(mActivity, "Pay Success", Toast.LENGTH_SHORT).show()
            mActivity.finish()
        }
    }

    /**
     * 界面弹出显示
     * @param alertText
     */
    private fun showAlert(alertText: String) {
        // runOnUiThread builds the dialog on the main thread. It runs at once when already there,
        // as it is when called from onCreate, and is posted otherwise.
        mActivity.runOnUiThread(object : Runnable {
            override fun run() {
                val builder: AlertDialog.Builder = AlertDialog.Builder(getActivity(this@WeiPActivity))
                builder.setTitle("Alert")
                builder.setMessage(alertText)
                // The dialog is not cancelable, so it closes only through the confirm button,
                // which DismissListener dismisses.
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.confirm, DismissListener)
                builder.create().show()
            }
        })
    }

    /**
     * 关闭界面
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    companion object {
        /**
         * 获取当前的Activity，只是一层薄封装
         */
        fun getActivity(mContext: WeiPActivity): Activity {
            return mContext.mActivity
        }

        /**
         * 界面弹出显示
         * @param alertText
         */
        fun showAlert(mContext: WeiPActivity, alertText: String?) {
            // This builds the same dialog as the private showAlert, but for a WeiPActivity passed
            // in. alertText may be null, and then the dialog has no message text.
            getActivity(mContext).runOnUiThread(object : Runnable {
                override fun run() {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(getActivity(mContext))
                    builder.setTitle("Alert")
                    builder.setMessage(alertText)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.confirm, DismissListener)
                    builder.create().show()
                }
            })
        }
    }
}
