package dortetro.metrifiedanything.metrifiedanything

import android.content.DialogInterface
import android.webkit.SslErrorHandler

class SslErrorClickListener(val action: Int, val handler: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            // An untrusted certificate is never accepted, so Continue cancels the load too.
            0 -> (handler as SslErrorHandler).cancel()
            1 -> (handler as SslErrorHandler).cancel()
            else -> throw NullPointerException()
        }
    }
}
