/*
 * Reacts to the result of a storage permission request made for LaunchActivity. Success and an
 * interrupted request both start activity.loadConfig() on a new background thread. A refusal
 * instead asks PermissionRequestUtil to show its alert dialog, passing the permission chosen by
 * build flavor and the original request code.
 */
package dortetro.metrifiedanything.metrifiedanything

import com.lormeno.sdk.util.PermissionRequestUtil
import com.qualevel.game.LaunchActivity
import com.shiba.fafafa.BuildConfig

class LaunchCallbacks(val activity: LaunchActivity) :
    PermissionRequestUtil.PermissionRequestListener {

    override fun onPermissionResult(code: Int, bSucceed: Boolean) {
        if (bSucceed) {
            Thread { activity.loadConfig() }.start()
            return
        }
        // The SDK channel is a build-time constant
        when (BuildConfig.FLAVOR) {
            "heishisdk" -> {
                // When getInstance() returns null, the safe call skips the dialog and loadConfig()
                // is not started from this path.
                val permissionUtil: PermissionRequestUtil? =
                    PermissionRequestUtil.getInstance()
                permissionUtil?.showAlertDialog(
                    activity.hostActivity,
                    activity.storagePermission, code
                )
            }
            else -> {
                val permissionUtil: PermissionRequestUtil? =
                    PermissionRequestUtil.getInstance()
                permissionUtil?.showAlertDialog(
                    activity.hostActivity,
                    activity.writeStoragePermission, code
                )
            }
        }
    }

    override fun onPermissionInterrupted() {
        Thread { activity.loadConfig() }.start()
    }

}
