// Stand-in for an invented library name (androidx.tracing Trace.truncatedTraceSectionLabel); only the members the app's merged runnables call.
package core;

public class TypefaceFactory {
  public static String traceName(String label) { throw new UnsupportedOperationException("stand-in"); }
}
