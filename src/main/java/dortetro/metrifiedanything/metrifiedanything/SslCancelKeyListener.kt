/*
 * Lets the back key close the certificate-error dialog by cancelling the pending SslErrorHandler.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.content.DialogInterface
import android.view.KeyEvent
import android.webkit.SslErrorHandler

class SslCancelKeyListener(val handler: SslErrorHandler) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Only the release of the back key is consumed. Its press and all other keys return false
        // and get normal dialog handling.
        if (event.action != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        } else {
            handler.cancel()
            dialog.dismiss()
            return true
        }
    }

}
