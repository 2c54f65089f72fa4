/*
 * Checks that leaving from the main menu ends the MIDlet. The first form is cancelled, four DOWN
 * presses leave the cursor held at index 3, and FIRE there clears the canvas's thread and makes
 * MicroEmulator drop the MIDlet's context.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void leaveInTheMainMenuEndsTheMidlet() throws Exception {
    ChessCanvas canvas = Emulator.start();
    // The first screen other than the canvas is the one the cancel command is sent to.
    Emulator.waitFor(() -> MainMidlet.display.getCurrent() != canvas);
    canvas.commandAction(new Command("取消", Command.CANCEL, 1), MainMidlet.display.getCurrent());
    Emulator.shows(canvas);
    for (int i = 0; i < 4; i++) {
      Emulator.press(canvas.getKeyCode(Canvas.DOWN));
    }
    assertEquals("the cursor stops at 离 开", 3, Emulator.getInt(canvas, "selected"));
    Emulator.press(canvas.getKeyCode(Canvas.FIRE));
    assertNull(Emulator.get(canvas, "thread"));
    Emulator.waitFor(() -> MIDletBridge.getMIDletContext(MainMidlet.instance) == null);
  }
}
