/*
 * Hosts a game in one of three ways: a native engine view (EgretNativeAndroid), a plain WebView,
 * or a hand-off to UnityPlayerActivity. It also bridges the game to a login and pay SDK. onCreate
 * reads the SdkParams singleton, picks the engine and registers the script callbacks. It then
 * either shows a login screen and initialises the SDK, or calls launchGame at once, which swaps in
 * the game view and overlays a splash from buildLaunchView(true). Calls from game script arrive
 * through NativeCallback or JsBridge and all reach handleClientEvent. Lifecycle callbacks are
 * forwarded to GameSdkAPI only while gameManager.sdkHook is non-null.
 */
package com.qualevel.game

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import dortetro.metrifiedanything.metrifiedanything.StartGameRunnable
import dortetro.metrifiedanything.metrifiedanything.SslWebViewClient
import dortetro.metrifiedanything.metrifiedanything.RemoveViewsRunnable
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile.LoginListener
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile.GamePayHandler
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkFactory
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.ReadUtil
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.ObbUnzipper
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.Logger
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.EventType
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.MessageCode

import com.lormeno.sdk.sdk.GameSdkAPI
import com.shiba.fafafa.BuildConfig
import com.shiba.fafafa.R
import com.unity3d.player.UnityPlayerActivity

import java.util.Timer
import java.util.TimerTask

import org.egret.egretnativeandroid.EgretNativeAndroid
import org.json.JSONObject

import unnamed.NativeCallback

/**
 * After onCreate, exactly one of nativeAndroid and gameWebView is non-null, chosen by useEgret.
 * Most branches test nativeAndroid for null to pick between the native and web paths. sdkParams
 * and gameManager are set in onCreate and are dereferenced with !! from then on.
 */
class MainActivity : AppCompatActivity() {
    /**
     * 游戏入口
     */
    lateinit var gameUrl: String

    /**
     * 游戏类型
     */
    private var useEgret = false

    // EgretEngine native.
    var nativeAndroid: EgretNativeAndroid? = null

    // Egret Web.
    var gameWebView: WebView? = null

    /**
     * Log tag shared by every Logger.v and Log.e call in this class.
     */
    val tag = "MainActivity"
    /**
     * Config name passed to ReadUtil.readLocalConfig for both the main and the secondary version
     * config.
     */
    private val gameName = "DragonBall"
    /**
     * Same object as SdkParams.getInstance(), cached in onCreate; thirdChannel still reads the
     * singleton directly.
     */
    private var sdkParams: SdkParams? = null
    /**
     * Created first in onCreate; its sdkBridge, sdkHook, sendMessage and language helpers back
     * every SDK call in this class.
     */
    private var gameManager: SdkFactory? = null

    /**
     * 登录按钮
     */
    private var loginButton: Button? = null

    /**
     * 游戏主包信息
     */
    private var versionConfig: JSONObject? = null

    /**
     * 游戏副包信息
     */
    private var versionConfigObb: JSONObject? = null

    /**
     * 启动页
     */
    var maskImage: ImageView? = null
    /**
     * Rebuilt on every buildLaunchView call, so the field holds only the most recently created
     * background.
     */
    var bgImage: ImageView? = null
    /**
     * Created only by the overlay branch (isWeb true), centred over the game view.
     */
    var loadingBar: ProgressBar? = null
    /**
     * Set only by buildLaunchView(false), which makes it the content view of the login screen.
     */
    private var baseFrameLayout: FrameLayout? = null

    /**
     * 母包地址
     */
    private lateinit var preloadPath: String

