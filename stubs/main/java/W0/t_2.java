// Stand-in for a shrunk library name (WorkManager WorkManagerImpl, WorkDatabase and WorkSpecDao_Impl); only the members the app's merged runnables call.
package W0;

import android.content.Context;

/**
 * Each method here throws UnsupportedOperationException, where the library's classes do real work.
 */
public class t_2 {
  public Context a;
  public Object b;
  public Db c;
  public Object e;

  public static class Db {
    public void b() { throw new UnsupportedOperationException("stand-in"); }

    public void c() { throw new UnsupportedOperationException("stand-in"); }

    public void p() { throw new UnsupportedOperationException("stand-in"); }

    public void k() { throw new UnsupportedOperationException("stand-in"); }

    public Dao u() { throw new UnsupportedOperationException("stand-in"); }
  }

  public static class Dao {
    public Db a_3;
    public Shared m;
  }

  public static class Shared {
    public Stmt a() { throw new UnsupportedOperationException("stand-in"); }

    public void i(Stmt stmt) { throw new UnsupportedOperationException("stand-in"); }
  }

  public static class Stmt {
    public int a() { throw new UnsupportedOperationException("stand-in"); }
  }
}
