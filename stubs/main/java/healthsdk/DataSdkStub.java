// Stand-in for an invented library name (connect-client ISetPermissionTokenCallback.Stub.Proxy); only the members the app's merged runnables call.
package healthsdk;

import android.os.IBinder;

public class DataSdkStub {
  public IBinder remote;
}
