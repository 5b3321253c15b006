/*
 * Maps a text number to its fixed English text through one switch; numbers without a case, such as
 * 10 to 32, fall through to an empty text.
 */
package com.valnezo.solitaire;

/**
 * The program's texts by number.
 */
public class StringTable {

  public static String get(int id) {
    switch (id) {
      case 0: return "Solitaire";
      case 1: return "Press any key";
      case 2: return "Continue";
      case 3: return "New game";
      case 4: return "Draw one";
      case 5: return "Draw three";
      case 6: return "Sound on";
      case 7: return "Sound off";
      case 8: return "Exit";
      case 9: return "The saved game could not be read.";
      case 33: return "Three games won.";
      case 34: return "Restart to play on.";
    }
    return "";
  }
}
