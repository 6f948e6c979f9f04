/*
 * Builds one 32 by 17 mutable image filled with solid grey (0xAAAAAA) and keeps it in blank; if
 * creation fails, the stack trace is printed and blank stays null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaceholderImage {
   public Image blank;

   public PlaceholderImage(int type) {
      try {
         this.blank = Image.createImage(32, 17);
         Graphics graphics = this.blank.getGraphics();
         graphics.setColor(11184810);
         graphics.fillRect(0, 0, 32, 17);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
