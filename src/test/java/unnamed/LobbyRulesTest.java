/*
 * Feeds hand-made server answers straight into the canvas's private handlers through Emulator.call
 * and checks the fields, record stores and dialogs they leave behind. All tests share one canvas
 * started at the main menu, so each test puts back the state it changed, such as menuState or
 * serverType. dialog() both checks for and closes the dialog a handler opened, and the record
 * helper reads the RMS store "a" the handlers write.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import net.SocketSession;

import org.junit.BeforeClass;
import org.junit.Test;

import widget.DialogPanel;

/** The branches the lobby jobs rest on, fed as the server's messages; no server runs here. */
public class LobbyRulesTest {
  private static ChessCanvas canvas;

  @BeforeClass
  public static void started() throws Exception {
    canvas = Emulator.startAtMainMenu();
  }

  /**
   * Varargs turns the fields into the String[] message the handlers take.
   */
  private static String[] m(String... fields) {
    return fields;
  }

  /**
   * Requires an open dialog (menuState 7). It resets menuState to 0 so the next step starts with
   * no dialog, and keeps its reference to the panel so the message can still be read after the
   * reset.
   */
  private static String dialog() throws Exception {
    assertEquals(7, Emulator.getInt(canvas, "menuState"));
    DialogPanel d = (DialogPanel) Emulator.get(canvas, "dialog");
    Emulator.set(canvas, "menuState", 0);
    return (String) Emulator.get(d, "message");
  }

  private static byte[] record(int id) throws Exception {
    // Opened without creating it, so a missing store throws instead of reading as empty.
    RecordStore rs = RecordStore.openRecordStore("a", false);
    byte[] data = rs.getRecord(id);
    rs.closeRecordStore();
    return data;
  }

  @Test
  public void versionAnswers() throws Exception {
    // selected decides which form follows the version check: with 1 the answer 0 opens 注册, and
    // with 0 the answer 7 opens 登陆.
    Emulator.set(canvas, "selected", 1);
    Emulator.call("handleVersion", (Object) m("VER", "0"));
    Emulator.form("注册");
    Emulator.set(canvas, "selected", 0);
    Emulator.call("handleVersion", (Object) m("VER", "7", "1", "5", "6", "7"));
    Emulator.form("登陆");
    MainMidlet.display.setCurrent(canvas);
    Emulator.shows(canvas);

    Emulator.call("handleVersion", (Object) m("VER", "4", "第一条", "11", "第二条", "12"));
    Emulator.call("handleVersion", (Object) m("VER", "5", "简介"));
    Emulator.call("handleVersion", (Object) m("VER", "6", "一句", "两句"));
    // Answer 7's fields 3 to 5 ("5", "6", "7") are what appear in bytes 2 to 4 of record 1.
    byte[] stamps = record(1);
    assertArrayEquals(new byte[] { 5, 6, 7 }, new byte[] { stamps[2], stamps[3], stamps[4] });
    String[] login = (String[]) Emulator.get(canvas, "loginParams");
    assertEquals("7", login[5]);
    // A second canvas loading its resources shows that answers 4, 5 and 6 were stored, not just
    // kept in memory.
    ChessCanvas next = new ChessCanvas();
    next.loadResources();
    assertArrayEquals(new String[] { "第一条", "第二条" }, (String[]) Emulator.get(next, "tips"));
    // Answer 4 pairs each tip with an id, so the second tip's id is 12.
    assertEquals(12, ((short[]) Emulator.get(next, "tipIds"))[1]);
    assertEquals("简介", Emulator.get(next, "bio"));
    assertArrayEquals(new String[] { "一句", "两句" }, (String[]) Emulator.get(next, "sayings"));

    // Putting the canvas on screen 11 gives answers 2 and 1 a screen to open their dialogs on.
    Emulator.set(canvas, "screenId", 11);
    Emulator.call("handleVersion", (Object) m("VER", "2"));
    assertTrue(dialog().startsWith("客户端版本太低"));
    Emulator.call("handleVersion", (Object) m("VER", "1"));
    assertEquals(1, ((DialogPanel) Emulator.get(canvas, "dialog")).actionId);
    // Firing the dialog of answer 1, with action 1, leads to the 登陆 form, which is then dismissed.
    Emulator.fire();
    Emulator.form("登陆");
    MainMidlet.display.setCurrent(canvas);
    Emulator.shows(canvas);
  }

