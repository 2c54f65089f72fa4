package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import widget.FrameSprite;

/** The address lookup and the image updates, both kept in RMS and read at the next start. */
public class LookupTest {
  @Test
  public void lookupGivesANewAddressAndImagesAreUpdated() throws Exception {
    ChessCanvas canvas = Emulator.startWithStandIn();

    // the session reports the address not found: the lookup answers, the login goes on there
    Emulator.set(canvas, "clientInfo", "DSC 8192\0344\034x\0342\034176\034205\03412\03412\r");
    canvas.onNetworkError(0, 0);
    Emulator.form("登陆");
    assertEquals("socket://127.0.0.1:20000", Emulator.get(canvas, "socketUrl"));
    RecordStore rs = RecordStore.openRecordStore("a", false);
    // Record 8 holds the four address bytes, then the port as two big-endian bytes: 0x4e20 =
    // 20000.
    assertArrayEquals(new byte[] { 127, 0, 0, 1, 0x4e, 0x20 }, rs.getRecord(8));
    rs.closeRecordStore();

    // the version check's answer 3 downloaded the avatar sheet into RMS "c"
    rs = RecordStore.openRecordStore("c", false);
    byte[] record = rs.getRecord(1);
    rs.closeRecordStore();
    // The record's first two bytes are the sheet's id, big-endian: 20500.
    assertEquals(20500, (record[0] & 0xff) << 8 | record[1] & 0xff);
    // an image the server has not got is left out, the login goes on
    Emulator.call("handleVersion", (Object) new String[] { "VER", "3", "http://mgs.mobiplay.example:8081/img", "png", "999" });
    // The cache is keyed by Short, so the lookup builds one.
    assertNull(((Hashtable) Emulator.get(canvas, "imageCache")).get(new Short((short) 999)));

    // the next start: the new address, and the avatars cut from the new sheet
    Hashtable cache = (Hashtable) Emulator.get(canvas, "imageCache");
    // Emptying the cache makes getSprite below cut the frame again from the sheet in RMS.
    cache.clear();
    ChessCanvas next = new ChessCanvas();
    next.loadResources();
    assertEquals("socket://127.0.0.1:20000", Emulator.get(next, "socketUrl"));
    Image sheet = ((FrameSprite) ChessCanvas.getSprite(20501)).images[0];
    int[] pixel = new int[1];
    sheet.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    assertEquals(0xe678c8, pixel[0] & 0xffffff);
  }
}
