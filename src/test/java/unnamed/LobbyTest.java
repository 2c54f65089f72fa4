/*
 * Runs the lobby jobs end to end against stubs/platform.py. One account is registered and logged
 * in once, and every test starts from home and must leave that account able to log in again with
 * the password held in the canvas. Forms are filled and submitted through Emulator. Results are
 * read from the canvas's fields, the dialog panel, record store "a" and the proxy session's last
 * message. relogIn goes through the home menu and the main menu, so it also checks that the server
 * kept each change.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The lobby jobs over CMNET against the stand-in, each from home with a registered account. */
public class LobbyTest {
  /**
   * Shared by all tests: one canvas and the account id registered in account().
   */
  private static ChessCanvas canvas;
  private static String id;

  @BeforeClass
  public static void account() throws Exception {
    canvas = Emulator.startWithStandIn();
    id = Emulator.register("棋手", "abcdef");
    Emulator.logIn(id, "abcdef");
  }

  @Before
  public void home() throws Exception {
    // Clears any popup or dialog a failed test left open before waiting for home.
    Emulator.set(canvas, "menuState", 0);
    Emulator.screen(0);
  }

  private static void dialogSays(String text) throws Exception {
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 7);
    assertEquals(text, Emulator.get(Emulator.get(canvas, "dialog"), "message"));
    // Key 22 closes the dialog so that the test's next key reaches home.
    Emulator.press(22);
  }

  private static void relogIn(String password) throws Exception {
    // Item 3 of the home menu leads back to the main menu. logIn then uses the form path because
    // screenId is not 13.
    Emulator.homeMenu(3);
    Emulator.logIn(id, password);
  }

  @Test
  public void logInChecksTheVersionThenShowsHome() throws Exception {
    Emulator.homeMenu(3);
    Emulator.select(0);
    Form form = Emulator.form("登陆");
    // The login form already holds the account id from the earlier login.
    assertEquals(id, ((TextField) form.get(0)).getString());
    Emulator.fill(form, null, "wrong!");
    Emulator.submit(form);
    Emulator.shows(canvas);
    dialogSays("TQ号或密码错误");

    Emulator.select(0);
    form = Emulator.form("登陆");
    Emulator.fill(form, null, "abcdef");
    ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
    Emulator.submit(form);
    Emulator.screen(0);
    assertEquals("棋手", Emulator.get(canvas, "nickname"));
    assertEquals("北京", canvas.locationText);
    assertEquals(1, Emulator.getInt(canvas, "level"));
    assertEquals("31", Emulator.get(canvas, "upgradeValue"));
    assertEquals(3, ((String[]) Emulator.get(canvas, "tips")).length);
    assertEquals(3, ((String[]) Emulator.get(canvas, "sayings")).length);
    assertNotNull(Emulator.get(canvas, "scrollText"));
    RecordStore rs = RecordStore.openRecordStore("a", false);
    byte[] stamps = rs.getRecord(1);
    assertArrayEquals(new byte[] { 2, 2, 2 }, new byte[] { stamps[2], stamps[3], stamps[4] });
    rs.closeRecordStore();

    // unticking 保存密码 on the next login form forgets it
    Emulator.homeMenu(3);
    Emulator.select(0);
    form = Emulator.form("登陆");
    assertEquals("abcdef", ((TextField) form.get(1)).getString());
    ((ChoiceGroup) form.get(2)).setSelectedIndex(0, false);
    // MIDP does not call the ItemStateListener for changes made in code, so the listener is called
    // by hand.
    canvas.itemStateChanged(form.get(2));
    assertEquals("", Emulator.get(canvas, "password"));
    rs = RecordStore.openRecordStore("a", false);
    // Record 3 now holds only a two-byte length prefix with no characters, the shape writeUTF
    // gives a zero-length string.
    assertEquals(2, rs.getRecord(3).length);
    rs.closeRecordStore();
    Emulator.fill(form, null, "abcdef");
    Emulator.submit(form);
    Emulator.screen(0);
  }

  /** 个人信息 with 修改密码 ticked: the form grows the old and new password fields. */
  private static Form passwordForm() throws Exception {
    // Home menu item 0 opens the profile form, titled with the account id.
    Emulator.homeMenu(0);
    Form form = Emulator.form("TQ号：" + id);
    ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
    // After the listener runs, the form has 6 items; the old and new passwords are items 4 and 5.
    canvas.itemStateChanged(form.get(3));
    return form;
  }

  @Test
  public void profileEditChecksThePasswordsAndTheServerKeepsTheChange() throws Exception {
    Form form = passwordForm();
    assertEquals(6, form.size());
    Emulator.fill(form, "新棋手", null, null, null, "bad", "123456");
    Emulator.submit(form);
    // Each bad input comes back as an alert over the canvas, which Emulator.alert reads and
    // closes.
    assertEquals("旧口令不正确", Emulator.alert(canvas));

    form = passwordForm();
    Emulator.fill(form, "新棋手", null, null, null, "abcdef", "123");
    Emulator.submit(form);
    assertEquals("新口令至少6位", Emulator.alert(canvas));

    form = passwordForm();
    ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
    Emulator.fill(form, "新棋手", null, null, null, "abcdef", "654321");
    Emulator.submit(form);
    dialogSays("资料更新成功");
    relogIn("654321");
    assertEquals("新棋手", Emulator.get(canvas, "nickname"));
    assertFalse((Boolean) Emulator.get(canvas, "male"));

    // the stand-in refuses a change with a stale password: word 6 answer 4
    Emulator.set(canvas, "password", "abcdef");
    Emulator.homeMenu(0);
    form = Emulator.form("TQ号：" + id);
    Emulator.fill(form, "再改");
    Emulator.submit(form);
    dialogSays("密码错误");
    Emulator.set(canvas, "password", "654321");
    assertEquals("新棋手", Emulator.get(canvas, "nickname"));
  }

  @Test
  public void signatureIsKept() throws Exception {
    Emulator.homeMenu(1);
    Emulator.waitFor(() -> MainMidlet.display.getCurrent() instanceof TextBox);
    TextBox box = (TextBox) MainMidlet.display.getCurrent();
    box.setString("今天下棋");
    // The label has a space, unlike the forms' 确定.
    canvas.commandAction(new Command("确 定", Command.SCREEN, 1), box);
    dialogSays("资料更新成功");
    // Cleared locally, so only the relogin can bring the signature back.
    Emulator.set(canvas, "signature", "");
    relogIn((String) Emulator.get(canvas, "password"));
    assertEquals("今天下棋", Emulator.get(canvas, "signature"));
  }

  @Test
  public void avatarIsKept() throws Exception {
    Emulator.homeMenu(2);
    Emulator.screen(14);
    int before = canvas.avatarIndex;
    Emulator.key(Canvas.RIGHT);
    Emulator.fire();
    dialogSays("资料更新成功");
    relogIn((String) Emulator.get(canvas, "password"));
    // One RIGHT on screen 14 picks the next avatar, which the server keeps.
    assertEquals(before + 1, canvas.avatarIndex);
  }

  @Test
  public void horoscopeForTheBirthdayAskedOnceADay() throws Exception {
    while (Emulator.getInt(canvas, "rowSel") < 4) Emulator.key(Canvas.RIGHT);
    Emulator.fire();
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 9);
    Object session = Emulator.get(canvas, "proxySession");
    String birthday = util.GraphicsUtil.formatDate((java.util.Calendar) Emulator.get(canvas, "birthday"));
    // The request ends with the birthday as its last field, in GraphicsUtil.formatDate form.
    assertTrue(((String) Emulator.get(session, "lastMessage")).endsWith("\034" + birthday + "\r"));
    Object tabs = Emulator.get(canvas, "statTabs");
    java.util.Vector[] items = (java.util.Vector[]) Emulator.get(tabs, "items");
    assertEquals(3, items[0].size());
    assertEquals(6, items[1].size());
    Emulator.press(canvas.getKeyCode(Canvas.RIGHT));
    assertEquals(1, Emulator.getInt(tabs, "selectedIndex"));
    Emulator.press(22);
    // Clearing lastMessage shows whether the second visit sends anything.
    Emulator.set(session, "lastMessage", "");
    Emulator.fire();
    assertEquals(9, Emulator.getInt(canvas, "menuState"));
    assertEquals("the second visit asks nothing", "", Emulator.get(session, "lastMessage"));
  }

  @Test
  public void starShowsTheTipAndRefreshesTheLocation() throws Exception {
    canvas.locationText = "";
    // 42 is Canvas.KEY_STAR.
    Emulator.press(42);
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 8);
    String[] lines = (String[]) Emulator.get(Emulator.get(canvas, "messageText"), "lines");
    assertTrue(lines[0].startsWith("提示会在"));
    // The location is fetched again in the background, so the test waits for it.
    Emulator.waitFor(() -> "北京".equals(canvas.locationText));
  }

  @Test
  public void helpIsTheLastHomeMenuItem() throws Exception {
    Emulator.homeMenu(4);
    assertEquals(11, Emulator.getInt(canvas, "menuState"));
    Image shot = Image.createImage(176, 205);
    // Paints into a 176 × 205 image and samples the top row at x = 88, the middle column.
    canvas.paint(shot.getGraphics());
    int[] pixel = new int[1];
    shot.getRGB(pixel, 0, 1, 88, 2, 1, 1);
    assertEquals("the message panel is drawn", 0xcce9ed, pixel[0] & 0xffffff);
  }
}
