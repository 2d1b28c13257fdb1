// Stand-in for an invented library name (androidx.core FontsContractCompat.FontInfo); only the members the app's merged runnables call.
package fonts;

import android.net.Uri;

public class FontRequestResult {
  public int resultCode;
  public Uri uri;
}
