/*
 * Stand-in for the phone's Nokia UI API, which no package serves: a Canvas that takes the whole
 * screen, so that the soft keys reach keyPressed (-6, -7) and getHeight() is the full height.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
