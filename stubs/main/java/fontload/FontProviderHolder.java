// Stand-in for an invented library name (emoji2 EmojiCompatInitializer.BackgroundDefaultLoader); only the members the app's merged runnables call.
package fontload;

import android.content.Context;

public class FontProviderHolder {
  public Context context;
}
