// Stand-in for an invented library name (emoji2 MetadataListReader); only the members the app's merged runnables call.
package metadata;

import java.nio.MappedByteBuffer;

public class MetadataListReader {
  public static Object read(MappedByteBuffer buffer) { throw new UnsupportedOperationException("stand-in"); }
}
