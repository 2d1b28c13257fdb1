// Stand-in for a shrunk library name (emoji2 FontRequestEmojiCompatConfig; a = EmojiCompat.Config.mMetadataLoader); only the members the app's merged runnables call.
package androidx.emoji2.text;

public class o_2 {
  public n_2 a;
}
