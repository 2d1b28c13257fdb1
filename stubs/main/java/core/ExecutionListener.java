// Stand-in for an invented library name (WorkManager ExecutionListener); only the members the app's merged runnables call.
package core;

public interface ExecutionListener {
  void onExecuted(model.Identity id, boolean needsReschedule);
}
