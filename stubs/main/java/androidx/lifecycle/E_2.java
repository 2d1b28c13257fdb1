// Stand-in for a shrunk library name (lifecycle-process ProcessLifecycleOwner internals); only the members the app's merged runnables call.
package androidx.lifecycle;

public class E_2 {
  public int d;
  public int e;
  public boolean i;
  public boolean n;
  public Registry p;

  public static class Registry {
    public void e(Lifecycle.Event event) { throw new UnsupportedOperationException("stand-in"); }
  }
}
