/*
 * Tests ChessCanvas's message handlers directly, by reflection, on a canvas left at the main menu,
 * with an offscreen 176 by 205 board to draw on. draw wraps its fields into a PCS message for
 * handlePieces. grid rebuilds the same six-point layout before every test, starts a game on it,
 * and puts the focus on piece 0 with red to move. Each test then feeds further PCS, BRD, NTE, ROM,
 * RES or SCR messages and reads the canvas's fields.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import widget.FocusableSprite;
import widget.FrameSprite;

/** The rules the game screen rests on, fed as the server's messages; no server runs here. */
public class ChessRulesTest {
  private static ChessCanvas canvas;

  @BeforeClass
  public static void started() throws Exception {
    canvas = Emulator.startAtMainMenu();
    // The handlers draw on boardGfx, so the image and its graphics must be set before any message.
    Emulator.set(canvas, "boardImage", Image.createImage(176, 205));
    Emulator.set(canvas, "boardGfx", ((Image) Emulator.get(canvas, "boardImage")).getGraphics());
  }

  /**
   * Builds {"PCS", fields...} and passes it as one Object, so reflection does not spread the array
   * into separate arguments.
   */
  private static void draw(String... fields) throws Exception {
    String[] m = new String[fields.length + 1];
    m[0] = "PCS";
    System.arraycopy(fields, 0, m, 1, fields.length);
    Emulator.call("handlePieces", (Object) m);
  }

  private static FocusableSprite[] pieces() throws Exception {
    return (FocusableSprite[]) Emulator.get(canvas, "pieces");
  }

