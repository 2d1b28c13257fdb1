// Stand-in for a shrunk library name (AppsFlyer internal exception manager; not in af-android-sdk 6.13.0); only the members the app's merged runnables call.
package com.appsflyer.internal;

public class AFc1dSDK {
  public static void a(AFc1dSDK sdk, Throwable t, String message) { throw new UnsupportedOperationException("stand-in"); }
}
