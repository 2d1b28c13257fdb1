// Stand-in for a shrunk library name (emoji2 FontRequestEmojiCompatConfig.FontRequestMetadataLoader); only the members the app's merged runnables call.
package androidx.emoji2.text;

import android.content.Context;
import java.util.concurrent.Executor;

public class n_2 {
  public Context a;
  public final Object d = new Object();
  public Executor f;
  public model.EmojiCallback h;

  public void a(i_2 callback) { throw new UnsupportedOperationException("stand-in"); }

  public void b() { throw new UnsupportedOperationException("stand-in"); }

  public androidx.core.provider.FontsContractCompat.FontInfo c() { throw new UnsupportedOperationException("stand-in"); }
}
