package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import android.app.Activity
import android.app.AlertDialog

import com.shiba.fafafa.R

import kotlin.system.exitProcess

/**
 * The launch screen's error dialog after a failed update download; its only button quits.
 */
class DownloadFailedTask(val activity: Activity) : Runnable {
    override fun run() {
        AlertDialog.Builder(activity).setTitle(R.string.alert)
            .setMessage(R.string.check_network)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setNegativeButton(R.string.quit_game) { _, _ ->
                exitProcess(0)
            }.setCancelable(false).show()
    }
}
