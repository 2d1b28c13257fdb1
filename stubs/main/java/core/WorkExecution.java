// Stand-in for an invented library name (WorkManager WorkerWrapper); only the members the app's merged runnables call.
package core;

public class WorkExecution {
  public Object workSpec;
}
