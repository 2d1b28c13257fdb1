/*
 * Click listener that holds a RestDoneActivity and a variant. The variant does not change the
 * result, since both branches call dismissKeyguardAndOpenMain.
 */
package app.health.sync;

import android.view.View;

import com.selnorex.bookerfitness.RestDoneActivity;

/** Click listener that calls {@link RestDoneActivity#dismissKeyguardAndOpenMain} for either variant. */
public final class RestDoneClickListener implements View.OnClickListener {
  public RestDoneClickListener(RestDoneActivity receiver, int variant) {
    this.variant = variant;
    this.receiver = receiver;
  }

  public final RestDoneActivity receiver;

  public final int variant;

  @Override
  public final void onClick(View view) {
    RestDoneActivity activity = this.receiver;
    switch (this.variant) {
      case 0: {
        // The clicked view is ignored, and the action always targets the activity given at
        // construction.
        activity.dismissKeyguardAndOpenMain();
        return;
      }
      default: {
        activity.dismissKeyguardAndOpenMain();
      }
    }
  }
}
