// Stand-in for an invented library name (datatransport TransportContext); only the members the app's merged runnables call.
package transportmodel;

public class TransportContext {
  public String backendName;
}
