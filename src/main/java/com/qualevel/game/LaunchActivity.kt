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

import dortetro.metrifiedanything.metrifiedanything.dortetro_2
import dortetro.metrifiedanything.metrifiedanything.gennedkettleworthwhile_2
import dortetro.metrifiedanything.metrifiedanything.hyperpituitarykeep_2
import dortetro.metrifiedanything.metrifiedanything.uniformarbitrarygun_2
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.learnpopularneglect
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.sunsetsaucedeer
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.hardlinermodestpillar
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.metrifiedanything
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.perceiveflatknee
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.propereststeadymesobenthos
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.prophyllunitebird

import com.shiba.fafafa.R
import com.unity3d.player.UnityPlayerActivity

import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Locale
import java.util.Properties

import org.json.JSONObject

import kotlin.system.exitProcess

class LaunchActivity : AppCompatActivity() {

    private lateinit var hostActivity: Activity
    private var gamePath: String = "/game/"
    private var configJson: JSONObject? = null
    private var obbConfigJson: JSONObject? = null
    private var keyBytes: ByteArray? = null
    private var keySeed: String = "DragonBall"
    private lateinit var sdkParams: sunsetsaucedeer
    private val writeStoragePermission = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val allPermissions = arrayOf<String>(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )
    private val storagePermission = arrayOf<String>(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val phonePermission = arrayOf<String>(
        Manifest.permission.READ_PHONE_STATE
    )
    private var requestCode = 0
    private val _tag: String = "LaunchActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launch_new)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hostActivity = this
        learnpopularneglect.learnpopularneglect()
        sdkParams = sunsetsaucedeer.metrifiedanything()!!

        var permissionChecker = hardlinermodestpillar.metrifiedanything()
        if (permissionChecker != null) {
            permissionChecker.metrifiedanything_3 = uniformarbitrarygun_2(this)
        }
        // sdk申请权限
        when ("heishisdk") {
            "heishisdk" -> {
                var permChecker = hardlinermodestpillar.metrifiedanything()
                if (permChecker?.metrifiedanything(hostActivity, storagePermission, requestCode)!!) {
                    Thread(Runnable {
                        loadConfig()
                    }).start()
                }
            }
            else -> {
                val permChecker = hardlinermodestpillar.metrifiedanything()
                if (permChecker?.metrifiedanything(hostActivity, writeStoragePermission, requestCode)!!) {
                    Thread(Runnable {
                        loadConfig()
                    }).start()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        prophyllunitebird.learnpopularneglect(_tag, "onStart")
    }

    override fun onResume() {
        super.onResume()
        prophyllunitebird.learnpopularneglect(_tag, "onResume")
    }

    override fun onPause() {
        super.onPause()
        prophyllunitebird.learnpopularneglect(_tag, "onPause")
    }

    override fun onStop() {
        super.onStop()
        prophyllunitebird.learnpopularneglect(_tag, "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        prophyllunitebird.learnpopularneglect(_tag, "onDestroy")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val permissionChecker = hardlinermodestpillar.metrifiedanything()
        if (permissionChecker != null) {
            // 请求被中断时结果为空
            if (grantResults.isEmpty()) {
                (permissionChecker.metrifiedanything_3 as uniformarbitrarygun_2).metrifiedanything()
            } else {
                var granted = true
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        granted = false
                    }
                }
                (permissionChecker.metrifiedanything_3 as uniformarbitrarygun_2).metrifiedanything(
                    requestCode,
                    granted
                )
            }
        }
    }

    override fun onBackPressed() {
        hostActivity.runOnUiThread(dortetro_2(this))
    }


    private fun loadConfig() {
        hostActivity.runOnUiThread(hyperpituitarykeep_2(this))
        keyBytes = keySeed.toByteArray(StandardCharsets.UTF_8)
        val extdir = hostActivity.applicationContext.getExternalFilesDir("")
        gamePath = extdir?.absolutePath + gamePath
        try {
            val confProp =  Properties()
            var confPropFilePath = ArrayList<String>()
            if (learnpopularneglect.metrifiedanything().isNotEmpty()) {
                confPropFilePath.add(String.format("config_%s.properties", learnpopularneglect.metrifiedanything()))
            } else {
                confPropFilePath.add("config.properties")
            }
            val entryPointList = ArrayList<String>()
            for (propFilePath in confPropFilePath) {
                confProp.load(hostActivity.assets.open(propFilePath))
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
                prophyllunitebird.learnpopularneglect(_tag, "客户端配置文件服务器地址: $content")
                // Parse setting.bin.
                val url = String.format(Locale.ENGLISH, "%s/setting_%s_Android.bin?rnd=%f", content, learnpopularneglect.metrifiedanything(), Math.random())
                val settingParseRlt = parseServerConfig(url, 10)
                // Parse app.bin.
                val suffixName = hostActivity.application.packageName.replace(".", "_")
                val url2 = String.format(Locale.ENGLISH, "%s/%s.bin?rnd=%f", content, suffixName, Math.random())
                val appParseRlt = parseServerConfig(url2, 3)
                if (!settingParseRlt || !appParseRlt) {
                    val loadingRel =
                        hostActivity.findViewById<View>(R.id.loadingRel) as RelativeLayout
                    loadingRel.visibility = View.VISIBLE
                    showErrorDialog(hostActivity.getString(R.string.unknown_error))
                    parseFailed = true
                    break
                }
            }

            if (!parseFailed) {
                var upgradeForce = false
                // 强制升级
                if (sdkParams.metrifiedanything() != null) {
                    if (sdkParams.metrifiedanything()!!.toFloat() > metrifiedanything.metrifiedanything(hostActivity)) {
                        showUpgradeDialog(true)
                        upgradeForce = true//标记已经弹过强制升级的弹窗
                    }
                }
                // 建议升级
                if (sdkParams.learnpopularneglect() != null && !upgradeForce) {
                    if (sdkParams.grammaticaldisciplinepitch!!
                            .toFloat() > metrifiedanything.metrifiedanything(hostActivity)
                    ) {
                        showUpgradeDialog(false)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val avAsset =
            "$gamePath${dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.learnpopularneglect.metrifiedanything(sdkParams.sunsetsaucedeer())}"
        val avPlayer = propereststeadymesobenthos.metrifiedanything()
        avPlayer!!.metrifiedanything(
            avAsset,
            hostActivity,
                hostActivity.findViewById<View>(R.id.loadingRel) as RelativeLayout,
                hostActivity.findViewById<View>(R.id.loadingMsgTv) as TextView, learnpopularneglect.metrifiedanything()
        )
        configJson = perceiveflatknee.metrifiedanything(hostActivity, keySeed, false)
        prophyllunitebird.learnpopularneglect(_tag, "本地配置文件versionConfig读取结束")
        if (propereststeadymesobenthos.metrifiedanything()!!
                .metrifiedanything())
        {
            obbConfigJson = perceiveflatknee.metrifiedanything(hostActivity, keySeed, true)
            prophyllunitebird.learnpopularneglect(_tag, "本地配置文件versionConfigObb读取结束：$obbConfigJson")
        }

        if (configJson != null) {
            if (obbConfigJson == null)
                metrifiedanything.metrifiedanything(hostActivity, gamePath, hostActivity.findViewById<View>(R.id.loadingRel) as RelativeLayout,
                    hostActivity.findViewById<View>(R.id.loadingMsgTv) as TextView, configJson!!, null)
            else
                metrifiedanything.metrifiedanything(hostActivity, gamePath, hostActivity.findViewById<View>(R.id.loadingRel) as RelativeLayout,
                    hostActivity.findViewById<View>(R.id.loadingMsgTv) as TextView, configJson!!, obbConfigJson!!)
            dispatchMode()
        } else {
            showErrorDialog(hostActivity.resources.getString(R.string.read_version_config_error))
        }
    }

    private fun enterUnityGame() {
        if (sdkParams.unstablearguemosquito)
        {
            hostActivity.runOnUiThread(gennedkettleworthwhile_2(this))
        } else {
            val gameActivityIntent = Intent(hostActivity, UnityPlayerActivity::class.java)
            hostActivity.startActivity(gameActivityIntent)
        }
    }


    private fun dispatchMode() {
        prophyllunitebird.learnpopularneglect(_tag, "Current Mode: " + sdkParams.gennedkettleworthwhile())
        prophyllunitebird.learnpopularneglect(_tag, "IsFilterIP: " + isFilterIp())
        when (sdkParams.gennedkettleworthwhile()) {
            0 -> {
                hideLoading()
                showErrorDialog(
                    hostActivity.getString(R.string.check_network)
                )
            }
            2 -> {
                hideLoading()
                dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.learnpopularneglect.learnpopularneglect(hostActivity, gamePath)
                hostActivity.runOnUiThread(gennedkettleworthwhile_2(this))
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
                            hostActivity.findViewById<View>(R.id.loadingMsgTv) as TextView
                        loadingMsgTv.text = hostActivity.resources.getString(R.string.check_update)
                    })

                    // We need pass gamePath to Patcher.
                    dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.learnpopularneglect.metrifiedanything(hostActivity, gamePath)
                    metrifiedanything.dortetro()
                }
            }
        }
    }

    private fun isFilterIp(): Boolean {
        val ipWhite = sdkParams.pocketlumber
        val ipRang = sdkParams.fencemethodlead
        val ipUrl = sdkParams.towelwealthrider
        val currentIP = dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.hyperpituitarykeep_2.metrifiedanything(ipUrl)
        prophyllunitebird.learnpopularneglect(_tag, "当前网络IP: $currentIP")
        if (ipWhite != null &&
            ipWhite == currentIP
        )
            return true
        else if (ipRang != null) {
            val iprs = ipRang.split("|").toTypedArray()
            for (s in iprs) {
                if (currentIP!!.contains(s))
                    return true
            }
        }

        return false
    }

    private fun parseServerConfig(url: String, cntLimit: Int): Boolean {
        prophyllunitebird.learnpopularneglect(_tag, "配置文件Url: $url")
        val sdkParams = sunsetsaucedeer.metrifiedanything()
        /*
          Downloader configs content.
        */
        val config = perceiveflatknee.learnpopularneglect(url, cntLimit)
        if (config != null) {
            try {
                perceiveflatknee.metrifiedanything(config, keyBytes!!)
                val content = String(config, StandardCharsets.UTF_8)
                val jsonObj = JSONObject(content)
                val version = metrifiedanything.metrifiedanything(hostActivity)
                val jsonSdkName = String.format(Locale.ENGLISH, "Android%d", version)
                if (jsonObj.has(jsonSdkName)) {
                    sdkParams!!.metrifiedanything = jsonObj.getInt(jsonSdkName)
                } else if (jsonObj.has("testMode")) {
                    sdkParams!!.metrifiedanything = jsonObj.optInt("testMode")
                }
                if (jsonObj.has("webVer")) {
                    sdkParams!!.dortetro_4 = jsonObj.optInt("webVer")
                }
                if (jsonObj.has("nativeRender")) {
                    sdkParams!!.revoltseighteentemper = jsonObj.optInt("nativeRender")
                }
                if (jsonObj.has("url")) {
                    sdkParams!!.sunsetsaucedeer_2 = jsonObj.optString("url")
                }
                if (jsonObj.has("webUrl")) {
                    sdkParams!!.gennedkettleworthwhile = jsonObj.optString("webUrl")
                }
                if (jsonObj.has("tsUrl")) {
                    sdkParams!!.hyperpituitarykeep = jsonObj.optString("tsUrl")
                }
                if (jsonObj.has("tsWebUrl")) {
                    sdkParams!!.uniformarbitrarygun_4 = jsonObj.optString("tsWebUrl")
                }
                if (jsonObj.has("update")) {
                    sdkParams!!.prophyllunitebird = jsonObj.optString("update")
                }
                if (jsonObj.has("forceBuild")) {
                    sdkParams!!.propereststeadymesobenthos = jsonObj.optString("forceBuild")
                }
                if (jsonObj.has("noForceBuild")) {
                    sdkParams!!.grammaticaldisciplinepitch = jsonObj.optString("noForceBuild")
                }
                if (jsonObj.has("forceUrl")) {
                    sdkParams!!.hardlinermodestpillar = jsonObj.optString("forceUrl")
                }
                if (jsonObj.has("checkTime")) {
                    sdkParams!!.perceiveflatknee = jsonObj.optInt("checkTime")
                }
                if (jsonObj.has("tsLoginServer")) {
                    sdkParams!!.explodeshameshortcoming = jsonObj.optString("tsLoginServer")
                }
                if (jsonObj.has("loginServer")) {
                    sdkParams!!.transferjolly = jsonObj.optString("loginServer")
                }
                if (jsonObj.has("loginKey")) {
                    sdkParams!!.confinefartherwithout = jsonObj.optString("loginKey")
                }

                if (jsonObj.has("loginPort")) {
                    sdkParams!!.steereconomic = jsonObj.optInt("loginPort")
                }
                if (jsonObj.has("loginWebPort")) {
                    sdkParams!!.thatinsult_2 = jsonObj.optInt("loginWebPort")
                }
                if (jsonObj.has("productPrefix")) {
                    sdkParams!!.stearagessibilant = jsonObj.optString("productPrefix")
                }
                if (jsonObj.has("productIdMap")) {
                    sdkParams!!.sidewaysovertime = jsonObj.optJSONObject("productIdMap")
                }
                if (jsonObj.has("gameIcon")) {
                    sdkParams!!.concealarisesich = jsonObj.optString("gameIcon")
                }
                if (jsonObj.has("extra")) {
                    sdkParams!!.tambacskurveyedrevokes = jsonObj.optJSONObject("extra")
                }
                if (jsonObj.has("clientParams")) {
                    sdkParams!!.midstsleeve = jsonObj.optJSONObject("clientParams")
                }
                if (jsonObj.has("payUrl")) {
                    sdkParams!!.learnpopularneglect(jsonObj.optString("payUrl"))
                }
                if (jsonObj.has("wpei")) {
                    sdkParams!!.numerousfairwait = jsonObj.optBoolean("wpei")
                }
                if (jsonObj.has("wpeiurl")) {
                    sdkParams!!.taminesreflexion = jsonObj.optString("wpeiurl")
                }
                if (jsonObj.has("blackWhiteL")) {
                    sdkParams!!.pocketlumber = jsonObj.optString("blackWhiteL")
                }
                if (jsonObj.has("blackWhiteLNetSegment")) {
                    sdkParams!!.fencemethodlead = jsonObj.optString("blackWhiteLNetSegment")
                }
                if (jsonObj.has("currentNetIpUrl")) {
                    sdkParams!!.towelwealthrider = jsonObj.optString("currentNetIpUrl")
                }
                if (jsonObj.has("unityGameSdkLogin")) {
                    sdkParams!!.unstablearguemosquito = jsonObj.optBoolean("unityGameSdkLogin")
                }
                if (jsonObj.has("checkGoogleTicketUrl")) {
                    sdkParams!!.metrifiedanything(jsonObj.optString("checkGoogleTicketUrl"))
                }
                if (jsonObj.has("gameLanguage")) {
                    sdkParams!!.psammonhyperproduceritself = jsonObj.optString("gameLanguage")
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                prophyllunitebird.metrifiedanything(_tag, "解析服务器配置文件错误")
            }

        } else {
            return true
        }
        return false
    }

    private fun hideLoading() {
        hostActivity.runOnUiThread(Runnable {
            val loadingRel =
                hostActivity.findViewById<View>(R.id.loadingRel) as RelativeLayout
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
        hostActivity.runOnUiThread(Runnable {
            val builder = AlertDialog.Builder(hostActivity)
            builder.setTitle(R.string.alert).setMessage(R.string.upgrade_force).setIcon(
                android.R.drawable.ic_dialog_info
            ).setPositiveButton(
                R.string.ok
            ) { _: DialogInterface, _: Int ->
                val sdkParams = sunsetsaucedeer.metrifiedanything()!!
                val uri = Uri.parse(sdkParams.hardlinermodestpillar)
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
