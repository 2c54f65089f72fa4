/*
 * Plays three ways of losing against Peer. Each one ends in the result dialog, the "ROM 6\0341"
 * report and a notice screen. noticeThenNextGame dismisses that notice before the peer starts the
 * next game with "ROM 4". The peer's received lines are cleared there, so each await matches only
 * lines sent after the new game began.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** How a game ends: resign, a clock at zero, leaving; the result, the notice and the next game. */
public class ChessEndTest {
  private static ChessCanvas canvas;

  private static void noticeThenNextGame(Peer peer) throws Exception {
    Emulator.screen(9);
    Emulator.press(21);
    Emulator.screen(2);
    peer.received.clear();
    peer.send("ROM 4\0343\0341\0341");
    Emulator.screen(3);
    Emulator.waitFor(() -> Emulator.getInt(canvas, "turnState") == 1);
  }

  @Test
  public void resignTimeoutAndLeaving() throws Exception {
    Peer peer = Emulator.startGame();
    canvas = (ChessCanvas) Emulator.get(MainMidlet.instance, "screen");
    String me = canvas.accountId;

    // 认输 asks first, then the game is lost: the animation, the result dialog, the notice
    Emulator.press(22);
    Emulator.press('1');
    assertEquals(7, Emulator.getInt(canvas, "menuState"));
    // Key 21 confirms the dialog that 认输 opened.
    Emulator.press(21);
    Emulator.waitFor(() -> Emulator.getInt(canvas, "resultKind") == 0);
    assertEquals(16, Emulator.getInt(canvas, "screenId"));
    assertTrue(((String) Emulator.get(Emulator.get(canvas, "dialog"), "message")).endsWith("您输了"));
    peer.await("ROM 6\0341");
    Emulator.press(22);
    assertTrue("the soft keys wait for the notice", Emulator.getInt(canvas, "screenId") != 2);
    noticeThenNextGame(peer);
    // The peer asks for this player's INF, and the reply must come back naming the same account.
    peer.send("INF 1\034" + me + "\03410001");
    assertTrue(peer.await("INF 1\034" + me).contains("\0340\0341\0340\034"));

    // red's clock runs out: the client reports it and loses on time
    Emulator.set(canvas, "timeLeft1", 12);
    // timeLeft1 counts tenths of a second, so the 12 set above runs out within about a second.
    Emulator.waitFor(() -> Emulator.getInt(canvas, "resultKind") == 0);
    peer.await("ROM 6\0341");
    noticeThenNextGame(peer);

    // 离 开 asks first, then the seat is left and the game lost
    Emulator.press(21);
    Emulator.press('2');
    assertEquals(7, Emulator.getInt(canvas, "menuState"));
    Emulator.press(21);
    Emulator.screen(2);
    peer.await("ROM 6\0341");
    peer.await("ROM 3\0341\034" + me);
    peer.close();
  }
}
