// Stand-in for the Nothing Glyph Matrix SDK (a device SDK no registry serves): only the members the app calls; it records what the phone's matrix would show.
package com.nothing.ketchum;

import android.content.ComponentName;
import android.content.Context;

public class GlyphMatrixManager {
  public interface Callback {
    void onServiceConnected(ComponentName name);

    void onServiceDisconnected(ComponentName name);
  }

  private static GlyphMatrixManager instance;

  public int[] lastFrame;
  public int frames;
  public boolean registered;
  public String target;

  public static synchronized GlyphMatrixManager getInstance(Context context) {
    if (instance == null) {
      instance = new GlyphMatrixManager();
    }
    return instance;
  }

  public void init(Callback callback) {
    callback.onServiceConnected(new ComponentName("com.nothing.thirdparty", "GlyphService"));
  }

  public boolean register(String target) {
    this.target = target;
    this.registered = true;
    return true;
  }

  public void setMatrixFrame(int[] frame) {
    this.lastFrame = frame == null ? null : frame.clone();
    this.frames++;
  }

  public void unInit() {
    this.registered = false;
  }
}
