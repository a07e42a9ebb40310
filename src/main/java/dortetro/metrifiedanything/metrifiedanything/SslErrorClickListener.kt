package dortetro.metrifiedanything.metrifiedanything

import android.content.DialogInterface
import android.webkit.SslErrorHandler

class SslErrorClickListener(val action: Int, val handler: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> (handler as SslErrorHandler).proceed()
            1 -> (handler as SslErrorHandler).cancel()
            else -> throw NullPointerException()
        }
    }
}
