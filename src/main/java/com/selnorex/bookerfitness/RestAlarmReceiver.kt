/*
 * The rest alarm (REST_END): the countdown stops, the done notification with its full-screen
 * RestDoneActivity is posted, and the phone vibrates.
 */
package com.selnorex.bookerfitness

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import app.health.sync.RestNotifications

class RestAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.selnorex.bookerfitness.REST_END") return
        RestNotifications.stopTicker()
        context.getSystemService(NotificationManager::class.java).cancel(RestNotifications.RUNNING_ID)
        RestNotifications.postDoneNotification(context)
        runCatching {
            context.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createWaveform(RestNotifications.vibrationPattern, -1))
        }
    }
}
