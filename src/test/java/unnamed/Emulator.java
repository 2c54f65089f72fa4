/*
 * Boots the MIDlet once per JVM inside MicroEmulator's headless host and then drives it from tests
 * the way a user would: it waits for screens, fills form fields and sends commands and keys.
 * Nearly every helper polls through waitFor, because setCurrent and the canvas's own threads
 * change state some time after the call that caused it. The canvas's private fields and methods
 * are read, written and called by reflection. start must run before any helper that uses the
 * shared canvas field. The longer flows (register, logIn, play, startGame) chain these steps in a
 * fixed order from the main menu to a seated game.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM under the emulator's headless host, as it starts on a phone,
 * and the platform's stand-in (stubs/platform.py) when a test needs it; then acts as the user.
 */
public final class Emulator {
  /**
   * The one canvas shared by every test in the JVM. It is null until start sets it, and submit,
   * press, key and sink all use it, so start has to come first.
   */
  private static ChessCanvas canvas;
  /**
   * The stubs/platform.py process. A shutdown hook destroys it when the JVM ends, and each call to
   * startWithStandIn replaces it.
   */
  private static Process standIn;
  /** The 联网方式 the first start's settings form takes: 0 CMNET, 1 CMWAP(代理), 2 CMWAP(直连). */
  public static int network;

  /**
   * Synchronized so that only one caller ever launches the host. Later calls return the same
   * canvas without restarting it, so state left by earlier tests in the same JVM carries over.
   */
  public static synchronized ChessCanvas start() throws Exception {
    if (canvas == null) {
      // The options ask for in-memory record stores and the system class loader, which is why
      // MainMidlet's statics (instance, display) can be read directly from the tests.
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.MainMidlet" });
      // The canvas is not taken until the MIDlet instance, its screen field and that screen's
      // infoTabs are all set, so no test sees a half-built canvas.
      waitFor(() -> MainMidlet.instance != null && get(MainMidlet.instance, "screen") != null
          && get(get(MainMidlet.instance, "screen"), "infoTabs") != null);
      canvas = (ChessCanvas) get(MainMidlet.instance, "screen");
    }
    return canvas;
  }

