// Stand-in for a shrunk library name (WorkManager Schedulers); only the members the app's merged runnables call.
package W0;

public class j_2 {
  public static void b(Object configuration, t_2.Db db, Object schedulers) { throw new UnsupportedOperationException("stand-in"); }
}
