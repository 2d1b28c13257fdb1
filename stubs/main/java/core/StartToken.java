// Stand-in for an invented library name (WorkManager StartStopToken); only the members the app's merged runnables call.
package core;

public class StartToken {}
