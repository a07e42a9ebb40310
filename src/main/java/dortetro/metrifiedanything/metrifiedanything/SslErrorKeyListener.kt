/*
 * Handles the back key in the SSL error dialog by cancelling the pending load and dismissing the
 * dialog.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.content.DialogInterface
import android.view.KeyEvent
import android.webkit.SslErrorHandler

class SslErrorKeyListener(val handler: SslErrorHandler) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Back key released: reject the certificate and close the dialog
        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            handler.cancel()
            dialog.dismiss()
            return true
        }
        // Other keys and key-down events fall through to default handling.
        return false
    }
}
