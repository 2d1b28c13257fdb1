// Stand-in for an invented library name (WorkManager WorkerParameters.RuntimeExtras); only the members the app's merged runnables call.
package base;

public class ExecutionRequest {}
