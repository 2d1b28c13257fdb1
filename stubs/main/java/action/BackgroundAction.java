// Stand-in for an invented library name (a zero-argument block, likely kotlin.jvm.functions.Function0 specialised by R8); only the members the app's merged runnables call.
package action;

public interface BackgroundAction {
  void invoke();
}
