// Stand-in for an invented library name (WorkManager WorkSpecDao_Impl); only the members the app's merged runnables call.
package model;

import androidx.work.impl.WorkDatabase;

public class WorkSpecDao {
  public WorkDatabase database;

  public WorkSpecDao(WorkDatabase database) {
    this.database = database;
  }
}
