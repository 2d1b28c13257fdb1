// Stand-in for an unknown library class that UploadJobContinuation2.java names only as a field type; it has no members.
package holders;

public class UploadSource {}
