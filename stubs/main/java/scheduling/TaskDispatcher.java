// Stand-in for an invented library name (datatransport WorkInitializer); only the members the app's merged runnables call.
package scheduling;

public class TaskDispatcher {
  public Object store;
}
