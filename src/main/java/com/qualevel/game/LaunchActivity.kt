package com.qualevel.game

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import dortetro.metrifiedanything.metrifiedanything.QuitDialogRunnable
import dortetro.metrifiedanything.metrifiedanything.OpenMainActivityRunnable
import dortetro.metrifiedanything.metrifiedanything.ShowLoadingRunnable
import dortetro.metrifiedanything.metrifiedanything.LaunchCallbacks
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkFactory
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams
import com.lormeno.sdk.util.PermissionRequestUtil
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.DecodeUtil
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.GameUpdateUtil
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.ReadUtil
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.ObbUnzipper
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.Logger

import com.shiba.fafafa.BuildConfig
import com.shiba.fafafa.R
import com.unity3d.player.UnityPlayerActivity

import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Locale
import java.util.Properties

import org.json.JSONObject

import kotlin.system.exitProcess

class LaunchActivity : AppCompatActivity() {

    lateinit var hostActivity: Activity
    var gamePath: String = "/game/"
    private var configJson: JSONObject? = null
    private var obbConfigJson: JSONObject? = null
    private var keyBytes: ByteArray? = null
    private var keySeed: String = "DragonBall"
    private lateinit var sdkParams: SdkParams
    val writeStoragePermission = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val allPermissions = arrayOf<String>(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )
    val storagePermission = arrayOf<String>(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val phonePermission = arrayOf<String>(
        Manifest.permission.READ_PHONE_STATE
    )
    private var requestCode = 0
    // Set once an upgrade dialog shows: the launch then goes on only from its Cancel.
    private var upgradeDialogShown = false
    private val _tag: String = "LaunchActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launch_new)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hostActivity = this
        SdkFactory.chooseRegion()
        sdkParams = SdkParams.getInstance()!!

        var permissionChecker = PermissionRequestUtil.getInstance()
        if (permissionChecker != null) {
            permissionChecker.launchListener = LaunchCallbacks(this)
        }
        // sdk申请权限
        when (BuildConfig.FLAVOR) {
            "heishisdk" -> {
                var permChecker = PermissionRequestUtil.getInstance()
                if (permChecker?.checkNotAllowPermission(hostActivity, storagePermission, requestCode)!!) {
                    Thread(Runnable {
                        loadConfig()
                    }).start()
                }
            }
            else -> {
                val permChecker = PermissionRequestUtil.getInstance()
                if (permChecker?.checkNotAllowPermission(hostActivity, writeStoragePermission, requestCode)!!) {
                    Thread(Runnable {
                        loadConfig()
                    }).start()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Logger.v(_tag, "onStart")
    }

    override fun onResume() {
        super.onResume()
        Logger.v(_tag, "onResume")
    }

    override fun onPause() {
        super.onPause()
        Logger.v(_tag, "onPause")
    }

    override fun onStop() {
        super.onStop()
        Logger.v(_tag, "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.v(_tag, "onDestroy")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val permissionChecker = PermissionRequestUtil.getInstance()
        if (permissionChecker != null) {
            // 请求被中断时结果为空
            if (grantResults.isEmpty()) {
                permissionChecker.launchListener!!.onPermissionInterrupted()
            } else {
                var granted = true
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        granted = false
                    }
                }
                permissionChecker.launchListener!!.onPermissionResult(
                    requestCode,
                    granted
                )
            }
        }
    }

    override fun onBackPressed() {
        hostActivity.runOnUiThread(QuitDialogRunnable(this))
    }


    fun loadConfig() {
        hostActivity.runOnUiThread(ShowLoadingRunnable(this))
        keyBytes = keySeed.toByteArray(StandardCharsets.UTF_8)
        val extdir = hostActivity.applicationContext.getExternalFilesDir("")
        gamePath = extdir?.absolutePath + gamePath
        try {
            val confProp =  Properties()
            var confPropFilePath = ArrayList<String>()
            if (SdkFactory.region.isNotEmpty()) {
                confPropFilePath.add(String.format("config_%s.properties", SdkFactory.region))
            } else {
                confPropFilePath.add("config.properties")
            }
            val entryPointList = ArrayList<String>()
            for (propFilePath in confPropFilePath) {
                hostActivity.assets.open(propFilePath).use { confProp.load(it) }
                for (i in 1..3) {
                    val chioceEntryPoint = confProp.getProperty("EntryPoint$i")
                    if (chioceEntryPoint != null && chioceEntryPoint != "") {
                        entryPointList.add(chioceEntryPoint)
                    }
                }
            }

            var parseFailed = false
            for (entryPoint in entryPointList) {
                val content = String(Base64.decode(entryPoint.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8)
                Logger.v(_tag, "客户端配置文件服务器地址: $content")
                // Parse setting.bin.
                val url = String.format(Locale.ENGLISH, "%s/setting_%s_Android.bin?rnd=%f", content, SdkFactory.region, Math.random())
                val settingParseRlt = parseServerConfig(url, 10)
                // Parse app.bin.
                val suffixName = hostActivity.application.packageName.replace(".", "_")
                val url2 = String.format(Locale.ENGLISH, "%s/%s.bin?rnd=%f", content, suffixName, Math.random())
                val appParseRlt = parseServerConfig(url2, 3)
                if (!settingParseRlt || !appParseRlt) {
                    val loadingRel =
                        hostActivity.findViewById<RelativeLayout>(R.id.loadingRel)
                    hostActivity.runOnUiThread { loadingRel.visibility = View.VISIBLE }
                    showErrorDialog(hostActivity.getString(R.string.unknown_error))
                    parseFailed = true
                    break
                }
            }

            if (!parseFailed) {
                var upgradeForce = false
                // 强制升级
                if (sdkParams.forceBuild != null) {
                    if (sdkParams.forceBuild!!.toFloat() > GameUpdateUtil.versionCode(hostActivity)) {
                        showUpgradeDialog(true)
                        upgradeForce = true//标记已经弹过强制升级的弹窗
                    }
                }
                // 建议升级
                if (sdkParams.noForceBuild != null && !upgradeForce) {
                    if (sdkParams.noForceBuild!!
                            .toFloat() > GameUpdateUtil.versionCode(hostActivity)
                    ) {
                        showUpgradeDialog(false)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val obbDestPath =
            "$gamePath${ReadUtil.baseUrlOf(sdkParams.baseUrl())}"
        val obbUnzipper = ObbUnzipper.get()
        obbUnzipper.setUp(
            obbDestPath,
            hostActivity,
                hostActivity.findViewById<RelativeLayout>(R.id.loadingRel),
                hostActivity.findViewById<TextView>(R.id.loadingMsgTv), SdkFactory.region
        ).unzipObbIfNeeded()
        configJson = ReadUtil.readLocalConfig(hostActivity, keySeed, false)
        Logger.v(_tag, "本地配置文件versionConfig读取结束")
        if (ObbUnzipper.get()
                .isDone())
        {
            obbConfigJson = ReadUtil.readLocalConfig(hostActivity, keySeed, true)
            Logger.v(_tag, "本地配置文件versionConfigObb读取结束：$obbConfigJson")
        }

        if (configJson != null) {
            if (obbConfigJson == null)
                GameUpdateUtil.setup(hostActivity, gamePath, hostActivity.findViewById<RelativeLayout>(R.id.loadingRel),
                    hostActivity.findViewById<TextView>(R.id.loadingMsgTv), configJson!!, null)
            else
                GameUpdateUtil.setup(hostActivity, gamePath, hostActivity.findViewById<RelativeLayout>(R.id.loadingRel),
                    hostActivity.findViewById<TextView>(R.id.loadingMsgTv), configJson!!, obbConfigJson!!)
            if (!upgradeDialogShown) dispatchMode()
        } else {
            showErrorDialog(hostActivity.resources.getString(R.string.read_version_config_error))
        }
    }

    private fun enterUnityGame() {
        if (sdkParams.unityGameSdkLogin)
        {
            hostActivity.runOnUiThread(OpenMainActivityRunnable(this))
        } else {
            val gameActivityIntent = Intent(hostActivity, UnityPlayerActivity::class.java)
            hostActivity.startActivity(gameActivityIntent)
        }
    }


    private fun dispatchMode() {
        Logger.v(_tag, "Current Mode: " + sdkParams.mode)
        Logger.v(_tag, "IsFilterIP: " + isFilterIp())
        when (sdkParams.mode) {
            0 -> {
                hideLoading()
                showErrorDialog(
                    hostActivity.getString(R.string.check_network)
                )
            }
            2 -> {
                hideLoading()
                DecodeUtil.decodeInfo(hostActivity, gamePath)
                hostActivity.runOnUiThread(OpenMainActivityRunnable(this))
            }
            3 -> {
                hideLoading()
                enterUnityGame()
            }
            else -> {
                // IP 在白名单或指定网段内时直接进入游戏，否则先检查更新
                if (isFilterIp()) {
                    hideLoading()
                    enterUnityGame()
                }
                else {
                    hostActivity.runOnUiThread(Runnable {
                        val loadingMsgTv =
                            hostActivity.findViewById<TextView>(R.id.loadingMsgTv)
                        loadingMsgTv.text = hostActivity.resources.getString(R.string.check_update)
                    })

                    // We need pass gamePath to Patcher.
                    DecodeUtil.decodeInfobs(hostActivity, gamePath)
                    GameUpdateUtil.checkUpdate()
                }
            }
        }
    }

    private fun isFilterIp(): Boolean {
        val ipWhite = sdkParams.blackWhiteL
        val ipRang = sdkParams.blackWhiteLNetSegment
        val ipUrl = sdkParams.currentNetIpUrl
        val currentIP = if (ipUrl == null) null else ReadUtil.readTextOrNull(ipUrl, 3)
        Logger.v(_tag, "当前网络IP: $currentIP")
        if (ipWhite != null &&
            ipWhite == currentIP
        )
            return true
        else if (ipRang != null) {
            val iprs = ipRang.split("|").toTypedArray()
            for (s in iprs) {
                if (s.isNotEmpty() && currentIP?.startsWith(s) == true)
                    return true
            }
        }

        return false
    }

    private fun parseServerConfig(url: String, cntLimit: Int): Boolean {
        Logger.v(_tag, "配置文件Url: $url")
        val sdkParams = SdkParams.getInstance()
        /*
          Downloader configs content.
        */
        val config = ReadUtil.loadBytesRetry(url, cntLimit)
        if (config != null) {
            try {
                ReadUtil.xorInPlace(config, keyBytes!!)
                val content = String(config, StandardCharsets.UTF_8)
                val jsonObj = JSONObject(content)
                val version = GameUpdateUtil.versionCode(hostActivity)
                val jsonSdkName = String.format(Locale.ENGLISH, "Android%d", version)
                if (jsonObj.has(jsonSdkName)) {
                    sdkParams!!.mode = jsonObj.getInt(jsonSdkName)
                } else if (jsonObj.has("testMode")) {
                    sdkParams!!.mode = jsonObj.optInt("testMode")
                }
                if (jsonObj.has("webVer")) {
                    sdkParams!!.webVer = jsonObj.optInt("webVer")
                }
                if (jsonObj.has("nativeRender")) {
                    sdkParams!!.nativeRender = jsonObj.optInt("nativeRender")
                }
                if (jsonObj.has("url")) {
                    sdkParams!!.url = jsonObj.optString("url")
                }
                if (jsonObj.has("webUrl")) {
                    sdkParams!!.webUrl = jsonObj.optString("webUrl")
                }
                if (jsonObj.has("tsUrl")) {
                    sdkParams!!.tsUrl = jsonObj.optString("tsUrl")
                }
                if (jsonObj.has("tsWebUrl")) {
                    sdkParams!!.tsWebUrl = jsonObj.optString("tsWebUrl")
                }
                if (jsonObj.has("update")) {
                    sdkParams!!.update = jsonObj.optString("update")
                }
                if (jsonObj.has("forceBuild")) {
                    sdkParams!!.forceBuild = jsonObj.optString("forceBuild")
                }
                if (jsonObj.has("noForceBuild")) {
                    sdkParams!!.noForceBuild = jsonObj.optString("noForceBuild")
                }
                if (jsonObj.has("forceUrl")) {
                    sdkParams!!.forceUrl = jsonObj.optString("forceUrl")
                }
                if (jsonObj.has("checkTime")) {
                    sdkParams!!.checkTime = jsonObj.optInt("checkTime")
                }
                if (jsonObj.has("tsLoginServer")) {
                    sdkParams!!.tsLoginServer = jsonObj.optString("tsLoginServer")
                }
                if (jsonObj.has("loginServer")) {
                    sdkParams!!.loginServer = jsonObj.optString("loginServer")
                }
                if (jsonObj.has("loginKey")) {
                    sdkParams!!.loginKey = jsonObj.optString("loginKey")
                }

                if (jsonObj.has("loginPort")) {
                    sdkParams!!.loginPort = jsonObj.optInt("loginPort")
                }
                if (jsonObj.has("loginWebPort")) {
                    sdkParams!!.loginWebPort = jsonObj.optInt("loginWebPort")
                }
                if (jsonObj.has("productPrefix")) {
                    sdkParams!!.productPrefix = jsonObj.optString("productPrefix")
                }
                if (jsonObj.has("productIdMap")) {
                    sdkParams!!.productIdMap = jsonObj.optJSONObject("productIdMap")
                }
                if (jsonObj.has("gameIcon")) {
                    sdkParams!!.gameIcon = jsonObj.optString("gameIcon")
                }
                if (jsonObj.has("extra")) {
                    sdkParams!!.extra = jsonObj.optJSONObject("extra")
                }
                if (jsonObj.has("clientParams")) {
                    sdkParams!!.clientParams = jsonObj.optJSONObject("clientParams")
                }
                if (jsonObj.has("payUrl")) {
                    sdkParams!!.payUrl = jsonObj.optString("payUrl")
                }
                if (jsonObj.has("wpei")) {
                    sdkParams!!.wpei = jsonObj.optBoolean("wpei")
                }
                if (jsonObj.has("wpeiurl")) {
                    sdkParams!!.wpeiurl = jsonObj.optString("wpeiurl")
                }
                if (jsonObj.has("blackWhiteL")) {
                    sdkParams!!.blackWhiteL = jsonObj.optString("blackWhiteL")
                }
                if (jsonObj.has("blackWhiteLNetSegment")) {
                    sdkParams!!.blackWhiteLNetSegment = jsonObj.optString("blackWhiteLNetSegment")
                }
                if (jsonObj.has("currentNetIpUrl")) {
                    sdkParams!!.currentNetIpUrl = jsonObj.optString("currentNetIpUrl")
                }
                if (jsonObj.has("unityGameSdkLogin")) {
                    sdkParams!!.unityGameSdkLogin = jsonObj.optBoolean("unityGameSdkLogin")
                }
                if (jsonObj.has("checkGoogleTicketUrl")) {
                    sdkParams!!.checkGoogleTicketUrl = jsonObj.optString("checkGoogleTicketUrl")
                }
                if (jsonObj.has("gameLanguage")) {
                    sdkParams!!.gameLanguage = jsonObj.optString("gameLanguage")
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e(_tag, "解析服务器配置文件错误")
            }

        } else {
            return true
        }
        return false
    }

    private fun hideLoading() {
        hostActivity.runOnUiThread(Runnable {
            val loadingRel =
                hostActivity.findViewById<RelativeLayout>(R.id.loadingRel)
            loadingRel.visibility = View.GONE
        })
    }

    private fun showErrorDialog(msg: String?) {
        hostActivity.runOnUiThread(Runnable {
            AlertDialog.Builder(hostActivity).setTitle(R.string.alert)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_info).setNegativeButton(
                    R.string.quit_game
                ) { _, _ ->
                    exitProcess(0)
                }.setCancelable(false).show()
        })
    }

    private fun showUpgradeDialog(requireUpgrade: Boolean) {
        upgradeDialogShown = true
        hostActivity.runOnUiThread(Runnable {
            val builder = AlertDialog.Builder(hostActivity)
            builder.setTitle(R.string.alert).setMessage(R.string.upgrade_force).setIcon(
                android.R.drawable.ic_dialog_info
            ).setPositiveButton(
                R.string.ok
            ) { _: DialogInterface, _: Int ->
                val sdkParams = SdkParams.getInstance()!!
                val uri = Uri.parse(sdkParams.forceUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                hostActivity.startActivity(intent)
                exitProcess(0)
            }.setCancelable(false)
            if (!requireUpgrade) {
                builder.setNegativeButton(
                    R.string.cancel
                ) { _: DialogInterface, _: Int ->
                    Thread(Runnable {
                        dispatchMode()
                    }).start()
                }
            }
            builder.show()
        })
    }
}
