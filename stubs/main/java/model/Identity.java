// Stand-in for an invented library name (WorkManager WorkGenerationalId); only the members the app's merged runnables call.
package model;

public class Identity {
  public String workSpecId;
}
