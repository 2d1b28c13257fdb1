// Stand-in for an invented library name (connect-client IGetIsInForegroundCallback.Stub.Proxy); only the members the app's merged runnables call.
package healthsdk;

import android.os.IBinder;

public class ForegroundChecker {
  public IBinder remote;
}
