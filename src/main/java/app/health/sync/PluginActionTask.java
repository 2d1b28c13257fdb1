/*
 * Runnable that forwards a fixed stepId to one of BfNativePlugin's static actions, chosen by
 * variant.
 */
package app.health.sync;

import com.selnorex.bookerfitness.BfNativePlugin;

/** {@link Runnable} that runs haptic feedback (variant 0) or sets the bars (other variants) on a {@link BfNativePlugin}. */
public final class PluginActionTask implements Runnable {
  /**
   * stepId is passed unchanged to whichever static method the variant selects.
   */
  public PluginActionTask(BfNativePlugin receiver, int stepId, int variant) {
    this.variant = variant;
    this.receiver = receiver;
    this.stepId = stepId;
  }

  public final int stepId;

  public final BfNativePlugin receiver;

  public final int variant;

  @Override
  public final void run() {
    switch (this.variant) {
      case 0: {
        // Variant 0 is the only one that reaches haptic feedback, and every other value sets the
        // bars.
        BfNativePlugin.runHapticFeedback(this.receiver, this.stepId);
        return;
      }
      default: {
        BfNativePlugin.runSetBars(this.receiver, this.stepId);
      }
    }
  }
}
