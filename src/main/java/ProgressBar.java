/*
 * Draws a framed panel into the shared back buffer: a rounded fill, a 4-pixel shadow strip along
 * the bottom, a layered border and, when enabled, an inner band in the fourth colour. phase gives
 * a short bounce. Each draw uses the box 1 pixel larger at phase 0, 1 pixel smaller at phase 1 and
 * at its real size at phase 2, then advances the phase, so setPhase(2) goes straight to rest.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
   public int left;
   public int top;
   public int width;
   public int height;
   public boolean hasHighlight;
   public int topInset;
   public int bottomInset;
   /**
    * The order is border, fill, shadow, band, the same order setColors takes.
    */
   public int[] colors = new int[]{16777215, 14380459, 11946411, 16758527};
   public int phase;

   public ProgressBar(int x, int y, int w, int h, boolean hasHighlight) {
      this.left = x;
      this.top = y;
      this.width = w;
      this.height = h;
      this.hasHighlight = hasHighlight;
      if (hasHighlight) {
         // The band starts 33 pixels below the top and stops 23 above the bottom; a height of 222
         // gives a band 166 high.
         this.topInset = 33;
         this.bottomInset = 23;
      }

   }

   public final void setPhase(int p) {
      // Clamped to 0..2, the only phases draw tells apart.
      this.phase = Math.min(2, Math.max(0, p));
   }

   public final void setColors(int border, int fill, int shadow, int overlay) {
      this.colors[0] = border;
      this.colors[1] = fill;
      this.colors[2] = shadow;
      this.colors[3] = overlay;
   }

   public final void draw() {
      int x = this.left;
      int y = this.top;
      int w = this.width;
      int h = this.height;
      Graphics g = GameCanvas3.bufferGraphics;
      if (this.phase == 0) {
         --x;
         --y;
         w += 2;
         h += 2;
      } else if (this.phase == 1) {
         ++x;
         ++y;
         w -= 2;
         h -= 2;
      }

      g.setColor(this.colors[2]);
      g.fillRect(x + 1, y + h - 5, w - 2, 4);
      g.setColor(this.colors[1]);
      ShapeDraw.fillRoundedRect(x + 1, y + 1, w - 2, h - 5, 1);
      g.setColor(this.colors[0]);
      ShapeDraw.drawLayeredFrame(x, y, w, h, 1, 2);
      if (this.hasHighlight) {
         g.setColor(this.colors[3]);
         g.fillRect(x + 1, y + this.topInset, w - 2, h - (this.topInset + this.bottomInset));
      }

      if (this.phase < 2) {
         ++this.phase;
      }

   }
}
