/*
 * Runs one of three window or overlay actions on the activity it holds. A variant fixed at
 * construction picks the action. PageLoadListener posts variant 2 after a page load.
 */
package app.health.sync;

import android.view.Window;
import android.view.WindowManager;

import com.selnorex.bookerfitness.MainActivity;

/**
 * {@link Runnable} bound to a {@link MainActivity}.
 *
 * <p>Variant 0 resets the preferred refresh rate, variant 1 hides the insets overlay, any other
 * variant hides and then clears it.
 */
public final class MainActivityTask implements Runnable {
  public MainActivityTask(MainActivity receiver, int variant) {
    this.variant = variant;
    this.receiver = receiver;
  }

  public final MainActivity receiver;

  public final int variant;

  @Override
  public final void run() {
    MainActivity activity = receiver;
    switch (variant) {
      case 0: {
        // Window attributes are written only when a nonzero rate was applied, so a second run
        // after the reset changes nothing. A preferredRefreshRate of 0 states no preference.
        if (activity.appliedRefreshRate != 0f) {
          activity.appliedRefreshRate = 0f;
          Window window = activity.getWindow();
          WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
          layoutParams.preferredRefreshRate = 0f;
          window.setAttributes(layoutParams);
        }
        return;
      }
      case 1: {
        InsetsOverlay overlay = activity.insetsOverlay;
        if (overlay != null) {
          overlay.hide();
          return;
        }
        return;
      }
      default: {
        InsetsOverlay overlay = activity.insetsOverlay;
        if (overlay != null) {
          overlay.hide();
        }
        // The reference is cleared even when it was already null, so later variant 1 or 2 runs
        // find nothing to hide.
        activity.insetsOverlay = null;
      }
    }
  }
}
