package com.valnezo.solitaire;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images from the jar.
 */
public class ResourceLoader {

  public ResourceLoader(Solitaire game) {
  }

  /** The card sheet; a blank card when it cannot be read, so that the board still paints. */
  public Image loadCards() {
    try {
      return Image.createImage("/cards.png");
    } catch (IOException e) {
      return Image.createImage(GameCanvas.SPRITE_WIDTH, GameCanvas.SPRITE_HEIGHT);
    }
  }
}
