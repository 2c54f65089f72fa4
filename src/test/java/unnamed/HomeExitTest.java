/*
 * Logs in a new account, then checks key 22 on home: the first press sets menuState 7, a second
 * press returns it to 0, and 22 followed by FIRE ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HomeExitTest {
  @Test
  public void rightSoftKeyOnHomeAsksFirst() throws Exception {
    ChessCanvas canvas = Emulator.startWithStandIn();
    Emulator.logIn(Emulator.register("离开者", "abcdef"), "abcdef");
    Emulator.press(22);
    assertEquals(7, Emulator.getInt(canvas, "menuState"));
    Emulator.press(22);
    assertEquals("取 消 keeps the MIDlet running", 0, Emulator.getInt(canvas, "menuState"));
    Emulator.press(22);
    Emulator.press(canvas.getKeyCode(Canvas.FIRE));
    // The context lookup gives null only once the MIDlet has been destroyed, so the test passes
    // only if the MIDlet really exited.
    Emulator.waitFor(() -> MIDletBridge.getMIDletContext(MainMidlet.instance) == null);
  }
}