  @Test
  public void loginAnswers() throws Exception {
    Emulator.set(canvas, "proxySession", new SocketSession(0, 0, "socket://127.0.0.1:1", "", canvas));
    // A non-zero horoscope day makes the reset on an account change visible.
    Emulator.set(canvas, "horoscopeDay", 5);
    canvas.accountId = "100001";
    Emulator.set(canvas, "password", "secret");
    Emulator.call("handleLogin", (Object) m("LGN", "1", "100002", "别人", "pw2"));
    assertEquals("100002", canvas.accountId);
    assertEquals("pw2", Emulator.get(canvas, "password"));
    assertEquals("别人", Emulator.get(canvas, "nickname"));
    assertEquals("a new account forgets the horoscope", 0, Emulator.getInt(canvas, "horoscopeDay"));
    // Record 2 begins with the new account id in writeUTF form.
    assertEquals("100002", new DataInputStream(new ByteArrayInputStream(record(2))).readUTF());

    Emulator.call("handleLogin", (Object) m("LGN", "1", "100002", "别人", "pw2", "17"));
    assertEquals(17, Emulator.getInt(canvas, "rank"));

    // The session is given time to connect and empty its send queue before being installed, so
    // that handleLogin has a live connection to drop.
    SocketSession game = Emulator.sink();
    game.send(new String[] { "LGN 100002", "x", "0", "0" });
    Emulator.waitFor(() -> Emulator.get(game, "streamConn") != null && ((java.util.Vector) Emulator.get(game, "queue")).isEmpty());
    Emulator.set(canvas, "session", game);
    Emulator.call("handleLogin", (Object) m("LGN", "2", "密码错误"));
    // With serverType 0 a refused login clears the session, and its stream is closed after the
    // call returns.
    assertNull("CMNET drops the game connection", Emulator.get(canvas, "session"));
    Emulator.waitFor(() -> Emulator.get(game, "streamConn") == null);
    assertEquals("密码错误", dialog());
    Emulator.set(canvas, "serverType", 1);
    Emulator.set(canvas, "session", game);
    // With serverType 1 the session is kept and its mode is set back to 0.
    game.mode = 1;
    Emulator.call("handleLogin", (Object) m("LGN", "2", "x"));
    assertEquals("CMWAP goes back to the login mode", 0, game.mode);
    // serverType goes back to 0 and the second refusal's dialog is closed, so later tests start
    // from the default.
    Emulator.set(canvas, "serverType", 0);
    dialog();
  }

