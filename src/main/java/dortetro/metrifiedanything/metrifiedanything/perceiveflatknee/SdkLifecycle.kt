package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee

/**
 * The lifecycle calls an SDK bridge receives; being an SdkBridge, SdkFactory can hold it.
 */
interface SdkLifecycle : SdkBridge {
    fun onCreate()

    fun onResume()

    fun onDestroy()

    fun onEvent(event: String)

    fun onStart()

    fun onPause()
}
