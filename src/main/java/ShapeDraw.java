/*
 * Static outline and fill helpers for GameCanvas3.bufferGraphics in its current colour.
 * drawLayeredFrame combines drawRectOutline, whose sides stop d px short of each corner, with
 * drawCornerMarks, which draws diagonal strokes across the corners.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeDraw
{
    //draw 长方形边框
    public static final void drawLayeredFrame(int x, int y, int w, int h, int d0, int d1)
    {
        int x1 = (x + w) - 1 ;
        int y1 = (y + h) - 1 ;
        drawRectOutline(x, y, w, h, d0);
        if(d0 <= 0) {
        	return ;
        }

        // Draws d1 strokes per corner at sizes d0 + d1 - 1 down to d0; for example, d0 2 and d1 2
        // give sizes 3 and 2.
        while (d1 > 0) {
        	d1 -- ;
        	drawCornerMarks(x, y, x1, y1, d0 + d1);
        }
    }

    public static final void drawCornerMarks(int x , int y , int x1 , int y1 , int size)
    {
        // Sizes 0 and 1 draw nothing.
        if(size <= 1)
        {
            return ;
        }
        Graphics g = GameCanvas3.bufferGraphics ;

        g.drawLine(x + size, y , x , y + size) ;
        g.drawLine(x + size, y1, x , y1 - size) ;
        g.drawLine(x1 - size, y , x1, y + size) ;
        g.drawLine(x1 - size, y1, x1, y1 - size) ;
    }

    public static final void fillRoundedRect(int x , int y , int w , int h , int d)
    {
        // For example, h 20 and d 3 fill 14 middle rows, then 3 rows above and below, each one px
        // narrower per side.
        int temp = h - (d << 1) ;
        Graphics g = GameCanvas3.bufferGraphics ;
        g.fillRect(x, y + d, w, temp) ;
        if(d <= 0)
        {
            return ;
        }

        int temp2 = (y + d - 1) + temp ;

        for (int i = 1; i < d + 1; i++) {
            g.drawLine(x + i, (y + d) - i, (x + w) - i - 1, (y + d) - i);
            g.drawLine(x+i, temp2+i, x+w-i-1, temp2+i) ;
        }
    }

    public static final void drawRectOutline(int x , int y , int w, int h, int d)
    {
        int x1 = x + w - 1 ;
        int y1 = y + h - 1 ;

        Graphics g = GameCanvas3.bufferGraphics ;

        g.drawLine(x + d, y, x1 - d, y ) ;
        g.drawLine(x + d, y1 , x1 - d, y1) ;
        g.drawLine(x, y + d, x, y1 - d) ;
        g.drawLine(x1, y + d, x1 , y1 - d) ;
    }
}
