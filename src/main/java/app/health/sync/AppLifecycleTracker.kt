/*
 * Tracks whether the app is in the foreground by counting started Activities, and updates the
 * shared RestNotifications flag when the count goes from 0 to 1 or from 1 to 0. Entering the
 * foreground cancels any pending tick and clears two session notifications. Leaving it posts a new
 * tick one second later on the session handler, but only while the session's stored end time is
 * still in the future and notifying is allowed. The count stays correct only if every
 * onActivityStarted is matched by an onActivityStopped.
 */
package app.health.sync

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import com.selnorex.bookerfitness.BfApp

/**
 * Observa los cambios de visibilidad de la app en todo el proceso.
 *
 * Cuenta las Activities arrancadas: al pasar de 0 a 1 la app está en primer plano y
 * al pasar de 1 a 0 pasa a segundo plano.
 */
class AppLifecycleTracker(private val app: BfApp) : Application.ActivityLifecycleCallbacks {
    /**
     * When one Activity opens another, the new one starts before the old one stops, so the count
     * goes 1, 2, 1 and neither transition fires.
     */
    private var foregroundCount = 0

    override fun onActivityStarted(activity: Activity) {
        foregroundCount++
        if (foregroundCount == 1) {
            val ctx = app.applicationContext
            RestNotifications.inForeground = true
            RestNotifications.stopTicker()
            // En primer plano se quitan las notificaciones de la sesión
            ctx.getSystemService(NotificationManager::class.java).cancel(RestNotifications.RUNNING_ID)
            ctx.getSystemService(NotificationManager::class.java).cancel(RestNotifications.DONE_ID)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        foregroundCount--
        if (foregroundCount == 0) {
            val ctx = app.applicationContext
            RestNotifications.inForeground = false
            // Con una sesión aún en curso, se programa el tick en segundo plano
            if (RestNotifications.getPrefs(ctx).getLong("end", 0L) > System.currentTimeMillis() &&
                RestNotifications.canNotify(ctx)
            ) {
                // Cancelling first keeps at most one tick pending, and storing it in tickRunnable lets
                // the foreground branch cancel it later.
                RestNotifications.stopTicker()
                val tick = Runnable { RestNotifications.tick(ctx) }
                RestNotifications.tickRunnable = tick
                RestNotifications.mainHandler.postDelayed(tick, 1000L)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
