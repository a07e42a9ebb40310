/*
 * Detaches the background image, mask image and loading bar from MainActivity when run. Each
 * non-null view is removed from nativeAndroid's root frame layout when nativeAndroid exists, and
 * otherwise from gameWebView. Because it changes the view tree, it must run on the UI thread.
 */
package dortetro.metrifiedanything.metrifiedanything

import com.qualevel.game.MainActivity

class RemoveViewsRunnable(val activity: MainActivity) :
    Runnable {

    override fun run() {
        if (activity.bgImage != null) {
            if (activity.nativeAndroid != null) {
                activity.nativeAndroid!!.getRootFrameLayout()
                    .removeView(activity.bgImage)
            } else {
                // gameWebView must be set here: the !! throws if both it and nativeAndroid are
                // null.
                activity.gameWebView!!.removeView(activity.bgImage)
            }
        }
        if (activity.maskImage != null) {
            if (activity.nativeAndroid != null) {
                activity.nativeAndroid!!.getRootFrameLayout()
                    .removeView(activity.maskImage)
            } else {
                activity.gameWebView!!.removeView(activity.maskImage)
            }
        }
        if (activity.loadingBar != null) {
            if (activity.nativeAndroid != null) {
                activity.nativeAndroid!!.getRootFrameLayout()
                    .removeView(activity.loadingBar)
            } else {
                activity.gameWebView!!.removeView(activity.loadingBar)
            }
        }
    }

}
