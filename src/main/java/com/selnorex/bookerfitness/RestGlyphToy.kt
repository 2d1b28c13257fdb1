/*
 * The rest countdown as a glyph toy on the phone's 25×25 glyph matrix: while a rest runs, each
 * second lights the share of the matrix that is still left of the rest, row by row.
 */
package com.selnorex.bookerfitness

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.health.sync.GlyphConnectionCallback
import app.health.sync.RestNotifications
import com.nothing.ketchum.Glyph
import com.nothing.ketchum.GlyphMatrixManager

class RestGlyphToy : Service() {
    @JvmField @Volatile var running = false
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    private var manager: GlyphMatrixManager? = null

    @JvmField val pulseTask: Runnable = object : Runnable {
        override fun run() {
            if (!running) return
            manager?.setMatrixFrame(frame(System.currentTimeMillis()))
            mainHandler.postDelayed(this, 1000L)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        val m = GlyphMatrixManager.getInstance(applicationContext)
        manager = m
        m.init(GlyphConnectionCallback(m, Glyph.DEVICE_23112, this))
        return Binder()
    }

    override fun onUnbind(intent: Intent): Boolean {
        running = false
        mainHandler.removeCallbacks(pulseTask)
        manager?.unInit()
        manager = null
        return false
    }

    /** Full brightness on the remaining share of the 625 pixels; all dark when no rest runs. */
    fun frame(now: Long): IntArray {
        val prefs = RestNotifications.getPrefs(this)
        val end = prefs.getLong("end", 0L)
        val begin = prefs.getLong("begin", now)
        val pixels = IntArray(SIZE * SIZE)
        if (end > now && end > begin) {
            val lit = Math.ceil(pixels.size * (end - now).toDouble() / (end - begin)).toInt().coerceAtMost(pixels.size)
            for (i in 0 until lit) pixels[i] = 255
        }
        return pixels
    }

    companion object {
        const val SIZE = 25
    }
}
