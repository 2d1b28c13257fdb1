// Stand-in for a shrunk library name (lifecycle Lifecycle.Event); only the members the app's merged runnables call.
package androidx.lifecycle;

public enum m_2 {
  ON_PAUSE,
  ON_STOP
}
