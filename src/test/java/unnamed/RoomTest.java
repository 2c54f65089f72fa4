/*
 * Runs a whole room visit against a live peer that sits at table 1, seat 1, before the player logs
 * in. The test walks from the game list into the room and sits in the free seat. It sees the
 * peer's flag change, opens the peer's info card, then leaves the seat, meets a refusal and
 * returns home. Each step waits on a canvas field, because the server's replies arrive while the
 * test is running.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The game list and a Chinese chess room over CMNET, with a second player beside the MIDlet. */
public class RoomTest {
  @Test
  public void enterTheRoomSitSeeTheOtherPlayerAndLeave() throws Exception {
    ChessCanvas canvas = Emulator.startWithStandIn();
    Peer peer = Peer.inRoom("对手", 20001);
    // The peer must be seated before the MIDlet enters, or board[0][1] would still be empty when
    // checked.
    peer.await("ROM 1");
    peer.send("ROM 4\0342\0341\0341");
    peer.await("ROM 4\0341");
    Emulator.logIn(Emulator.register("玩家", "abcdef"), "abcdef");

    // 选择游戏: the list shows the game with its seats and the first room
    Emulator.fire();
    Emulator.screen(1);
    assertEquals("中国象棋", ((String[]) Emulator.get(canvas, "gameNames"))[Emulator.getInt(canvas, "gameIdx")]);
    assertEquals(1, ((int[][]) Emulator.get(canvas, "roomPlayers"))[1][0]);
    // The player count for game 1, room 0, is the peer alone. The keys that follow open and then
    // close menuState 8 before the room is entered.
    Emulator.press(42);
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 8);
    Emulator.press(22);

    // 进入游戏: the room, with the other player already seated at table 1
    Emulator.fire();
    Emulator.screen(2);
    int[][] board = (int[][]) Emulator.get(canvas, "board");
    assertEquals(Integer.parseInt(peer.id), board[0][1]);
    assertEquals(10, Emulator.getInt(canvas, "rank"));

    // fire on the table, fire on the free seat: seated, the seat menu opens
    Emulator.fire();
    Emulator.fire();
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 2);
    assertEquals(Integer.parseInt(canvas.accountId), board[0][0]);
    // The peer receives the sit message. It must end with table 1 and seat 0, which matches
    // board[0][0].
    assertTrue(peer.await("ROM 3\0342\034" + canvas.accountId).endsWith("\0341\0340"));
    Emulator.press(22);

    // the other player agrees: shown live
    peer.send("ROM 4\0343\0341\0341");
    // The peer's "ROM 4" sets the flag of its own seat, board[0][1], on the player's screen.
    Emulator.waitFor(() -> ((int[][]) Emulator.get(canvas, "boardFlags"))[0][1] == 1);

    // 查看信息 on the other seat shows the card
    Emulator.key(Canvas.RIGHT);
    Emulator.fire();
    assertEquals(5, Emulator.getInt(canvas, "menuState"));
    Emulator.fire();
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 10);
    Vector[] items = (Vector[]) Emulator.get(Emulator.get(canvas, "infoTabs"), "items");
    assertEquals("TQ号：" + peer.id, items[0].elementAt(0));
    assertEquals("胜：0", items[1].elementAt(0));
    Emulator.press(22);

    // 离开座位 from the seated menu: the seat is free again for everyone
    Emulator.press(21);
    assertEquals(2, Emulator.getInt(canvas, "menuState"));
    Emulator.press('2');
    // Leaving sends action 1 with the player's id. The seat is empty only after the update comes
    // back, which is why the test waits.
    peer.await("ROM 3\0341\034" + canvas.accountId);
    Emulator.waitFor(() -> board[0][0] == -1);

    // a taken seat, shown free, is refused
    Emulator.set(canvas, "board", new int[][] { { -1, -1 } });
    // With a board that shows every seat as free, firing asks for the peer's seat, and the server
    // refuses it.
    Emulator.fire();
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 7);
    // The real board is put back, so that the later steps and the peer's updates act on the live
    // array.
    Emulator.set(canvas, "board", board);
    assertEquals("无法进入该座位，请选择其他位置", Emulator.get(Emulator.get(canvas, "dialog"), "message"));
    Emulator.press(22);

    // 帮 助 ends the menu that ends in 回主界面
    Emulator.press(21);
    Emulator.press('5');
    assertEquals(11, Emulator.getInt(canvas, "menuState"));
    assertEquals("房间帮助", ((String[]) Emulator.get(Emulator.get(canvas, "messageText"), "lines"))[0]);
    Emulator.press(22);

    // 回主界面 leaves the room
    Emulator.press(21);
    Emulator.press('4');
    Emulator.screen(0);
    assertNull(Emulator.get(canvas, "session"));
    peer.close();
  }
}
