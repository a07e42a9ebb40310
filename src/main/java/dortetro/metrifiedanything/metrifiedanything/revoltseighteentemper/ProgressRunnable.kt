/*
 * Shows update progress on the shared label as a percentage of GameUpdateUtil.downloadTotal,
 * capped at 100; for example, cur 250 of 1000 shows 25%.
 */
package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import com.shiba.fafafa.R

internal class ProgressRunnable(private val cur: Int) : Runnable {
    override fun run() {
        val max = GameUpdateUtil.downloadTotal
        val p = if (cur >= max) 100 else (cur * 100L / max).toInt()
        GameUpdateUtil.loadingMsgTv.text = "${GameUpdateUtil.activity.resources.getString(R.string.updating)} : ${p}%"
    }
}
