// Stands in for the device's Nokia UI API (com.nokia.mid.ui.DeviceControl): vibration only counts the calls.
package com.nokia.mid.ui;

public class DeviceControl {
  // Number of startVibra calls, so tests can see the call arrive.
  public static int vibraCalls;

  public static void startVibra(int frequency, long duration) {
    vibraCalls++;
  }
}
