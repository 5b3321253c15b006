/*
 * Stand-in for the phone's Nokia UI API: the speaker. It takes a tone and a gain, and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
  public Sound(int freq, long duration) {
  }

  public void init(byte[] data, int type) {
  }

  public void setGain(int gain) {
  }

  public void play(int loop) {
  }
}
