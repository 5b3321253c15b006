/*
 * Stand-in for the phone's Nokia UI API: the speaker. It keeps the tone it is given and the gain,
 * and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
  private byte[] data;
  private int type;
  private int gain;

  public Sound(int freq, long duration) {
  }

  public void init(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  public void setGain(int gain) {
    this.gain = gain;
  }

  public void play(int loop) {
  }
}
