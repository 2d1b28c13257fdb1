// Stand-in for an invented library name (datatransport TransportScheduleCallback); only the members the app's merged runnables call.
package callbacks;

public interface ScheduleCallback {
  void onSchedule(Exception error);
}
