// Stand-in for an unknown library class that CompressionWaitContinuation.java names only as a field type; it has no members.
package holders;

public class UploadSource {}
