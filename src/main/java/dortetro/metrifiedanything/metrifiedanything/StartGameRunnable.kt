/*
 * Passes the JSON object to the page's startGame function.
 */
package dortetro.metrifiedanything.metrifiedanything

import android.util.Base64

import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.Logger
import com.qualevel.game.MainActivity

import java.nio.charset.StandardCharsets

import org.json.JSONObject

class StartGameRunnable(val activity: MainActivity, val jsonObject: JSONObject) : Runnable {
    override fun run() {
        val bytes = jsonObject.toString().toByteArray(StandardCharsets.UTF_8)
        // NO_WRAP Base64 contains no quotes or newlines, so it can sit inside the single-quoted
        // JavaScript argument.
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // gameWebView must be set before run is called, and the result callback only logs.
        activity.gameWebView!!.evaluateJavascript(
                "javascript:startGame('$encoded')"
        ) { value: String? ->
            Logger.v(activity.tag, "call js start game")
        }
    }
}
