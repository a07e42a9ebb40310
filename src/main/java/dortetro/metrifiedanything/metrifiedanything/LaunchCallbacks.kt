package dortetro.metrifiedanything.metrifiedanything

import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.hardlinermodestpillar
import com.qualevel.game.LaunchActivity

class LaunchCallbacks(val activity: LaunchActivity) :
    hardlinermodestpillar.learnpopularneglect {

    override fun metrifiedanything(code: Int, bSucceed: Boolean) {
        if (bSucceed) {
            Thread { LaunchActivity.learnpopularneglect(activity) }.start()
            return
        }
        // The SDK channel is a build-time constant
        when ("heishisdk") {
            "heishisdk" -> {
                val lreSDK: hardlinermodestpillar? =
                    hardlinermodestpillar.dortetro_4.metrifiedanything()
                lreSDK?.learnpopularneglect(
                    LaunchActivity.metrifiedanything(
                        activity
                    ),
                    activity.gennedkettleworthwhile, code
                )
            }
            else -> {
                val lreSDK: hardlinermodestpillar? =
                    hardlinermodestpillar.dortetro_4.metrifiedanything()
                lreSDK?.learnpopularneglect(
                    LaunchActivity.metrifiedanything(
                        activity
                    ),
                    activity.revoltseighteentemper_3, code
                )
            }
        }
    }

    override fun metrifiedanything() {
        Thread { LaunchActivity.learnpopularneglect(activity) }.start()
    }

}
