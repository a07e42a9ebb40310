/*
 * Shows a draggable floating ball as an application window over the given Activity, driven by a
 * four-state status machine. createFloatBall inflates the layout once, places the window at the
 * right edge about two thirds down the screen, and wires touch, click and long-click listeners.
 * Clicks step the status from DEFAULT to CLICK to SHOW_USER_CENTER and back to DEFAULT, opening
 * UserCenterActivity on the last step; a long press in CLICK state enters HIDE mode and shows a
 * bottom drop zone. Each touch release starts a 3-second timer that resets the ball to its dimmed
 * default look, and dragging cancels that timer. createFloatBall must run before the click,
 * long-press or timer paths, because they read the lateinit Activity and image fields.
 */
package com.lormeno.sdk.ui.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lormeno.sdk.R
import com.lormeno.sdk.ui.UserCenterActivity
import com.lormeno.sdk.util.CommonUtil
import com.lormeno.sdk.util.FloatBallStatus
import com.lormeno.sdk.util.LoggerUtil
import java.util.Timer
import java.util.TimerTask

/**
 * One shared instance holds the Activity, window manager and inflated view until removeFloatBall
 * releases them.
 */
class FloatBall {

    val TAG = this::class.java.simpleName

    /**
     * Null means no reset is pending; startTimer creates a Timer on demand and cancelTimer
     * discards it.
     */
    private var floatBallTimer: Timer? = null
    private var view: View? = null
    private var windowManager: WindowManager? = null
    /**
     * Set only by createFloatBall; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Activity
    private lateinit var floatBall1: ImageView // 悬浮球，默认透明度70%
    private lateinit var floatBall2: ImageView // 悬浮球2  悬浮球的布局分为两个：1、用户中心弹出图标 2、默认图标 (每次状态重置重置都要设置布局和透明度)
    private var hideFloatBallFrameLayout: FrameLayout? = null // 拖拽到底部 隐藏悬浮球
    private var hideTipTextView: TextView? = null // 拖拽到底部的tips，隐藏悬浮球
    /**
     * Read and written on the UI thread by the listeners, and by the timer task through
     * runOnUiThread.
     */
    var floatBallStatus = FloatBallStatus.DEFAULT_STATUS

    // 单例
    companion object {
        private var mInstance: FloatBall? = null
        /**
         * Created lazily on first access, and again after removeFloatBall clears mInstance.
         */
        val instance: FloatBall?
            get() {
                if (mInstance == null) {
                    synchronized(FloatBall::class.java) {
                        if (mInstance == null) {
                            mInstance = FloatBall()
                        }
                    }
                }
                return mInstance
            }
    }

    // 注销定时器
    private fun cancelTimer() {
        if (floatBallTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared to make startTimer
            // build a new one.
            floatBallTimer!!.cancel()
            floatBallTimer = null
        }
    }

