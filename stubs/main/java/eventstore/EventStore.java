// Stand-in for an invented library name (datatransport SynchronizationGuard); only the members the app's merged runnables call.
package eventstore;

public interface EventStore {
  void runSynchronized(Runnable section);
}
