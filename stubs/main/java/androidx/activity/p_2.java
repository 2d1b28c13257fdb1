// Stand-in for a shrunk library name (an unknown private activity lambda); only the members the app's merged runnables call.
package androidx.activity;

public class p_2 {
  public static void a(p_2 target) { throw new UnsupportedOperationException("stand-in"); }
}
