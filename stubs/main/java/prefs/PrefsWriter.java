// Stand-in for an invented library name (firebase-messaging SharedPreferencesQueue); only the members the app's merged runnables call.
package prefs;

public class PrefsWriter {
  public Object entries;
  public Object separator;
  public Object prefs;
  public Object key;
}
