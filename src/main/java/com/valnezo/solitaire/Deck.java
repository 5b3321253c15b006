package com.valnezo.solitaire;

import java.util.Random;

/**
 * The 52 cards 0-51, handed out one by one.
 */
public class Deck {

  private static Random random = new Random();

  private int[] cards = new int[52];
  private int next = 0;

  public Deck() {
    for (int i = 0; i < 52; i++) {
      cards[i] = i;
    }
  }

  /** Orders the cards at random, swapping each with one at or below it. */
  public void shuffle() {
    for (int i = 51; i > 0; i--) {
      int j = (random.nextInt() >>> 1) % (i + 1);
      int card = cards[i];
      cards[i] = cards[j];
      cards[j] = card;
    }
  }

  public int nextCard() {
    return cards[next++];
  }
}
