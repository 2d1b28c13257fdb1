// Stand-in for an invented library name (Room RoomSQLiteQuery); only the members the app's merged runnables call.
package sqlite;

public class SqlStatement {
  public static SqlStatement acquire(int argCount, String sql) { throw new UnsupportedOperationException("stand-in"); }

  public void bindString(int index, String value) { throw new UnsupportedOperationException("stand-in"); }

  public void release() { throw new UnsupportedOperationException("stand-in"); }
}
