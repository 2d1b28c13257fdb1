/*
 * The app's screen: Capacitor's web view with the BfNative plugin. Back goes back in the page's
 * history, the safe-area insets reach the page as CSS variables, a cover hides the page until it
 * has loaded, the display runs at its highest refresh rate, and a notification's destination opens
 * in the page.
 */
package com.selnorex.bookerfitness

import android.content.Intent
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.health.sync.ActionRunner
import app.health.sync.BackNavigationCallback
import app.health.sync.InsetsOverlay
import app.health.sync.MainActivityTask
import app.health.sync.PageLoadListener
import com.getcapacitor.BridgeActivity
import push.PushNotifier

class MainActivity : BridgeActivity() {
    @JvmField var appliedRefreshRate = 0f
    @JvmField var insetsOverlay: InsetsOverlay? = null

    /** Highest refresh rate among the modes with the current resolution (ActionRunner kind 2). */
    val refreshRate: Float by lazy { ActionRunner(2, this).invoke() as Float }

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(BfNativePlugin::class.java)
        super.onCreate(savedInstanceState)
        val webView = bridge.webView
        onBackPressedDispatcher.addCallback(this, BackNavigationCallback(webView, this))
        bridge.addWebViewListener(PageLoadListener(webView, this))
        insetsOverlay = InsetsOverlay(this, getColor(R.color.brand_primary))
        openDestination(intent)
    }

    override fun onResume() {
        super.onResume()
        val rate = refreshRate
        if (rate > 0f) {
            window.attributes = window.attributes.apply { preferredRefreshRate = rate }
            appliedRefreshRate = rate
        }
    }

    override fun onPause() {
        MainActivityTask(this, 0).run()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openDestination(intent)
    }

    /** Sets --safe-area-top/right/bottom/left (CSS pixels) from the system-bar insets. */
    fun injectSafeAreaCss() {
        val insets = ViewCompat.getRootWindowInsets(window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val density = resources.displayMetrics.density
        val values = listOf("top" to (insets?.top ?: 0), "right" to (insets?.right ?: 0), "bottom" to (insets?.bottom ?: 0), "left" to (insets?.left ?: 0))
        val js = values.joinToString("") { (side, px) ->
            "document.documentElement.style.setProperty('--safe-area-$side','${Math.round(px / density)}px');"
        }
        bridge.webView.evaluateJavascript(js, null)
    }

    /** A notification's destination, such as "/fitness", opens as a path of the app's page. */
    private fun openDestination(intent: Intent?) {
        val destination = intent?.getStringExtra(PushNotifier.EXTRA_DESTINATION)?.takeIf { it.startsWith("/") } ?: return
        intent.removeExtra(PushNotifier.EXTRA_DESTINATION)
        bridge.webView.loadUrl(bridge.appUrl.trimEnd('/') + destination)
    }
}
