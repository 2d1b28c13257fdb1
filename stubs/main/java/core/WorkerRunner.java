// Stand-in for an invented library name (WorkManager Processor internals); only the members the app's merged runnables call.
package core;

import java.util.List;

public class WorkerRunner {
  public static final String TAG = "Processor";
  public final Object lock = new Object();
  public List<ExecutionListener> listeners;

  public WorkExecution findExecution(String workSpecId) { throw new UnsupportedOperationException("stand-in"); }

  public void removeExecution(String workSpecId) { throw new UnsupportedOperationException("stand-in"); }

  public void startWork(StartToken token, base.ExecutionRequest request) { throw new UnsupportedOperationException("stand-in"); }
}
