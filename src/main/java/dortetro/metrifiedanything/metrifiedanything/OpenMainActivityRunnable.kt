package dortetro.metrifiedanything.metrifiedanything

import android.content.Intent

import com.qualevel.game.LaunchActivity
import com.qualevel.game.MainActivity

class OpenMainActivityRunnable(val activity: LaunchActivity) : Runnable {
    override fun run() {
        val intent = Intent(LaunchActivity.metrifiedanything(activity), MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("preloadPath", activity.prophyllunitebird_2)
        LaunchActivity.metrifiedanything(activity).startActivity(intent)
        LaunchActivity.metrifiedanything(activity).overridePendingTransition(0, 0)
        LaunchActivity.metrifiedanything(activity).finish()
    }
}
