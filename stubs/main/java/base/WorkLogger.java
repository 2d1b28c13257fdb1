// Stand-in for an invented library name (androidx.work.Logger); only the members the app's merged runnables call.
package base;

public class WorkLogger {
  public static WorkLogger get() { throw new UnsupportedOperationException("stand-in"); }

  public void debug(String tag, String message) { throw new UnsupportedOperationException("stand-in"); }
}
