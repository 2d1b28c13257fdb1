/*
 * Draws three rings that grow and fade from a point centered horizontally at 38% of the view's
 * height. A ValueAnimator starts at construction and invalidates the view on every frame, and
 * onDraw reads its current phase.
 */
package app.health.sync

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator
import com.selnorex.bookerfitness.RestDoneActivity

/**
 * Кольца, расходящиеся от центра, анимированные через ValueAnimator.
 */
class RestProgressView(ctx: RestDoneActivity, val color: Int) : View(ctx) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is 4 dp, converted to pixels by the screen density.
        strokeWidth = 4f * ctx.resources.displayMetrics.density
    }

    val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2200
        // Five repeats mean six runs of 2.2 s, about 13.2 s in total; after that no more frames
        // are requested and the rings stay still.
        repeatCount = 5
        interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
    }

    init {
        animator.start()
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height * 0.38f
        val maxR = (minOf(width, height) * 0.5f)

        val phase = animator.animatedValue as Float
        val rings = 3

        for (i in 0 until rings) {
            // The rings are a third of a cycle apart: at phase 0.5, p is 0.5, 0.833 and 0.167, and
            // a ring wraps back to the smallest radius when p passes 1.
            val p = ((i / rings.toFloat()) + phase) % 1f
            val r = maxR * (0.25f + 0.75f * p)
            paint.color = color
            // Alpha falls from 200 at p=0 to 0 at p=1, so each ring fades as its radius grows from
            // 25% to 100% of maxR.
            paint.alpha = ((1f - p) * 200f).toInt()
            c.drawCircle(cx, cy, r, paint)
        }
    }
}
