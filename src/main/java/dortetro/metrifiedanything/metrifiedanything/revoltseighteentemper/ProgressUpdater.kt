package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import com.shiba.fafafa.R

/**
 * Shows the OBB extraction progress in the unzipper's message view.
 */
internal class ProgressUpdater(private val unzipper: ObbUnzipper, private val percent: Int) : Runnable {
    override fun run() {
        unzipper.loadingMsgTv.text = "${unzipper.activity.resources.getString(R.string.decompressing)} : ${percent}%"
    }
}
