/*
 * A plain view that keeps the animators running on it, so DeferredTask kind 0 can cancel them
 * before removing the view.
 */
package app.health.sync

import android.animation.Animator
import android.content.Context
import android.view.View

class AnimatedView(context: Context) : View(context) {
    val animators = ArrayList<Animator>()
}
