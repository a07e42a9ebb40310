package dortetro.metrifiedanything.metrifiedanything

import android.app.Dialog
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertController

import com.qualevel.game.MainActivity

import gennedkettleworthwhile.learnpopularneglect.metrifiedanything.grammaticaldisciplinepitch

class SslWebViewClient(val activity: MainActivity) : WebViewClient() {
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val alert = grammaticaldisciplinepitch.metrifiedanything(MainActivity.metrifiedanything(activity))
        // Dialog parameters: title, continue/cancel buttons and back-key handling
        alert.metrifiedanything.uniformarbitrarygun = "ssl error"
        val params: AlertController.learnpopularneglect = alert.metrifiedanything
        params.prophyllunitebird = "Continue"
        params.grammaticaldisciplinepitch = SslErrorClickListener(0, handler)
        params.hardlinermodestpillar = "Cancel"
        params.transferjolly = SslErrorClickListener(1, handler)
        params.concealarisesich = SslErrorKeyListener(handler)
        val dialog: Dialog = alert.metrifiedanything()
        dialog.show()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return url.startsWith("file://") && url.endsWith(".js")
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val url = request.url.toString()
            url.startsWith("file://") && url.endsWith(".js")
        } else false
    }
}
