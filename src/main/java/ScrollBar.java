import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar with tapered ends and a proportional thumb.
 */
public final class ScrollBar {

    // Whether the background rectangle is filled before painting.
    public boolean visible;

    // Total number of items.
    public int totalCount;

    // Number of items visible at once.
    public int visibleCount;

    // Bar rectangle.
    public int x;
    public int y;
    public int width;
    public int height;

    // Bar and thumb color.
    public int color;

    // Background rectangle and its color.
    public int bgX;
    public int bgY;
    public int bgWidth;
    public int bgHeight;
    public int bgColor;

    // Number of lines in each tapered end.
    public int margin;

    // Horizontal center of the bar.
    public int center;

    // Space kept free at each end of the thumb track.
    public int inset;

    // Thumb position (relative to y) and height.
    public int thumbY;
    public int thumbHeight;

    // End style; 1 skips the tapered ends.
    public int style;

    /**
     * Set total item count and visible count.
     */
    public final void setRange(int maxCount, int viewCount, boolean showThumb) {
        this.totalCount = maxCount;
        this.visibleCount = viewCount;
    }

    /**
     * Set the bar rectangle and its color.
     */
    public final void setBounds(int xScaled, int yScaled, int widthScaled, int heightScaled, int colorScaled) {
        this.x = xScaled;
        this.y = yScaled;
        this.width = widthScaled;
        this.height = heightScaled;
        // Example: x 200, width 6 gives center 203, margin 5 and inset 7.
        this.center = xScaled + (widthScaled >> 1);
        this.margin = (this.width >> 1) + 2;
        this.inset = this.margin + 2;
        this.color = colorScaled;
    }

    /**
     * Set the background rectangle and enable drawing it.
     */
    public final void setBackground(int bgXScaled, int bgYScaled, int bgWScaled, int bgHScaled, int bgColorScaled) {
        this.bgX = bgXScaled;
        this.bgY = bgYScaled;
        this.bgWidth = bgWScaled;
        this.bgHeight = bgHScaled;
        this.bgColor = bgColorScaled;
        this.visible = true;
    }

    /**
     * Paint the scrollbar for the given scroll offset: background, tapered
     * ends, then the thumb.
     */
    public final void paint(int scrollAmount) {
        Graphics g = GameCanvas3.bufferGraphics;
        // The thumb is computed before any drawing so thumbY and thumbHeight match this offset.
        this.computeThumb(scrollAmount);
        if (this.visible) {
            g.setColor(this.bgColor);
            g.fillRect(this.bgX, this.bgY, this.bgWidth, this.bgHeight);
        }
        g.setColor(this.color);
        this.drawTicks(g);
        // thumbY is relative to the bar's top.
        g.fillRect(this.x, this.y + this.thumbY, this.width, this.thumbHeight);
    }

    /**
     * Calculate thumb height and position. When everything fits, the thumb
     * fills the track; otherwise its height is proportional to the visible
     * share and it sits at the end once the last page is reached.
     */
    private void computeThumb(int scrollAmount) {
        if (this.totalCount <= this.visibleCount) {
            // Example: height 100 and inset 7 give a track of 86, and a full thumb of 84 starting
            // at 7.
            this.thumbHeight = (this.height - (this.inset << 1)) - 2;
            this.thumbY = this.inset;
        } else {
            // Example: 10 of 40 visible on an 86-px track gives a 21-px thumb.
            this.thumbHeight = (this.height - (this.inset << 1)) * this.visibleCount / this.totalCount;
            if (scrollAmount >= (this.totalCount - this.visibleCount)) {
                // At or past the last page (scroll 30 or more of 40) the thumb rests at 100 - 7 -
                // 21 = 72.
                this.thumbY = (this.height - this.inset) - this.thumbHeight;
            } else {
                // Example: scroll 15 gives 7 + 86 * 15 / 40 = 39.
                this.thumbY = this.inset + (this.height - (this.inset << 1)) * scrollAmount / this.totalCount;
            }
        }
        // At least 1 px, so a very small visible share still shows a thumb.
        this.thumbHeight = Math.max(this.thumbHeight, 1);
    }

    /**
     * Draw the tapered ends: lines that widen from the center, at the top
     * going down and at the bottom going up.
     */
    private void drawTicks(Graphics g) {
        if (this.style != 1) {
            int ribbonW = this.width - 1;
            int topY = this.y;
            int bottomY = this.y + this.height - 1;
            for (int level = 0; level < this.margin; ++level) {
                // Level 0 is a single pixel at the center; each level widens the line by 1 px per
                // side, clamped to the bar's x range.
                int leftD = Math.max(this.x, this.center - level);
                int rightD = Math.min(this.x + ribbonW, this.center + level);
                g.drawLine(leftD, topY, rightD, topY);
                g.drawLine(leftD, bottomY, rightD, bottomY);
                ++topY;
                --bottomY;
            }
        }
    }
}
