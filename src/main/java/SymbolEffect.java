/*
 * Eight-frame symbol animation at a fixed point on GameCanvas3.bufferGraphics. Each step() call
 * draws the symbol type that frameTypes gives for the current frame and advances frame. isFinished
 * turns true once all eight have been drawn, and reset reuses the instance at a new point.
 */
import javax.microedition.lcdui.Graphics;

public final class SymbolEffect
{
    /**
     * Symbol type per frame; type 2 has no orange shape, only white lines.
     */
    public static final byte[] frameTypes = new byte[]{ 0 , 1 , 3 , 2 , 4 , 2 , 1 , 0 } ;
    // size for crosses
    public static final byte[] sizes = new byte[]{ 1 , 0 , 1 , 4 , 5 , 5 , 3 , 7 , 8 , 3 } ;
    public int frame ;
    public int x ;
    public int y ;

    public SymbolEffect(int x , int y)
    {
        this.reset(x , y) ;
    }
    public final void reset(int x , int y)
    {
        this.frame = 0 ;
        this.x = x ;
        this.y = y ;
    }

    public final boolean isFinished()
    {
        if(this.frame == 8)
            return true ;
        else
            return false ;
    }

    public final void drawSymbol(int x , int y , int type)
    {
        Graphics graphics = GameCanvas3.bufferGraphics ;

        graphics.setColor(0xFFB600) ;
        if(type == 0) // small plus
        {
            graphics.drawLine(x - 3 , y , x + 3 , y) ;
            graphics.drawLine(x , y - 3 , x , y + 3) ;
        }
        else if(type == 1) // thick diagonal cross
        {
            graphics.drawLine(x - 2 , y - 3 , x + 3 , y + 2) ;
            graphics.drawLine(x - 3 , y - 2 , x + 2 , y + 3) ;
            graphics.drawLine(x - 3 , y + 2 , x + 2 , y - 3) ;
            graphics.drawLine(x - 2 , y + 3 , x + 3 , y - 2) ;
        }
        else if(type == 3) // diagonal cross
        {
            // For example, type 3 draws an orange cross of reach 8, then a white plus 3 and a
            // white cross 7.
            final int tempSize = sizes[7] + 1 ;

            graphics.drawLine(x - tempSize , y - tempSize , x + tempSize , y + tempSize) ;
            graphics.drawLine(x - tempSize , y + tempSize , x + tempSize , y - tempSize) ;
        }
        else if(type == 4) // plus
        {
            final int tempSize = sizes[8] + 1 ;

            graphics.drawLine(x - tempSize , y , x + tempSize , y) ;
            graphics.drawLine(x , y - tempSize , x , y + tempSize) ;
        }
        // The white lines are drawn last, over the orange shape.
        graphics.setColor(0xffffff) ;

        final int sizeA = sizes[(type << 1)] ;
        if(sizeA != 0) // white plus
        {
            graphics.drawLine(x - sizeA , y , x + sizeA , y) ;
            graphics.drawLine(x , y - sizeA, x , y + sizeA) ;
        }
        final int sizeB = sizes[(type << 1) + 1] ;
        if(sizeB != 0) // white diagonal cross
        {
            graphics.drawLine(x - sizeB , y - sizeB, x + sizeB, y + sizeB) ;
            graphics.drawLine(x - sizeB , y + sizeB, x + sizeB, y - sizeB) ;
        }
    }

    public final void step()
    {
        // Calls after the eighth frame draw nothing and leave frame at 8.
        if(this.frame < 8)
        {
            drawSymbol(x , y , frameTypes[this.frame]) ;
            this.frame ++ ;
        }
    }
}
