// Stand-in for a shrunk library name (WorkManager JobSchedulerExtKt.getWmJobScheduler); only the members the app's merged runnables call.
package Z0;

import android.app.job.JobScheduler;
import android.content.Context;

public class a_2 {
  public static JobScheduler b(Context context) { throw new UnsupportedOperationException("stand-in"); }
}
