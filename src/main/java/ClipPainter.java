import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipPainter
{
    public static int counter = 0;

    /**
     * The Graphics context that clip regions are set on and draws go through.
     */
    public Graphics g;

    /**
     * Surface width used when resetting the clip after a draw.
     */
    public int width = 240;

    /**
     * Surface height used when resetting the clip after a draw.
     */
    public int height = 320;

    /**
     * Slack added to the clip rectangle's width and height.
     */
    public int padding = 0;

    /**
     * The image g draws on, read by getPixel; set by whoever creates the painter for pixel reads.
     */
    public Image image;

    /**
     * Wraps the given {@link Graphics} context.
     */
    public ClipPainter(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the {@code w} x {@code h} part of {@code image} starting at
     * ({@code srcX}, {@code srcY}) at ({@code x}, {@code y}), then resets the
     * clip to the full surface.
     * <p>If {@code y} is above the top edge, the part above is cut off; the
     * draw is skipped when nothing of the image remains visible.
     */
    public final void drawClipped(int x, int y, Image image, int srcX, int srcY, int w, int h, int mode) {
        // Example: y = -5, h = 20, srcY = 0 becomes y = 0, h = 15, srcY = 5, which drops the 5
        // rows above the edge.
        if (y < 0) {
            h += y;
            srcY -= y;
            y = 0;
            // Nothing is drawn if no rows are left or the source start has moved past the bottom
            // of the image.
            if (0 + h <= 0 || srcY >= image.getHeight()) {
                return;
            }
        }
        // The clip limits the draw to the w x h window; padding widens it on the right and bottom.
        this.g.setClip(x, y, w + this.padding, h + this.padding);
        // The image is offset so that source point (srcX, srcY) lands on (x, y); anchor 0 is TOP |
        // LEFT.
        this.g.drawImage(image, x - srcX, y - srcY, 0);
        // The clip is reset to the full surface so later draws through g are not cut to this
        // window.
        this.g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Creates a {@code ClipPainter} around the given Graphics context.
     */
    public static final ClipPainter create(Graphics graphics) {
        return new ClipPainter(graphics).init();
    }

    /**
     * Returns this, so create can chain the call.
     */
    public final ClipPainter init() {
        return this;
    }

    /**
     * Returns the RGB colour (alpha dropped) of pixel (x, y) of {@link #image}.
     */
    public final int getPixel(int x, int y) {
        int[] rgb = new int[1];
        this.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
