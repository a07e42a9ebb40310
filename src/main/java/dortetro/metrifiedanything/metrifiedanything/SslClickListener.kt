/*
 * Maps a dialog button to its SslErrorHandler action through kind, which must be PROCEED or
 * CANCEL.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.content.DialogInterface
import android.webkit.SslErrorHandler

class SslClickListener(val kind: Int, val handler: Any) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // handler is cast on click, so anything other than an SslErrorHandler throws
        // ClassCastException. Any other kind throws NullPointerException.
        when (kind) {
            // An untrusted certificate is never accepted, so Continue cancels the load too.
            PROCEED -> (handler as SslErrorHandler).cancel()
            CANCEL -> (handler as SslErrorHandler).cancel()
            else -> throw NullPointerException()
        }
    }

    companion object {
        const val PROCEED = 0
        const val CANCEL = 1
    }

}
