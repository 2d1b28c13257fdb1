// Stand-in for an invented library name (concurrent-futures CallbackToFutureAdapter.Completer); only the members the app's merged runnables call.
package concurrent;

public interface ResultCallback {
  boolean set(Object value);

  boolean setException(Throwable t);
}
