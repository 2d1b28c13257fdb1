// Stand-in for the Nothing Glyph Matrix SDK (a device SDK no registry serves): only the members the app calls; it records what the phone's matrix would show.
package com.nothing.ketchum;

public class GlyphMatrixFrameWithMarquee {
  public static void a(GlyphMatrixFrameWithMarquee frame) {}
}
