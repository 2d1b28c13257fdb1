// Stand-in for an unknown library class that SyncStepContinuation.java names only as a field type; it has no members.
package records;

public class Cursor {}
