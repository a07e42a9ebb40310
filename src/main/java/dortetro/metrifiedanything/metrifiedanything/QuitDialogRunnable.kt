/*
 * Builds and shows the quit-confirmation dialog on the host activity, wiring OK to
 * QuitDialogClickListener.EXIT and Cancel to CANCEL.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.app.AlertDialog

import com.shiba.fafafa.R
import com.qualevel.game.LaunchActivity

class QuitDialogRunnable(val activity: LaunchActivity) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(activity.hostActivity)
        builder.setTitle(R.string.alert)
        builder.setMessage(R.string.quit_game)
        // The dialog cannot be cancelled, so back or outside taps cannot close it and a button
        // must be chosen.
        builder.setCancelable(false)
        builder.setIcon(android.R.drawable.ic_dialog_info)
        builder.setPositiveButton(R.string.ok, QuitDialogClickListener.EXIT)
        builder.setNegativeButton(R.string.cancel, QuitDialogClickListener.CANCEL)
        builder.show()
    }
}
