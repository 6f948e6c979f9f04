/*
 * Draws an integer as digit glyphs taken from a sprite strip, with an optional separator glyph
 * between groups of three digits. setLayout fixes where the strip sits and how large each glyph
 * is. drawNumberFull splits the magnitude into digits, works out the total width to anchor the
 * number, and draws right to left. It returns the width it used. blinkIndex persists between calls
 * and moves on once per blinking call.
 */
import javax.microedition.lcdui.Image;

public final class NumberRenderer {

    public int originX;

    public int originY;

    public int digitWidth;

    public int digitHeight;

    public int blinkIndex;

    /**
     * Holds digits least significant first; its ten slots cap the digit count, padding included.
     */
    public byte[] digits = new byte[10];

    public final void setLayout(int originX, int originY, int digitWidth, int digitHeight) {
        this.originX = originX;
        this.originY = originY;
        this.digitWidth = digitWidth;
        this.digitHeight = digitHeight;
    }

    public final int drawNumber(Image image, int value, int x, int y, int align, int minDigits, int spacing) {
        return drawNumberFull(image, value, x, y, align, minDigits, spacing, 0, 0, 0);
    }

    public final int drawNumberFull(Image image, int value, int x, int y, int align, int minDigits, int spacing, int sepWidth, int sepPadding, int blinking) {
        int digitCount = 0;
        int sepCount = 0;
        int sepTrack = -1;

        // Only the magnitude is drawn; the sign is dropped. With minDigits 3, value 7 becomes
        // digits 7,0,0 and is drawn as 007.
        int tmp = Math.abs(value);
        do {
            int next = tmp / 10;
            this.digits[digitCount++] = (byte) (tmp - next * 10);
            tmp = next;
            // sepTrack starts at -1, so a separator is counted before every fourth digit: 1234
            // gives one, 1234567 gives two.
            if (sepWidth > 0 && ++sepTrack == 3) {
                sepCount++;
                sepTrack = 0;
            }
        } while (tmp > 0);

        while (digitCount < minDigits) {
            this.digits[digitCount++] = 0;
            if (sepWidth > 0 && ++sepTrack == 3) {
                sepCount++;
                sepTrack = 0;
            }
        }

        // Drawing moves leftwards from x, so align 0 keeps x as the right edge, align 1 centres on
        // x and larger values put the left edge at x. Four digits 8 wide with spacing 1 total 36,
        // so align 1 adds 19.
        if (align > 0) {
            int totalWidth = digitCount * (this.digitWidth + spacing) + sepCount * (sepWidth + (sepPadding << 1));

            if (align == 1) {
                x += (totalWidth >> 1) + 1;
            } else {
                x += totalWidth;
            }
        } else {
            x++;
        }

        int startX = x;
        int sepRemaining = -1;
        for (int i = 0; i < digitCount; i++) {
            if (sepWidth > 0 && ++sepRemaining == 3) {
                x -= sepWidth + sepPadding;

                GameCanvas3.drawSprite(image, x, y, this.originX + 10 * this.digitWidth, this.originY, sepWidth, this.digitHeight);

                x += spacing - sepPadding;
                sepRemaining = 0;
            }
            x -= this.digitWidth + spacing;

            GameCanvas3.drawSprite(image, x, y - (blinking == 1 && this.blinkIndex == i ? 1 : 0), this.originX + this.digits[i] * this.digitWidth, this.originY, this.digitWidth, this.digitHeight);
        }

        if (blinking == 1) {
            this.blinkIndex++;
            // The index runs up to digitCount itself, so each cycle has one call where no digit is
            // raised.
            if (this.blinkIndex > digitCount) {
                this.blinkIndex = 0;
            }
        }

        // x has moved left across every glyph, so this is the width drawn.
        return startX - x;
    }
}
