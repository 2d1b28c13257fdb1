// Stand-in for an invented library name (datatransport TransportBackend.decorate); only the members the app's merged runnables call.
package decor;

public interface EventDecorator {
  transportmodel.EventPayload decorate(transportmodel.EventPayload payload);
}
