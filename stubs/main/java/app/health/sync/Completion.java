// Stand-in for a shrunk library name (play-services-tasks TaskCompletionSource); only the members the app's merged runnables call.
package app.health.sync;

public interface Completion {
  void complete(Object result);
}
