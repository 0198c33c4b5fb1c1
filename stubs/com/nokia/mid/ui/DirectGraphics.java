// Stands in for the device's Nokia UI API (com.nokia.mid.ui.DirectGraphics); no member is called.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
