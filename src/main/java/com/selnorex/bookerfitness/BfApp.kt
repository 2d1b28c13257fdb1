/*
 * The application: it follows which activities are started, so the rest countdown notification
 * ticks only while the app is in the background.
 */
package com.selnorex.bookerfitness

import android.app.Application
import app.health.sync.AppLifecycleTracker

class BfApp : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(AppLifecycleTracker(this))
    }
}
