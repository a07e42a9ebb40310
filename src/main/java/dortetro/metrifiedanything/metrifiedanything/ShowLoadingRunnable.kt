/*
 * Shows the loading overlay with the read_cfg message; because it changes views, it must run on
 * the UI thread.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.shiba.fafafa.R
import com.qualevel.game.LaunchActivity

class ShowLoadingRunnable(val activity: LaunchActivity) : Runnable {
    override fun run() {
        val loadingRel = activity.findViewById<RelativeLayout>(com.qualevel.game.R.id.loadingRel)
        loadingRel.visibility = View.VISIBLE
        val msgTv = activity.findViewById<TextView>(com.qualevel.game.R.id.loadingMsgTv)
        // The text is read through hostActivity's resources, not through the view lookup used
        // above.
        msgTv.text = activity.hostActivity.resources.getString(R.string.read_cfg)
    }
}
