/*
 * WebView client for MainActivity that answers SSL errors with a dialog and blocks navigation to
 * local .js files. The dialog's two buttons and its back key each pass the same SslErrorHandler to
 * a listener that cancels the load.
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

import com.qualevel.game.MainActivity

class SslWebViewClient(val activity: MainActivity) : WebViewClient() {
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val alert = AlertDialog.Builder(activity)
        // Dialog parameters: title, continue/cancel buttons and back-key handling
        alert.setTitle("ssl error")
        alert.setPositiveButton("Continue", SslErrorClickListener(0, handler))
        alert.setNegativeButton("Cancel", SslErrorClickListener(1, handler))
        alert.setOnKeyListener(SslErrorKeyListener(handler))
        val dialog: Dialog = alert.create()
        // The load stays paused until one of the listeners calls the handler.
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
