/*
 * Back-press handler that steps back in the web view's history while it can. Once there is no
 * history left, the app's task goes to the background.
 */
package app.health.sync;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.selnorex.bookerfitness.MainActivity;

/** Back callback that navigates the web view back, or moves the task to the back when it cannot. */
public final class BackNavigationCallback extends OnBackPressedCallback {
  public BackNavigationCallback(WebView webView, MainActivity owner) {
    // Passing true enables the callback at once, so it intercepts back presses as soon as it is
    // registered.
    super(true);
    this.webView = webView;
    this.activity = owner;
  }

  public final WebView webView;

  public final MainActivity activity;

  @Override
  public final void handleOnBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack();
      return;
    }
    // moveTaskToBack(true) sends the whole task to the background without finishing the activity.
    activity.moveTaskToBack(true);
  }
}
