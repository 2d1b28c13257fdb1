// Stand-in for a shrunk library name (activity ComponentActivity.ReportFullyDrawnExecutorImpl); only the members the app's merged runnables call.
package androidx.activity;

public class l_2 {
  public Runnable e;
}