  /** Starts the stand-in, then the MIDlet at its main menu. */
  public static ChessCanvas startWithStandIn() throws Exception {
    // Standard error is merged into standard output so that the single reader below sees
    // everything the script prints.
    standIn = new ProcessBuilder("python3", "stubs/platform.py").redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> standIn.destroy()));
    BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
    // readLine blocks until the script prints its first line. If the script exits first, readLine
    // gives null and the check fails with the same error.
    if (!"stand-in ready".equals(out.readLine())) throw new AssertionError("stand-in did not start");
    return startAtMainMenu();
  }

  /** Starts the MIDlet and takes the first start's settings form with no sound. */
  public static ChessCanvas startAtMainMenu() throws Exception {
    start();
    // Item 0 of the form has index 0 cleared; item 1 takes the network field's index, which must
    // be valid for that ChoiceGroup.
    Form settings = form("设置");
    ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, false);
    ((ChoiceGroup) settings.get(1)).setSelectedIndex(network, true);
    submit(settings);
    shows(canvas);
    return canvas;
  }

  /** Waits until the display shows the given screen (setCurrent takes effect later). */
  public static void shows(Object screen) throws Exception {
    waitFor(() -> MainMidlet.display.getCurrent() == screen);
  }

  public static Form form(String title) throws Exception {
    waitFor(() -> MainMidlet.display.getCurrent() instanceof Form
        && title.equals(((Form) MainMidlet.display.getCurrent()).getTitle()));
    return (Form) MainMidlet.display.getCurrent();
  }

  /** Reads the alert on screen and dismisses it, back to the given screen. */
  public static String alert(Displayable back) throws Exception {
    waitFor(() -> MainMidlet.display.getCurrent() instanceof Alert);
    String text = ((Alert) MainMidlet.display.getCurrent()).getString();
    MainMidlet.display.setCurrent(back);
    shows(back);
    return text;
  }

  /**
   * A null entry leaves that field alone, so callers can skip items that are not TextFields. For
   * example, register passes null at 2 and 3, and item 2 is a ChoiceGroup. A non-null entry at a
   * non-TextField index fails the cast.
   */
  public static void fill(Form form, String... texts) {
    for (int i = 0; i < texts.length; i++) {
      if (texts[i] != null) ((TextField) form.get(i)).setString(texts[i]);
    }
  }

  public static void submit(Displayable screen) {
    // A fresh 确定 command is handed to the canvas with the given screen as its source, as if the
    // user had pressed it on that screen.
    canvas.commandAction(new Command("确定", Command.SCREEN, 1), screen);
  }

  /** Presses a key as the user would: once the network indicator has gone (keys are ignored under it). */
  public static void press(int keyCode) throws Exception {
    // Waiting first keeps a press from being lost while networkState is 5.
    waitFor(() -> getInt(canvas, "networkState") != 5);
    canvas.keyPressed(keyCode);
  }

  public static void key(int gameAction) throws Exception {
    // Turns the game action into this canvas's own key code before pressing.
    press(canvas.getKeyCode(gameAction));
  }

  public static void fire() throws Exception {
    key(Canvas.FIRE);
  }

  public static void screen(int id) throws Exception {
    // Both conditions must hold: the screen id alone is not enough while splashing is true.
    waitFor(() -> getInt(canvas, "screenId") == id && !(Boolean) get(canvas, "splashing"));
  }

  /** From the main menu: 注 册 with the form's fields, avatar 2, then the congratulations screen. */
  public static String register(String nick, String password) throws Exception {
    // Menu item 1 opens the 注册 form. The nickname, password and item 4 are filled; items 2 and 3
    // are skipped, and the ChoiceGroup at item 2 gets index 1.
    select(1);
    Form form = form("注册");
    fill(form, nick, password, null, null, "13800138000");
    ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
    submit(form);
    shows(canvas);
    // After the form is sent, the canvas must reach screen 12; RIGHT and FIRE there lead to screen
    // 13, the state logIn treats as the congratulations screen.
    screen(12);
    key(Canvas.RIGHT);
    fire();
    screen(13);
    // accountId is whatever the canvas stored from the server's answer, so it is read only after
    // screen 13 appears.
    return canvas.accountId;
  }

  /** From the congratulations screen or the main menu, logs in and waits for home. */
  public static void logIn(String id, String password) throws Exception {
    // Screen 13 logs in with a single FIRE and needs no form. From anywhere else, item 0 of the
    // main menu opens the 登陆 form.
    if (getInt(canvas, "screenId") == 13) {
      fire();
    } else {
      select(0);
      Form form = form("登陆");
      fill(form, id, password);
      submit(form);
    }
    // Screen 0 is home; the call returns only once it is reached.
    screen(0);
  }

  /**
   * A game of Chinese chess: a second player sits at table 1 seat 1 and agrees, the MIDlet's
   * player logs in, enters the first room, takes seat 0 (red) and agrees.
   */
  public static Peer startGame() throws Exception {
    startWithStandIn();
    Peer peer = Peer.inRoom("黑方", 20001);
    // The peer's room messages go out only after its first ROM 1 has arrived, and before the
    // MIDlet's player logs in, so the table is already occupied when that player reaches it.
    peer.await("ROM 1");
    peer.send("ROM 4\0342\0341\0341");
    peer.send("ROM 4\0343\0341\0341");
    logIn(register("红方", "abcdef"), "abcdef");
    play();
    return peer;
  }

  /** From home: 选择游戏, the first room, seat 0 of table 1, 同意开始; waits for red's first turn. */
  public static void play() throws Exception {
    // Only one RIGHT is pressed, and only from row 0, so the cursor must start at row 0 or already
    // be on the wanted item.
    if (getInt(canvas, "rowSel") == 0) key(Canvas.RIGHT);
    fire();
    screen(1);
    fire();
    screen(2);
    fire();
    fire();
    // The digit is pressed only after menuState reaches 2, so it lands in that menu rather than in
    // the screen before it.
    waitFor(() -> getInt(canvas, "menuState") == 2);
    press('1');
    screen(3);
    waitFor(() -> getInt(canvas, "turnState") == 1);
  }

  /** Picks a main menu item. */
  public static void select(int item) throws Exception {
    // Moves one step at a time from the current selection. For example, from selected 3 to item 1
    // is two UP presses; each press waits out the network indicator.
    screen(11);
    while (getInt(canvas, "selected") > item) key(Canvas.UP);
    while (getInt(canvas, "selected") < item) key(Canvas.DOWN);
    fire();
  }

  /** Opens the home popup (left soft key) and picks an item by its digit. */
  public static void homeMenu(int item) throws Exception {
    press(21);
    // Character arithmetic gives the digit's key code: item 3 becomes '4', code 52.
    press('1' + item);
  }

  /** A game connection to a local socket that takes whatever the client sends. */
  public static net.SocketSession sink() throws Exception {
    // Port 0 lets the system choose a free port. The thread accepts one connection and reads it to
    // end of stream, discarding the bytes; an IOException simply ends the thread.
    java.net.ServerSocket server = new java.net.ServerSocket(0);
    new Thread(() -> {
      try {
        java.io.InputStream in = server.accept().getInputStream();
        while (in.read() >= 0) {}
      } catch (java.io.IOException e) {
      }
    }).start();
    // The session's URL carries the chosen port, so it connects to the thread above; the shared
    // canvas is passed in as well.
    return new net.SocketSession(1, 1, "socket://127.0.0.1:" + server.getLocalPort(), "", canvas);
  }

  /**
   * ok may throw, so the lambdas can use the reflection helpers directly.
   */
  public interface Check { boolean ok() throws Exception; }

  public static void waitFor(Check check) throws Exception {
    // Polls every 20 ms for up to 15 s. The check always runs at least once, and a pass found
    // before the deadline counts. On timeout, the message records the canvas's screen, menu,
    // network state, selection, splash flag, dialog text and current displayable.
    long end = System.currentTimeMillis() + 15000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out " + (canvas == null ? "" : "screen " + getInt(canvas, "screenId") + " menu " + getInt(canvas, "menuState") + " sub " + getInt(canvas, "networkState") + " sel " + getInt(canvas, "selected") + " splash " + get(canvas, "splashing") + " dialog " + get(get(canvas, "dialog"), "message") + " current " + MainMidlet.display.getCurrent()));
      Thread.sleep(20);
    }
  }

  public static Object get(Object owner, String name) throws Exception {
    Field f = field(owner.getClass(), name);
    return f.get(owner);
  }

  public static int getInt(Object owner, String name) throws Exception {
    // Field.get boxes an int field as an Integer, so this works only for int fields; other types
    // fail the cast.
    return ((Integer) get(owner, name)).intValue();
  }

  public static void set(Object owner, String name, Object value) throws Exception {
    // Field.set unboxes wrapper values for primitive fields, so set(canvas, "menuState", 0) writes
    // the int directly.
    field(owner.getClass(), name).set(owner, value);
  }

  private static Field field(Class c, String name) throws Exception {
    // Searches the class and then each superclass in turn. It gives up, rethrowing the last
    // NoSuchFieldException, only at a class that has no superclass.
    for (;; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) throw e;
      }
    }
  }

  /** Calls a private method of the canvas, as the message dispatch or a key handler would. */
  public static Object call(String name, Object... args) throws Exception {
    // Only methods declared on ChessCanvas itself are searched, matched by name and argument
    // count. Overloads with the same count are not told apart. Callers cast a String[] to Object
    // so that varargs passes it as one argument.
    for (java.lang.reflect.Method m : ChessCanvas.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        try {
          return m.invoke(canvas, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
          // The wrapping exception is removed, so a test sees the exception the method itself
          // threw.
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }
}
