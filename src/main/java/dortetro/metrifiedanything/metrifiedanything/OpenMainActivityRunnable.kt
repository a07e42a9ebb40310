/*
 * Switches from the launch screen to MainActivity, handing over the launch activity's gamePath as
 * the preloadPath extra and finishing the host activity afterwards.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.content.Intent

import com.qualevel.game.LaunchActivity
import com.qualevel.game.MainActivity

class OpenMainActivityRunnable(val activity: LaunchActivity) : Runnable {
    override fun run() {
        val intent = Intent(activity.hostActivity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("preloadPath", activity.gamePath)
        activity.hostActivity.startActivity(intent)
        // Zeros turn off both transition animations.
        activity.hostActivity.overridePendingTransition(0, 0)
        activity.hostActivity.finish()
    }
}