    /**
     * 进入游戏
     */
    fun launchGame() {
        // Mode 3 skips both engines and starts UnityPlayerActivity; any other mode loads gameUrl
        // in this activity.
        if (sdkParams!!.mode != 3) {
            // Example: mode 1 sends SERVER_MODE_1, while mode 2 or any value other than 1 and 3
            // sends SERVER_MODE_2.
            val type = if (sdkParams!!.mode == 1) MessageCode.SERVER_MODE_1 else MessageCode.SERVER_MODE_2
            // The mode code is sent before the view swap is queued, so it goes out even when
            // native initialisation later fails.
            sendToGame(type.code)
            // runOnUiThread runs the block at once on the main thread and posts it otherwise, so
            // the caller's thread does not matter for the view work.
            runOnUiThread {
                Logger.v(tag, "gameUrl: $gameUrl")
                nativeAndroid?.let {
                    // When initialize returns false, the content view is left unchanged and no
                    // splash overlay is added.
                    if (!it.initialize(gameUrl)) {
                        Toast.makeText(this@MainActivity, "Initialize native failed.", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    // The engine's root layout replaces whatever was shown before, including the
                    // login screen.
                    this@MainActivity.setContentView(it.rootFrameLayout)
                } ?: run {
                    // gameWebView is non-null here because nativeAndroid is null only when
                    // onCreate took the WebView branch.
                    gameWebView!!.loadUrl(gameUrl)
                    setContentView(gameWebView)
                }
                // 在游戏视图上叠加启动页
                buildLaunchView(true)
            }
        } else {
            // This activity is not finished, so it stays in the back stack beneath the Unity
            // activity.
            val intent = Intent(this@MainActivity, UnityPlayerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * 重启游戏(恢复所有状态)
     */
    fun restartGame() {
        // CLEAR_TASK together with NEW_TASK drops every activity in the task, this one included,
        // so LaunchActivity starts with no in-memory state carried over.
        runOnUiThread {
            Logger.v(tag, "重新启动游戏")
            val intent = Intent(this@MainActivity, LaunchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(intent)
            // Zero enter and exit animations make the restart look like an in-place reload.
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /**
     * 构建启动页UI
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun buildLaunchView(isWeb: Boolean) {
        // isWeb false builds the standalone login screen as the content view. isWeb true only adds
        // splash views on top of the game view that launchGame has just set, so it must run after
        // that setContentView.
        if (!isWeb) {
            baseFrameLayout = FrameLayout(this)
            baseFrameLayout!!.setBackgroundColor(Color.RED)
            setContentView(baseFrameLayout)
            bgImage = ImageView(this)
            // One flavor always gets bg; for the others, mode 1 gets bg_xx and every other mode
            // gets bg.
            if (BuildConfig.FLAVOR == "moya") {
                bgImage!!.setImageDrawable(resources.getDrawable(R.drawable.bg))
            } else if (sdkParams!!.mode == 1) {
                bgImage!!.setImageDrawable(resources.getDrawable(R.drawable.bg_xx))
            } else {
                bgImage!!.setImageDrawable(resources.getDrawable(R.drawable.bg))
            }
            val bgParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            bgImage!!.layoutParams = bgParams
            // FIT_XY stretches the image to the full frame without keeping its aspect ratio.
            bgImage!!.scaleType = ImageView.ScaleType.FIT_XY
            baseFrameLayout!!.addView(bgImage)


            // 添加登录按钮
            loginButton = Button(this)
            loginButton!!.setText(R.string.login)
            val loginParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            loginParams.gravity = Gravity.CENTER
            loginButton!!.layoutParams = loginParams
            baseFrameLayout!!.addView(loginButton)

            // 添加监听
            loginButton!!.setOnClickListener {
                (gameManager!!.sdkBridge as GamePayHandler?)?.login()
            }

            // 初始隐藏登录按钮
            setLoginVisible(false)

            // Only the listed build flavors reveal the login button on a timer; for all others it
            // stays invisible here.
            if (BuildConfig.FLAVOR == "kuaishou" || BuildConfig.FLAVOR == "xx" || BuildConfig.FLAVOR == "tiancift" || BuildConfig.FLAVOR == "tiancien" || BuildConfig.FLAVOR == "honghu" || BuildConfig.FLAVOR == "moya") {
                val extra = sdkParams!!.extra
                // A missing extra object, or hideLoginBtn being absent or false, means the button
                // is shown; only an explicit true keeps it hidden.
                if (extra == null || !extra.optBoolean("hideLoginBtn", false)) {
                    // 启动2秒后显示登录按钮
                    val timer = Timer()
                    // The TimerTask runs on the Timer's own background thread after 2000 ms, which
                    // is why setLoginVisible switches to the UI thread.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            setLoginVisible(true)
                        }
                    }, 2000)
                }
            }
        } else {
            // Unlike the login screen, the image choice in this overlay ignores the build flavor
            // and depends only on mode.
            bgImage = ImageView(this)
            bgImage!!.scaleType = ImageView.ScaleType.FIT_XY
            if (sdkParams!!.mode == 1) {
                bgImage!!.setImageDrawable(resources.getDrawable(R.drawable.bg_xx))
            } else {
                bgImage!!.setImageDrawable(resources.getDrawable(R.drawable.bg))
            }
            // The mask is set as the background, not the image source, so it is stretched to the
            // view's bounds whatever the scaleType.
            maskImage = ImageView(this)
            maskImage!!.setBackground(resources.getDrawable(R.drawable.mask))
            maskImage!!.scaleType = ImageView.ScaleType.FIT_XY
            loadingBar = ProgressBar(this)
            loadingBar!!.isIndeterminate = true
            loadingBar!!.indeterminateDrawable = resources.getDrawable(R.drawable.progress)
            val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            // Only the spinner gets explicit centred WRAP_CONTENT params; bgImage and maskImage
            // take the parent's default layout params.
            layoutParams.gravity = Gravity.CENTER
            loadingBar!!.layoutParams = layoutParams
            // The addView order sets the z-order: background at the bottom, then the mask, then
            // the spinner on top.
            nativeAndroid?.let {
                nativeAndroid!!.rootFrameLayout.addView(bgImage)
                nativeAndroid!!.rootFrameLayout.addView(maskImage)
                nativeAndroid!!.rootFrameLayout.addView(loadingBar)
            } ?: run {
                // On the web path, the splash views become children of the WebView itself.
                gameWebView!!.addView(bgImage)
                gameWebView!!.addView(maskImage)
                gameWebView!!.addView(loadingBar)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SdkFactory takes the singleton directly, before sdkParams is cached; getInstance must
        // already be non-null when this activity starts, or the !! throws.
        gameManager = SdkFactory(this, savedInstanceState, SdkParams.getInstance()!!)
        // Read from the launching intent; it becomes the native config's preloadPath and is passed
        // to ReadUtil when the startGame data is built.
        preloadPath = intent.getStringExtra("preloadPath")

        sdkParams = SdkParams.getInstance()!!

        gameUrl = sdkParams!!.baseUrl()
        // Any non-web game uses the native engine here; the Unity hand-off is decided separately,
        // by mode alone, in launchGame.
        useEgret = !sdkParams!!.isWebGame()

        /**
         * 游戏版本信息
         */
        versionConfig = ReadUtil.readLocalConfig(this, gameName, false)
        // The secondary config is read only once ObbUnzipper reports done. Otherwise
        // versionConfigObb stays null and startGame sends no secondary keys.
        if (ObbUnzipper.get().isDone()) {
            versionConfigObb = ReadUtil.readLocalConfig(this, gameName, true)
        }


        // 初始化游戏环境
        if (useEgret) {
            // The engine object is created before the GL check, so nativeAndroid is non-null even
            // when the check fails and no config or interfaces are set.
            nativeAndroid = EgretNativeAndroid(this)

            /** Check the current device support OpenGL ES 2.0 or not.*/
            if (!nativeAndroid!!.checkGlEsVersion()) {
                Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show()
            } else {
                /** Config init.*/
                nativeAndroid!!.config.showFPS = false
                nativeAndroid!!.config.fpsLogTime = -1
                // Example: a nativeRender of 0 or less disables native rendering, and 1 or more
                // leaves it enabled.
                nativeAndroid!!.config.disableNativeRender = sdkParams!!.nativeRender <= 0

                /** Config init.*/
                nativeAndroid!!.config.clearCache = false

                /** Config init.*/
                nativeAndroid!!.config.loadingTimeout = 0

                /** Config init.*/
                nativeAndroid!!.config.preloadPath = preloadPath

                /** External interface's name which for JavaScript to call.*/
                nativeAndroid!!.setExternalInterface("changeView", NativeCallback(2, this))
                nativeAndroid!!.setExternalInterface("changeLanguage", NativeCallback(3, this))
                nativeAndroid!!.setExternalInterface("refresh", NativeCallback(4, this))
                nativeAndroid!!.setExternalInterface("startGame", NativeCallback(5, this))
                nativeAndroid!!.setExternalInterface("pei", NativeCallback(6, this))
                nativeAndroid!!.setExternalInterface("giveLike", NativeCallback(7, this))
                nativeAndroid!!.setExternalInterface("contact", NativeCallback(8, this))
                nativeAndroid!!.setExternalInterface("report2Third", NativeCallback(9, this))
                nativeAndroid!!.setExternalInterface("openURL", NativeCallback(10, this))
                // switchAccount and userCenter exist only on the native path; JsBridge has no
                // method for either.
                nativeAndroid!!.setExternalInterface("switchAccount", NativeCallback(0, this))
                nativeAndroid!!.setExternalInterface("userCenter", NativeCallback(1, this))
            }
        } else {
            gameWebView = WebView(this)
            val webViewSet = gameWebView!!.settings
            // JavaScript must be on for the jsbind bridge. Cross-origin access from file URLs is
            // off, while plain file and content access stay on.
            webViewSet.javaScriptEnabled = true
            webViewSet.allowFileAccessFromFileURLs = false
            webViewSet.allowUniversalAccessFromFileURLs = false
            webViewSet.allowFileAccess = true
            webViewSet.loadsImagesAutomatically = true
            webViewSet.allowContentAccess = true
            webViewSet.setAppCacheEnabled(true)
            webViewSet.displayZoomControls = false
            webViewSet.domStorageEnabled = true
            webViewSet.savePassword = false
            gameWebView!!.setBackgroundColor(Color.BLACK)
            gameWebView!!.webViewClient = SslWebViewClient(this)
            // Exposes JsBridge to page script as window.jsbind; only its @JavascriptInterface
            // methods are callable.
            gameWebView!!.addJavascriptInterface(JsBridge(this), "jsbind")
        }

        /**
         * 是否显示登录界面
         */
        val canLogin = SdkFactory.region.length != 0 && sdkParams!!.currentLoginServer() != null
        // The login screen appears only when SdkFactory.region is non-empty and a login server is
        // configured; an empty region or a null server goes straight to launchGame.
        if (canLogin) {
            buildLaunchView(false)
            // SDK_START_LOGIN is reported before the SDK is initialised.
            sendToGame(MessageCode.SDK_START_LOGIN.code)
            val handler = gameManager!!.sdkBridge
            // With a null sdkBridge, the login screen stays up with no SDK init, and launchGame is
            // not called on this path.
            if (handler != null) {
                val sdkHandler = handler as GamePayHandler
                sdkHandler.sdk.initSdk(sdkHandler.activity, LoginListener(sdkHandler))
            }
        } else {
            launchGame()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // attachBaseContext runs before onCreate, so on a normal start gameManager is still null
        // and the super call is made.
        if (gameManager != null) {
            // SDK生命周期存在时要求上下文非空
            gameManager!!.sdkHook?.let {
                newBase!!
            }
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onStart() {
        super.onStart()
        // In the forwards below, super always runs first, and GameSdkAPI is called only when
        // gameManager and its sdkHook are both non-null.
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onStart()
        }
    }

    override fun onRestart() {
        super.onRestart()
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onRestart()
        }
    }

    override fun onResume() {
        super.onResume()
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onPause()
        }
    }

    override fun onStop() {
        super.onStop()
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onStop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onDestroy()
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onSaveInstanceState(outState)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Any restore, for example after the process was killed, restarts from LaunchActivity
        // instead of rebuilding this screen from the bundle.
        super.onRestoreInstanceState(savedInstanceState)

        /**
         * 重启游戏恢复所有状态
         */
        restartGame()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(tag, "onActivityResult")
        gameManager?.sdkHook?.let {
            data
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.requestPermissionResult(requestCode, permissions, grantResults)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onNewIntent(intent!!)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onWindowFocusChanged(hasFocus)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        gameManager?.sdkHook?.let {
            GameSdkAPI.getInstance()!!.onConfigurationChanged(newConfig)
        }
    }

    /**
     * 向游戏发送信息
     */
    fun sendToGame(type: Int) {
        try {
            val data = JSONObject()
            // The same code goes under stepKey when checkProjectName is true and under dataType
            // otherwise. For example, code 7 gives {"stepKey":7} or {"dataType":7}. With a null
            // gameManager nothing is sent.
            gameManager?.let {
                if (it.checkProjectName(this)) {
                    data.put("stepKey", type)
                } else {
                    data.put("dataType", type)
                }
                it.sendMessage(data.toString())
            }
        } catch (e: Exception) {
            // JSON failures are only printed; the caller is never told the message was not sent.
            e.printStackTrace()
        }
    }

    /**
     *  设置（隐藏）登录按钮
     */
    fun setLoginVisible(visible: Boolean) {
        // Needed because the 2-second TimerTask calls this from a background thread. INVISIBLE
        // keeps the button's layout slot, and a null button (before buildLaunchView(false)) makes
        // the call a no-op.
        runOnUiThread {
            loginButton?.let { btn ->
                btn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    /**
     * 提供给网页游戏调用的JS接口
     */
    class JsBridge(var activity: Activity) {
        /**
         * WebView calls these methods on a background thread, not the UI thread. Each casts
         * activity to MainActivity, so the bridge must be built with one. Methods without a
         * parameter pass an empty arg.
         */
        @JavascriptInterface
        fun changeView() {
            (activity as MainActivity).handleClientEvent(EventType.CHANGE_VIEW, "changeView", "")
        }

        @JavascriptInterface
        fun changeLanguage(data: String) {
            (activity as MainActivity).handleClientEvent(EventType.CHANGE_LANGUAGE, "changeLanguage", data)
        }

        @JavascriptInterface
        fun refresh() {
            (activity as MainActivity).handleClientEvent(EventType.REFRESH, "refresh", "")
        }

        @JavascriptInterface
        fun startGame() {
            (activity as MainActivity).handleClientEvent(EventType.START_GAME, "startGame", "")
        }

        /**
         * Leads to EventType.PEI, which hands arg to the SDK bridge's pay.
         */
        @JavascriptInterface
        fun pei(data: String) {
            (activity as MainActivity).handleClientEvent(EventType.PEI, "pei", data)
        }

        @JavascriptInterface
        fun giveLike(data: String) {
            (activity as MainActivity).handleClientEvent(EventType.GIVE_LIKE, "giveLike", data)
        }

        @JavascriptInterface
        fun contact() {
            (activity as MainActivity).handleClientEvent(EventType.CONTACT, "contact", "")
        }

        @JavascriptInterface
        fun openURL(data: String) {
            (activity as MainActivity).handleClientEvent(EventType.OPEN_URL, "openURL", data)
        }

        @JavascriptInterface
        fun report2Third(data: String) {
            (activity as MainActivity).handleClientEvent(EventType.REPORT_TO_THIRD, "report2Third", data)
        }
    }

    /**
     * 游戏相关通用事件，透传给SDK
     */
    fun handleClientEvent(event: EventType, callback: String, arg: String) {
        // Runs on the caller's thread, which is a WebView bridge thread on the web path, so UI
        // work below goes through runOnUiThread or restartGame.
        Logger.v(tag, "游戏客户端事件： $callback -> $arg")
        when (event) {
            // 切换视图
            EventType.CHANGE_VIEW -> {
                // The view change itself is done by RemoveViewsRunnable, posted to the UI thread
                // with this activity.
                runOnUiThread(RemoveViewsRunnable(this))
            }
            // 切换语言 字符串
            EventType.CHANGE_LANGUAGE -> {
                // The language string is stored under the pref's own name. apply updates the
                // in-memory prefs at once and writes to disk asynchronously, and then the app
                // restarts.
                val prefs = gameManager!!.defaultLanguagePref
                val key = prefs.name
                val editor = prefs.prefs.edit()
                editor.putString(key, arg)
                editor.apply()

                // 重启游戏
                restartGame()
            }
            // 刷新
            EventType.REFRESH -> {
                // When called off the UI thread, restartGame only posts its work, so the bridge's
                // onDestroy can run before the restart itself does.
                restartGame()
                (gameManager!!.sdkBridge as GamePayHandler?)?.onDestroy()
            }
            // 开始游戏
            EventType.START_GAME -> {
                // The native payload adds the flattened secondary config, jsonB64Map, screenSize
                // and loginKey; the web payload carries none of these.
                if (useEgret) {
                    val data = JSONObject()
                    try {
                        // If any put throws, the catch below prints it and the partly filled
                        // object is still passed to callExternalInterface.
                        data.put("version", ReadUtil.resolveVersion(this, preloadPath, gameUrl))
                        // 主版本信息
                        if (versionConfig != null) data.put("versionConfig", versionConfig)
                        // 副版本信息
                        if (versionConfigObb != null) {
                            // Secondary keys are copied to the top level as strings through
                            // optString, so a nested object arrives as its JSON text, and a key
                            // such as version overwrites the value set above.
                            val keys = versionConfigObb!!.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                data.put(key, versionConfigObb!!.optString(key))
                            }
                        }
                        gameManager?.let {
                            if (it.checkProjectName(this)) {
                                // The resource map is added only when checkProjectName is true,
                                // the same test that picks stepKey in sendToGame.
                                data.put("jsonB64Map", ReadUtil.loadResourceJson(preloadPath, gameUrl))
                            }
                            // screenSize reads the native root layout, so this getter is only
                            // usable on the native path.
                            data.put("screenSize", screenSize)
                            data.put("thirdParams", it.getResponse())
                            //渠道名称
                            if (thirdChannel != null) {
                                // thirdChannel is gameIcon when that is set, otherwise
                                // SdkFactory.region.
                                data.put("thirdChannel", thirdChannel)
                            }
                            val language = it.resolveLanguage()
                            data.put("language", language)
                            Logger.v(tag, "当前设置的语言版本(native)：$language")
                            // 服务器列表
                            val loginServer = sdkParams!!.currentLoginServer()
                            if (loginServer != null) {
                                data.put("loginServer", loginServer)
                            }
                            if (sdkParams!!.loginKey != null) {
                                data.put("loginKey", sdkParams!!.loginKey)
                            }
                            // SDK透传参数
                            if (sdkParams!!.clientParams != null) {
                                data.put("clientParams", sdkParams!!.clientParams.toString())
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    //启动游戏
                    nativeAndroid!!.callExternalInterface("startGame", data.toString())
                } else {
                    // On the web path, the start runnable is posted inside gameManager?.let and
                    // inside the try. So with no gameManager, or after a JSON failure, the web
                    // game is not started.
                    val data = JSONObject()
                    try {
                        data.put("version", ReadUtil.resolveVersion(this, preloadPath, gameUrl))
                        // 主版本信息
                        if (versionConfig != null) data.put("versionConfig", versionConfig)
                        gameManager?.let {
                            data.put("thirdParams", it.getResponse())
                            //渠道名称
                            if (thirdChannel != null) {
                                data.put("thirdChannel", thirdChannel)
                            }
                            val language = it.resolveLanguage()
                            data.put("language", language)
                            Logger.v(tag, "当前设置的语言版本(web)：$language")
                            // 服务器列表
                            val loginServer = sdkParams!!.currentLoginServer()
                            if (loginServer != null) {
                                data.put("loginServer", loginServer)
                            }
                            // SDK透传参数
                            if (sdkParams!!.clientParams != null) {
                                data.put("clientParams", sdkParams!!.clientParams.toString())
                            }

                            //启动游戏
                            runOnUiThread(StartGameRunnable(this, data))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // For PEI, GIVE_LIKE, CONTACT, SWITCH_ACCOUNT and USER_CENTER, a null sdkBridge makes
            // the call a no-op, while a null gameManager throws through !!.
            EventType.PEI -> {
                (gameManager!!.sdkBridge as GamePayHandler?)?.pay(arg)
            }
            // 点赞
            EventType.GIVE_LIKE -> {
                (gameManager!!.sdkBridge as GamePayHandler?)?.giveLike(arg)
            }
            // 联系我们
            EventType.CONTACT -> {
                (gameManager!!.sdkBridge as GamePayHandler?)?.contact()
            }
            // 3rd汇报
            EventType.REPORT_TO_THIRD -> {
                // The raw arg string is forwarded unparsed through sendMessage, the same channel
                // that sendToGame uses.
                gameManager!!.sendMessage(arg)
            }
            // 打开网址
            EventType.OPEN_URL -> {
                // Any string is parsed. If no app handles ACTION_VIEW for it, the
                // ActivityNotFoundException is printed and nothing opens.
                val contentUrl = Uri.parse(arg)
                val intent = Intent(Intent.ACTION_VIEW, contentUrl)
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { e.printStackTrace() }
            }
            // 切换账号
            EventType.SWITCH_ACCOUNT -> {
                (gameManager!!.sdkBridge as GamePayHandler?)?.switchAccount()
            }
            // 用户中心
            EventType.USER_CENTER -> {
                (gameManager!!.sdkBridge as GamePayHandler?)?.userCenter()
            }
            else -> {
            }
        }
    }

    /**
     * 第三方渠道名称
     */
    val thirdChannel: String?
        get() = if (SdkParams.getInstance()!!.gameIcon == null) SdkFactory.region else SdkParams.getInstance()!!.gameIcon

    /**
     * Reports a logical size with the width fixed at 720 and the height scaled to keep the root
     * layout's aspect ratio, using integer division.
     */
    val screenSize: JSONObject
        get() {
            val frameLayout = nativeAndroid!!.rootFrameLayout
            val screenSize = JSONObject()
            try {
                // Example: a 1080x1920 layout gives 720*1920/1080 = 1280. A zero width (before
                // layout) throws ArithmeticException, which is caught, so an empty object is
                // returned.
                val height = (720 * frameLayout.height / frameLayout.width)
                val width = 720
                screenSize.put("width", width)
                screenSize.put("height", height)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.v(tag, "屏幕尺寸：$screenSize")
            return screenSize
        }

}
