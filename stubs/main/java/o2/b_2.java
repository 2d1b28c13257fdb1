// Stand-in for a shrunk library name (WorkManager checkContentUriTriggerWorkerLimits); only the members the app's merged runnables call.
package o2;

public class b_2 {
  public static void f(W0.t_2.Db db, Object configuration, W0.q_2 continuation) { throw new UnsupportedOperationException("stand-in"); }
}