  @Test
  public void profileUpdateAnswers() throws Exception {
    // editKind selects which pending change answer 3 commits: 0 the profile form's values, 1 the
    // signature, 2 the avatar.
    canvas.accountId = "100003";
    Emulator.set(canvas, "password", "old111");
    Emulator.set(canvas, "savePassword", true);
    Emulator.set(canvas, "editKind", 0);
    Emulator.set(canvas, "newNickname", "新名");
    Emulator.set(canvas, "newPassword", "new222");
    Emulator.set(canvas, "newMale", true);
    Emulator.set(canvas, "newBirthday", Calendar.getInstance());
    Emulator.set(canvas, "locationText", "上海");
    Emulator.call("handleProfileUpdate", (Object) m("PRF", "3"));
    assertEquals("资料更新成功", dialog());
    assertEquals("新名", Emulator.get(canvas, "nickname"));
    // With savePassword set, the accepted new password is written to record 3.
    assertEquals("new222", new DataInputStream(new ByteArrayInputStream(record(3))).readUTF());

    Emulator.set(canvas, "editKind", 1);
    Emulator.set(canvas, "newSignature", "签名");
    Emulator.call("handleProfileUpdate", (Object) m("PRF", "3"));
    assertEquals("签名", Emulator.get(canvas, "signature"));
    dialog();

    Emulator.set(canvas, "editKind", 2);
    Emulator.set(canvas, "newAvatar", 7);
    Emulator.call("handleProfileUpdate", (Object) m("PRF", "3"));
    assertEquals(7, canvas.avatarIndex);
    // The avatar sprite is looked up as 20500 plus the avatar number: 7 gives 20507.
    assertSame(ChessCanvas.getSprite(20507), Emulator.get(canvas, "avatarSprite"));
    dialog();

    Emulator.set(canvas, "newAvatar", 9);
    // Answer 4 shows the server's text and leaves the pending avatar 9 uncommitted.
    Emulator.call("handleProfileUpdate", (Object) m("PRF", "4", "服务器忙"));
    assertEquals("服务器忙", dialog());
    assertEquals("a refused change is not taken", 7, canvas.avatarIndex);
  }

  @Test
  public void ownProfile() throws Exception {
    Emulator.set(canvas, "sayings", m("一句"));
    Emulator.set(canvas, "rowScroll", 1);
    Emulator.set(canvas, "rowSel", 1);
    // The first answer's avatar field 13 falls back to 1. Its 32400 comes out as "9" 小时, which is
    // 32400 / 3600. The date 19800229 is read as the 29th of a leap-year February.
    Emulator.call("handleInfo", (Object) m("INF", "1", "100001", "我", "13", "1", "签名", "3", "棋童", "0",
        "32400", "0", "广州", "19800229"));
    assertEquals("an unknown avatar falls back to the first", 1, canvas.avatarIndex);
    assertEquals("9", Emulator.get(canvas, "upgradeValue"));
    assertEquals("小时", Emulator.get(canvas, "upgradeUnit"));
    assertEquals("广州", canvas.locationText);
    assertEquals(29, ((Calendar) Emulator.get(canvas, "birthday")).get(Calendar.DAY_OF_MONTH));
    Emulator.waitFor(() -> Emulator.getInt(canvas, "screenId") == 0);
    // 28799 is one below 8 × 3600 and comes out in minutes as "480", which is 28799 / 60 = 479.98
    // rounded up.
    Emulator.call("handleInfo", (Object) m("INF", "1", "100001", "我", "2", "0", "", "3", "棋童", "0",
        "28799", "0", "广州", "19800229"));
    assertEquals("480", Emulator.get(canvas, "upgradeValue"));
    assertEquals("分钟", Emulator.get(canvas, "upgradeUnit"));
  }

  @Test
  public void serverClosedAndUnreachable() throws Exception {
    Emulator.set(canvas, "session", new SocketSession(1, 1, "socket://127.0.0.1:1", "", canvas));
    // CLS arrives through the public onMessage path rather than a private handler.
    canvas.onMessage(m("CLS"));
    assertNull(Emulator.get(canvas, "session"));
    assertEquals(0, Emulator.getInt(canvas, "screenId"));
    assertEquals("服务器中断了连接", dialog());

    // The main menu state is forced by hand: screen 11, item 0, splash finished. FIRE then tries
    // to reach a server here and ends in the network error dialog.
    Emulator.set(canvas, "screenId", 11);
    Emulator.set(canvas, "selected", 0);
    Emulator.set(canvas, "splashing", false);
    Emulator.press(canvas.getKeyCode(Canvas.FIRE));
    Emulator.waitFor(() -> Emulator.getInt(canvas, "menuState") == 7);
    assertEquals("网络传输中发生未知错误", dialog());
  }
}
