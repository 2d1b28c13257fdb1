// Stand-in for an invented library name (WorkManager WorkLauncherImpl); only the members the app's merged runnables call.
package model;

public class ExecutorHolder {
  public Object runner;
}
