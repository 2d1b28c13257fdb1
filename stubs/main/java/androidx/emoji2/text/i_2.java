// Stand-in for a shrunk library name (emoji2 EmojiCompatInitializer.BackgroundDefaultLoader$1); only the members the app's merged runnables call.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

public class i_2 {
  public i_2(model.EmojiCallback callback, ThreadPoolExecutor executor) {}
}
