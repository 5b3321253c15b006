/*
 * Plays the Solitaire MIDlet inside a headless MicroEmulator and checks menus, the deal, cursor
 * moves, drawing, dragging, autoplay, wins and saving against the board's fields. Each test starts
 * a fresh MIDlet with no saved record. Most boards are built as bytes in the layout saveState
 * writes, stored as the "solitairedata" record and loaded through the menu's Continue item. Every
 * input goes through on(), which runs it on the display's serial queue and then polls until the
 * board is idle, so assertions read a settled board.
 */
package com.valnezo.solitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in MicroEmulator, headless: keys and menu commands go in on the event thread,
 * and the emulator paints the board, which carries out the moves.
 */
public class SolitaireTest {
  /**
   * Key 5 takes or drops the card under the cursor and draws from the stock, as the tests below
   * press it.
   */
  private static final int FIVE = Canvas.KEY_NUM5;
  /**
   * Soft key code sent straight to the board's keyPressed; leave() expects it to bring back the
   * menu.
   */
  private static final int SOFT = -6;
  /**
   * Card numbers split as suit = card / 13 into SUITS and rank = card % 13 into RANKS: card 22
   * gives 22 / 13 = 1, 'H', and 22 % 13 = 9, 'J', the jack of hearts, while card 12 is the ace of
   * spades.
   */
  private static final String SUITS = "SHDC";
  private static final String RANKS = "23456789TJQKA";
  /**
   * Headless.main boots the emulator once per JVM; later tests only restart the MIDlet inside it.
   */
  private static boolean emulatorStarted;

  private Solitaire midlet;
  private GameCanvas board;
  /**
   * Device key codes for the four directions, read from the board in start() once it exists.
   */
  private int up;
  private int down;
  private int left;
  private int right;

  @Before
  public void startMidlet() throws Exception {
    restart();
    // Runs after restart, so no test sees a save left by an earlier one.
    deleteStore();
  }

