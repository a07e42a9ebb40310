package dortetro.metrifiedanything.metrifiedanything

import com.qualevel.game.MainActivity

class RemoveViewsRunnable(val activity: MainActivity) :
    Runnable {

    override fun run() {
        if (activity.grammaticaldisciplinepitch != null) {
            if (activity.uniformarbitrarygun_4 != null) {
                activity.uniformarbitrarygun_4!!.getRootFrameLayout()
                    .removeView(activity.grammaticaldisciplinepitch)
            } else {
                activity.prophyllunitebird_2!!.removeView(activity.grammaticaldisciplinepitch)
            }
        }
        if (activity.transferjolly_2 != null) {
            if (activity.uniformarbitrarygun_4 != null) {
                activity.uniformarbitrarygun_4!!.getRootFrameLayout()
                    .removeView(activity.transferjolly_2)
            } else {
                activity.prophyllunitebird_2!!.removeView(activity.transferjolly_2)
            }
        }
        if (activity.perceiveflatknee_2 != null) {
            if (activity.uniformarbitrarygun_4 != null) {
                activity.uniformarbitrarygun_4!!.getRootFrameLayout()
                    .removeView(activity.perceiveflatknee_2)
            } else {
                activity.prophyllunitebird_2!!.removeView(activity.perceiveflatknee_2)
            }
        }
    }

}
