/*
 * Covers the page in the app's colour, pulsing gently, until the web page has loaded; hide()
 * cancels the pulse and removes the cover (DeferredTask kind 0).
 */
package app.health.sync

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.view.ViewGroup

class InsetsOverlay(activity: Activity, color: Int) {
    val view = AnimatedView(activity)

    init {
        view.setBackgroundColor(color)
        activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.animators += ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.85f).apply {
            duration = 600
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun hide() {
        view.post(DeferredTask(0, view))
    }
}