    //拖拽到底部 隐藏悬浮球
    private fun createHideFloatView() {
        // The layer is built and added to the Activity content only once; later calls just make it
        // visible again. Its 300 px height matches the window_height - 300 threshold used in the
        // touch handler.
        if (hideFloatBallFrameLayout == null) {
            val frameParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300)
            frameParams.gravity = Gravity.BOTTOM // 底部显示
            hideFloatBallFrameLayout = FrameLayout(mContext)
            hideFloatBallFrameLayout!!.setBackgroundColor(mContext.resources.getColor(R.color.color_000000))
            hideFloatBallFrameLayout!!.alpha = 0.5f
            hideTipTextView = TextView(mContext)
            hideTipTextView?.text = mContext.resources.getString(R.string.game_sdk_drop_hide)
            hideTipTextView?.textSize = 20f
            hideTipTextView?.setTextColor(Color.WHITE)
            hideTipTextView?.gravity = Gravity.CENTER
            hideFloatBallFrameLayout!!.addView(hideTipTextView)
            mContext.addContentView(hideFloatBallFrameLayout, frameParams)
        } else {
            hideFloatBallFrameLayout!!.visibility = View.VISIBLE
        }
    }

    // 点击 悬浮球
    private fun floatBallViewClick() {
        // For example, three clicks from DEFAULT first brighten the ball to full size, then swap
        // to floatBall2, then restore the 0.7 look and open the user center.
        when (floatBallStatus) {
            FloatBallStatus.DEFAULT_STATUS -> {
                floatBall1.alpha = 1f
                floatBall1.scaleX = 1f
                floatBall1.scaleY = 1f
                floatBallStatus = FloatBallStatus.CLICK_STATUS
            }
            FloatBallStatus.CLICK_STATUS -> {
                floatBall1.visibility = View.GONE
                floatBall2.visibility = View.VISIBLE
                floatBallStatus = FloatBallStatus.SHOW_USER_CENTER_STATUS
            }
            FloatBallStatus.SHOW_USER_CENTER_STATUS -> {
                // 打开用户中心
                floatBall1.alpha = 0.7f
                floatBall1.scaleX = 0.7f
                floatBall1.scaleY = 0.7f
                floatBall2.visibility = View.GONE
                floatBall1.visibility = View.VISIBLE
                // Skips the launch when UserCenterActivity is already in front, so repeated clicks
                // do not stack copies.
                if (!CommonUtil.activityIsForeground(mContext, "UserCenterActivity")) {
                    mContext.startActivity(Intent(mContext, UserCenterActivity::class.java))
                }
                floatBallStatus = FloatBallStatus.DEFAULT_STATUS
            }
            // Clicks do nothing while the ball is in drag-to-hide mode.
            FloatBallStatus.HIDE_FLOAT_BALL -> {

            }
        }
    }

    //长按 悬浮球
    private fun floatBallViewLongClick(): Boolean {
        // Only acts from CLICK_STATUS; returning true consumes the long press, so the click
        // listener does not also fire.
        if (floatBallStatus == FloatBallStatus.CLICK_STATUS) {
            floatBallStatus = FloatBallStatus.HIDE_FLOAT_BALL
            // 注销计时器，隐藏悬浮球
            cancelTimer()
            // 底部 隐藏区域
            createHideFloatView()
        }
        return true
    }

    // 开启悬浮定时
    private fun startTimer() {
        LoggerUtil.logVerbose(TAG, "float current status: $floatBallStatus")
        if (floatBallTimer == null) {
            floatBallTimer = Timer()
        }
        // The task runs on the Timer's background thread, so all view changes are posted to the UI
        // thread.
        floatBallTimer?.schedule(object : TimerTask() {
            override fun run() {
                mContext.runOnUiThread {
                    if (floatBallStatus == FloatBallStatus.SHOW_USER_CENTER_STATUS) {
                        floatBall1.visibility = View.VISIBLE
                        floatBall2.visibility = View.GONE
                    }
                    floatBall1.alpha = 0.7f
                    floatBall1.scaleX = 0.7f
                    floatBall1.scaleY = 0.7f
                    // Every status, including HIDE_FLOAT_BALL, returns to DEFAULT once the 3
                    // seconds pass without a drag.
                    floatBallStatus = FloatBallStatus.DEFAULT_STATUS
                    cancelTimer()
                }
            }
        }, 3000)
    }

    //生成悬浮球对象
    @SuppressLint("InflateParams")
    fun createFloatBall(mContext: Activity) {
        LoggerUtil.logVerbose(TAG, "启动悬浮球")
        this.mContext = mContext
        // The inflated view is reused across calls, while the image references, window manager and
        // listeners are set again each time.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.view_floatball, null)
        }
        view!!.apply {
            floatBall1 = findViewById(R.id.floatBall1)
            floatBall2 = findViewById(R.id.floatBall2)
        }
        windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        //设置LayoutParams相关参数
        val windowParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            //设置悬浮视窗类型
            WindowManager.LayoutParams.TYPE_APPLICATION,
            //不获取焦点，窗口外的触摸事件传给后面的视图
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT //设置背景透明
        )
        val window_width = mContext.resources.displayMetrics.widthPixels
        val window_height = mContext.resources.displayMetrics.heightPixels
        windowParams.gravity = Gravity.TOP or Gravity.START
        // With a 1920 px tall screen, y = 1920 - 640 = 1280, so the ball starts two thirds of the
        // way down.
        windowParams.y = window_height - window_height / 3
        windowParams.x = window_width
        view!!.setBackgroundColor(Color.TRANSPARENT) //悬浮球背景
        view!!.visibility = View.VISIBLE

        //触摸监听
        view!!.setOnTouchListener(object : View.OnTouchListener {
            // Touch coordinates from the last ACTION_DOWN; moves are measured against them.
            var lastX = 0f
            var lastY = 0f

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val action = event.action
                val x = event.x
                val y = event.y
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastX = x
                        lastY = y
                    }
                    // Dragging is ignored in DEFAULT_STATUS, so the first click must wake the ball
                    // before it can move.
                    MotionEvent.ACTION_MOVE -> if (floatBallStatus == FloatBallStatus.CLICK_STATUS || floatBallStatus == FloatBallStatus.HIDE_FLOAT_BALL ||
                        floatBallStatus == FloatBallStatus.SHOW_USER_CENTER_STATUS
                    ) {
                        // The offset is divided by 3 to damp movement; a 30 px finger move shifts
                        // the window by 10 px.
                        windowParams.x = windowParams.x + (x - lastX).toInt() / 3
                        windowParams.y = windowParams.y + (y - lastY).toInt() / 3
                        windowManager!!.updateViewLayout(view, windowParams)
                        // 拖拽悬浮框到底部的时候的ui变化
                        if (floatBallStatus == FloatBallStatus.HIDE_FLOAT_BALL && hideTipTextView != null) {
                            // On a 1920 px screen, any y above 1620 counts as inside the drop zone
                            // and turns the hint red.
                            if (windowParams.y > window_height - 300) { // 释放关闭提示
                                hideTipTextView?.text = mContext.resources.getString(R.string.game_sdk_hide)
                                hideTipTextView?.setTextColor(Color.RED)
                            } else {                                    // 继续拖拽提示
                                hideTipTextView?.text = mContext.resources.getString(R.string.game_sdk_drop_hide)
                                hideTipTextView?.setTextColor(Color.WHITE)
                            }
                        }
                        // 注销定时器
                        cancelTimer()
                    }
                    MotionEvent.ACTION_UP -> {
                        //靠边处理
                        if (windowParams.x < window_width / 2) {
                            windowParams.x = 0
                        } else {
                            windowParams.x = window_width
                        }
                        windowManager!!.updateViewLayout(view, windowParams)

                        // 拖拽到底部 隐藏悬浮球
                        if (floatBallStatus == FloatBallStatus.HIDE_FLOAT_BALL) {
                            // Uses the same 300 px threshold as the drag hint, so the ball hides
                            // only when released over the red hint.
                            if (windowParams.y > window_height - 300) {  // 若离底部300px则 隐藏悬浮球
                                hideFloatBall()
                            }
                        }
                        // 隐藏底部 隐藏悬浮球区域
                        if (hideFloatBallFrameLayout != null) {
                            hideFloatBallFrameLayout!!.visibility = View.GONE
                        }
                        // Runs after every release, taps included, so the ball dims back to its
                        // default look 3 seconds later.
                        startTimer()
                    }
                }
                // Not consuming the event lets the view's own handling still fire the click and
                // long-click listeners.
                return false
            }
        })
        windowManager!!.apply {
            // A failed addView is only printed; view and windowManager stay set, so the show, hide
            // and remove calls still act on them.
            try {
                addView(view, windowParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 点击
        view!!.setOnClickListener {
            floatBallViewClick()
        }

        // 长按隐藏 悬浮球
        view!!.setOnLongClickListener {
            floatBallViewLongClick()
        }
    }

    //隐藏悬浮球
    fun hideFloatBall() {
        if (windowManager != null && view != null) {
            LoggerUtil.logVerbose(TAG, "隐藏悬浮球")
            // Resetting the status means showFloatBall later brings the ball back in its default,
            // non-draggable state.
            floatBallStatus = FloatBallStatus.DEFAULT_STATUS
            view!!.visibility = View.GONE
        }
    }

    //显示悬浮球
    fun showFloatBall() {
        if (windowManager != null && view != null) {
            view!!.visibility = View.VISIBLE
        }
    }

    //删除悬浮球
    fun removeFloatBall() {
        if (windowManager != null && view != null) {
            LoggerUtil.logError(TAG, "删除FloatBall")
            // Removes the window at once, then clears the fields and the singleton, so the next
            // instance access builds a fresh FloatBall.
            windowManager!!.removeViewImmediate(view!!)
            windowManager = null
            view = null
            mInstance = null
        }
    }

}
