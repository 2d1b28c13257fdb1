// Stand-in for an invented library name (kotlinx.coroutines Job); only the members the app's merged runnables call.
package jobs;

public interface Callback {
  void cancel(Object cause);
}
