// Stand-in for a shrunk library name (firebase-messaging EnhancedIntentService); only the members the app's merged runnables call.
package com.google.firebase.messaging;

import android.content.Intent;

public abstract class g_2 {
  public abstract void handleIntent(Intent intent);
}
