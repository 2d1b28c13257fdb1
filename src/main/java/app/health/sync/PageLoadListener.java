/*
 * Re-injects the safe-area CSS when a page starts and again when it finishes loading. After a load
 * it also schedules removal of the insets overlay.
 */
package app.health.sync;

import android.webkit.WebView;

import com.getcapacitor.WebViewListener;
import com.selnorex.bookerfitness.MainActivity;

/** Page-lifecycle listener that re-injects the safe-area CSS of a {@link MainActivity}. */
public final class PageLoadListener extends WebViewListener {
  public PageLoadListener(WebView webView, MainActivity owner) {
    this.activity = owner;
    this.webView = webView;
  }

  public final MainActivity activity;

  public final WebView webView;

  @Override
  public final void onPageLoaded(WebView webView) {
    MainActivity activity = this.activity;
    activity.injectSafeAreaCss();
    // After 150 ms, variant 2 hides the overlay and drops the activity's reference. The task is
    // posted to the stored web view's queue, not to the view passed in.
    this.webView.postDelayed(new MainActivityTask(activity, 2), 150L);
  }

  @Override
  public final void onPageStarted(WebView webView) {
    this.activity.injectSafeAreaCss();
  }
}
