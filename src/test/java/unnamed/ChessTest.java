/*
 * Plays a short game through the real key path, with Peer as black. The pieces are the board's 90
 * points, numbered row by row with nine per row, so the red general at 85 is in row 9, column 4,
 * counted from 0. Each key step moves the focus by one point or by nine. The client must report
 * its own move, wait with turnState 0 and take black's MOV before it may move again.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import widget.FocusableSprite;

/** A game of Chinese chess: the MIDlet plays red against a second player. */
public class ChessTest {
  private static FocusableSprite[] pieces(ChessCanvas canvas) throws Exception {
    return (FocusableSprite[]) Emulator.get(canvas, "pieces");
  }

  @Test
  public void movesReachBothBoardsAndAWrongOneIsRefused() throws Exception {
    Peer peer = Emulator.startGame();
    ChessCanvas canvas = (ChessCanvas) Emulator.get(MainMidlet.instance, "screen");
    FocusableSprite[] pieces = pieces(canvas);
    assertEquals(90, pieces.length);
    assertEquals("the focus starts on the red general", 85, Emulator.getInt(canvas, "selPiece"));
    assertEquals(11001, pieces[85].code);
    assertEquals(11005, pieces[81].code);
    assertTrue(pieces[81].enabled);
    assertTrue("black pieces are drawn too", pieces[0].enabled);
    assertFalse("an empty point is not", pieces[40].enabled);

    // the soldier at row 7, column 1 steps forward
    for (int i = 0; i < 4; i++) Emulator.key(Canvas.LEFT);
    // Four LEFT from 85 reach 81, and three UP then reach 54, the soldier.
    for (int i = 0; i < 3; i++) Emulator.key(Canvas.UP);
    assertEquals(54, Emulator.getInt(canvas, "selPiece"));
    Emulator.fire();
    assertTrue(pieces[54].highlighted);
    Emulator.key(Canvas.UP);
    Emulator.fire();
    Emulator.waitFor(() -> pieces[45].code == 11007 && pieces[54].code == 0);
    // The peer must see a PCS 1 update whose first piece is point 54.
    assertTrue(peer.await("PCS 1\0342\03454").length() > 0);
    Emulator.waitFor(() -> Emulator.getInt(canvas, "turnState") == 0);

    // black answers
    peer.send("MOV 27\03436");
    Emulator.waitFor(() -> pieces[36].code == 11014 && Emulator.getInt(canvas, "turnState") == 1);

    // red tries to put the chariot on its own horse: refused, the mark cleared, the turn back
    for (int i = 0; i < 4; i++) Emulator.key(Canvas.DOWN);
    // From 45, four DOWN reach 81, the chariot; RIGHT then reaches the horse at 82.
    assertEquals(81, Emulator.getInt(canvas, "selPiece"));
    Emulator.fire();
    Emulator.key(Canvas.RIGHT);
    Emulator.fire();
    // The refusal clears the mark and returns the turn without moving either piece.
    Emulator.waitFor(() -> !pieces[81].highlighted && Emulator.getInt(canvas, "turnState") == 1);
    assertEquals(11005, pieces[81].code);
    assertEquals(11004, pieces[82].code);
    peer.close();
  }
}
