// Stands in for the device's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  // The game fetches DirectGraphics and never uses it; this stand-in has none to give.
  public static DirectGraphics getDirectGraphics(Graphics g) {
    return null;
  }
}
