/*
 * Robolectric tests that start the app through AppHost and check the main activity. They cover the
 * insets overlay and the safe-area CSS around page load, back handling, the display refresh rate
 * across resume and pause, and the setBars, haptic and openExternal bridge calls. Each test opens
 * its own host inside use, so the host is closed when the test ends. Bridge calls go through
 * host.call, whose answer holds either a resolved object or a rejected value; in this file that
 * value is the name of the argument at fault.
 */
package com.selnorex.bookerfitness

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.view.Display
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /** The page loads: safe-area CSS on start and load, the cover goes 150 ms after load. */
    @Test
    fun pageLoadInjectsSafeAreaAndHidesCover() = AppHost().start().use { host ->
        val webView = host.bridge.webView
        // The overlay exists right after start and is a direct child of the content view. The test
        // later expects the activity to drop this reference.
        val overlay = host.activity.insetsOverlay!!
        assertSame(host.activity.findViewById<ViewGroup>(android.R.id.content), overlay.view.parent)
        // Robolectric caps the infinite pulse at one repeat, so it has ended by now; on the phone it still runs.
        // With frames paused, the pulse's frames do not move the clock on their own.
        ShadowChoreographer.setPaused(true)
        // single() also checks that the overlay view holds exactly one animator.
        val pulse = overlay.view.animators.single().apply { start() }
        // Matches four setProperty statements back to back, each setting one of the safe-area side
        // variables in whole pixels, for example the top one to 24px.
        val css = Regex("(document\\.documentElement\\.style\\.setProperty\\('--safe-area-(top|right|bottom|left)','\\d+px'\\);){4}")

        shadowOf(webView).webViewClient.onPageStarted(webView, host.bridge.appUrl, null)
        assertTrue(css.matches(shadowOf(webView).lastEvaluatedJavascript))
        // Overwrites the last evaluated script, so the match after pageLoaded proves the CSS is
        // injected again on load rather than left over from onPageStarted.
        webView.evaluateJavascript("0", null)
        host.pageLoaded()
        assertTrue(css.matches(shadowOf(webView).lastEvaluatedJavascript))

        // At 149 ms the cover is still attached. One more millisecond reaches the 150 ms delay,
        // and the cover is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149))
        assertNotNull(overlay.view.parent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertNull(overlay.view.parent)
        // The pulse started above no longer runs once the cover is gone.
        assertFalse(pulse.isStarted)
        assertNull(host.activity.insetsOverlay)
    }

    /** Back steps back in the page's history, else the task goes to the back. */
    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInHistoryThenMovesTaskToBack() = AppHost().start().use { host ->
        val web = shadowOf(host.bridge.webView)
        // With history available, the press calls goBack once and the task stays in front.
        web.setCanGoBack(true)
        host.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(shadowOf(host.activity).isTaskMovedToBack)
        web.setCanGoBack(false)
        host.activity.onBackPressedDispatcher.onBackPressed()
        // The count stays at 1. Without history, the press moves the task to the back instead and
        // does not finish the activity.
        assertEquals(1, web.goBackInvocations)
        assertTrue(shadowOf(host.activity).isTaskMovedToBack)
        assertFalse(host.activity.isFinishing)
    }

    /** The highest rate of the current resolution is applied on resume and reset on pause. */
    @Test
    fun refreshRateAppliedOnResumeAndResetOnPause() {
        // Reads the default display's current resolution. The 60 and 120 Hz modes below match it,
        // while the 144 Hz mode is at double size.
        val mode = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).mode
        ShadowDisplayManager.setSupportedModes(
            Display.DEFAULT_DISPLAY,
            Display.Mode(mode.physicalWidth, mode.physicalHeight, 60f),
            Display.Mode(mode.physicalWidth, mode.physicalHeight, 120f),
            Display.Mode(mode.physicalWidth * 2, mode.physicalHeight * 2, 144f),
        )
        AppHost().start().use { host ->
            val activity = host.activity
            // 120 wins over 60 at the current resolution. 144 is higher but is skipped because its
            // resolution differs.
            assertEquals(120f, activity.appliedRefreshRate)
            assertEquals(120f, activity.window.attributes.preferredRefreshRate)
            host.controller.pause()
            // Pause sets both the recorded rate and the window's preferred rate to 0, which means
            // no preference.
            assertEquals(0f, activity.appliedRefreshRate)
            assertEquals(0f, activity.window.attributes.preferredRefreshRate)
            host.controller.resume()
            assertEquals(120f, activity.window.attributes.preferredRefreshRate)
        }
    }

    /** setBars colours the screen and picks icon contrast; haptic maps k. */
    @Test
    fun barsAndHaptics(): Unit = AppHost().start().use { host ->
        val window = host.activity.window
        // Reads back the icon contrast that setBars applies.
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        // A light colour paints the decor view and the WebView background. It also sets light
        // appearance on both the status bar and the navigation bar.
        host.call("setBars", JSObject().put("color", "#F5F5F5"))!!.resolved!!
        assertEquals(Color.parseColor("#F5F5F5"), (window.decorView.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#F5F5F5"), shadowOf(host.bridge.webView).backgroundColor)
        assertTrue(bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars)
        host.call("setBars", JSObject().put("color", "#101820"))!!.resolved!!
        // A dark colour turns both light-appearance flags off.
        assertFalse(bars.isAppearanceLightStatusBars || bars.isAppearanceLightNavigationBars)
        // An unparseable colour is rejected with the argument name and leaves the previous colour
        // in place, as the next line checks.
        assertEquals("color", host.call("setBars", JSObject().put("color", "blue-ish"))!!.rejected)
        assertEquals(Color.parseColor("#101820"), shadowOf(host.bridge.webView).backgroundColor)

        val web = shadowOf(host.bridge.webView)
        // confirm, reject and heavy map to their own constants. A null k falls back to
        // KEYBOARD_TAP.
        for ((k, feedback) in listOf("confirm" to HapticFeedbackConstants.CONFIRM, "reject" to HapticFeedbackConstants.REJECT,
                "heavy" to HapticFeedbackConstants.LONG_PRESS, null to HapticFeedbackConstants.KEYBOARD_TAP)) {
            host.call("haptic", JSObject().put("k", k))!!.resolved!!
            assertEquals(feedback, web.lastHapticFeedbackPerformed())
        }
    }

    /** openExternal opens https links in a Custom Tab coloured like the bars. */
    @Test
    fun externalLinksOpenInCustomTab(): Unit = AppHost().start().use { host ->
        for (url in listOf("http://example.com", "javascript:alert(1)", null)) {
            // Plain http, a javascript: URL and a null url are each rejected with the argument
            // name, and no activity is started.
            assertEquals("url", host.call("openExternal", JSObject().put("url", url))!!.rejected)
        }
        assertNull(shadowOf(host.activity).nextStartedActivity)
        // Requires the call to resolve, then returns the intent it started. nextStartedActivity
        // removes that intent from the shadow's queue.
        fun open(): Intent {
            host.call("openExternal", JSObject().put("url", "https://example.com/a?b=1"))!!.resolved!!
            return shadowOf(host.activity).nextStartedActivity
        }
        val tab = open()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse("https://example.com/a?b=1"), tab.data)
        // Before any setBars in this host, the toolbar uses the brand colour.
        assertEquals(host.app.getColor(R.color.brand_primary), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        host.call("setBars", JSObject().put("color", "#123456"))
        // After setBars, the next tab takes the bar colour instead.
        assertEquals(Color.parseColor("#123456"), open().getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
    }
}
