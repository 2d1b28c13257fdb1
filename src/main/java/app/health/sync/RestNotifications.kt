/*
 * Drives rest-timer notifications from the "bf_rest" preferences: "end" holds the absolute end
 * time in ms, and "title", "text" and "accent" are optional. postProgressNotification rebuilds the
 * countdown notification on each call and reports whether it was posted, creating the channels
 * first. cancelAll undoes everything in one go: it drops the main-thread tick runnable, clears the
 * preferences, cancels the RestAlarmReceiver broadcast and removes both notification IDs.
 * tickRunnable is shared state, and stopTicker can only cancel it if it was posted through
 * mainHandler.
 */
package app.health.sync

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.selnorex.bookerfitness.MainActivity
import com.selnorex.bookerfitness.R
import com.selnorex.bookerfitness.RestAlarmReceiver
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.selnorex.bookerfitness.RestDoneActivity

/**
 * Уведомления таймера отдыха: каналы, текущее уведомление с остатком, отмена будильника.
 * Каждый вызов системы (e.g. [NotificationManager.notify], [AlarmManager]) обёрнут
 * в `runCatching`.
 */
object RestNotifications {
  /**
   * Notify and cancel must use the same ID, so cancelAll removes exactly what was posted under
   * these.
   */
  const val RUNNING_ID = 7101
  const val DONE_ID = 7102
  private const val REQUEST_OPEN = 7104
  private const val REQUEST_DONE = 7105
  /**
   * PendingIntents match by request code, component and action, so anything cancelling this alarm
   * has to rebuild it with the same three.
   */
  const val REQUEST_ALARM = 7103
  private const val CHANNEL_RUNNING = "bf_rest_run"
  private const val CHANNEL_DONE = "bf_rest_done"
  val vibrationPattern = longArrayOf(0, 180, 90, 180, 90, 320)
  /**
   * Bound to the main looper; stopTicker removes callbacks from this handler only.
   */
  val mainHandler = Handler(Looper.getMainLooper())
  @Volatile
  var tickerRunning = false
  var tickRunnable: Runnable? = null

  fun getPrefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("bf_rest", Context.MODE_PRIVATE)

  /**
   * Остановка всего: ticker + уведомления + AlarmManager + данные в preferences.
   */
  fun cancelAll(ctx: Context) {
    stopTicker()
    // Clearing the preferences also drops "end", so a later postProgressNotification reads 0 and
    // returns false.
    getPrefs(ctx).edit().clear().apply()
    runCatching {
      val am = ctx.getSystemService(AlarmManager::class.java)
      val intent = Intent(ctx, RestAlarmReceiver::class.java).setAction("com.selnorex.bookerfitness.REST_END")

      // The PendingIntent is rebuilt rather than stored, because AlarmManager.cancel matches by
      // the intent's identity fields and not by object reference.
      am.cancel(
        PendingIntent.getBroadcast(
          ctx,
          REQUEST_ALARM,
          intent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      )
    }
    ctx.getSystemService(NotificationManager::class.java).cancel(RUNNING_ID)
    ctx.getSystemService(NotificationManager::class.java).cancel(DONE_ID)
  }

  fun createChannels(context: Context) {
    val nm = context.getSystemService(NotificationManager::class.java)

    // Channels are created only when they are missing; once a channel exists, the system keeps its
    // sound, vibration and importance, so changes here do not reach it.
    if (nm.getNotificationChannel(CHANNEL_RUNNING) == null) {
      val chRun = NotificationChannel(
        CHANNEL_RUNNING, "Descanso entre series", NotificationManager.IMPORTANCE_DEFAULT
      ).apply {
        description = "Cuenta regresiva del descanso (barra de estado / isla)"
        setSound(null, null)
        enableVibration(false)
        setShowBadge(false)
      }

      nm.createNotificationChannel(chRun)
    }

    if (nm.getNotificationChannel(CHANNEL_DONE) == null) {
      val chDone =
        NotificationChannel(CHANNEL_DONE, "Fin del descanso", NotificationManager.IMPORTANCE_HIGH)
          .apply {
            description = "Avisa que terminó el descanso, aunque la app esté cerrada"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
          }

      nm.createNotificationChannel(chDone)
    }
  }

  /** `m:ss` — остаток в минутах и секундах, секунды округляются вверх. */
  fun formatCountdown(remainingMs: Long): String {
    // Adding 999 rounds up: 1 ms shows 0:01, 60,001 ms shows 1:01, and 0 or a negative value
    // clamps to 0:00.
    val totalSeconds = ((remainingMs + 999) / 1000).toInt().coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "$minutes:" + seconds.toString().padStart(2, '0')
  }

  /**
   * Постим (или обновляем) уведомление с текущим остатком, если таймер ещё идёт и
   * уведомления разрешены. Возвращает, удалось ли его показать.
   */
  fun postProgressNotification(context: Context): Boolean {
    val prefs = context.getSharedPreferences("bf_rest", Context.MODE_PRIVATE)
    val endAt = prefs.getLong("end", 0L)
    // With "end" missing, endAt is 0, so msLeft is always negative and nothing is posted.
    val msLeft = endAt - System.currentTimeMillis()
    if (msLeft <= 0) return false

    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
    // check.
    if (!canNotify(context)) return false

    createChannels(context)
    // An empty or unparsable accent falls back to the launcher background color.
    val accentColor = parseAccentColor(context.getColor(R.color.ic_launcher_background), prefs.getString("accent", ""))
    val title = prefs.getString("title", "Descanso")
    val text = prefs.getString("text", "")
    val timeText = formatCountdown(msLeft)
    val n = NotificationCompat.Builder(context, CHANNEL_RUNNING)
    n.setSmallIcon(R.drawable.ic_rest_notif)
    n.setColor(accentColor)
    // The title holds a fixed string such as "Descanso 1:05", so it only changes when this method
    // runs again.
    n.setContentTitle("$title $timeText")
    n.setContentText(text)
    // FLAG_ONGOING_EVENT keeps the notification from being swiped away, and FLAG_ONLY_ALERT_ONCE
    // stops each re-post under RUNNING_ID from alerting again.
    n.setOngoing(true)
    n.setOnlyAlertOnce(true)
    n.setCategory(Notification.CATEGORY_PROGRESS)
    // `when` is the end instant; the count-down extra and the timeout below are both measured
    // against it.
    n.setWhen(endAt)

    if (n.extras == null) {
      n.setExtras(Bundle())
    }

    n.extras.putBoolean("android.chronometerCountDown", true)

    // The timeout is the remaining time plus 5 s: with 65 s left it is 70,000 ms, so the system
    // removes the notification shortly after the rest ends even if nothing cancels it.
    val timeoutMs = endAt - System.currentTimeMillis() + 5_000
    n.setTimeoutAfter(timeoutMs)
    n.setContentIntent(openAppIntent(context))
    // These keys ask supporting platforms to promote the ongoing notification, with the same m:ss
    // string as its short text.
    val promoExtras = Bundle()
    promoExtras.putBoolean("android.requestPromotedOngoing", true)
    promoExtras.putCharSequence("android.shortCriticalText", timeText)

    if (n.extras == null) {
      n.setExtras(Bundle(promoExtras))
    } else {
      n.extras.putAll(promoExtras)
    }

    // Posting under the fixed RUNNING_ID replaces the previous countdown instead of stacking a new
    // one; a failed notify gives false instead of throwing.
    val built = n.build()
    return runCatching {
      context.getSystemService(NotificationManager::class.java).notify(RUNNING_ID, built)
    }
      .isSuccess
  }

  fun openAppIntent(context: Context): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
    // NEW_TASK allows starting an activity from a context that is not an activity, and SINGLE_TOP
    // reuses MainActivity when it is already on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // With a fixed request code and FLAG_UPDATE_CURRENT, every call refreshes the same
    // PendingIntent rather than creating another.
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    return PendingIntent.getActivity(context, REQUEST_OPEN, intent, flags)
  }

