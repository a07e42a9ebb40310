/*
 * Connects a host Activity to payment handlers, picks a UI language, and checks logins against a
 * remote server. On construction it builds a GamePayHandler as sdkBridge and a PayBridge as
 * sdkHook, then copies the product id map and prefix from SdkParams into the handler. checkLogin
 * builds a query from the caller's pairs plus device fields from commonParams and fetches it on a
 * worker thread. It stores the raw reply in loginResponse and then either shows an error toast
 * through showOnUi or calls launchGame. Both checkLogin and resolveLanguage read the shared
 * region, so chooseRegion should run first.
 */
package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.lormeno.sdk.util.SharedPref
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile.GamePayHandler
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile.PayBridge
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.ReadUtil
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.Logger
import com.shiba.fafafa.BuildConfig
import com.shiba.fafafa.R
import com.qualevel.game.MainActivity
import java.net.URLEncoder
import org.json.JSONObject

class SdkFactory(private val activity: Activity, private val bundle: Bundle?, params: SdkParams) {//SDK集成类
    /**
     * Raw login reply, written from checkLogin's worker thread; it stays null until a check
     * finishes, and getResponse requires it to be set.
     */
    var loginResponse: String? = null
    private val tag = "SdkFactory"
    /**
     * Fallback result of resolveLanguage; this class sets it, to "tw" or "kr", only when region is
     * "MY" and the client params contain supportLang.
     */
    @JvmField var regionLanguage: String? = null
    /**
     * Stored under key "defaultLanguage" with an empty-string default, so getDefaultLanguage takes
     * its String branch.
     */
    val defaultLanguagePref = SharedPref(activity, "defaultLanguage", "")
    private var sdkParams = params

    companion object {
        /**
         * Shared by all instances; it is sent as the sdk= query value and compared with "MY" in
         * resolveLanguage.
         */
        var region:String = ""
        /**
         * Only the "heishisdk" build flavor yields "BSSDK"; any other flavor resets region to
         * empty.
         */
        fun chooseRegion() {
            var autoRegion = ""
            if (BuildConfig.FLAVOR == "heishisdk") {
                autoRegion = "BSSDK"
            }
            region = autoRegion
        }

        /**
         * Posts to the UI thread so that checkLogin's worker thread can show messages.
         */
        fun showOnUi(sdkFactory:SdkFactory, msg:String) {
            sdkFactory.activity.runOnUiThread(Runnable {
                Toast.makeText(sdkFactory.activity, msg, Toast.LENGTH_LONG).show()
            })
        }
    }

    fun getResponse(): String {
        return loginResponse!!
    }

    private val sourceVer = "20200418"
    val sdkBridge:SdkBridge?
    val sdkHook :SdkHook?
    fun getDefaultLanguage(): String {
        val key = defaultLanguagePref.name
        val default: Any? = defaultLanguagePref.default
        val pref = defaultLanguagePref.prefs
        if (default is Long) {
            return pref.getLong(key, default) as String
        } else if (default is String) {
            return pref.getString(key, default) as String
        } else if (default is Int) {
            return pref.getInt(key, default) as String
        } else if (default is Boolean) {
            return pref.getBoolean(key, default) as String
        } else if (default is Float) {
            return pref.getFloat(key, default) as String
        } else {
            throw IllegalArgumentException("This type of data cannot be saved!")
        }
    }

    /**
     * No-op when sdkBridge is null; otherwise it passes data to reportToSdk on the GamePayHandler
     * created in init.
     */
    fun sendMessage(data:String){
        sdkBridge?.run {
            (sdkBridge as GamePayHandler).reportToSdk(data)
        }
    }

