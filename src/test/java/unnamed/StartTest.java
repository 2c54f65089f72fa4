/*
 * On first start the 设置 settings form appears before anything else, and confirming it shows the
 * canvas at screen 11.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
  @Test
  public void firstStartShowsSettingsThenMainMenu() throws Exception {
    ChessCanvas canvas = Emulator.start();
    Emulator.waitFor(() -> MainMidlet.display.getCurrent() instanceof Form);
    Form form = (Form) MainMidlet.display.getCurrent();
    assertEquals("设置", form.getTitle());
    canvas.commandAction(new Command("确定", Command.SCREEN, 1), form);
    Emulator.shows(canvas);
    assertEquals(11, Emulator.getInt(canvas, "screenId"));
  }
}
