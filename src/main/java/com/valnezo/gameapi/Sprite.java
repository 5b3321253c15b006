package com.valnezo.gameapi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one size cut from an image row by row, drawn one at a time.
 */
public class Sprite {

  private Image image;
  private int frameWidth;
  private int frameHeight;
  private int frame = 0;
  private int x = 0;
  private int y = 0;

  public Sprite(Image image, int frameWidth, int frameHeight) {
    this.image = image;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
  }

  public void setFrame(int frame) {
    this.frame = frame;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /** Draws the current frame through a clip, then restores the clip. */
  public void paint(Graphics g) {
    int columns = image.getWidth() / frameWidth;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.clipRect(x, y, frameWidth, frameHeight);
    g.drawImage(image, x - (frame % columns) * frameWidth, y - (frame / columns) * frameHeight,
        Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
