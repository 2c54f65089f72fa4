/*
 * Checks the game list parser, the game and room cursors, and the room's table updates by calling
 * the handler methods directly with server messages. One canvas is started once and shared by
 * every test. Before each test it is reset to the list state with a fixed list message, so a test
 * must not depend on the changes another test makes. The room() helper puts the canvas into a
 * room, with a session that only records what is sent.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game list and the room rest on, fed as the server's messages; no server runs. */
public class RoomRulesTest {
  private static ChessCanvas canvas;
  /**
   * After the header, each game is id, name, two numbers and a room count. Each room is id, name,
   * hint, host, port, cost, players and capacity. Game 10001 has three rooms and game 10301 has
   * one, and the field counts must match exactly or the parse goes out of step.
   */
  private static final String[] LIST = { "GML", "4", "2",
      "10001", "中国象棋", "35", "2", "3",
      "1", "新手房", "提示一", "127.0.0.1", "20001", "0", "3", "40",
      "2", "高手房", "提示二", "10.1.2.3", "8080", "5", "40", "40",
      "3", "三号房", "提示三", "127.0.0.1", "20003", "1", "0", "2",
      "10301", "斗地主", "36", "3", "1",
      "1", "新手房", "下载", "127.0.0.1", "20001", "0", "0", "40" };

  @BeforeClass
  public static void started() throws Exception {
    // The sayings and level strings are set so that drawing the list and the room does not meet
    // unset text.
    canvas = Emulator.startAtMainMenu();
    Emulator.set(canvas, "sayings", new String[] { "一句" });
    for (String name : new String[] { "levelTitle", "upgradeValue", "upgradeUnit" }) Emulator.set(canvas, name, "");
  }

  @Before
  public void list() throws Exception {
    Emulator.set(canvas, "menuState", 0);
    // 10301 is the second game in LIST, so the parser should set myGameIdx to 1.
    Emulator.set(canvas, "myGameId", (short) 10301);
    Emulator.call("handleGameList", (Object) LIST);
    // The offset is set after parsing, so that the handler does not overwrite it.
    Emulator.set(canvas, "gameOffset", 1);
    Emulator.set(canvas, "roomIdx", 0);
    Emulator.call("enterState", 1);
  }

  /**
   * Asserts that a dialog is open (menuState 7) and closes it by setting state 0, so that later
   * keys reach the list again. Returns the dialog's text.
   */
  private static String dialog() throws Exception {
    assertEquals(7, Emulator.getInt(canvas, "menuState"));
    Emulator.set(canvas, "menuState", 0);
    return (String) Emulator.get(Emulator.get(canvas, "dialog"), "message");
  }

  @Test
  public void gameListIsParsed() throws Exception {
    assertArrayEquals(new short[] { 10001, 10301 }, (short[]) Emulator.get(canvas, "gameIds"));
    assertArrayEquals(new int[] { 0, 1 }, (int[]) Emulator.get(canvas, "gameIcons"));
    assertEquals("高手房", ((String[][]) Emulator.get(canvas, "roomNames"))[0][1]);
    assertEquals("提示三", ((String[][]) Emulator.get(canvas, "roomHints"))[0][2]);
    assertArrayEquals(new byte[] { 10, 1, 2, 3, 0x1f, (byte) 0x90 }, ((byte[][][]) Emulator.get(canvas, "roomConfigs"))[0][1]);
    assertEquals("5", ((String[][]) Emulator.get(canvas, "roomCosts"))[0][1]);
    assertEquals(40, ((int[][]) Emulator.get(canvas, "roomPlayers"))[0][1]);
    assertEquals(2, ((int[][]) Emulator.get(canvas, "roomCapacity"))[0][2]);
    assertEquals("the saved game is found", 1, Emulator.getInt(canvas, "myGameIdx"));
  }

