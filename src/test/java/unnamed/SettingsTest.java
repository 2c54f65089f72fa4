/*
 * Checks that the settings form stores sound and network choices and that they take effect: sound
 * off stops title music, and the stored network mode is read back. The settings() helper fills the
 * form and confirms it. storedNetwork() reads the saved mode straight from the record store. The
 * form is opened twice, once at startup and once from the main menu, to show that the stored
 * choices fill it.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
  /**
   * Waits for the form to be on screen, sets sound (choice 0 of group 0) and the network index,
   * and confirms with 确定. It returns once the canvas is shown again.
   */
  private static Form settings(ChessCanvas canvas, boolean sound, int network) throws Exception {
    Emulator.waitFor(() -> MainMidlet.display.getCurrent() instanceof Form);
    Form form = (Form) MainMidlet.display.getCurrent();
    ((ChoiceGroup) form.get(0)).setSelectedIndex(0, sound);
    ((ChoiceGroup) form.get(1)).setSelectedIndex(network, true);
    canvas.commandAction(new Command("确定", Command.SCREEN, 1), form);
    Emulator.shows(canvas);
    return form;
  }

  /**
   * The network mode is the first byte of record 9 in store "a". The store must exist (the flag is
   * false), so this only works after the settings have been saved.
   */
  private static int storedNetwork() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("a", false);
    int mode = rs.getRecord(9)[0];
    rs.closeRecordStore();
    return mode;
  }

  @Test
  public void choicesAreStoredAndReadBack() throws Exception {
    ChessCanvas canvas = Emulator.start();
    settings(canvas, false, 2);
    assertFalse(MusicPlayer.isSoundOn());
    assertEquals(2, storedNetwork());
    MusicPlayer music = new MusicPlayer();
    music.playTitleMusic();
    // With sound off, playTitleMusic must not create a player at all.
    assertNull("no music while sound is off", Emulator.get(music, "player"));

    // 设 置 from the main menu shows the stored choices
    Emulator.press(canvas.getKeyCode(Canvas.DOWN));
    Emulator.press(canvas.getKeyCode(Canvas.DOWN));
    Emulator.press(canvas.getKeyCode(Canvas.FIRE));
    Emulator.waitFor(() -> MainMidlet.display.getCurrent() instanceof Form);
    Form form = (Form) MainMidlet.display.getCurrent();
    assertFalse(((ChoiceGroup) form.get(0)).isSelected(0));
    assertEquals(2, ((ChoiceGroup) form.get(1)).getSelectedIndex());
    settings(canvas, true, 1);
    assertTrue(MusicPlayer.isSoundOn());
    assertEquals(1, storedNetwork());
    music.playTitleMusic();
    assertNotNull("music plays while sound is on", Emulator.get(music, "player"));

    // the next start reads the network mode back
    ChessCanvas next = new ChessCanvas();
    next.loadResources();
    // serverType comes from record 9, so a new canvas shows the stored value 1 and not a default.
    assertEquals(1, Emulator.getInt(next, "serverType"));
  }
}
