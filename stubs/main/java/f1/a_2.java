// Stand-in for a shrunk library name (WorkManager EnqueueRunnable.processContinuation); only the members the app's merged runnables call.
package f1;

public class a_2 {
  public static boolean a(W0.q_2 continuation) { throw new UnsupportedOperationException("stand-in"); }
}