  @Test
  public void gameListKeys() throws Exception {
    assertEquals(0, Emulator.getInt(canvas, "gameIdx"));
    Emulator.key(Canvas.DOWN);
    assertEquals(1, Emulator.getInt(canvas, "gameIdx"));
    Emulator.fire();
    // The second game, 10301, asks the player to download its program instead of entering.
    assertEquals("请下载该游戏对应的程序", dialog());
    Emulator.key(Canvas.UP);
    assertEquals("the games wrap", 0, Emulator.getInt(canvas, "gameIdx"));
    Emulator.press('3');
    // With gameOffset 1, digit 3 selects game 1 and digit 1 selects game 0.
    assertEquals("digit 3 picks the game in the third row", 1, Emulator.getInt(canvas, "gameIdx"));
    Emulator.press('1');
    assertEquals(0, Emulator.getInt(canvas, "gameIdx"));

    Emulator.key(Canvas.LEFT);
    assertEquals("the first room stops the cursor", 0, Emulator.getInt(canvas, "roomIdx"));
    Emulator.key(Canvas.RIGHT);
    Emulator.key(Canvas.RIGHT);
    Emulator.key(Canvas.RIGHT);
    assertEquals("the last room stops the cursor", 2, Emulator.getInt(canvas, "roomIdx"));
    assertEquals("提示三", ((String[]) Emulator.get(Emulator.get(canvas, "detailText"), "lines"))[0]);
    Emulator.key(Canvas.LEFT);
    Emulator.fire();
    // Room index 1 has 40 of 40 players, so entering it is refused.
    assertEquals("对不起!此房间已满,请选择其他房间进入!", dialog());

    // a digit that jumps to a game with fewer rooms starts at its first room
    Emulator.key(Canvas.RIGHT);
    Emulator.press('3');
    assertEquals(0, Emulator.getInt(canvas, "roomIdx"));
    assertEquals("下载", ((String[]) Emulator.get(Emulator.get(canvas, "detailText"), "lines"))[0]);
    Emulator.press(22);
    assertEquals(0, Emulator.getInt(canvas, "screenId"));
  }

