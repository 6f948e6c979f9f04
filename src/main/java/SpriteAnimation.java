/*
 * Draws a strip of segments cut side by side from a sheet whose upper half holds the normal looks
 * and lower half the highlighted ones. Each draw highlights the segments whose counter matches
 * frameIndex, then advances frameIndex and wraps it to 0 after loopLength - 1, so the highlight
 * walks along the strip.
 */
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
   public Image sheet;
   public byte[] frameWidths;
   public int frameSpacing;
   public int loopLength;
   public boolean looping;
   public int frameIndex;

   public SpriteAnimation(Image image, byte[] widths, int spacing, int frameCount, boolean loop) {
      this.setFrames(image, widths, spacing, frameCount, loop);
   }

   public final void setFrames(Image image, byte[] widths, int spacing, int frameCount, boolean loop) {
      this.sheet = image;
      this.frameWidths = widths;
      this.frameSpacing = spacing;
      this.loopLength = frameCount;
      this.looping = loop;
   }

   public final void draw(int x, int y) {
      // With looping, the counter restarts every loopLength segments, so several segments share
      // the highlight; loopLength 2 over four segments with frameIndex 0 lights segments 0 and 2.
      int counter = 0;
      int sourceX = 0;
      int drawX = x;
      int halfHeight = this.sheet.getHeight() >> 1;

      for(int segment = 0; segment < this.frameWidths.length; ++segment) {
         // the highlighted segment is taken from the lower half of the sheet
         boolean highlighted = counter == this.frameIndex;
         // The x position adds the accumulated spacing to the widths so far; widths {10, 12} with
         // spacing 2 put segment 1 at x + 12.
         GameCanvas3.drawSprite(this.sheet, drawX + sourceX, y, sourceX, highlighted ? halfHeight : 0, this.frameWidths[segment], halfHeight);
         drawX += this.frameSpacing;
         sourceX += this.frameWidths[segment];
         ++counter;
         if (this.looping && counter >= this.loopLength) {
            counter = 0;
         }
      }

      if (this.frameIndex < this.loopLength - 1) {
         ++this.frameIndex;
      } else {
         this.frameIndex = 0;
      }

   }
}
