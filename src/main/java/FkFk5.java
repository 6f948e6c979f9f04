import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FkFk5 extends MIDlet
{
    public GameCanvas2 gameCanvas = new GameCanvas2(this) ;
    public static boolean running = false ;
    public boolean paused ;
    public Display display ;

    public static FkFk5 instance ;

    public FkFk5()
    {
        // The static instance lets other code reach the MIDlet; the canvas is shown here, before
        // startApp runs.
        this.instance = this ;
        this.display = Display.getDisplay(this) ;
        display.setCurrent(gameCanvas) ;
    }

    public final void startApp()
    {
        // Only a resume after pauseApp restarts the canvas; a first start does nothing more.
        if(paused)
        {
            gameCanvas.restart() ;
            running = false ;
            paused = false ;
        }
    }
    public static final boolean isRunning()
    {
        return running ;
    }
    public final void pauseApp()
    {
        gameCanvas.resumeGame() ;
        running = true ;
        paused = true ;
    }

    public final void destroyApp(boolean bool)
    {
        this.gameCanvas = null ;
        notifyDestroyed() ;
    }
}
