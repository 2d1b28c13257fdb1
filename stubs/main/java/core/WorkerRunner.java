// Stand-in for an invented library name (WorkManager Processor internals); only the members the app's merged runnables call.
package core;

import androidx.work.WorkerParameters;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkerWrapper;

import java.util.List;

public class WorkerRunner {
  public static final String TAG = "Processor";
  public final Object lock = new Object();
  public List<ExecutionListener> listeners;

  public WorkerWrapper findExecution(String workSpecId) { throw new UnsupportedOperationException("stand-in"); }

  public void removeExecution(String workSpecId) { throw new UnsupportedOperationException("stand-in"); }

  public void startWork(StartStopToken token, WorkerParameters.RuntimeExtras request) { throw new UnsupportedOperationException("stand-in"); }
}
