/*
 * Button handler for the quit dialog, whose action code chooses between ending the process and
 * closing the dialog; two shared instances cover the two buttons.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.content.DialogInterface

import kotlin.system.exitProcess

class QuitDialogClickListener(val action: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // 0 quits the app, 1 only closes the dialog
        when (action) {
            0 -> exitProcess(0)
            1 -> dialog!!.dismiss()
            else -> throw NullPointerException()
        }
    }

    companion object {
        /**
         * JvmField exposes these as static fields for Java callers.
         */
        @JvmField
        val EXIT: QuitDialogClickListener = QuitDialogClickListener(0)

        @JvmField
        val CANCEL: QuitDialogClickListener = QuitDialogClickListener(1)
    }
}
