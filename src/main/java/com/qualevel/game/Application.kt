package com.qualevel.game

import dortetro.metrifiedanything.metrifiedanything.LifecycleCallbacks

open class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // Registered once here, so every activity's lifecycle events reach LifecycleCallbacks.
        registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }
}