  /**
   * Puts the canvas into a room of the first game with the given number of tables. The player is
   * unseated (seat -1, -1) and the session is a sink that only records the last message sent. The
   * closing "ROM 1" message sizes the board as tables × 2 seats.
   */
  private static void room(int tables) throws Exception {
    Emulator.set(canvas, "role", 2);
    Emulator.set(canvas, "gameIdx", 0);
    Emulator.set(canvas, "roomIdx", 0);
    Emulator.set(canvas, "session", Emulator.sink());
    Emulator.set(canvas, "seatRow", -1);
    Emulator.set(canvas, "seatCol", -1);
    canvas.accountId = "100001";
    Emulator.set(canvas, "avatarSprite", ChessCanvas.getSprite(20501));
    Emulator.set(canvas, "nickname", "我");
    canvas.locationText = "北京";
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "1", Integer.toString(tables), "2" });
  }

  @Test
  public void roomUpdates() throws Exception {
    room(12);
    assertEquals(2, Emulator.getInt(canvas, "screenId"));
    assertTrue((Boolean) Emulator.get(canvas, "selectMode"));
    int[][] board = (int[][]) Emulator.get(canvas, "board");
    assertEquals(12, board.length);
    assertEquals(-1, board[5][1]);

    // "ROM 2" fills table 6 (row 5, since tables count from 1) with its flag 1. Then come two
    // players, each as id, figure, value, seat and flag: 100002 in seat 1 and 100003 in seat 0.
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "2", "6", "1",
        "100002", "13", "40", "1", "1", "100003", "4", "20", "0", "0" });
    assertEquals(100002, board[5][1]);
    assertEquals(100003, board[5][0]);
    assertEquals("an unknown figure is the first", 1, ((int[][]) Emulator.get(canvas, "boardKinds"))[5][1]);
    assertEquals(40, ((int[][]) Emulator.get(canvas, "boardValues"))[5][1]);
    assertEquals(1, ((byte[]) Emulator.get(canvas, "rowFlags"))[5]);

    // "ROM 3" is action, id, figure, value, table and seat. Table 2, seat 1 maps to board[1][1].
    // Action 3 sets the seat's flag, action 2 clears it, and action 1 frees the seat (-1).
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "3", "3", "100004", "5", "30", "2", "1" });
    assertEquals(100004, board[1][1]);
    assertEquals(1, ((int[][]) Emulator.get(canvas, "boardFlags"))[1][1]);
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "3", "2", "100004", "5", "30", "2", "1" });
    assertEquals(0, ((int[][]) Emulator.get(canvas, "boardFlags"))[1][1]);
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "3", "1", "100004", "5", "30", "2", "1" });
    assertEquals(-1, board[1][1]);

    Emulator.set(canvas, "seatRow", 1);
    Emulator.set(canvas, "seatCol", 0);
    // "ROM 4" with 0 refuses the pending seat: the canvas clears seatCol and shows the dialog.
    // With 1 it accepts and opens the seat menu.
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "4", "0" });
    assertEquals(-1, Emulator.getInt(canvas, "seatCol"));
    assertEquals("无法进入该座位，请选择其他位置", dialog());
    Emulator.set(canvas, "seatRow", 1);
    Emulator.set(canvas, "seatCol", 0);
    Emulator.call("handleBoardUpdate", (Object) new String[] { "ROM", "4", "1" });
    assertEquals("the seat menu", 2, Emulator.getInt(canvas, "menuState"));
  }

  @Test
  public void tableCursorAndSeats() throws Exception {
    room(14);
    Emulator.key(Canvas.DOWN);
    // Tables are laid out two per row, so DOWN from table 0 moves to table 2, and three LEFTs from
    // 2 stop at 0.
    assertEquals("down is two tables on", 2, Emulator.getInt(canvas, "cursorRow"));
    Emulator.key(Canvas.LEFT);
    Emulator.key(Canvas.LEFT);
    Emulator.key(Canvas.LEFT);
    assertEquals(0, Emulator.getInt(canvas, "cursorRow"));
    Emulator.press('1');
    Emulator.press('3');
    // Two digits make a 1-based table number: 1 then 3 gives index 12. With 14 tables, 2 then 0
    // names no table, so the cursor stays where it was.
    assertEquals("two digits jump to table 13", 12, Emulator.getInt(canvas, "cursorRow"));
    assertEquals("on its page", 12, Emulator.getInt(canvas, "topRow"));
    Emulator.press('2');
    Emulator.press('0');
    assertEquals("no table 20", 12, Emulator.getInt(canvas, "cursorRow"));
    Emulator.key(Canvas.DOWN);
    Emulator.key(Canvas.DOWN);
    // From 12, the first DOWN would pass the end and stops at 13, the last table. The second DOWN
    // leaves it there.
    assertEquals("the last table stops the cursor", 13, Emulator.getInt(canvas, "cursorRow"));

    int[][] board = (int[][]) Emulator.get(canvas, "board");
    board[13][0] = 100009;
    ((int[][]) Emulator.get(canvas, "boardKinds"))[13][0] = 3;
    Emulator.fire();
    // Seat 0 of table 14 is filled by hand, so the first free seat is seat 1.
    assertEquals("seat mode starts at the first free seat", 1, Emulator.getInt(canvas, "cursorCol"));
    Emulator.fire();
    assertEquals(13, Emulator.getInt(canvas, "seatRow"));
    assertEquals(1, Emulator.getInt(canvas, "seatCol"));
    Object session = Emulator.get(canvas, "session");
    // The sit request carries table 14 (1-based) and seat 1 and ends with \r.
    assertEquals("ROM 4\0342\03414\0341\r", Emulator.get(session, "lastMessage"));
    // Waiting for networkState 0 lets the send finish before the next key is handled.
    Emulator.waitFor(() -> Emulator.getInt(canvas, "networkState") == 0);
    Emulator.key(Canvas.LEFT);
    Emulator.fire();
    assertEquals("an occupied seat opens the seat popup", 5, Emulator.getInt(canvas, "menuState"));
  }
}
