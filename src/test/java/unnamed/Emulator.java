package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM under the emulator's headless host, as it starts on a phone. */
public final class Emulator {
  private static ChessCanvas canvas;

  public static synchronized ChessCanvas start() throws Exception {
    if (canvas == null) {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.MainMidlet" });
      waitFor(() -> MainMidlet.instance != null && get(MainMidlet.instance, "screen") != null
          && get(get(MainMidlet.instance, "screen"), "infoTabs") != null);
      canvas = (ChessCanvas) get(MainMidlet.instance, "screen");
    }
    return canvas;
  }

  /** Waits until the display shows the given screen (setCurrent takes effect later). */
  public static void shows(Object screen) throws Exception {
    waitFor(() -> MainMidlet.display.getCurrent() == screen);
  }

  public interface Check { boolean ok() throws Exception; }

  public static void waitFor(Check check) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  public static Object get(Object owner, String name) throws Exception {
    Field f = field(owner.getClass(), name);
    return f.get(owner);
  }

  public static int getInt(Object owner, String name) throws Exception {
    return ((Integer) get(owner, name)).intValue();
  }

  public static void set(Object owner, String name, Object value) throws Exception {
    field(owner.getClass(), name).set(owner, value);
  }

  private static Field field(Class c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
