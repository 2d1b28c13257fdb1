// Stand-in for an invented library name (datatransport TransportBackend); only the members the app's merged runnables call.
package backend;

public interface TransportFactory {}
