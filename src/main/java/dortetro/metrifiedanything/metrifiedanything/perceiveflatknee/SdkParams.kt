package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee

import org.json.JSONObject

/**
 * The server settings, one field per key of the settings JSON that LaunchActivity.parseServerConfig
 * reads; a single instance is shared by the launch screen, the game screen and the SDK bridge.
 */
class SdkParams {
    @JvmField var mode = 0
    @JvmField var webVer = 0
    @JvmField var nativeRender = 0
    @JvmField var url: String? = null
    @JvmField var webUrl: String? = null
    @JvmField var tsUrl: String? = null
    @JvmField var tsWebUrl: String? = null
    @JvmField var update: String? = null
    @JvmField var forceBuild: String? = null
    @JvmField var noForceBuild: String? = null
    @JvmField var forceUrl: String? = null
    @JvmField var checkTime = 0
    @JvmField var tsLoginServer: String? = null
    @JvmField var loginServer: String? = null
    @JvmField var loginKey: String? = null
    @JvmField var loginPort = 0
    @JvmField var loginWebPort = 0
    @JvmField var productPrefix: String? = null
    @JvmField var productIdMap: JSONObject? = null
    @JvmField var gameIcon: String? = null
    @JvmField var extra: JSONObject? = null
    @JvmField var clientParams: JSONObject? = null
    @JvmField var payUrl: String? = null
    @JvmField var wpei = false
    @JvmField var wpeiurl: String? = null
    @JvmField var blackWhiteL: String? = null
    @JvmField var blackWhiteLNetSegment: String? = null
    @JvmField var currentNetIpUrl: String? = null
    @JvmField var unityGameSdkLogin = false
    @JvmField var checkGoogleTicketUrl: String? = null
    @JvmField var gameLanguage: String? = null

    val webPayUrl: String?
        get() = wpeiurl

    /** A web game runs in a WebView; any other runs in the Egret runtime. */
    fun isWebGame(): Boolean = webVer > 0

    /** The game's address: mode 1 takes the ts address, a web game its web address; "" when unset. */
    fun baseUrl(): String {
        val address = if (isWebGame()) {
            if (mode == 1) tsWebUrl else webUrl
        } else {
            if (mode == 1) tsUrl else url
        }
        return address ?: ""
    }

    /** The login server: the ts one in mode 1. */
    fun currentLoginServer(): String? = if (mode == 1) tsLoginServer else loginServer

    companion object {
        private var mInstance: SdkParams? = null

        fun getInstance(): SdkParams? {
            if (mInstance == null) {
                synchronized(SdkParams::class.java) {
                    if (mInstance == null) {
                        mInstance = SdkParams()
                    }
                }
            }
            return mInstance
        }
    }
}
