// Stand-in for a shrunk library name (WorkManager SystemJobScheduler); only the members the app's merged runnables call.
package Z0;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import java.util.List;

public class c_2 {
  public static List<JobInfo> d(Context context, JobScheduler jobScheduler) { throw new UnsupportedOperationException("stand-in"); }

  public static void b(JobScheduler jobScheduler, int id) { throw new UnsupportedOperationException("stand-in"); }
}
