package com.valnezo.solitaire;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pile of cards 0-51 on the board. Cards below firstOpen lie face down.
 */
public class Pile {

  /** Layout */
  private static final int TOP_Y        = 1;  // top row: stock, reserve, foundations
  private static final int TABLEAU_Y    = 30; // tableau row
  private static final int HIDDEN_STEP  = 3;  // overlap of face-down tableau cards
  private static final int BACK         = 52; // sprite frame of the card back

  private GameCanvas game;
  private int index;
  private int[] cards;
  private int size = 0;
  private int firstOpen = 0;
  private int marker = 0; // reserve: the first card of the last draw

  public Pile(GameCanvas game, int index, int capacity) {
    this.game = game;
    this.index = index;
    cards = new int[capacity];
  }

  int type() {
    if (index < GameCanvas.FOUNDATION_0)
      return GameCanvas.TABLEAU_PILE;
    if (index <= GameCanvas.FOUNDATION_3)
      return GameCanvas.FOUNDATION;
    return (index == GameCanvas.STOCK_PILE ? GameCanvas.STOCK : GameCanvas.RESERVE);
  }

  int size() {
    return size;
  }

  boolean isEmpty() {
    return size == 0;
  }

  int cardAt(int i) {
    return cards[i];
  }

  /** Top card, -1 when empty. */
  int topCard() {
    return (size == 0 ? -1 : cards[size - 1]);
  }

  int firstOpen() {
    return firstOpen;
  }

  boolean isTopHidden() {
    return size > 0 && firstOpen >= size;
  }

  /** Open cards above the first open one. */
  int topOffset() {
    return size - 1 - firstOpen;
  }

  void clear() {
    size = 0;
    firstOpen = 0;
    marker = 0;
  }

  void addCard(int card, boolean open) {
    cards[size++] = card;
    if (!open) {
      firstOpen = size;
    }
  }

  void setSize(int size) {
    this.size = size;
  }

  void setFirstOpen(int firstOpen) {
    this.firstOpen = firstOpen;
  }

  void setCard(int i, int card) {
    cards[i] = card;
  }

  int getMarker() {
    return marker;
  }

  void setMarker(int marker) {
    this.marker = marker;
  }

  /** The fan of the next draw starts the given number of cards below the top. */
  void resetMarker(int kept) {
    marker = size - kept;
  }

  /**
   * Removes the top card and paints what it uncovers. A face-down top leaves the card under it
   * face down too.
   */
  int removeTop(Graphics g) {
    size--;
    if (firstOpen > size) {
      firstOpen = size;
    }
    clearCell(g, size);
    paintTop(g);
    return cards[size];
  }

  void addCardAndPaint(Graphics g, int card, boolean open) {
    addCard(card, open);
    paintTop(g);
  }

  private void paintTop(Graphics g) {
    if (size == 0) {
      paintEmpty(g);
    } else {
      paintCard(g, size - 1);
    }
  }

  /** Clears card i's cell to the table without the empty cell's outline. */
  private void clearCell(Graphics g, int i) {
    game.paintCell(g, false, cardX(i), cardY(i), -1, type(), 1);
  }

  private void paintCard(Graphics g, int i) {
    game.paintCell(g, true, cardX(i), cardY(i), (i < firstOpen ? BACK : cards[i]), type(), 1);
  }

  /** Column of the pile: the tableau in the lower row, stock, reserve and foundations above. */
  private int column() {
    if (index < GameCanvas.FOUNDATION_0)
      return index;
    if (index <= GameCanvas.FOUNDATION_3)
      return index - 4;
    return index - GameCanvas.STOCK_PILE;
  }

  /** Left pixel of card i; -1 is the empty cell. */
  int cardX(int i) {
    int width = game.getWidth() / GameCanvas.COLS;
    int x = column() * width + (width - GameCanvas.SPRITE_WIDTH) / 2;
    // The last draw fans out to the right across the reserve's two columns.
    if (type() == GameCanvas.RESERVE && i > marker) {
      x += (i - marker) * width / 2;
    }
    return x;
  }

  /** Top pixel of card i; -1 is the empty cell. */
  int cardY(int i) {
    if (type() != GameCanvas.TABLEAU_PILE)
      return TOP_Y;
    if (i <= firstOpen)
      return TABLEAU_Y + Math.max(i, 0) * HIDDEN_STEP;
    return TABLEAU_Y + firstOpen * HIDDEN_STEP + (i - firstOpen) * GameCanvas.VOFFSET;
  }

  /** The pile's area, from its cell down to its top card's bottom. */
  boolean contains(int x, int y) {
    return x >= cardX(-1) && x < cardX(size - 1) + GameCanvas.SPRITE_WIDTH
        && y >= cardY(-1) && y < cardY(size - 1) + GameCanvas.SPRITE_HEIGHT;
  }

  /**
   * -1 off the pile, -2 on the stock or an empty pile, else the card under the point that may be
   * taken: an open tableau card or any top card.
   */
  int hitTest(int x, int y) {
    if (!contains(x, y))
      return -1;
    if (type() == GameCanvas.STOCK || size == 0)
      return -2;
    int i = size - 1;
    while (x < cardX(i) || y < cardY(i)) {
      i--;
    }
    if (i == size - 1 || (type() == GameCanvas.TABLEAU_PILE && i >= firstOpen))
      return i;
    return -1;
  }

  void paint(Graphics g) {
    if (size == 0) {
      paintEmpty(g);
    }
    for (int i = 0; i < size; i++) {
      paintCard(g, i);
    }
  }

  void paintEmpty(Graphics g) {
    game.paintCell(g, false, cardX(-1), cardY(-1), -1, type(), 0);
  }

  /** Clears the pile's whole area to the table. */
  void erase(Graphics g) {
    for (int i = -1; i < size; i++) {
      clearCell(g, i);
    }
  }

  void prepare(Graphics g) {
    paintEmpty(g);
  }

  /** Clears where a lifted run lay: down to the buffer's bottom on the tableau, one card above. */
  void restoreArea(Graphics g, Image buffer) {
    int height = GameCanvas.SPRITE_HEIGHT;
    if (type() == GameCanvas.TABLEAU_PILE) {
      height = buffer.getHeight() - cardY(size);
    }
    g.setColor(0, 128, 0);
    g.fillRect(cardX(size), cardY(size), GameCanvas.SPRITE_WIDTH, height);
  }
}
