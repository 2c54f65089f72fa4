/*
 * Plays one move and leaves, twice: first with network 1 through the HTTP gateway session, then
 * directly after choosing the third connection option in 设置. moveAndAnswer checks that the session
 * is in mode 1 and moves the red general from 85 up to 76. It then waits for the peer to see the
 * move and answer with black's, and leaves seat and room until the session falls back to mode 0.
 * Between the two rounds the player switches user, changes the setting and logs in again.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import net.HttpSession;

import org.junit.Test;

import widget.FocusableSprite;

/** Both CMWAP modes through the stand-in's gateway: log in, play a move against a CMNET player, leave. */
public class CmwapTest {
  private static ChessCanvas canvas;

  private static void moveAndAnswer(Peer peer, int from, int to, int black, int blackTo) throws Exception {
    FocusableSprite[] pieces = (FocusableSprite[]) Emulator.get(canvas, "pieces");
    HttpSession session = (HttpSession) Emulator.get(canvas, "session");
    // Mode 1 is the state the gateway session enters once a session id has been handed out, as in
    // HttpSessionTest.
    assertEquals("the gateway's session", 1, session.mode);
    // Cleared so that await matches only this round's PCS.
    peer.received.clear();
    Emulator.fire();
    Emulator.key(Canvas.UP);
    Emulator.fire();
    peer.await("PCS 1\0342\034" + from);
    peer.send("MOV " + black + "\034" + blackTo);
    Emulator.waitFor(() -> pieces[blackTo].code == 11008 && pieces[to].code == 11001);

    // 离 开 (confirmed) leaves the seat, the right soft key the room: END, back to the login mode
    Emulator.press(21);
    Emulator.press('2');
    Emulator.press(21);
    Emulator.screen(2);
    Emulator.press(22);
    Emulator.screen(1);
    // Leaving the room sends END, which puts the session back in mode 0.
    Emulator.waitFor(() -> session.mode == 0);
  }

  @Test
  public void playOverBothGatewayModes() throws Exception {
    // Set before startGame so that the login goes through the gateway.
    Emulator.network = 1;
    Peer peer = Emulator.startGame();
    canvas = (ChessCanvas) Emulator.get(MainMidlet.instance, "screen");
    assertTrue("proxied", (Boolean) Emulator.get(Emulator.get(canvas, "session"), "proxied"));
    moveAndAnswer(peer, 85, 76, 4, 13);

    // 切换用户, 设 置 CMWAP(直连), log in again and play again
    Emulator.press(22);
    Emulator.screen(0);
    Emulator.homeMenu(3);
    Emulator.select(2);
    // Index 2 of the form's second item picks the direct connection.
    Form settings = Emulator.form("设置");
    ((ChoiceGroup) settings.get(1)).setSelectedIndex(2, true);
    Emulator.submit(settings);
    Emulator.shows(canvas);
    Emulator.logIn(canvas.accountId, "abcdef");
    assertFalse("direct", (Boolean) Emulator.get(Emulator.get(canvas, "session"), "proxied"));
    peer.send("ROM 4\0343\0341\0341");
    Emulator.play();
    moveAndAnswer(peer, 85, 76, 4, 13);
    peer.close();
  }
}
