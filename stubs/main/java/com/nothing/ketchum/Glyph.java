// Stand-in for the Nothing Glyph Matrix SDK (a device SDK no registry serves): only the members the app calls; it records what the phone's matrix would show.
package com.nothing.ketchum;

public class Glyph {
  public static final String DEVICE_23112 = "23112";
}
