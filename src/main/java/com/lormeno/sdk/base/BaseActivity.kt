package com.lormeno.sdk.base

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import org.greenrobot.eventbus.EventBus

/**
 * Shows the screen's layout, registers it on the EventBus when it asks to, then lets it set up
 * its data.
 */
abstract class BaseActivity : AppCompatActivity(), UICallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        if (useEventBus()) {
            EventBus.getDefault().register(this)
        }
        initData()
    }

    override fun onDestroy() {
        if (useEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    override fun useEventBus() = false
}
