// Stand-in for an invented library name (the future captured by WorkManager Processor.startWork); only the members the app's merged runnables call.
package concurrent;

import java.util.concurrent.Future;

public class FutureHolder {
  public Future<?> future;
}
