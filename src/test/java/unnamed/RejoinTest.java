/*
 * Replays a lost connection in the middle of a game and checks that the player can get back into
 * the same game from the home screen. A peer game is started and the first moves are made, then
 * the session's input stream is closed so that the canvas sees the link fail. The player backs out
 * to home, picks the first row, and must find the board as it was and follow the peer's next move.
 * A fresh canvas then loads its resources to show that the game id and its endpoint were saved.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import widget.FocusableSprite;
import widget.SocketEndpoint;

/** 上次游戏: the game connection drops mid-game and the player rejoins from home. */
public class RejoinTest {
  @Test
  public void lastGameRejoinsTheUnfinishedGame() throws Exception {
    // The peer plays the other side. The fire, UP, fire steps below must lead into the game,
    // because the peer waits for "TRN 1" before the test goes on.
    Peer peer = Emulator.startGame();
    ChessCanvas canvas = (ChessCanvas) Emulator.get(MainMidlet.instance, "screen");
    Emulator.fire();
    Emulator.key(Canvas.UP);
    Emulator.fire();
    peer.await("TRN 1");

    // the connection drops: the error dialog over the game list, then home with 上次游戏
    ((java.io.InputStream) Emulator.get(Emulator.get(canvas, "session"), "input")).close();
    // Closing the stream is the only trigger here. The canvas must find the failure itself and
    // open the error dialog, which is menuState 7.
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 7);
    Emulator.press(22);
    Emulator.screen(1);
    Emulator.press(22);
    Emulator.screen(0);
    assertEquals("上次游戏 is shown first", 0, Emulator.getInt(canvas, "rowSel"));
    Emulator.fire();
    Emulator.screen(3);
    FocusableSprite[] pieces = (FocusableSprite[]) Emulator.get(canvas, "pieces");
    assertEquals("the game as it was", 11001, pieces[76].code);
    assertEquals(0, pieces[85].code);
    // Fields are split by \034, the separator that GraphicsUtil.split is tested with. Piece 9 must
    // take code 11012 and the turn must pass to this side before the test goes on.
    peer.send("MOV 0\0349");
    Emulator.waitFor(() -> pieces[9].code == 11012 && Emulator.getInt(canvas, "turnState") == 1);

    // after a restart the game's address and id are read back
    ChessCanvas next = new ChessCanvas();
    // A new canvas keeps no state from the running one, so these values can only come from what
    // loadResources reads back.
    next.loadResources();
    assertEquals(10001, ((Short) Emulator.get(next, "myGameId")).intValue());
    SocketEndpoint ep = (SocketEndpoint) ((Hashtable) Emulator.get(next, "savedGames")).get(new Short((short) 10001));
    assertEquals("socket://127.0.0.1:20001", ep.address);
    peer.close();
  }
}
