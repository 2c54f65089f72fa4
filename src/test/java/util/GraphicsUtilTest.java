/*
 * Tests the text and number helpers in GraphicsUtil: message splitting, address packing, time and
 * date formatting, and truncating text to a width. The fonts are read from the running MIDlet, so
 * it is started once before the tests.
 */
package util;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;

public class GraphicsUtilTest {
  @BeforeClass
  public static void fonts() throws Exception {
    // smallBoldFont and its stringWidth need the started display.
    Emulator.start();
  }

  @Test
  public void splitPutsTheWordFirstAndKeepsEmptyParts() {
    // The word given first becomes element 0. Empty fields between separators stay, a trailing
    // separator adds an empty last element, and empty input gives one empty string.
    assertArrayEquals(new String[] { "LGN", "1", "", "x" }, GraphicsUtil.split("LGN", "1\034\034x", '\034'));
    assertArrayEquals(new String[] { "a", "" }, GraphicsUtil.split("", "a\034", '\034'));
    assertArrayEquals(new String[] { "" }, GraphicsUtil.split("", "", '\034'));
  }

  @Test
  public void parseAddressPacksOctetsAndPortHighByteFirst() {
    // The port is split high byte first: 20000 = 0x4e20 gives 0x4e, 0x20. Octets above 127 become
    // negative bytes, such as 200 and 255.
    assertArrayEquals(new byte[] { 127, 0, 0, 1, 0x4e, 0x20 }, GraphicsUtil.parseAddress("127.0.0.1", "20000"));
    assertArrayEquals(new byte[] { (byte) 200, 10, 0, (byte) 255, 0x1f, (byte) 0x90 },
        GraphicsUtil.parseAddress("200.10.0.255", "8080"));
  }

  @Test
  public void formatTimeTruncatesTenthsAndPads() {
    // Input is in tenths of a second: 12345 → 1234 s = 20 min 34 s. 600 → 60 s → "01:00". 9 → 0 s,
    // because tenths are dropped.
    assertEquals("20:34", GraphicsUtil.formatTime(12345));
    assertEquals("01:00", GraphicsUtil.formatTime(600));
    assertEquals("00:00", GraphicsUtil.formatTime(9));
  }

  @Test
  public void datesRoundTripThroughYyyyMmDd() {
    Calendar c = GraphicsUtil.parseDate("19850307");
    assertEquals(1985, c.get(Calendar.YEAR));
    // Calendar months count from 0, so "03" must map to MARCH.
    assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
    assertEquals(7, c.get(Calendar.DAY_OF_MONTH));
    assertEquals("19850307", GraphicsUtil.formatDate(c));
    assertEquals("19991231", GraphicsUtil.formatDate(GraphicsUtil.parseDate("19991231")));
  }

  @Test
  public void truncateTextEndsWithDotsWithinTheWidth() {
    assertEquals("短", GraphicsUtil.truncateText("短", GraphicsUtil.smallBoldFont, 100));
    String longText = "一二三四五六七八九十一二三四五六七八九十";
    String cut = GraphicsUtil.truncateText(longText, GraphicsUtil.smallBoldFont, 60);
    assertTrue(cut.endsWith("..."));
    assertTrue(longText.startsWith(cut.substring(0, cut.length() - 3)));
    assertTrue(GraphicsUtil.smallBoldFont.stringWidth(cut) <= 60);
    // A width of 1 cannot hold even the dots, so the result is empty.
    assertEquals("", GraphicsUtil.truncateText(longText, GraphicsUtil.smallBoldFont, 1));
  }
}
