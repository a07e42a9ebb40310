/*
 * Handles page navigation and certificate errors for a WebView inside WeiPActivity. A certificate
 * error opens an alert dialog whose two buttons are SslClickListener instances and whose back key
 * goes to SslCancelKeyListener, and each of these cancels the SslErrorHandler. URL loading is
 * intercepted only for file URLs ending in .js, with one overload for the request form and one for
 * the raw string form.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.app.Dialog
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog

import com.qualevel.game.WeiPActivity

class AppWebViewClient(val activity: WeiPActivity) : WebViewClient() {

    // Tells the user of the certificate error; every answer cancels the load
    override fun onReceivedSslError(
        webView: WebView, sslErrorHandler: SslErrorHandler,
        sslError: SslError
    ) {
        val alertDialogBuilder = AlertDialog.Builder(
            WeiPActivity.getActivity(
                activity
            )
        )
        alertDialogBuilder.setTitle("ssl error")
        alertDialogBuilder.setPositiveButton("Continue", SslClickListener(
            SslClickListener.PROCEED,
            sslErrorHandler
        ))
        alertDialogBuilder.setNegativeButton("Cancel", SslClickListener(
            SslClickListener.CANCEL,
            sslErrorHandler
        ))
        alertDialogBuilder.setOnKeyListener(SslCancelKeyListener(sslErrorHandler))
        val alertDialog: Dialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    override fun shouldOverrideUrlLoading(webView: WebView, webResourceRequest: WebResourceRequest): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val path = webResourceRequest.url.toString()
            return path.startsWith("file://") && path.endsWith(".js")
        }
        return false
    }

    /**
     * String form of the same check, which the WebView uses on older platform versions.
     */
    override fun shouldOverrideUrlLoading(webView: WebView, s: String): Boolean {
        return s.startsWith("file://") && s.endsWith(".js")
    }
}
