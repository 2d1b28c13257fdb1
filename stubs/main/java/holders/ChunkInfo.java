// Stand-in for an unknown library class that UploadFileContinuation.java names only as a field type; it has no members.
package holders;

public class ChunkInfo {}
