// Stand-in for an invented library name (WorkManager WorkManagerImpl); only the members the app's merged runnables call.
package core;

public class WorkController {}
