// Stand-in for an invented library name (connect-client HealthDataSdkServiceStubImpl); only the members the app's merged runnables call.
package healthsdk;

import android.content.Context;

public class PermissionTokenStore {
  public Context context;
}