  fun stopTicker() {
    tickRunnable?.let { mainHandler.removeCallbacks(it) }
    // Clearing the reference makes a second stopTicker call do nothing.
    tickRunnable = null
    tickerRunning = false
  }

  /** Set by AppLifecycleTracker; the countdown ticks only while the app is in the background. */
  @Volatile
  var inForeground = false

  fun canNotify(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < 33 ||
      ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

  fun shouldTick(ctx: Context): Boolean =
    !inForeground && getPrefs(ctx).getLong("end", 0L) > System.currentTimeMillis() && canNotify(ctx)

  /** One step of the once-a-second ticker: re-posts itself while the countdown could be shown. */
  fun tick(ctx: Context) {
    val runnable = tickRunnable
    if (!inForeground && runnable != null && postProgressNotification(ctx)) {
      tickerRunning = true
      mainHandler.postDelayed(runnable, 1000L)
    } else {
      stopTicker()
    }
  }

  /** The "rest done" notification: done texts, an open action and a full-screen RestDoneActivity. */
  fun postDoneNotification(context: Context) {
    val prefs = getPrefs(context)
    createChannels(context)
    val accentColor = parseAccentColor(context.getColor(R.color.ic_launcher_background), prefs.getString("accent", ""))
    val openLabel = prefs.getString("openLabel", null) ?: "Abrir"
    val fullScreen = PendingIntent.getActivity(
      context,
      REQUEST_DONE,
      Intent(context, RestDoneActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val built = NotificationCompat.Builder(context, CHANNEL_DONE)
      .setSmallIcon(R.drawable.ic_rest_notif)
      .setColor(accentColor)
      .setContentTitle(prefs.getString("doneTitle", null) ?: "Descanso terminado")
      .setContentText(prefs.getString("doneBody", null) ?: "")
      .setCategory(Notification.CATEGORY_ALARM)
      .setPriority(Notification.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(openAppIntent(context))
      .addAction(0, openLabel, openAppIntent(context))
      .setFullScreenIntent(fullScreen, true)
      .build()
    runCatching { context.getSystemService(NotificationManager::class.java).notify(DONE_ID, built) }
  }

  fun parseAccentColor(defaultColor: Int, accentHex: String?): Int =
    runCatching { Color.parseColor(accentHex ?: "") }.getOrDefault(defaultColor)
}
