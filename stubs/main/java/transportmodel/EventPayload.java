// Stand-in for an invented library name (datatransport EventInternal); only the members the app's merged runnables call.
package transportmodel;

public class EventPayload {}
