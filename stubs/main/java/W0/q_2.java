// Stand-in for a shrunk library name (WorkManager WorkContinuationImpl); only the members the app's merged runnables call.
package W0;

import java.util.List;
import java.util.Set;

public class q_2 {
  public List<String> s;
  public t_2 o;

  public static Set<String> G(q_2 continuation) { throw new UnsupportedOperationException("stand-in"); }
}
