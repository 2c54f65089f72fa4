/*
 * Walks the in-game menus against Peer. action waits until no send is pending, opens the action
 * menu with key 22 (menuState 4) and picks an item by digit; the digit is the item's place in
 * labels, counted from 1. dialog waits for menuState 7, reads the message and dismisses it with
 * key 22. All steps run in order on one game, so each must leave the board with red to move.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import widget.FocusableSprite;

/** The in-game menus: the server's action menu, the opponent's requests, the left menu. */
public class ChessMenuTest {
  private static ChessCanvas canvas;

  private static String dialog() throws Exception {
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 7);
    String text = (String) Emulator.get(Emulator.get(canvas, "dialog"), "message");
    Emulator.press(22);
    return text;
  }

  private static void action(char digit) throws Exception {
    Emulator.waitFor(() -> Emulator.getInt(canvas, "networkState") == 0);
    Emulator.press(22);
    assertEquals(4, Emulator.getInt(canvas, "menuState"));
    Emulator.press(digit);
  }

  @Test
  public void actionMenuRequestsAndLeftMenu() throws Exception {
    Peer peer = Emulator.startGame();
    canvas = (ChessCanvas) Emulator.get(MainMidlet.instance, "screen");
    FocusableSprite[] pieces = (FocusableSprite[]) Emulator.get(canvas, "pieces");
    // The labels come from the canvas's popup and fix the digit that each action below uses.
    String[] labels = ((widget.PopupMenu) Emulator.get(canvas, "gamePopup")).items;
    assertArrayEquals(new String[] { "认输", "求和", "悔棋", "玩家", "战况", "聊天" }, labels);

    // 求和, refused by the opponent
    action('2');
    // ASK 1 asks for a draw; the opponent's ASK 2 with 0 is the refusal.
    peer.await("ASK 1\0340");
    peer.send("ASK 2\0340\0340");
    assertEquals("对方拒绝了您的和棋请求", dialog());

    // red moves, black asks to take it back: red agrees in its dialog
    Emulator.fire();
    Emulator.key(Canvas.UP);
    Emulator.fire();
    // The focus starts on the red general at 85, so UP and FIRE move it to 76.
    Emulator.waitFor(() -> pieces[76].code == 11001);
    peer.send("ACT 6");
    Emulator.screen(4);
    Emulator.press(21);
    // Accepting the take-back puts the general back on 85 and empties 76.
    Emulator.waitFor(() -> pieces[85].code == 11001 && pieces[76].code == 0);
    Emulator.waitFor(() -> Emulator.getInt(canvas, "turnState") == 1);

    // 玩家 lists both players; a pick shows that card
    action('4');
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 6);
    // DOWN moves from the first player to the second, the peer, whose card starts with its id.
    Emulator.key(Canvas.DOWN);
    Emulator.fire();
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 10);
    java.util.Vector[] items = (java.util.Vector[]) Emulator.get(Emulator.get(canvas, "infoTabs"), "items");
    assertEquals("TQ号：" + peer.id, items[0].elementAt(0));
    Emulator.press(22);

    // 战况: the score panel, the soft keys go back to the board
    action('5');
    Emulator.screen(15);
    Emulator.press(22);
    assertEquals(3, Emulator.getInt(canvas, "screenId"));

    // left menu: 卡 片 is not in the public test version
    Emulator.press(21);
    Emulator.press('1');
    assertEquals("对不起,公测版不支持此功能", dialog());

    // 求和 from black, accepted: the game ends in a draw
    peer.send("ACT 4");
    Emulator.screen(5);
    Emulator.press(21);
    // resultKind 2 is the draw, shown with 和棋 before notice screen 9.
    Emulator.waitFor(() -> Emulator.getInt(canvas, "resultKind") == 2);
    Emulator.waitFor(() -> ((String) Emulator.get(Emulator.get(canvas, "dialog"), "message")).endsWith("和棋"));
    Emulator.screen(9);
    peer.close();
  }
}
