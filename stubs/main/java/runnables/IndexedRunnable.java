// Stand-in for an invented library name (a datatransport WorkInitializer lambda); only the members the app's merged runnables call.
package runnables;

public class IndexedRunnable implements Runnable {
  public IndexedRunnable(int kind, Object target) {}

  @Override
  public void run() { throw new UnsupportedOperationException("stand-in"); }
}
