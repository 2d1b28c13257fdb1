// Stand-in for a shrunk library name (datatransport DefaultScheduler schedule lambda); only the members the app's merged runnables call.
package com.google.firebase.messaging;

public class n_2 implements Runnable {
  public n_2(transport.EventDispatcher dispatcher, com.google.android.datatransport.runtime.TransportContext context, com.google.android.datatransport.runtime.EventInternal payload, int kind) {}

  @Override
  public void run() { throw new UnsupportedOperationException("stand-in"); }
}
