// Stand-in for an invented library name (datatransport DefaultScheduler internals); only the members the app's merged runnables call.
package transport;

import java.util.Map;
import java.util.logging.Logger;

public class EventDispatcher {
  public static final Logger LOGGER = Logger.getLogger("EventDispatcher");
  public Map<String, com.google.android.datatransport.runtime.backends.TransportBackend> backendRegistry;
  public Object guard;
}