  /** A 2 x 3 grid of kind-3 points at (10 + 20 col, 30 + 20 row); 0, 2 and 4 hold a piece. */
  @Before
  public void grid() throws Exception {
    draw("0", "6");
    // Command 3 lays out the points, as the class comment gives them.
    draw("3", "1", "1", "0", "5", "10", "30", "50", "0", "20", "20");
    // Command 2 takes a first and a last index, then attribute-value pairs: here all six pieces
    // get kind 3 (attribute 6) and are disabled (attribute 8 = 0).
    draw("2", "0", "5", "6", "3", "8", "0");
    // Command 1 takes a count and then, for each piece, its index, its number of pairs and the
    // pairs. Attribute 1 is the code, so pieces 0, 2 and 4 get 20501 to 20503 and are enabled.
    draw("1", "3", "0", "2", "1", "20501", "8", "1", "2", "2", "1", "20502", "8", "1", "4", "2", "1", "20503", "8", "1");
    Emulator.set(canvas, "seatRow", 0);
    Emulator.set(canvas, "board", new int[1][2]);
    Emulator.set(canvas, "rowFlags", new byte[1]);
    Emulator.set(canvas, "joinPending", false);
    // ROM 5 starts the game: it clears the seats and sets the clocks from 600 seconds, shown as
    // 10:00 and kept as 6000 tenths.
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "5", "0", "0", "600" });
    // NTE 2 0 puts the focus on piece 0.
    Emulator.call("handleSelection", (Object) new String[] { "NTE", "2", "0" });
    Emulator.set(canvas, "turnState", 1);
    Emulator.set(canvas, "menuState", 0);
    Emulator.set(canvas, "markedPiece", -1);
  }

  @Test
  public void pieceCommands() throws Exception {
    FocusableSprite[] p = pieces();
    // Point 2 is in row 0, column 2, so x = 10 + 20 * 2 = 50; point 5 is in row 1, so y = 30 + 20
    // = 50.
    assertEquals(50, p[2].posX);
    assertEquals(50, p[5].posY);
    assertEquals("the layout numbers rows and columns from 1", 2, p[4].gridRow);
    assertEquals(2, p[4].gridCol);
    assertEquals(20502, p[2].code);
    assertSame(ChessCanvas.getSprite(20502), p[2].sprite);
    assertFalse(p[1].enabled);

    // One piece, index 1, with seven pairs. Attribute 2 packs x and y as 123045 (x 123, y 45); 4
    // is blink, 5 highlight, 6 kind, 7 packs row and column as 305, and 8 is enabled.
    draw("1", "1", "1", "7", "2", "123045", "3", "9", "4", "2", "5", "1", "6", "2", "7", "305", "8", "1");
    assertEquals(123, p[1].posX);
    assertEquals(45, p[1].posY);
    assertEquals(2, p[1].blink);
    assertTrue(p[1].highlighted);
    assertEquals("attribute 3 is skipped with its value", 2, p[1].kind);
    assertEquals(3, p[1].gridRow);
    assertEquals(5, p[1].gridCol);

    // The range 3 to 5 gets highlight 1 and blink 3; piece 2 lies outside it.
    draw("2", "3", "5", "5", "1", "4", "3");
    assertTrue(p[3].highlighted && p[5].highlighted && !p[2].highlighted);
    assertEquals(3, p[4].blink);

    // insert at 0 shifts the enabled pieces up to the first free one; remove shifts kind 2 down
    draw("2", "0", "5", "6", "2", "8", "0");
    draw("2", "0", "1", "8", "1", "1", "20501");
    // Before the insert, pieces 0 and 1 hold 20501 and piece 2 is the first disabled one. After
    // it, the new 20505 is at 0 and the two 20501 pieces sit at 1 and 2.
    draw("4", "0", "0", "20505");
    assertEquals(20505, p[0].code);
    assertEquals(20501, p[1].code);
    assertEquals(20501, p[2].code);
    assertTrue(p[2].enabled);
    // After the remove, 20505 is gone, the two 20501 pieces are back at 0 and 1, and piece 2 is
    // disabled again.
    draw("5", "1", "0");
    assertEquals(20501, p[0].code);
    assertTrue(p[1].enabled);
    assertFalse(p[2].enabled);
  }

  @Test
  public void boardBackgroundAndNotes() throws Exception {
    // The last two fields of BRD 1 become the board's origin.
    Emulator.call("drawBoard", (Object) new String[] { "BRD", "1", "11102", "7", "9" });
    assertEquals(7, Emulator.getInt(canvas, "boardX"));
    assertEquals(9, Emulator.getInt(canvas, "boardY"));
    Emulator.call("drawBoard", (Object) new String[] { "BRD", "6", "10001" });
    // Reads one pixel of the offscreen board that BRD 6 painted.
    int[] pixel = new int[1];
    ((Image) Emulator.get(canvas, "boardImage")).getRGB(pixel, 0, 1, 17, 100, 1, 1);
    assertEquals("the Chinese chess board's ground", 16312496, pixel[0] & 0xffffff);

    // NTE 1 switches allowMove, 1 off and 0 on; NTE 2 sets the focus, and NTE 0 clears it to -1.
    Emulator.call("handleSelection", (Object) new String[] { "NTE", "1", "1" });
    assertFalse((Boolean) Emulator.get(canvas, "allowMove"));
    Emulator.call("handleSelection", (Object) new String[] { "NTE", "1", "0" });
    assertTrue((Boolean) Emulator.get(canvas, "allowMove"));
    Emulator.call("handleSelection", (Object) new String[] { "NTE", "2", "4" });
    assertEquals(4, Emulator.getInt(canvas, "selPiece"));
    Emulator.call("handleSelection", (Object) new String[] { "NTE", "0" });
    assertEquals(-1, Emulator.getInt(canvas, "selPiece"));
  }

  @Test
  public void focusMovesAndThePair() throws Exception {
    // With allowMove off, the focus visits only the enabled pieces 0, 2 and 4.
    Emulator.call("handleSelection", (Object) new String[] { "NTE", "1", "1" });
    Emulator.key(Canvas.RIGHT);
    assertEquals("empty points are passed over", 2, Emulator.getInt(canvas, "selPiece"));
    Emulator.key(Canvas.RIGHT);
    assertEquals("the row wraps", 0, Emulator.getInt(canvas, "selPiece"));
    Emulator.key(Canvas.DOWN);
    assertEquals("down finds the row's piece", 4, Emulator.getInt(canvas, "selPiece"));
    Emulator.key(Canvas.UP);
    assertEquals(0, Emulator.getInt(canvas, "selPiece"));

    // FIRE on the focused piece marks and highlights it when nothing is marked yet.
    Emulator.fire();
    assertEquals(0, Emulator.getInt(canvas, "markedPiece"));
    assertTrue(pieces()[0].highlighted);
    Emulator.fire();
    assertEquals("a second pick of the same piece unmarks it", -1, Emulator.getInt(canvas, "markedPiece"));
    assertFalse(pieces()[0].highlighted);

    Emulator.set(canvas, "session", Emulator.sink());
    Emulator.call("handleSelection", (Object) new String[] { "NTE", "1", "0" });
    // With allowMove on, a marked piece plus an empty target make a move: FIRE sends "MOV
    // from\034to" and sets turnState to -1 until the server answers.
    Emulator.fire();
    Emulator.key(Canvas.RIGHT);
    assertEquals("allowMove reaches empty points", 1, Emulator.getInt(canvas, "selPiece"));
    Emulator.fire();
    assertEquals("MOV 0\0341\r", Emulator.get(Emulator.get(canvas, "session"), "lastMessage"));
    assertEquals(-1, Emulator.getInt(canvas, "turnState"));
  }

  @Test
  public void clocksRunForTheSideToMove() throws Exception {
    // The sink session catches the timeout report, and screenId is set to the game screen for the
    // clock check.
    Emulator.set(canvas, "session", Emulator.sink());
    Emulator.set(canvas, "screenId", 3);
    // Times are in tenths of a second: 25 runs down, and 20 shows as 00:02.
    Emulator.set(canvas, "timeLeft1", 25);
    Emulator.waitFor(() -> Emulator.getInt(canvas, "timeLeft1") <= 20);
    assertEquals("00:02", Emulator.get(canvas, "timeText1"));
    // With turnState 1 only red's clock runs; black's stays at 6000.
    assertEquals(6000, Emulator.getInt(canvas, "timeLeft2"));
    Emulator.waitFor(() -> Emulator.getInt(canvas, "turnState") == -1);
    // At zero the client reports TMO 0 and waits with turnState -1.
    assertEquals("TMO 0\r", Emulator.get(Emulator.get(canvas, "session"), "lastMessage"));
    Emulator.set(canvas, "turnState", 0);
    Emulator.waitFor(() -> Emulator.getInt(canvas, "timeLeft2") < 5990);
    // Set back to -1 so that neither clock keeps running into the next test.
    Emulator.set(canvas, "turnState", -1);
  }

  @Test
  public void startResultAndNotice() throws Exception {
    // pieceGrid follows the layout: 2 rows of 3.
    assertEquals(2, ((int[][]) Emulator.get(canvas, "pieceGrid")).length);
    assertEquals(3, ((int[][]) Emulator.get(canvas, "pieceGrid"))[0].length);
    assertEquals("the start clears the room's seats", -1, ((int[][]) Emulator.get(canvas, "board"))[0][0]);
    assertEquals("10:00", Emulator.get(canvas, "timeText2"));

    // the first start of a game entered from the list keeps it for 上次游戏
    Emulator.call("handleGameList", (Object) new String[] { "GML", "4", "1", "10001", "中国象棋", "35", "2", "1",
        "1", "新手房", "提示", "127.0.0.1", "20001", "0", "1", "40" });
    Emulator.set(canvas, "gameIdx", 0);
    Emulator.set(canvas, "roomIdx", 0);
    // joinPending and role 2 make this ROM 5 the first start from the list, which stores the game
    // in record store "b" as a ten-byte record.
    Emulator.set(canvas, "joinPending", true);
    Emulator.set(canvas, "role", 2);
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "5", "0", "0", "600" });
    assertEquals(0, Emulator.getInt(canvas, "myGameIdx"));
    RecordStore rs = RecordStore.openRecordStore("b", false);
    assertEquals(10, rs.getRecord(1).length);
    rs.closeRecordStore();

    // ROM 6 with 1 shows screen 19 and uses avatarSprite, which is set here from a loaded sprite.
    Emulator.set(canvas, "avatarSprite", (FrameSprite) ChessCanvas.getSprite(20501));
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "6", "1" });
    assertEquals(19, Emulator.getInt(canvas, "screenId"));
    Emulator.set(canvas, "turnState", -1);
    // RES 1 with turnState -1 hands the turn back and opens the result dialog (menuState 7).
    Emulator.call("showResult", (Object) new String[] { "RES", "1", "本局结束", "您赢了" });
    assertEquals("a won result gives the turn back", 1, Emulator.getInt(canvas, "turnState"));
    assertEquals(7, Emulator.getInt(canvas, "menuState"));
    // ROM 6 with 0 goes to screen 16, and ROM 7 goes to notice screen 9.
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "6", "0" });
    assertEquals(16, Emulator.getInt(canvas, "screenId"));
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "7", "再来一局" });
    assertEquals(9, Emulator.getInt(canvas, "screenId"));

    // the score panel shows before all its four slots are filled
    canvas.onMessage(new String[] { "SCR", "0", "本局", "0", "已走1步", "1" });
    // Only slots 0 and 1 are filled, and paint must cope with the two empty ones.
    canvas.onMessage(new String[] { "SCR", "1" });
    assertEquals(15, Emulator.getInt(canvas, "screenId"));
    ScrollPanel.paint(Image.createImage(176, 205).getGraphics());

    // a result outside a game sends the player back to the room's tables
    Emulator.set(canvas, "role", 1);
    Emulator.set(canvas, "selectMode", false);
    // RES 0 while role is 1 and not selecting puts the player back at role 2 in select mode.
    Emulator.call("showResult", (Object) new String[] { "RES", "0", "提 示", "x" });
    assertEquals(2, Emulator.getInt(canvas, "role"));
    assertTrue((Boolean) Emulator.get(canvas, "selectMode"));
  }
}
