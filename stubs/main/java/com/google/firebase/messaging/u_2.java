// Stand-in for a shrunk library name (emoji2 MetadataRepo); only the members the app's merged runnables call.
package com.google.firebase.messaging;

import android.graphics.Typeface;

public class u_2 {
  public u_2(Typeface typeface, Object metadataList) {}
}