  /** A fresh start of the MIDlet, on the same record store. */
  private void restart() throws Exception {
    if (!emulatorStarted) {
      System.setProperty("java.awt.headless", "true");
      // The system class loader puts the game's classes in this test's runtime package, so the
      // package-private fields of the board, piles and menu can be read here.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Solitaire.class.getName()});
      emulatorStarted = true;
    } else {
      // The running Solitaire is destroyed before initMIDlet(true) starts a new instance; the
      // in-memory record store survives, which the restart test relies on.
      MIDlet old = MIDletBridge.getCurrentMIDlet();
      if (old instanceof Solitaire) {
        old.notifyDestroyed();
      }
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    midlet = (Solitaire) MIDletBridge.getCurrentMIDlet();
    // A null board tells play() that this instance has no board or menu yet.
    board = null;
    waitFor(midlet.canvas);
  }

  // ---- driving the program ----

  private Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  private void waitFor(Displayable screen) throws InterruptedException {
    // Polls up to 250 times 20 ms, about five seconds, then asserts, so a screen that never shows
    // fails the test.
    for (int i = 0; i < 250 && current() != screen; i++) {
      Thread.sleep(20);
    }
    assertSame(screen, current());
  }

  /** Runs r on the event thread, then lets the board finish what it started. */
  private void on(final Runnable r) throws Exception {
    // Two serial passes: the first runs r, the second an empty task queued behind it, so serial
    // work that r started has run too. The loop stops early once the MIDlet has been replaced, as
    // after Exit.
    for (int pass = 0; pass < 2 && MIDletBridge.getCurrentMIDlet() == midlet; pass++) {
      final CountDownLatch done = new CountDownLatch(1);
      final Runnable task = pass == 0 ? r : () -> { };
      Display.getDisplay(midlet).callSerially(() -> {
        try {
          task.run();
        } finally {
          done.countDown();
        }
      });
      assertTrue(done.await(5, TimeUnit.SECONDS));
    }
    for (int i = 0; i < 250; i++) {
      // Settled means the MIDlet is gone, another screen is shown, or board.state is -1 with
      // neither replaying nor replayDone set; otherwise this waits up to about five seconds.
      if (MIDletBridge.getCurrentMIDlet() != midlet || current() != board || (board.state == -1 && !board.replaying && !board.replayDone)) {
        return;
      }
      Thread.sleep(20);
    }
    fail("the board did not settle");
  }

  /**
   * Each key is its own on() call, so every press settles before the next one.
   */
  private void keys(int... codes) throws Exception {
    for (final int code : codes) {
      on(() -> board.keyPressed(code));
    }
  }

  /** A key on the start screen: the menu. */
  private void start() throws Exception {
    // The first key on the start screen builds board and menu, so the board can only be fetched
    // from midlet.gameState after this.
    on(() -> midlet.canvas.keyPressed(FIVE));
    board = midlet.gameState;
    up = board.getKeyCode(Canvas.UP);
    down = board.getKeyCode(Canvas.DOWN);
    left = board.getKeyCode(Canvas.LEFT);
    right = board.getKeyCode(Canvas.RIGHT);
    waitFor(midlet.menu);
  }

  /**
   * Items are found by label, not position, because Continue comes and goes and shifts every later
   * item.
   */
  private void choose(String label) throws Exception {
    final MenuScreen menu = midlet.menu;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getString(i).equals(label)) {
        final int item = i;
        on(() -> {
          // Selecting and then firing SELECT_COMMAND is what an IMPLICIT List does when its item
          // is chosen.
          menu.setSelectedIndex(item, true);
          menu.commandAction(List.SELECT_COMMAND, menu);
        });
        return;
      }
    }
    fail("no menu item " + label);
  }

  /** A soft key on the board: back to the menu once the board is idle. */
  private void leave() throws Exception {
    keys(SOFT);
    waitFor(midlet.menu);
  }

  /** Continues the given saved board from the menu, as a player does. */
  private void play(byte[] state) throws Exception {
    // Replaces any save with the given bytes, builds board and menu if this MIDlet has none, else
    // rebuilds the menu so Continue appears, then picks Continue.
    deleteStore();
    RecordStore store = RecordStore.openRecordStore("solitairedata", true);
    store.addRecord(state, 0, state.length);
    store.closeRecordStore();
    if (board == null) {
      start();
    } else {
      on(() -> midlet.menu.show());
    }
    choose("Continue");
  }

  private static void deleteStore() {
    // Deleting a store that does not exist throws RecordStoreException, which is expected before
    // the first save.
    try {
      RecordStore.deleteRecordStore("solitairedata");
    } catch (RecordStoreException e) {
      // none yet
    }
  }

  private Pile pile(int i) {
    // Piles are indexed 0-6 tableau, 7-10 foundations, 11 stock and 12 reserve, as state() and the
    // tests use them.
    return board.piles[i];
  }

  /** The pile and card that key 5 would take: "pile:card". */
  private String cursor() {
    // The first pile whose hitTest is not -1 wins: "11:-2" is the stock, "2:1" the second card of
    // pile 2.
    for (int i = 0; i < 13; i++) {
      int hit = pile(i).hitTest(board.cursorX, board.cursorY);
      if (hit != -1) {
        return i + ":" + hit;
      }
    }
    return "none";
  }

  /**
   * Writes a pile in the notation state() reads, lower-casing suits below firstOpen: face-down
   * card 31 gives RANKS[5] '7' and SUITS[2] lower-cased, "7d".
   */
  private String cards(int i) {
    StringBuilder s = new StringBuilder();
    for (int j = 0; j < pile(i).size(); j++) {
      int card = pile(i).cardAt(j);
      char suit = SUITS.charAt(card / 13);
      s.append(j == 0 ? "" : " ").append(RANKS.charAt(card % 13))
          .append(j < pile(i).firstOpen() ? Character.toLowerCase(suit) : suit);
    }
    return s.toString();
  }

  // ---- boards in the saveState layout ----

  /**
   * Piles as "index:cards", cards bottom up as rank and suit ("TH" the ten of hearts); a lower-case
   * suit lies face down. The score starts at 0.
   */
  private static byte[] state(boolean drawOne, int streak, String... piles) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Per pile: its size, the number of face-down cards, then each card bottom up. Only the count
    // of lower-case cards is written, so a spec must list them first, below the open ones.
    for (int i = 0; i < 13; i++) {
      String spec = "";
      for (String p : piles) {
        // A later spec for the same index replaces an earlier one; an index with no spec gives an
        // empty pile.
        if (p.startsWith(i + ":")) {
          spec = p.substring(p.indexOf(':') + 1).trim();
        }
      }
      String[] cards = spec.isEmpty() ? new String[0] : spec.split(" ");
      int hidden = 0;
      for (String c : cards) {
        hidden += Character.isLowerCase(c.charAt(1)) ? 1 : 0;
      }
      out.writeInt(cards.length);
      out.writeInt(hidden);
      for (String c : cards) {
        // "TH" gives suit 1 times 13 plus rank 8, card 21.
        out.writeInt(SUITS.indexOf(Character.toUpperCase(c.charAt(1))) * 13 + RANKS.indexOf(c.charAt(0)));
      }
    }
    out.writeInt(0);         // reserve marker
    out.writeInt(streak);    // won games
    out.writeBoolean(false); // replayDone
    out.writeBoolean(false); // replaying
    out.writeBoolean(false); // dragging
    out.writeBoolean(true);  // showScore
    out.writeBoolean(false); // moveInProgress
    out.writeInt(128);       // volume
    out.writeBoolean(drawOne);
    out.writeInt(0);         // score
    return bytes.toByteArray();
  }

  private static byte[] state(String... piles) throws Exception {
    // Draw one, no games won.
    return state(true, 0, piles);
  }

  /** A foundation of the suit from the ace up. */
  private static String suit(char suit, int count) {
    // suit('S', 3) gives "AS 2S 3S"; count 13 runs up to the king.
    String s = "A" + suit;
    for (int i = 0; i < count - 1; i++) {
      s += " " + RANKS.charAt(i) + suit;
    }
    return s;
  }

  // ---- playing ----

  @Test
  public void startScreenThenMenu() throws Exception {
    assertSame(midlet.canvas, current());
    start();
    // With no save, Continue is left out and New game comes first.
    assertEquals("New game", midlet.menu.getString(0)); // no saved game: no Continue
  }

  @Test
  public void newGameDeals() throws Exception {
    start();
    choose("New game");
    assertSame(board, current());
    // Tableau pile i holds i + 1 cards with i face down, leaving 52 - 28 = 24 in the stock.
    for (int i = 0; i < 7; i++) {
      assertEquals(i + 1, pile(i).size());
      assertEquals(i, pile(i).firstOpen());
    }
    assertEquals(24, pile(11).size());
    assertTrue(pile(11).isTopHidden());
    assertEquals(-52, board.score);
    assertEquals("11:-2", cursor());
  }

  @Test
  public void cursorMovesBetweenPilesAndWalksARun() throws Exception {
    play(state("2:9S 8H 7S", "12:5D"));
    // Right from the reserve passes the empty top-row column and lands on the first foundation,
    // empty, hence -2.
    keys(right);
    assertEquals("12:0", cursor());
    keys(right);
    assertEquals("7:-2", cursor());
    keys(left);
    assertEquals("12:0", cursor());
    // Entering pile 2 from the side lands on its lowest open card; down then walks the run card by
    // card.
    keys(left, down, right, right);
    assertEquals("2:0", cursor());
    keys(down, down);
    assertEquals("2:2", cursor());
    keys(up);
    assertEquals("2:1", cursor());
    on(() -> board.keyRepeated(up)); // UP held
    assertEquals("2:0", cursor());
    // The '1' key takes the cursor back to the stock.
    keys('1');
    assertEquals("11:-2", cursor());
  }

  @Test
  public void stockDrawsThenBuysAPassAndTakesTheReserveBack() throws Exception {
    play(state("11:9d 8d"));
    keys(FIVE);
    assertEquals("8D", cards(12));
    keys(FIVE);
    assertEquals("8D 9D", cards(12));
    assertEquals(0, pile(11).size());
    keys(FIVE); // draw one has one pass: this buys another
    // The score starts at 0 in state(), so -75 is the whole charge; the reserve keeps its cards
    // until the next press.
    assertEquals(-75, board.score);
    assertEquals(2, pile(12).size());
    keys(FIVE);
    // Turned back face down in their first order.
    assertEquals("9d 8d", cards(11));
    assertEquals(0, pile(12).size());
  }

  @Test
  public void dragDropsOnAPileThatTakesItElseReturns() throws Exception {
    play(state("0:4c 8H 7S", "1:9S"));
    // Down lands on 8H, so key 5 lifts the run 8H 7S.
    keys(down, FIVE);
    assertTrue(board.dragging);
    keys(right, FIVE);
    assertEquals("9S 8H 7S", cards(1));
    assertEquals("4C", cards(0)); // turned by itself after the move
    // 4C cannot go on 7S, so the drop fails and the card goes back.
    keys('1', down, FIVE, right, FIVE);
    assertFalse(board.dragging);
    assertEquals("4C", cards(0));
    assertEquals("9S 8H 7S", cards(1));
  }

  @Test
  public void keyFiveTurnsAFaceDownTop() throws Exception {
    play(state("0:5c 9s"));
    keys(down, FIVE);
    // Only the top card turns; the card under it stays face down.
    assertEquals("5c 9S", cards(0));
  }

  @Test
  public void autoplaySendsCardsUpAfterAMove() throws Exception {
    play(state("0:2S", "1:2H", "2:4S", "3:3H", "7:AS", "8:AH", "9:AD", "10:AC"));
    // 3H is lifted from pile 3 and dropped on 4S; afterwards 2S, 2H and that 3H go up by
    // themselves.
    keys(down, right, right, right, FIVE, left, FIVE);
    assertEquals("AS 2S", cards(7));
    assertEquals("AH 2H 3H", cards(8));
    assertEquals("4S", cards(2));
    assertEquals(15, board.score);
  }

  @Test
  public void winShowsScoreThenDealsAndThirdWinLocks() throws Exception {
    for (int won = 0; won < 3; won++) {
      int streak = 0;
      if (board != null) {
        leave();
        byte[] saved = board.saveState();
        // After the streak come five booleans, an int, a boolean and an int, 14 bytes, so its own
        // four bytes start 18 from the end.
        streak = ByteBuffer.wrap(saved).getInt(saved.length - 18);
      }
      play(state(true, streak, "0:Kc", "7:" + suit('S', 13), "8:" + suit('H', 13), "9:" + suit('D', 13),
          "10:" + suit('C', 12)));
      // Turning the face-down king lets it go up and complete the last suit.
      keys(down, FIVE);
      assertEquals(13, pile(10).size());
      assertFalse(board.showScore); // the win screen
      assertEquals(5, board.score);
      keys(FIVE);
      assertTrue(board.showScore);
      assertEquals(24, pile(11).size());
    }
    int[] dealt = {pile(0).topCard(), pile(11).size()};
    // After the third win key 5 deals nothing and moves nothing.
    keys(FIVE, down, FIVE);
    assertEquals(dealt[0], pile(0).topCard());
    assertEquals(dealt[1], pile(11).size());
    leave(); // the soft keys still work
  }

  @Test
  public void softKeySavesAndReturnsToMenu() throws Exception {
    start();
    choose("New game");
    leave();
    // Leaving the board saves it, so Continue appears.
    assertTrue(midlet.hasSavedGame());
    assertEquals("Continue", midlet.menu.getString(0));
  }

  @Test
  public void continueRestoresTheBoardAlsoAfterARestart() throws Exception {
    start();
    // The item reads "Draw one" while draw one is on, so choosing it turns on draw three, which
    // survives the restart.
    choose("Draw one");
    choose("New game");
    keys(FIVE);
    leave();
    byte[] saved = board.saveState();
    restart();
    start();
    choose("Continue");
    assertSame(board, current());
    assertArrayEquals(saved, board.saveState());
    assertFalse(board.getDrawOne());

    // A three-byte record cannot be read, so the menu shows an error alert.
    play(new byte[] {1, 2, 3});
    assertTrue(current() instanceof Alert);
    RecordStore.deleteRecordStore("solitairedata"); // throws while the failed load holds it open
  }

  @Test
  public void drawModeAndSoundItemsChangeTheBoard() throws Exception {
    start();
    choose("Draw one");
    // No save means no Continue: the draw item sits at 1 and sound at 2.
    assertEquals("Draw three", midlet.menu.getString(1));
    choose("Sound on");
    assertEquals("Sound off", midlet.menu.getString(2));
    assertEquals(0, board.getVolume());
    choose("New game");
    keys(FIVE);
    // Draw three takes three of the 24.
    assertEquals(21, pile(11).size());
  }

  @Test
  public void exitAndPauseSave() throws Exception {
    start();
    choose("New game");
    // Pausing saves; the store is then deleted so that Exit's own save is checked apart.
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    assertTrue(midlet.hasSavedGame());
    leave();
    deleteStore();
    choose("Exit");
    assertTrue(midlet.hasSavedGame());
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    restart();
    start();
    assertEquals("Continue", midlet.menu.getString(0));
  }

  // ---- the rules ----

  @Test
  public void canMoveRules() throws Exception {
    play(state("0:9S", "1:8H", "2:8C", "3:KD", "5:7d", "6:3H 2S", "7:AS", "12:AD"));
    assertTrue(board.canMove(pile(1), pile(0), 0));   // red eight on black nine
    assertFalse(board.canMove(pile(2), pile(0), 0));  // same colour
    assertFalse(board.canMove(pile(0), pile(1), 0));  // one rank up
    assertFalse(board.canMove(pile(1), pile(5), 0));  // onto a face-down top
    assertTrue(board.canMove(pile(3), pile(4), 0));   // king onto an empty pile
    assertFalse(board.canMove(pile(1), pile(4), 0));
    assertTrue(board.canMove(pile(6), pile(7), 1));   // same suit one up
    assertFalse(board.canMove(pile(6), pile(7), 0));  // only the top card
    assertTrue(board.canMove(pile(12), pile(8), 0));  // ace on an empty foundation
    assertFalse(board.canMove(pile(1), pile(8), 0));
    assertFalse(board.canMove(pile(1), pile(12), 0)); // never onto the reserve
    assertFalse(board.canMove(pile(1), pile(11), 0)); // nor the stock
    // Card 12, the ace of spades, ranks -1, just below the two.
    assertEquals(-1, board.rankOf(12));               // the ace lies below the two
    assertTrue(board.rankOf(12) < board.rankOf(0));
  }

  @Test
  public void drawThreeCapsTheCountAndAllowsThreePasses() throws Exception {
    play(state(false, 0, "11:2d 3d 4d 5d"));
    keys(FIVE);
    assertEquals("5D 4D 3D", cards(12));
    // Passes 2 and 3 each take three presses: the reserve goes back, then three cards, then the
    // last one.
    keys(FIVE); // one left: one drawn
    assertEquals(4, pile(12).size());
    for (int pass = 2; pass <= 3; pass++) {
      keys(FIVE, FIVE, FIVE);
      assertEquals(0, pile(11).size());
    }
    assertEquals(0, board.score);
    keys(FIVE);
    // Three passes are free in draw three; the fourth costs 25.
    assertEquals(-25, board.score);
  }

  @Test
  public void autoplayTakesOnlyTheRanksJustAboveTheLowestFoundation() throws Exception {
    play(state("0:4S", "1:9D", "2:TC", "7:AS 2S 3S", "8:AH", "9:AD", "10:AC"));
    keys(down, right, FIVE, right, FIVE);
    // 4S stays although spades stand at the three, because the other foundations hold only aces.
    assertEquals("TC 9D", cards(2));
    assertEquals("4S", cards(0));
  }
}
