/*
 * MIDlet entry point: builds one GameCanvas2 as a field, shows it from the constructor, and keeps
 * two pause flags that pauseApp sets and startApp clears after restarting the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FkFk5 extends MIDlet
{
    public GameCanvas2 gameCanvas = new GameCanvas2(this) ;
    public static boolean suspended = false ;
    public boolean paused ;
    public Display display ;

    public static FkFk5 instance ;

    public FkFk5()
    {
        this.instance = this ;
        this.display = Display.getDisplay(this) ;
        display.setCurrent(gameCanvas) ;
    }

    public final void startApp()
    {
        // The first startApp after construction finds paused false, so restart runs only on a
        // resume.
        if(paused)
        {
            gameCanvas.restart() ;
            suspended = false ;
            paused = false ;
        }
    }
    public static final boolean isSuspended()
    {
        return suspended ;
    }
    public final void pauseApp()
    {
        gameCanvas.pauseGame() ;
        suspended = true ;
        paused = true ;
    }

    public final void destroyApp(boolean bool)
    {
        this.gameCanvas = null ;
        notifyDestroyed() ;
    }
}
