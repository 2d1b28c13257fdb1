// Stand-in for a shrunk library name (firebase-messaging WithinAppServiceConnection.BindRequest); only the members the app's merged runnables call.
package com.google.firebase.messaging;

import android.content.Intent;

public class F_2 {
  public Intent a;
  public Completer b;

  public static class Completer {
    public void c(Object result) { throw new UnsupportedOperationException("stand-in"); }
  }
}
