/*
 * Runs a Klondike-style solitaire game on a full-screen canvas: it deals, takes key input, moves
 * cards between 13 piles, scores, plays tones and saves or restores the game. Input and timer code
 * never draw directly; they set `state` to a paint request and call `repaint()`, and `paint()`
 * carries that request out on an off-screen buffer and resets `state` to UNDEFINED. A 50 ms timer
 * task moves card moves forward one paint at a time. It first plays the moves recorded by
 * `beginMove()`, then lets `stepAutoPlay()` add follow-up moves until none apply, and shows the
 * win screen once the score is hidden. `saveState()` and `loadState()` must read and write the
 * same fields in the same order.
 */
package com.valnezo.solitaire;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import com.valnezo.gameapi.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

  /** Paint states. */
  private static final byte UNDEFINED         = -1; // Idle, nothing pending
  /**
   * Each value is a one-shot request: callers set it before `repaint()`, `paint()` acts on it and
   * then always sets UNDEFINED again. The timer and key handlers only start new work while it is
   * UNDEFINED, so a pending request is not overwritten.
   */
  private static final byte STATIC            =  0; // Nothing has changed
  private static final byte BOARD             =  1; // Just paint board
  private static final byte SELECT            =  2; // Lift the selected cards
  private static final byte REPLAY            =  4; // Playing recorded moves
  private static final byte AUTOPLAY          =  5; // Autoplaying
  private static final byte DRAG              =  7; // Move the dragged cards
  private static final byte TARGET            =  8; // Transfer from dragSource to targetPile
  private static final byte WIN               = 11; // Win screen
  private static final byte DEAL              = 12; // Just draw stock pile
  private static final byte LOCKED            = 15; // Input blocked

  /** Piles */
  final static int FOUNDATION_0       = 7;
  /**
   * Indexes 7 to 10 of `piles` are the four foundations and 0 to 6 are the tableau columns; loops
   * run from FOUNDATION_0 to FOUNDATION_3 inclusive.
   */
  final static int FOUNDATION_3       = 10;
  final static int STOCK_PILE         = 11;
  private final static int RESERVE_PILE       = 12; // cards drawn from the stock

  /** Pile types */
  static final int STOCK          = 0;
  static final int FOUNDATION     = 1;
  static final int TABLEAU_PILE   = 2;
  static final int RESERVE        = 3;

  /** Card ranks */
  private static final int KING           = 11;
  /**
   * `rankOf()` maps raw rank 12 to this value, so aces order one below rank 0 and KING (11) is
   * highest. Stacking rules compare ranks by exactly +1.
   */
  private static final int ACE            = -1;

  /** Layout */
  static final int SPRITE_WIDTH       = 22;
  static final int SPRITE_HEIGHT      = 27;

  static final int COLS               = 7;
  /**
   * Vertical pixel step between overlapping cards in a tableau column. Drag heights and cursor
   * offsets are built from it.
   */
  static final int VOFFSET            = 11;
  private static final int TOP_ROW            = 1;

  /**
   * Current paint request, consumed by the next `paint()`. See the paint state constants.
   */
  int state = BOARD;

  private GameStore store;
  private Solitaire game;
  private Sprite cardSprite;
  Pile[] piles;
  Deck deck;

  boolean drawOne = true;
  boolean autoMove = true;
  private boolean idle = true;
  /**
   * Counts how often the stock has run empty since the last penalty. `canDrawStock()` allows
   * recycling the reserve while it is below 1 (draw one) or 3 (draw three).
   */
  private int stockDrawn = 0;
  boolean replayDone = false;
  boolean replaying = false;
  boolean dragging = false;
  /**
   * Raised by 5 for each autoplay that fills all four foundations. Once it is above 13 (the third
   * win: 5, 10, 15), `newGame()` and `resetSelection()` lock the game.
   */
  private int streak = 0;
  private boolean won = false;
  /**
   * Index within `selectedPile` of the lowest grabbed card; it and every card above it are dragged
   * together.
   */
  private int grabIndex;

  Pile stock;
  Pile reserve;
  /**
   * Holds the cards being dragged. `paintTarget()` puts them back on `selectedPile` before any
   * recorded move runs.
   */
  Pile dragSource;

  boolean showScore;
  int score;
  int cursorX;
  int cursorY;
  int scoreX;
  int scoreY;
  public boolean exitRequested = false;
  public boolean moveInProgress = false;

  public Sound clickSound = new Sound(1175, 100L);

  private Image cursorImage;
  private Image winImage;

  /**
   * Maps `cursorColumn + cursorRow * COLS` to a pile index. Row 0 gives tableau piles 0 to 6. Row
   * 1 gives the stock, the reserve twice (columns 1 and 2), then the four foundations.
   */
  private int pileOrder[] =
    { 0, 1, 2, 3, 4, 5, 6, 11, 12, 12, 7, 8, 9, 10 };
  private int cursorColumn = 0; // horizontal cursor position
  private int cursorRow = TOP_ROW;    // vertical cursor position

  private Timer timer = new Timer();
  private TimerTask tickTask;

  /**
   * How many face-up cards the cursor has stepped down into the current tableau column, counted
   * from `firstOpen()`. Horizontal moves reset it to 0.
   */
  private int stackOffset = 0;

  private byte melodyTone[] =
    {2, 74, 58, -128, 64, 2, -118, 35, 66, 84, 39, 66, -108, 43, 66, -44, 47, 67, 20, 51, 67, 84, 55,
     67, -108, 89, 26, 16, -94, -114, 65, 100, 96, 0};

  private byte beepTone[] =
    {2, 74, 58, -128, 64, 0, 106, 35, 2, -80, 0};

  private byte blipTone[] =
    {2, 74, 58, -128, 64, 0, -119, 35, 4, 28, -128, 0};

  private byte pickTone[] =
    {2, 74, 58, -128, 64, 0, 73, 39, 0, 0};

  private byte placeTone[] =
    {2, 74, 58, -128, 64, 0, 73, 35, 0, 0};

  /**
   * Gain passed to `clickSound` before each pick or place tone.
   */
  private int volume = 128;

  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * Height of the dragged card stack, set in `paintDrag()` and used as the clip height while
   * dragging.
   */
  private int clipHeight;
  /**
   * Piles are prepared on the back buffer once, on the first paint, because the canvas size is
   * settled by then.
   */
  private boolean firstPaint = true;

  /**
   * Each row is {source, destination} of one move. A null destination means the source acts on
   * itself: a tableau turns its top card, or the stock deals or recycles. `moveIndexHistory` holds
   * the index of the first card moved.
   */
  private Pile[][] moveHistory;
  private int[] moveIndexHistory;
  /**
   * Next entry of `moveHistory` for `replayMove()`. Replay ends when it reaches `moveCount`.
   */
  private int replayIndex;
  private int moveCount;

  private Pile selectedPile = null;
  private Pile targetPile = null;

  Image dragImage;
  Graphics dragGraphics;
  Image savedImage;
  Graphics savedGraphics;
  private int dragPrevX;
  private int dragPrevY;
  private int dragX;
  private int dragY;
  private int grabOffsetX;
  private int grabOffsetY;

  public GameCanvas(final Solitaire game, final GameStore store) {
    this.store = store;
    this.game = game;
    game.gameState = this;

    // All board drawing goes to this buffer, and most paint states copy it to the screen in one
    // `drawImage`.
    backBuffer = Image.createImage(getWidth(), getHeight() + 12);
    backGraphics = backBuffer.getGraphics();

    // The drag and saved images are one card wide and screen-high, so they hold a whole dragged
    // column and the background under it.
    dragImage = Image.createImage(SPRITE_WIDTH, getHeight());
    dragGraphics = dragImage.getGraphics();
    savedImage = Image.createImage(SPRITE_WIDTH, getHeight());
    savedGraphics = savedImage.getGraphics();

    ResourceLoader loader = new ResourceLoader(game);
    cardSprite = new Sprite(loader.loadCards(), SPRITE_WIDTH, SPRITE_HEIGHT);

    piles = new Pile[13];

    for (int i = 0; i < 7; i++) {
      piles[i] = new Pile(this, i, 13 + i);
    }

    for (int i = FOUNDATION_0; i <= FOUNDATION_3; i++) {
      piles[i] = new Pile(this, i, 13);
    }

    piles[STOCK_PILE] = new Pile(this, STOCK_PILE, 12 + 13);
    stock = piles[STOCK_PILE];

    piles[RESERVE_PILE] = new Pile(this, RESERVE_PILE, 12 + 13);
    reserve = piles[RESERVE_PILE];

    dragSource = new Pile(this, 0, 13);

    // Room for 65 recorded moves. `beginMove()` resets the count to 0, and each autoplay step
    // after it adds one entry.
    moveHistory = new Pile[24 + 12 + 28 + 1][2];
    moveIndexHistory = new int[24 + 12 + 28 + 1];

    // Runs every 50 ms. It handles a pending exit, then advances replay or autoplay, and shows the
    // win screen while the score is hidden.
    tickTask = new TimerTask() {
      public void run() {
        // Exit waits until no paint is pending, no move is running and nothing is dragged, so the
        // store is saved from a settled board.
        if (exitRequested && state == UNDEFINED && idle && !dragging) {
          exitRequested = false;
          store.save();
          game.handleExit(store);
          return;
        }
        if (replaying) {
          showReplay();
        } else if (replayDone) {
          showAutoPlay();
        }

        // When `showScore` is false the game has been won, and the win screen is requested on
        // every tick that finds the canvas idle.
        if (!showScore) {
          showWin();
        }
      }
    };

    // No initial delay and a 50 ms period, so at most one replay or autoplay step is requested per
    // tick.
    timer.schedule(tickTask, 0, 50);

    try {
      cursorImage = Image.createImage("/arrowcursor2.png");
      winImage = Image.createImage("/win.png");
    } catch(Exception e) {
    }

    clickSound.setGain(255);
  }

  public void newGame() {
    // A new deal during replay or autoplay would leave `moveHistory` pointing at cleared piles, so
    // the request is ignored.
    if (replayDone || replaying) {
      return;
    }
    moveInProgress = false;
    showScore = true;
    dealCards();
    score = 0;
    // Each game starts at -52.
    adjustScore(-52);

    cursorX = topCardX(stock);
    cursorY = topCardY(stock);
    cursorColumn = 0;
    cursorRow = TOP_ROW;
    state = BOARD;
    // After enough wins `won` blocks all keys except the two exit codes, and LOCKED paints the
    // lock message over the board.
    if (streak > 13) {
      won = true;
      state = LOCKED;
    }
    repaint();
  }

  public void resetSelection() {
    state = BOARD;
    selectedPile = null;
    cursorX = topCardX(stock);
    cursorY = topCardY(stock);
    cursorColumn = 0;
    cursorRow = TOP_ROW;
    if (streak > 13) {
      won = true;
      state = LOCKED;
    }
    repaint();
  }

  void adjustScore(int amount) {
    score += amount;
  }

  private void clearBoard() {
    for (int i = 0; i < 13; i++) {
      piles[i].clear();
    }

    selectedPile = null;

    // Stopping replay, autoplay and dragging keeps the timer from running moves against the
    // emptied piles.
    stopAnimation();

    state = UNDEFINED;
  }

  public void stopAnimation() {
    replaying = false;
    replayDone = false;
    dragging = false;
  }

  /** Return top card x in pixels */
  private int topCardX(Pile pile) {
    // Horizontal centre of the top card. The cursor image is drawn 3 px to the right of this.
    return (pile.cardX(pile.size() - 1) + SPRITE_WIDTH / 2);
  }

  /** Return top card y in pixels */
  private int topCardY(Pile pile) {
    return (pile.cardY(pile.size() - 1) + 5);
  }

  private int stackCursorY(Pile pile, int index) {
    int y;
    // With no face-up offset the cursor stays on the top card. Otherwise index counts down the
    // face-up run from `firstOpen()`, 5 px below that card's top edge.
    if (pile.topOffset() == 0)
      y = (pile.cardY(pile.size() - 1) + 5);
    else
      y = (pile.cardY(pile.firstOpen() + index) + 5);
    return y;
  }

  public void dealCards() {
    clearBoard();
    stockDrawn = 0;
    deck = new Deck();
    deck.shuffle();
    // Column i gets i + 1 cards with only the last one face up, for 28 in total; the next 24 go
    // face down to the stock.
    for (int i = 0; i < 7; i++) {
      for (int j = 0; j <= i; j++) {
        int card = deck.nextCard();
        if (i == j) {
          piles[i].addCard(card, true);
        } else {
          piles[i].addCard(card, false);
        }
      }
    }

    for (int i = 0; i < 24; i++) {
      stock.addCard(deck.nextCard(), false);
    }

    // The deck is only needed while dealing, so the reference is dropped and a collection
    // requested.
    deck = null;
    System.gc();
    state = UNDEFINED;

    repaint();
  }

  private boolean canDrawStock() {
    // Example in draw-three mode: limit is 3, so the stock can run empty three times and be
    // recycled before a press costs a penalty.
    int limit = 3;
    if (drawOne) {
      limit = 1;
    }
    if (stockDrawn < limit)
      return true;
    else
     return false;
  }

  public void drawFromStock() {
    // Called when the stock may not be recycled. It lowers `stockDrawn` so the next press can
    // recycle, and charges 75 points in draw-one mode or 25 in draw-three.
    stockDrawn--;
    if (drawOne) {
      adjustScore(-75);
    } else {
      adjustScore(-25);
    }
    // The stock repaint is only requested when no other paint is pending.
    if (state != UNDEFINED) {
      return;
    }
    state = DEAL;
    repaint();
  }

  public void paint(Graphics gr) {

    if (firstPaint) {
      for (int i = 0; i < 13; i++) {
        piles[i].prepare(backGraphics);
      }
      firstPaint = false;
    }

    // Every case draws from the back buffer, so the screen always shows a whole board before
    // overlays such as the drag image, the win picture or the lock text.
    switch (state) {
      case UNDEFINED:
      case STATIC:
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case BOARD:
        paintBoard(backGraphics);
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case SELECT:
        paintSelected(gr);
        break;
      case REPLAY:
        replayMove(backGraphics);
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case AUTOPLAY:
        stepAutoPlay(backGraphics);
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case DRAG:
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        restoreBackground(gr);
        break;
      case TARGET:
        paintTarget(backGraphics);
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case WIN:
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        paintWin(gr);
        break;
      case DEAL:
        stock.paint(backGraphics);
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case LOCKED:
        paintBoard(backGraphics);
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        gr.setColor(0xff0000);
        gr.drawString(StringTable.get(33), getWidth()/2, getHeight()/2 - 13, Graphics.HCENTER | Graphics.BASELINE);
        gr.drawString(StringTable.get(34), getWidth()/2, getHeight()/2 + 13,
            Graphics.HCENTER | Graphics.BASELINE);
        break;
    }

    // The score line is drawn at a fixed y of 193 after the state-specific drawing, so board
    // repaints never cover it.
    if (showScore) {
      gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      gr.setColor(0xffffff);
      scoreY = 193;
      gr.drawString("Score:" + score, scoreX + 2, scoreY + 1, Graphics.TOP | Graphics.LEFT);
    }

    gr.drawImage(cursorImage, cursorX + 3, cursorY, Graphics.TOP | Graphics.LEFT);
    // Clears the request so the timer and key handlers can issue the next one.
    state = UNDEFINED;
  }

  void stepAutoPlay(Graphics gr) {
    // Turning a hidden tableau top card takes priority and uses up this whole step.
    if (autoMove) {
      for (int i = 0; i < 7; i++) {
        if (!piles[i].isEmpty()) {
          if (piles[i].isTopHidden()) {
            animateMove(gr, piles[i], null);
            return;
          }
        }
      }
    }

    // Finds the lowest foundation top and adds one. For example, tops of ranks 3, 4, 5 and 3 give
    // 4. An empty foundation has top -1, which `rankOf()` turns into -2, giving ACE, so only aces
    // qualify.
    int leastCard = 13;
    for (int i = FOUNDATION_0; i <= FOUNDATION_3; i++) {
      if (rankOf(piles[i].topCard()) < leastCard) {
        leastCard = rankOf(piles[i].topCard());
      }
    }
    leastCard++;

    // Only face-up tops of reserve and tableau piles are candidates, checked in pile order. The
    // first match is moved and the step ends.
    for (int i = 0; i < 13; i++) {
      int type = piles[i].type();
      if (type == RESERVE || type == TABLEAU_PILE) {
        int card = piles[i].topCard();
        if (card != -1) {
          if (!piles[i].isTopHidden()) {
            if (rankOf(card) == leastCard) {
              // A card of the lowest wanted rank goes to the first foundation that is empty or
              // whose top card has the same suit (`card / 13`).
              for (int j = FOUNDATION_0; j <= FOUNDATION_3; j++) {
                if (piles[j].isEmpty()) {
                  animateMove(gr, piles[i], piles[j]);
                  return;
                }
                if ((card / 13) == (piles[j].topCard() / 13)) {
                  animateMove(gr, piles[i], piles[j]);
                  return;
                }
              }
            } else {
              // A card one rank higher only goes onto a foundation of its own suit whose top is
              // exactly one rank below it.
              if (rankOf(card) == leastCard + 1) {
                for (int j = FOUNDATION_0; j <= FOUNDATION_3; j++) {
                  if (!piles[j].isEmpty()) {
                    if (rankOf(card) == rankOf(piles[j].topCard()) + 1) {
                      if ((card / 13) == (piles[j].topCard() / 13)) {
                        animateMove(gr, piles[i], piles[j]);
                        return;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // No move applied, so autoplay stops and the timer stops scheduling it. `idle` becoming true
    // lets a pending exit go ahead.
    replayDone = false;
    replayIndex = moveCount - 1;
    idle = true;

    // A full board hides the score, which makes the timer show the win screen and makes the next
    // key start a new game.
    if (allFoundationsFull()) {
      adjustScore(0);
      showScore = false;
      streak += 5;
    }
  }

  void animateMove(Graphics gr, Pile src, Pile dst) {
    // The move is painted before it is recorded, unlike `beginMove()`, which records it and leaves
    // painting to the replay.
    paintMove(gr, src, dst, src.size() - 1);
    moveHistory[moveCount][0] = src;
    moveHistory[moveCount][1] = dst;
    moveIndexHistory[moveCount] = src.size() - 1;
    moveCount++;
  }

  void replayMove(Graphics gr) {
    // REPLAY may still be requested after replay finished; the flag keeps that paint from running
    // a stale entry.
    if (!replaying)
      return;
    paintMove(gr, moveHistory[replayIndex][0], moveHistory[replayIndex][1],
      moveIndexHistory[replayIndex]);
    replayIndex++;

    // After the last recorded move `replayDone` becomes true, and the timer switches to autoplay
    // on its next idle tick.
    if (replayIndex >= moveCount) {
      replaying = false;
      replayDone = true;
    }
  }

  /**
   * Source-to-destination card movement for animations.
   * If <code>dest == null</code>, the source's own action is
   * performed: a tableau turns its top card, the stock deals
   * onto the reserve or takes the reserve back.
   */
  void paintMove(Graphics gr, Pile src, Pile dest, int from) {
    if (dest != null) {
      // All cards from `from` upward are copied to the destination in order, then removed from the
      // source top-down, so the run keeps its order.
      for (int i = from; i < src.size(); i++) {
        dest.addCardAndPaint(gr, src.cardAt(i), true);
      }
      for (int i = src.size() - 1; i >= from; i--) {
        src.removeTop(gr);
      }
      // Leaving a foundation costs 5 points and reaching one earns 5, so a card moved between
      // foundations scores 0.
      if (src.type() == FOUNDATION) {
        adjustScore(-5);
      }

      if (dest.type() == FOUNDATION) {
        adjustScore(5);
      }
    } else {
      if (src.type() == TABLEAU_PILE) {
        // A tableau turns its top card by removing it and adding it back face up.
        src.addCardAndPaint(gr, src.removeTop(gr), true);
      }
      if (src.type() == STOCK) {
        if (!src.isEmpty()) {
          // The reserve is cleared before dealing, so only the newly drawn one or three cards are
          // shown.
          int drawn = stockDrawCount();
          reserve.erase(gr);
          reserve.resetMarker(0);
          for (int i = 0; i < drawn; i++) {
            reserve.addCardAndPaint(gr, src.removeTop(gr), true);
          }
          // The stock running empty counts toward the recycle limit and paints its empty slot.
          if (stock.isEmpty()) {
            stockDrawn++;
            stock.paintEmpty(gr);
          }
        } else if (!reserve.isEmpty() && canDrawStock()) {
          int size = reserve.size();
          for (int i = 0; i < size; i++) {
            src.addCardAndPaint(gr, reserve.removeTop(gr), false);
          }
          reserve.resetMarker(0);
        }
      }
    }
  }

  private int stockDrawCount() {
    int num = 1;
    if (!drawOne) {
      num = 3;
    }
    // Never more than the stock holds: with 2 cards left in draw-three mode, 2 are dealt.
    return num > stock.size() ? stock.size() : num;
  }

  /** Paint background and all piles */
  void paintBoard(Graphics gr) {
    gr.setColor(0, 128, 0);
    gr.fillRect(0, 0, getWidth(), getHeight());

    for (int i = 0; i < 13; i++) {
      piles[i].paint(gr);
    }
  }

  /** Base-level card drawing method */
  void paintCell(Graphics gr, boolean used, int x, int y, int card, int type, int state) {
    // A card value is used directly as the sprite frame. Here `state` is the caller's argument,
    // not the canvas paint state.
    if (used && card >= 0) {
      cardSprite.setFrame(card);
      cardSprite.setPosition(x, y);
      cardSprite.paint(gr);
    } else {
      gr.setColor(0, 128, 0);
      gr.fillRect(x, y, SPRITE_WIDTH, SPRITE_HEIGHT);

      // A yellow stock slot shows that the next press costs a penalty instead of recycling.
      if (type == STOCK && !canDrawStock()) {
        gr.setColor(255, 255, 0);
        gr.fillRect(x, y, SPRITE_WIDTH, SPRITE_HEIGHT);
        gr.setColor(0x000000);
      }

      if (type == FOUNDATION || (type == STOCK && state == 0) || (type == RESERVE && state == 0)) {
        gr.setColor(0x000000);
        gr.drawRect(x, y, SPRITE_WIDTH - 1, SPRITE_HEIGHT - 1);
      }
    }
  }

  void paintSelected(Graphics gr) {
    if (selectedPile == null) {
      return;
    }
    // The grabbed area is one card plus one VOFFSET for each card above it. For example, a pile of
    // 5 grabbed at index 2 gives 27 + 2 * 11 = 49 px.
    paintDrag(gr, selectedPile.cardX(grabIndex), selectedPile.cardY(grabIndex), SPRITE_WIDTH,
      SPRITE_HEIGHT + (selectedPile.size() - grabIndex - 1) * VOFFSET);
  }

  /**
   * Copies the grabbed cards into the drag image, removes them
   * from the selected pile and keeps the uncovered background.
   * The move is finished in <code>paintTarget()</code>.
   */
  void paintDrag(Graphics gr, int x, int y, int width, int height) {
    clipHeight = height;
    // Step order matters. The card pixels are copied before the cards leave the pile, then the
    // uncovered board is redrawn on the back buffer and saved so it can be restored when the drag
    // moves.
    dragGraphics.drawImage(backBuffer, -x, -y, Graphics.TOP | Graphics.LEFT);
    dragSource.clear();
    for (int i = grabIndex; i < selectedPile.size(); i++) {
      dragSource.addCard(selectedPile.cardAt(i), true);
    }
    for (int i = selectedPile.size() - 1; i >= grabIndex; i--) {
      selectedPile.removeTop(backGraphics);
    }
    // Removing cards does not repaint what they covered, so the pile's area is restored and the
    // pile repainted before the background is saved.
    selectedPile.restoreArea(backGraphics, backBuffer);
    selectedPile.paint(backGraphics);
    savedGraphics.drawImage(backBuffer, -x, -y, Graphics.TOP | Graphics.LEFT);
    gr.setClip(x + 1, y + 1, width, height);
    gr.drawImage(dragImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    gr.setClip(0, 0, getWidth(), getHeight());
  }


  /**
   * Draws card over background using doubleBuffer.
   * @param gr Destination graphics context.
   */
  private void restoreBackground(Graphics gr) {
    // Puts the saved background back at the previous drag position, saves the background at the
    // new position, then draws the drag image there.
    gr.setClip(-dragX, -dragY, SPRITE_WIDTH, clipHeight);
    gr.drawImage(savedImage, dragPrevX, dragPrevY, Graphics.TOP | Graphics.LEFT);
    savedGraphics.drawImage(backBuffer, -dragX, -dragY, Graphics.TOP | Graphics.LEFT);
    dragPrevX = dragX;
    dragPrevY = dragY;
    gr.setClip(dragX, dragY, SPRITE_WIDTH, clipHeight);
    gr.drawImage(dragImage, dragX, dragY, Graphics.TOP | Graphics.LEFT);
    gr.setClip(0, 0, getWidth(), getHeight());
  }

  private void paintTarget(Graphics gr) {
    // The dragged cards always go back to their original pile first. A real transfer is then
    // replayed from `grabIndex` through `beginMove()`, which uses the normal move and scoring
    // path.
    for (int i = 0; i < dragSource.size(); i++) {
      selectedPile.addCard(dragSource.cardAt(i), true);
    }
    gr.drawImage(savedImage, dragPrevX, dragPrevY, Graphics.TOP | Graphics.LEFT);

    // Dropping on no pile, or on the pile the cards came from, just repaints that pile.
    if (targetPile != null && targetPile != selectedPile) {
      beginMove(selectedPile, targetPile, grabIndex);
    } else {
      selectedPile.paint(gr);
    }
  }

  private void paintWin(Graphics gr) {
    // The picture is centred on screen and the score is written 15 px below the centre.
    gr.drawImage(winImage, (getWidth() - winImage.getWidth()) / 2, 
        (getHeight() - winImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    gr.setColor(0x000000);
    gr.drawString("SCORE: " + score, getWidth() / 2, getHeight() / 2 + 15, Graphics.HCENTER | Graphics.BASELINE);
  }

  public void keyRepeated(int code) {
    int action = getGameAction(code);
    // Held arrow keys repeat only cursor movement. Picking up and dropping need a separate press.
    if (action != Canvas.RIGHT && action != Canvas.LEFT && action != Canvas.UP && action != Canvas.DOWN) {
      return;
    }
    if (action == Canvas.RIGHT) {
      if (cursorColumn < 6) {
        cursorColumn++;
      }
      // The reserve takes columns 1 and 2 of the top row. Moving right from it skips to the first
      // foundation, and moving left from it skips to the stock.
      if (cursorRow == TOP_ROW && cursorColumn == 2) {
        cursorColumn = 3;
      }
    } else if (action == Canvas.LEFT) {
      if (cursorColumn > 0) {
        cursorColumn--;
      }
      if (cursorRow == TOP_ROW && cursorColumn == 1) {
        cursorColumn = 0;
      }
    } else if (action == Canvas.DOWN) {
      if (cursorRow > 0) {
        cursorRow--;
      } else {
        // In the tableau row, DOWN first steps through the face-up run. It stops once the next
        // position would fall below the top card.
        int y = stackCursorY(piles[cursorColumn], stackOffset + 1);
        if (y <= topCardY(piles[cursorColumn])) {
          cursorY = y;
          stackOffset++;
          repaint();
          return;
        }
      }
    } else if (action == Canvas.UP) {
      if (stackOffset > 0) {
        stackOffset--;
        cursorY = stackCursorY(piles[cursorColumn], stackOffset);
        repaint();
        return;
      }
      if (cursorRow < 1) {
        cursorRow++;
      }
    }

    stackOffset = 0;
    // After a column or row change the cursor snaps to the chosen pile.
    Pile pile = piles[pileOrder[cursorColumn + cursorRow * COLS]];
    cursorX = topCardX(pile);
    if (!dragging) {
      if (cursorRow == 0) {
        cursorY = stackCursorY(pile, 0);
      } else {
        cursorY = topCardY(pile);
      }
    } else {
      // While dragging, the cursor sits 1 px right of the top card and one VOFFSET below it in the
      // tableau. Near the screen bottom it moves up by two VOFFSETs so it stays visible.
      cursorY = topCardY(pile);
      cursorX++;
      if (cursorRow == TOP_ROW) {
        cursorY++;
      } else {
        cursorY += VOFFSET;
        if (cursorY > (getHeight() - VOFFSET)) {
          cursorY -= VOFFSET * 2;
        }
      }
    }

    // The drag image follows the cursor at the same offset it had when grabbed. It only moves when
    // no other paint is pending.
    if (dragging) {
      if (state == UNDEFINED) {
        dragX = cursorX - grabOffsetX;
        dragY = cursorY - grabOffsetY;
        state = DRAG;
      }
    }
    repaint();
  }

  /**
   * Handles keys.
   *
   * @param code Invoked key code.
   */
  public void keyPressed(int code) {
    // Either of these codes only raises `exitRequested`; the timer performs the exit once the game
    // is idle.
    if (code == -6 || code == -7) {
      exitRequested = true;
      return;
    }
    if (won) {
      return;
    }
    // While the score is hidden the game is won, and any key deals a new game.
    if (!showScore) {
      newGame();
      return;
    }

    // Jumps the cursor back to the stock.
    if (code == Canvas.KEY_NUM1 && !dragging) {
      cursorX = topCardX(stock);
      cursorY = topCardY(stock);
      cursorColumn = 0;
      cursorRow = TOP_ROW;
      repaint();
      return;
    }

    int action = getGameAction(code);

    // Dropping picks the first pile under the cursor that accepts the whole dragged stack, counted
    // from its bottom card (index 0). If none accepts it, the cards go back to where they came
    // from.
    if (dragging && code == Canvas.KEY_NUM5) {
      for (int i = 0; i < 13; i++)
        if (piles[i].contains(cursorX, cursorY) && canMove(dragSource, piles[i], 0)) {
          if (i <= 6) {
            // On a tableau target, the stack offset is moved to that pile's face-up offset.
            stackOffset = piles[i].topOffset();
          }
          clickSound.init(placeTone, 1);
          clickSound.setGain(volume);
          clickSound.play(1);
          startReturn(piles[i]);
          return;
        }
      startReturn(null);
      return;
    }

    if (action == Canvas.RIGHT || action == Canvas.LEFT || action == Canvas.UP || action == Canvas.DOWN) {
      if (action == Canvas.RIGHT) {
        if (cursorColumn < 6) {
          cursorColumn++;
        }
        if (cursorRow == TOP_ROW && cursorColumn == 2) {
          cursorColumn = 3;
        }
      } else if (action == Canvas.LEFT) {
        if (cursorColumn > 0) {
          cursorColumn--;
        }
        if (cursorRow == TOP_ROW && cursorColumn == 1) {
          cursorColumn = 0;
        }
      } else if (action == Canvas.DOWN) {
        if (cursorRow > 0) {
          cursorRow--;
        } else {
          if (dragging) {
            return;
          }
          int y = stackCursorY(piles[cursorColumn], stackOffset + 1);
          if (y <= topCardY(piles[cursorColumn])) {
            cursorY = y;
            stackOffset++;
            repaint();
            return;
          }
        }
      } else if (action == Canvas.UP) {
        if (cursorRow == 0 && stackOffset > 0) {
          stackOffset--;
          cursorY = stackCursorY(piles[cursorColumn], stackOffset);
          repaint();
          return;
        }

        if (cursorRow < 1) {
          cursorRow++;
        }
      }
    } else {
      // A pick-up is ignored while moves are replaying or autoplaying, or while a paint is
      // pending.
      if (replayDone || replaying) return;
      if (state != UNDEFINED) {
        return;
      }
      if (code != Canvas.KEY_NUM5) {
        return;
      }
      for (int i = 0; i < 13; i++) {
        // -1 means the cursor misses this pile. -2 is acted on only for the stock. Any other value
        // is the index of the card hit.
        int n = piles[i].hitTest(cursorX, cursorY);
        switch (n) {
          case -1:
            continue;
          case -2:
            if (piles[i] == stock) {
              cursorX = topCardX(piles[i]);
              // When recycling is not allowed, the press pays the penalty; otherwise the stock
              // deals or recycles as a recorded move.
              if (!canDrawStock()) {
                drawFromStock();
              } else {
                beginMove(piles[i], null, 0);
              }
              return;
            }
            break;
          default:
            clickSound.init(pickTone, 1);
            clickSound.setGain(volume);
            clickSound.play(1);
            // Pressing a pile with a hidden top card turns it instead of picking it up.
            if (piles[i].isTopHidden()) {
              beginMove(piles[i], null, 0);
              cursorX = topCardX(piles[i]);
              return;
            }
            // Starts a drag from the hit card upward. SELECT makes the next paint lift those cards
            // into `dragImage`.
            selectedPile = piles[i];
            dragging = true;
            grabIndex = n;
            state = SELECT;
            dragPrevX = piles[i].cardX(n);
            dragPrevY = piles[i].cardY(n);

            // The cursor's offset inside the grabbed card, reused so the dragged image keeps its
            // position relative to the cursor.
            grabOffsetX = cursorX - dragPrevX;
            grabOffsetY = cursorY - dragPrevY;
            repaint();
            return;
        }
      }
      return;
    }
    // Same snapping as in `keyRepeated()`.
    stackOffset = 0;
    Pile pile = piles[pileOrder[cursorColumn + cursorRow * COLS]];
    cursorX = topCardX(pile);
    if (!dragging) {
      if (cursorRow == 0) {
        cursorY = stackCursorY(pile, 0);
      } else {
        cursorY = topCardY(pile);
      }
    } else {
      cursorY = topCardY(pile);
      cursorX++;
      if (cursorRow == TOP_ROW) {
        cursorY++;
      } else {
        cursorY += VOFFSET;
        if (cursorY > (getHeight() - VOFFSET)) {
          cursorY -= VOFFSET * 2;
        }
      }
    }

    if (dragging) {
      if (state == UNDEFINED) {
        dragX = cursorX - grabOffsetX;
        dragY = cursorY - grabOffsetY;
        state = DRAG;
      }
    }

    repaint();
  }

  public void keyReleased(int code) {
  }

  private void startReturn(Pile target) {
    // Drag ends here; the cards are put back and any transfer is started on the next paint.
    targetPile = target;
    dragging = false;
    state = TARGET;
    repaint();
  }

  boolean beginMove(Pile source, Pile target, int index) {
    // Replaces any earlier history with this single move. The timer replays it, and autoplay then
    // appends follow-up moves. `moveInProgress` is set here but not cleared by the replay or
    // autoplay steps.
    moveInProgress = true;
    idle = false;
    replayDone = false;
    replaying = true;
    moveCount = 0;
    replayIndex = 0;
    recordMove(source, target, index);
    selectedPile = null;
    return true;
  }

  void recordMove(Pile src, Pile dst, int from) {
    moveHistory[moveCount][0] = src;
    moveHistory[moveCount][1] = dst;
    moveIndexHistory[moveCount] = from;
    moveCount++;
  }

  boolean canMove(Pile src, Pile dst, int from) {
    // The reserve never accepts cards, and a source with a hidden or missing top card cannot move.
    if (src == null || src == dst) {
      return false;
    }
    if (dst == reserve) {
      return false;
    }
    if (src.isEmpty() || src.isTopHidden()) {
      return false;
    }

    switch (dst.type()) {
      case TABLEAU_PILE:
        if (dst.isEmpty()) {
          // An empty column only takes a run starting with a king. A non-empty one needs a face-up
          // top card one rank higher and of the other colour.
          if (rankOf(src.cardAt(from)) == KING) {
            return true;
          }
        } else {
          if (dst.isTopHidden()) {
            return false;
          }
          return isAlternateSuit(dst.topCard(), src.cardAt(from));
        }
        break;
      case FOUNDATION:
        // Only the single top card may go to a foundation.
        if (from != src.size() - 1) {
          return false;
        }

        return canStack(src.topCard(), dst.topCard());
      default:
        return false;
    }
    return false;
  }

  boolean canStack(int card, int target) {
    // -1 is the top of an empty foundation, which accepts only an ace. Otherwise the card must be
    // the same suit and exactly one rank higher.
    if (target == -1) {
      if (rankOf(card) == ACE) {
        return true;
      }
    } else {
      if ((card / 13) == (target / 13)) {
        if (rankOf(card) == (rankOf(target) + 1)) {
          return true;
        }
      }
    }

    return false;
  }

  boolean isAlternateSuit(int buried, int covering) {
    // `buried` must be one rank above `covering` and of the other colour group.
    if (colorOf(buried) == colorOf(covering)) {
      return false;
    }
    if (rankOf(buried) == (rankOf(covering) + 1)) {
      return true;
    }
    return false;
  }

  int rankOf(int card) {
    if (card < 0) {
      return -2;
    }
    // Ranks come from the value modulo 13, and 12 becomes ACE. A negative value (an empty pile's
    // top) gives -2, which matches no real rank.
    int rank = card % 13;
    return (rank == (KING + 1) ? ACE : rank);
  }

  int colorOf(int card) {
    // Suits are value / 13. Suits 0 and 3 form one colour group and suits 1 and 2 the other.
    int suit = card / 13;
    return (suit == 0 || suit == 3 ? 0 : 1);
  }

  /**
   * Schedules painting of the recorded moves.
   */
  void showReplay() {
    // If a paint is pending, nothing happens and the timer tries again on the next tick.
    if (state != UNDEFINED) {
      return;
    }
    state = REPLAY;
    repaint();
  }

  void showAutoPlay() {
    if (state != UNDEFINED) {
      return;
    }
    state = AUTOPLAY;
    repaint();
  }

  boolean allFoundationsFull() {
    for (int i = FOUNDATION_0; i <= FOUNDATION_3; i++) {
      // Besides testing, a full board also hides the score, which triggers the win screen.
      if (piles[i].size() != 13) {
        return false;
      }
    }

    showScore = false;
    return true;
  }

  public void showWin() {
    // Requested from the timer every idle tick while the score is hidden.
    if (state != UNDEFINED) {
      return;
    }
    state = WIN;
    repaint();
  }

  /** Set method for moveInProgress. */
  public void setMoveInProgress(boolean value) {
    moveInProgress = value;
  }

  public boolean getMoveInProgress() {
    return moveInProgress;
  }

  /** Set method for volume. */
  public void setVolume(int volume) {
    this.volume = volume;
  }

  public int getVolume() {
    return volume;
  }

  public void setDrawOne(boolean value) {
    drawOne = value;
  }

  public boolean getDrawOne() {
    return drawOne;
  }

  public byte[] saveState() throws IOException {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bas);
    // Each pile is written as size, first face-up index, then its cards from bottom to top.
    // `loadState()` reads them back in the same order.
    for (int i = 0; i < 13; i++) {
      dos.writeInt(piles[i].size());
      dos.writeInt(piles[i].firstOpen());
      for (int j = 0; j < piles[i].size(); j++) {
        dos.writeInt(piles[i].cardAt(j));
      }
    }
    
    dos.writeInt(piles[RESERVE_PILE].getMarker());
    // loadState reads this slot back into streak, so a restored game keeps its won-games count.
    dos.writeInt(streak);
    dos.writeBoolean(replayDone);
    dos.writeBoolean(replaying);
    dos.writeBoolean(dragging);
    dos.writeBoolean(showScore);
    dos.writeBoolean(moveInProgress);
    dos.writeInt(volume);
    dos.writeBoolean(drawOne);
    dos.writeInt(score);
    dos.flush();
    return bas.toByteArray();
  }

  public void loadState(byte[] state) throws IOException {
    ByteArrayInputStream bas = new ByteArrayInputStream(state);
    DataInputStream dis = new DataInputStream(bas);
    int count;

    // Fields are read in exactly the order `saveState()` wrote them. Fields not stored, such as
    // `stockDrawn` and `won`, keep the values the canvas already holds.
    for (int i = 0; i < 13; i++) {
      count = dis.readInt();
      piles[i].setSize(count);
      piles[i].setFirstOpen(dis.readInt());
      for (int j = 0; j < count; j++) {
        piles[i].setCard(j, dis.readInt());
      }
    }

    piles[RESERVE_PILE].setMarker(dis.readInt());
    streak = dis.readInt();
    replayDone = dis.readBoolean();
    replaying = dis.readBoolean();
    dragging = dis.readBoolean();
    showScore = dis.readBoolean();
    moveInProgress = dis.readBoolean();
    volume = dis.readInt();
    drawOne = dis.readBoolean();
    score = dis.readInt();
  }

}
