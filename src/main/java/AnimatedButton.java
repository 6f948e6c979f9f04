/*
 * Draws a button image centered on centerX that gains side icons as it is redrawn. Each draw call
 * advances state from 0 up to 3. From state 2 on, the icon image is drawn on both sides of the
 * button, and it is drawn larger and 7 pixels higher once state reaches 3.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedButton
{

    public Image image;
    public Image icon;
    /**
     * Ranges from 0 to 3. setState clamps values into that range, and draw adds one per call until
     * it stays at 3.
     */
    public int state;
    public int centerX;
    public int drawX;
    public int drawY;
    public int halfWidth;
    public int srcX;
    public int srcY;
    public int srcWidth;
    public int srcHeight;

    public AnimatedButton(Image image, Image img1, int centerX, int j)
    {
        this.image = image;
        icon = img1;
        this.centerX = centerX;
        drawY = j;
        setSource(0, 0, image.getWidth(), image.getHeight());
    }

    public final void setState(int i)
    {
        state = Math.min(3, Math.max(0, i));
    }

    /**
     * Recomputes halfWidth and drawX so the region stays centered on centerX. With centerX 120 and
     * width 60, drawX becomes 90.
     */
    public final void setSource(int x, int y, int width, int height)
    {
        srcX = x;
        srcY = y;
        srcWidth = width;
        srcHeight = height;
        halfWidth = width >> 1;
        drawX = centerX - (width >> 1);
    }

    public final void draw()
    {
        if(state > 1 && icon != null)
        {
            if(state == 2)
            {
            	GameCanvas3.drawSprite(icon, centerX - (halfWidth + 18), drawY, 79, 0, 25, 22);
            	GameCanvas3.drawSprite(icon, (centerX + halfWidth) - 7, drawY, 103, 0, 25, 22);
            } else
            {
            	GameCanvas3.drawSprite(icon, centerX - (halfWidth + 28), drawY - 7, 0, 0, 40, 35);
            	GameCanvas3.drawSprite(icon, (centerX + halfWidth) - 11, drawY - 7, 39, 0, 40, 35);
            }
        }
        GameCanvas3.drawSprite(image, drawX, drawY, srcX, srcY, srcWidth, srcHeight);
        if(state < 3)
            state++;
    }
}
