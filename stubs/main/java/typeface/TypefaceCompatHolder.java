// Stand-in for an invented library name (androidx.core TypefaceCompat.sTypefaceCompatImpl); only the members the app's merged runnables call.
package typeface;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceCompatHolder {
  public static Factory factory;

  public interface Factory {
    Typeface createFromFontInfo(Context context, androidx.core.provider.FontsContractCompat.FontInfo[] fonts, int style);
  }
}
