/*
 * Static helpers for a MIDP application, grouped into drawing, text, network, date and storage
 * routines that share no state except two preset fonts. The drawing helpers work on a
 * caller-supplied Graphics and put back any clip they change. The text helpers split, format and
 * parse strings, and formatDate writes the same yyyyMMdd layout that parseDate reads.
 * downloadBytes fetches a URL body over HTTP, parseAddress packs an address into six bytes, and
 * saveGameId writes two bytes into a record store.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GraphicsUtil {
   /**
    * Bold system fonts are created once when the class loads and are shared by every caller.
    */
   public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      g.drawLine(x1, y1, x2, y2);
      g.drawLine(x2, y2, x3, y3);
      g.drawLine(x3, y3, x1, y1);
   }

   // Returns the body of an HTTP 200 response with a known positive length, else null.
   public static final byte[] downloadBytes(String url) {
      byte[] data = null;
      InputStream stream = null;

      try {
         HttpConnection connection = (HttpConnection)Connector.open(url);
         if (connection.getResponseCode() == 200) {
            long length = connection.getLength();
            if (length > 0) {
               stream = connection.openInputStream();
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               byte[] buffer = new byte[1024];
               // The declared length caps the total read, and each read asks for at most 1024
               // bytes or what remains. If the stream ends early, the loop breaks and the shorter
               // array built so far is returned.
               long remaining = length;
               while (remaining > 0) {
                  int count = stream.read(buffer, 0, (int)Math.min((long)buffer.length, remaining));
                  if (count < 0) {
                     break;
                  }

                  out.write(buffer, 0, count);
                  remaining -= count;
               }

               data = out.toByteArray();
            }
         }

         if (stream != null) {
            stream.close();
         }

         connection.close();
      } catch (IOException e) {
         // Any I/O failure, including a failed open or read, yields null, the same result as a
         // non-200 or unknown-length response.
         data = null;
      }

      return data;
   }

   // Splits text at separator; a non-empty first string is put in front of the parts.
   public static final String[] split(String first, String text, char separator) {
      // Appending a separator lets the last segment end at a separator, so the count of separators
      // equals the count of parts. For example, "a,b" becomes "a,b," and gives two parts, "a" and
      // "b". Empty text gives one empty part, and adjacent separators give empty parts.
      text = text + separator;

      int count = 0;
      for (int index = text.indexOf(separator); index >= 0; index = text.indexOf(separator, index + 1)) {
         count++;
      }

      String[] parts;
      int partIndex;
      if (first.length() == 0) {
         parts = new String[count];
         partIndex = 0;
      } else {
         parts = new String[count + 1];
         parts[0] = first;
         partIndex = 1;
      }

      int start = 0;
      for (int index = text.indexOf(separator); index >= 0; index = text.indexOf(separator, start)) {
         parts[partIndex++] = text.substring(start, index);
         start = index + 1;
      }

      return parts;
   }

   // Formats a time given in tenths of a second as MM:SS.
   public static final String formatTime(int tenths) {
      // Leftover tenths are dropped. For example, 7385 tenths is 738 seconds, which is 12 minutes
      // and 18 seconds, and formats as "12:18". Minutes of 100 or more print with three or more
      // digits.
      int totalSeconds = tenths / 10;
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      StringBuffer buffer = new StringBuffer();
      if (minutes < 10) {
         buffer.append('0');
      }

      buffer.append(minutes).append(':');
      if (seconds < 10) {
         buffer.append('0');
      }

      buffer.append(seconds);
      return buffer.toString();
   }

   // Parses a date in the form yyyyMMdd.
   public static final Calendar parseDate(String text) {
      // Only the date fields are set, so the hour and minute come from the current time that
      // getInstance returns.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
      String month = text.charAt(4) == '0' ? text.substring(5, 6) : text.substring(4, 6);
      // Calendar months are zero-based, so the two digits "03" become 3 and are stored as 2.
      calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
      String day = text.charAt(6) == '0' ? text.substring(7) : text.substring(6);
      calendar.set(Calendar.DATE, Integer.parseInt(day));
      return calendar;
   }

   // Packs a dotted IPv4 address and a port into 6 bytes, port big-endian.
   public static final byte[] parseAddress(String address, String portText) {
      byte[] bytes = new byte[6];
      int pos = 0;

      // The first three octets are cut off at each dot, and whatever remains after the third dot
      // is the fourth. Each octet is narrowed to a byte, so 192 is stored as -64.
      for(int i = 0; i < 3; ++i) {
         int dot = address.indexOf('.');
         bytes[pos++] = (byte)Short.parseShort(address.substring(0, dot));
         address = address.substring(dot + 1);
      }

      bytes[pos++] = (byte)Short.parseShort(address);
      short port = Short.parseShort(portText);
      // The high byte is written first: for example, port 8080 (0x1F90) gives 0x1F and then 0x90.
      bytes[pos++] = (byte)(port >> 8);
      bytes[pos++] = (byte)port;
      return bytes;
   }

   // Formats a date as yyyyMMdd.
   public static final String formatDate(Calendar calendar) {
      String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
      if (month.length() == 1) {
         month = "0" + month;
      }

      String day = Integer.toString(calendar.get(Calendar.DATE));
      if (day.length() == 1) {
         day = "0" + day;
      }

      return calendar.get(Calendar.YEAR) + month + day;
   }

   public static final void saveGameId(short value) {
      try {
         // The store is opened without creating it, so if it does not exist the exception is
         // swallowed and nothing is written. The value goes big-endian into record 4.
         RecordStore store = RecordStore.openRecordStore("a", false);
         store.setRecord(4, new byte[]{(byte)(value >> 8), (byte)value}, 0, 2);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

   }

   // Draws the part of image starting at (srcX, srcY) into the given rectangle.
   public static final void drawRegion(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height) {
      // clipRect only narrows the current clip, so the old clip is saved here and restored
      // afterwards so that later drawing is not limited to this rectangle.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x, y, width, height);
      // The image's (srcX, srcY) lands on (x, y).
      g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public static final void drawButton(Graphics g, boolean selected, int x, int y, int width, int height, String label) {
      // A two-pixel border is drawn in two shades, and the inside is filled after it. Selection
      // changes only the fill color, and the label is drawn in black at a fixed offset of 10,6.
      g.setColor(101, 169, 211);
      g.drawRect(x, y, width, height);
      g.setColor(170, 216, 236);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
      if (selected) {
         g.setColor(16776960);
      } else {
         g.setColor(244, 243, 255);
      }

      g.fillRect(x + 2, y + 2, width - 3, height - 3);
      g.setColor(0);
      g.drawString(label, x + 10, y + 6, Graphics.TOP | Graphics.LEFT);
   }

   public static final String truncateText(String text, Font font, int maxWidth) {
      if (font.stringWidth(text) <= maxWidth) {
         return text;
      } else {
         // Room is kept for the ellipsis. Prefixes are tried from longest to shortest, and the
         // first one that fits is returned with "..." added.
         int available = maxWidth - font.stringWidth("...");
         char[] chars = text.toCharArray();

         for(int length = chars.length - 1; length > 0; --length) {
            if (font.charsWidth(chars, 0, length) <= available) {
               return new String(chars, 0, length) + "...";
            }
         }

         // Reached when even a single character with the ellipsis is too wide, including when the
         // ellipsis alone is wider than maxWidth.
         return "";
      }
   }
}
