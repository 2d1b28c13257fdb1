// Stand-in for an invented library name (WorkManager WorkSpecKt.generationalId); only the members the app's merged runnables call.
package util;

public class WorkSpecUtils {
  public static model.Identity toIdentity(Object workSpec) { throw new UnsupportedOperationException("stand-in"); }
}
