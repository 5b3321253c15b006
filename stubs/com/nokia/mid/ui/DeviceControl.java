/*
 * Stand-in for the phone's Nokia UI API: the backlight, which the emulator does not have.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {
  }
}
