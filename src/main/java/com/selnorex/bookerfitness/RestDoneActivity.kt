/*
 * The full-screen "rest done" screen: it shows over the lock screen in the rest's colours, with
 * the rings, the done texts and a button that opens the app. It closes itself once the rings stop.
 */
package com.selnorex.bookerfitness

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.health.sync.DeferredTask
import app.health.sync.RestDoneClickListener
import app.health.sync.RestNotifications
import app.health.sync.RestProgressView

class RestDoneActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = RestNotifications.getPrefs(this)
        val bg = RestNotifications.parseAccentColor(Color.BLACK, prefs.getString("bg", ""))
        val fg = RestNotifications.parseAccentColor(Color.WHITE, prefs.getString("fg", ""))
        val accent = RestNotifications.parseAccentColor(getColor(R.color.ic_launcher_background), prefs.getString("accent", ""))
        val rings = RestProgressView(this, accent)
        val title = TextView(this).apply {
            text = prefs.getString("doneTitle", null) ?: "Descanso terminado"
            textSize = 28f
            setTextColor(fg)
            gravity = Gravity.CENTER
        }
        val body = TextView(this).apply {
            text = prefs.getString("doneBody", null) ?: ""
            textSize = 18f
            setTextColor(fg)
            gravity = Gravity.CENTER
        }
        val open = Button(this).apply {
            text = prefs.getString("openLabel", null) ?: "Abrir"
            setOnClickListener(RestDoneClickListener(this@RestDoneActivity, 0))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(bg)
            addView(rings, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(title)
            addView(body)
            addView(open, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 32, 0, 96) })
        })
        rings.animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                rings.post(DeferredTask(1, this@RestDoneActivity))
            }
        })
    }

    /** Unlocks if needed and brings MainActivity to the front; this screen closes. */
    fun dismissKeyguardAndOpenMain() {
        getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