    /**
     * A non-empty stored preference wins. Otherwise the device language is prefix-matched against
     * each supportLang entry's lang in list order, and the first match is returned. For example,
     * device "zh" with entries ["en", "zh"] returns "zh". Any JSON error is printed and falls
     * through to regionLanguage.
     */
    fun resolveLanguage():String? {
        if (getDefaultLanguage().isNotEmpty()) {
            return getDefaultLanguage()
        }
        try {
            if( sdkParams.clientParams != null && sdkParams.clientParams!!.has(
                    "supportLang"
                )
            ) {
                val resources: Resources = activity.resources
                val config: Configuration = resources.configuration
                val locale= config.locale
                val language = locale.language
                Logger.v(
                        tag,
                        "本地手机系统设置语言：$language"
                    )
                // This runs before the list scan, so regionLanguage is set even when a supportLang
                // entry then matches.
                if (region=="MY") {
                    regionLanguage = if (language.contains("zh")) "tw" else "kr"
                }
                val langSet = sdkParams.clientParams !!.getJSONArray("supportLang")
                if (langSet != null && langSet.length() > 0) {
                    for (i in 0 .. langSet.length()-1) {
                        val item = langSet.getJSONObject(i)
                        val lang = item.getString("lang")
                        if (language.startsWith(lang)) {
                            return lang
                        }
                    }
                }
            }
        } catch ( e:Exception ) {
            e.printStackTrace()
        }
        // The game language that GamePayHandler sets from the settings ("en" by default), or the
        // MY region's default.
        return regionLanguage
    }
    /**
     * All puts come after getPackageInfo, so a failed package lookup leaves the map empty and the
     * query carries no device fields. Only brand and model are URL-encoded.
     */
    private fun commonParams(): HashMap<String, String> {
        val map:HashMap<String, String> = HashMap()
        try {
            val osVersion = Build.VERSION.SDK_INT.toString()
            val packageName = activity.application.packageName
            val packageInfo = activity.applicationContext.packageManager.getPackageInfo(activity.applicationContext.packageName,0)
            val appVersion = packageInfo.versionCode.toString()
            val brand = Build.BRAND
            val model = Build.MODEL
            map["osVersion"] = osVersion
            map["packageName"] = packageName
            map["appVersion"] = appVersion
            map["sourceVersion"] = sourceVer
            map["brand"] = URLEncoder.encode(brand, "UTF-8")
            map["model"] = URLEncoder.encode(model, "UTF-8")
        } catch ( e:Exception ) {
            e.printStackTrace()
        }
        return map
    }
    /**
     * True only when manifest meta-data "project_name" equals the literal below; missing meta-data
     * or a missing key lands in the catch and returns false.
     */
    fun checkProjectName(activity: Activity): Boolean {
        return try {
            val info = activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA
            )
            val projectName = info.metaData.getString("project_name")
            projectName!! == "OnePiece"
        } catch (e: java.lang.Exception) {
            Log.e(tag ,"project name is not valid")
            false
        }
    }
    /**
     * Hides the login control on the calling thread, then does the network work on a new thread.
     * Caller pairs come first, then commonParams pairs, each as key=value&, then os and sdk. For
     * example, {uid=7} gives "<server>/loginchecknative?uid=7&osVersion=...&os=Android&sdk=BSSDK".
     */
    fun checkLogin(dict: HashMap<String, String>) {
        if (activity != null) {
            (activity as MainActivity).setLoginVisible(false)
        }

        Thread(Runnable {
            val buffer = java.lang.StringBuilder()
            for (entry in dict.entries) {
                val key = entry.key
                val value = entry.value
                buffer.append(key).append("=").append(value).append("&")
            }
            val params = commonParams()
            for (entry in params.entries) {
                val key = entry.key
                val value = entry.value
                buffer.append(key).append("=").append(value).append("&")
            }
            val loginVerificationUrl = String.format(
                "%s/loginchecknative?%sos=Android&sdk=%s",
                sdkParams.currentLoginServer(), buffer.toString(), region)
            Logger.v(
                    tag ,
                    "sdk登录验证url:" + loginVerificationUrl
                )
            loginResponse = ReadUtil.readTextOrNotFound(loginVerificationUrl, 3)
            Logger.v(
                    tag ,
                    "sdk登录验证返回：$loginResponse"
                )
            val response = loginResponse
            // A null or empty reply is treated as a network problem and shows the check_network
            // string.
            if (response != null && response.isNotEmpty()) {
                try {
                    val resultMap = JSONObject(response)
                    val code = resultMap.getInt("code")
                    // Any non-zero code stops here. "msg" is preferred over "message", and if
                    // neither key is present the thread ends without a toast.
                    if (code != 0) {
                        if (resultMap.has("msg")) {
                            val msg = resultMap.getString("msg")
                            showOnUi(this@SdkFactory, msg)
                        } else if (resultMap.has("message")) {
                            val msg = resultMap.getString("message")
                            showOnUi(
                                this@SdkFactory,
                                msg
                            )
                        }
                        return@Runnable
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    return@Runnable
                }

                // Reached only for code 0; launchGame is called from this worker thread, not the
                // UI thread.
                if (activity is MainActivity) {
                    activity.launchGame()
                }
            } else {
                showOnUi(
                    this@SdkFactory,
                    activity.getString(R.string.check_network)
                )
            }
        }).start()
    }

    /**
     * Runs after the property initializers, so sdkParams is already set; the handler receives this
     * instance before construction finishes.
     */
    init {
        sdkBridge = GamePayHandler(
            this,
            this.activity
        )
        sdkHook = PayBridge( this, this.activity)
        // Hands the product id map and package prefix to the handler.
        sdkBridge?.let {
            val bridge = it as GamePayHandler
            bridge.extraGoodsIds = sdkParams.productIdMap
            bridge.packagePrefix = sdkParams.productPrefix
        }
    }
}
