/*
 * Glyph matrix connection callback. On connect it registers the package name, marks the toy as
 * running and posts its pulse task. On disconnect it clears the flag.
 */
package app.health.sync;

import android.content.ComponentName;

import com.nothing.ketchum.GlyphMatrixManager;
import com.selnorex.bookerfitness.RestGlyphToy;

/** Glyph matrix service callback that registers the package and starts the toy's pulse task. */
public final class GlyphConnectionCallback implements GlyphMatrixManager.Callback {
  public GlyphConnectionCallback(GlyphMatrixManager manager, String packageName, RestGlyphToy toy) {
    this.manager = manager;
    this.packageName = packageName;
    this.toy = toy;
  }

  public final GlyphMatrixManager manager;

  public final String packageName;

  public final RestGlyphToy toy;

  @Override
  public final void onServiceConnected(ComponentName name) {
    // Registration happens before running is set and the pulse is posted, so the first pulse runs
    // after the package is registered.
    this.manager.register(this.packageName);
    this.toy.running = true;
    this.toy.mainHandler.post(this.toy.pulseTask);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only the running flag changes here, and mainHandler is left alone.
    this.toy.running = false;
  }
}
