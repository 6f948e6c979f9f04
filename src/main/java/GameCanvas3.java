/*
 * Base screen for the game. Subclasses override the empty enter, exit, update, key and focus
 * hooks, while static fields hold the 240x320 offscreen buffer, the game loop object, resources
 * and level data. Drawing helpers write into bufferGraphics or through the ClipPainter, and paint
 * copies that buffer to the display. Screens form a stack in game.stack with game.parent as the
 * current one: pushScreen saves the current screen before entering a new one, and popScreen
 * restores it. Dialog helpers build a SocialScreen or NetworkScene, fill its fields and push it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas3 extends Canvas
{
	public Font font;
	public boolean keyHandled;
	
	/**
	 * The drawing helpers render into this offscreen image, and paint copies it whole to the
	 * display.
	 */
	public static Image buffer = Image.createImage(240, 320);
	public static Graphics bufferGraphics = buffer.getGraphics();
	/**
	 * Must be set before drawSprite, drawTiledSprite or drawTiledRegion run, since they call it
	 * directly.
	 */
	public static ClipPainter renderer;

	public static GameCanvas2 game;
	public static GameCanvas resources;
	public static SessionState levelData;	
	public static PuzzleBoard menu;
	
	public static int screenWidth, screenHeight;

	public static int centerX, centerY;
	public static int fontAscent,textHeight,charWidth,animFrame;
	public GameCanvas3 parent;
	public boolean paused,active;
	public int transition,cursor,sequence;
	public SocialScreen dialog;
	public boolean suspended;	
	public static NumberRenderer blitter;

	/**
	 * Handset variant: type 0 draws the last menu item narrower, type 2 halves the launch speed.
	 */
	public static final class Platform
	{
		public int type;
	}
	public static Platform platform = new Platform();
	
	public GameCanvas3()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		keyHandled = false;
	}
	static
	{
		byte[] first = {64, 58, 61, 95};
		byte[] second = new byte[8];
		second[1] = 41;
		second[2] = 41;
		second[3] = 35;
		second[4] = 76;
		second[5] = 32;
		second[6] = 108;
		second[7] = 30;
	}
	public void onFocusChanged(boolean z)
	{
	}	
	public void onEnter()
	{
	}
	public void onExit()
	{
	}	
	public void onUpdate()
	{
	}	
	public final void saveSettings()
	{
		resources.saveSettings();
	}	
	public static final void loadSettings()
	{
		resources.loadSettings();
	}	
	/**
	 * Makes j the current screen. It marks j with transition 1 and active, copies the configured
	 * frame delay into the game loop and stores 255 in pendingKey. It then yields and sleeps zero
	 * milliseconds. It does not touch game.stack, so callers decide whether the previous screen is
	 * kept.
	 */
	public final void enterScreen(GameCanvas3 j)
	{
		j.transition = 1;
		j.active = true;
		game.frameDelay = resources.frameDelay;
		game.parent = j;
		GameCanvas2.pendingKey = 255;
		collectGarbage();
		sleepMillis(0L);
	}
	public final void clearScreens()
	{
		// Pops until the stack is empty, discarding every saved screen. The current game.parent is
		// left unchanged.
		for (; !game.stack.empty(); game.stack.pop());
	}	
	public final void replaceScreen(GameCanvas3 j)
	{
		// Clearing first means a later popScreen cannot return to any screen that was open before.
		clearScreens();
		enterScreen(j);
	}
	public final void pushScreen(GameCanvas3 j)
	{
		// The push must come before enterScreen, which overwrites game.parent. The cursor reset
		// applies to the calling screen, not to j.
		game.stack.push(game.parent);
		enterScreen(j);
		cursor = 0;
	}
	public final void popScreen()
	{
		// On an empty stack nothing happens and the current screen stays. Otherwise the restored
		// screen gets transition 3, distinct from the 1 set on entry.
		if (!game.stack.empty())
		{
			game.parent = (GameCanvas3)game.stack.pop();
			game.parent.transition = 3;
		}
	}
	public final void setFrameDelay(int i)
	{
		game.frameDelay = i;
	}
	public void onKeyDown( int i )
	{
	}
	public void onKeyEvent(int i)
	{
	}
	
	public final void paint(Graphics g)
	{
		// Sets the buffer font so text drawn into the buffer afterwards uses it, then shows the
		// buffered frame.
		bufferGraphics.setFont(font);
		g.drawImage(buffer,0,0,0);

		// When suspended, the copied frame is covered by a black screen with a centered white
		// message.
		if( !suspended )
			return;

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString("按任意键继续", centerX, centerY, 
		Graphics.TOP|Graphics.HCENTER);
	}


	/**
	 * Interruption or any other exception is printed and swallowed, so callers continue normally.
	 */
	public static final void sleepMillis(long time )
	{
		try{
			Thread.sleep(time);
		}catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}	

	public final void collectGarbage()
	{
		Thread.yield();
	}
	
	public final void repaintAll()
	{
		repaintRegion(0, 0, screenWidth, screenHeight);
	}			
	/**
	 * Requests a repaint, and serviceRepaints blocks until pending paint calls finish, so the
	 * buffer is on screen when this returns. Exceptions are printed and swallowed.
	 */
	public final void repaintRegion(int a, int b, int c, int d)
	{
		try
		{
			repaint();
			serviceRepaints();
		}
		catch( Exception exception )
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Each call also passes the current ClipPainter.counter value to the renderer.
	 */
	public static final void drawSprite(Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		renderer.drawClipped(x, y, image, srcX, srcY, width, height, ClipPainter.counter);
	}    
	/**
	 * Each copied row is one pixel tall and uses the same row offset k1 in source and destination.
	 * With j1 of 5, rows 0, 2 and 4 are drawn.
	 */
	public final void drawTiledSprite(Image image, int i, int j, int k,int l, int i1, int j1)
	{
			// draws every second line of the source region
			for (int k1 = 0; k1 < j1; k1 += 2)
				renderer.drawClipped( i, j + k1, image, k, l + k1, i1, 1, ClipPainter.counter);
	}
    public final void drawText(String s, int i, int j, int k)
    {
	 {
		 bufferGraphics.setColor(k);
		 bufferGraphics.drawString(s, i, j, Graphics.TOP | Graphics.HCENTER);
	 }
    }

    
    public final void drawImageAt(Image image, int i, int j)
    {
    		bufferGraphics.drawImage(image, i, j, Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * Centers one line vertically in a box of height i1. With i1 20 and textHeight 12, the text
     * starts (20 - 12 + 1) >> 1 = 4 pixels below j.
     */
    public final void drawTextInBox(String s, int i, int j, int k, int l,int i1)
    {
        drawTextAnchored(s, i, j + (i1 - textHeight + 1 >> 1), k, l);
    }
   
    /**
     * Alignment k maps to MIDP anchors: 1 gives HCENTER, 2 gives RIGHT and any other value gives
     * LEFT, each combined with TOP (16). The y position is moved down by fontAscent.
     */
    public final void drawTextAnchored(String s, int i, int j, int k, int l)
    {
        int i1 = 4;
        if(k == 1)
            i1 = 1;
        else
        if(k == 2)
            i1 = 8;
        
		    bufferGraphics.setColor(l);
		    bufferGraphics.drawString(s, i, j + fontAscent, i1 | 16);
    }

	/**
	 * Creates the shared NumberRenderer on first use. The blit methods below call it without
	 * creating it, so fillRegion must run first.
	 */
	public final void fillRegion(int i, int j, int k, int l)
	{
			if( blitter == null )
				blitter = new NumberRenderer();
			blitter.setLayout(i, j, k, l);
	}

	/**
	 * Forwards to drawNumberFull with the arguments reordered: j2 goes sixth and k1 goes last.
	 */
	public final int blitRegion(Image image, int j,int k, int l, int i1, int j1, int k1, int l1, int i2,
			int j2)
	{
			return blitter.drawNumberFull(image, j, k,	l, i1, j2, j1, l1, i2, k1);
	}
	
	public final int blitRegionSimple(Image image, int j, int k,	int l, int i1, int j1, int k1, int l1, int i2)
	{
			return blitter.drawNumberFull(image, j, k, l, i1, 0, j1, l1, i2, k1);
	}
	/**
	 * Fixes the sixth, eighth, ninth and tenth arguments of drawNumberFull at zero.
	 */
	public final int blitSimple(Image image, int j, int k,int l, int i1, int j1)
	{
			return blitter.drawNumberFull(image, j, k, l, i1, 0, j1, 0, 0, 0);
	}

	/**
	 * Loads "/" + s + ".png" from the application resources. On any failure it prints the name and
	 * returns null, so callers get null rather than an exception.
	 */
	public final Image loadImage(String s)
	{
		Image image = null;
		try
		{
			image = Image.createImage("/"+s + ".png");
		}
		catch(Exception exception)
		{
			System.out.println("a==" + s);
			exception.printStackTrace();
		}
		return image;
	}
	/**
	 * Appends the number directly to the name, so ("bg", 3) loads /bg3.png. Only IOException is
	 * caught here.
	 */
	public final Image loadNumberedImage(String s, int i)
	{
		Image image = null;
		try
		{
			image = Image.createImage("/" + s + i + ".png");
		}
		catch( IOException ioexception )
		{
			System.out.println("ab==" + s + i );
			ioexception.printStackTrace();
		}
		return image;
	}
	/**
	 * Builds a kind 0 dialog whose selected and default item are both k. The dialog field is
	 * replaced before the push.
	 */
	public final void showMessage(int i, int j, int k, String s, String s1)
	{
		dialog = new SocialScreen(game.parent, 0);
		dialog.menuId = i;
		dialog.codeId = j;
		dialog.selectedItem = dialog.defaultItem = (byte)k;
		dialog.name = s;
		dialog.suffix = s1;
		pushScreen(dialog);
	}
	public final void showNamedMessage(String name1, String name2, int i, String s, String s1)
	{
		dialog = new SocialScreen(game.parent, 0);
		dialog.title = name1;
		dialog.text = name2;
		dialog.selectedItem = dialog.defaultItem = (byte)i;
		dialog.name = s;
		dialog.suffix = s1;
		pushScreen(dialog);
	}
	public final void showPrompt(int i, int j, int k, int l, String s)
	{
		showOptionPrompt(i, j, k, l, s, null);
	}
	/**
	 * Builds a kind 1 dialog. Unlike the message helpers, it keeps separate selected and default
	 * items and starts currentOption at the selected one.
	 */
	public final void showOptionPrompt(int i, int j, int k, int l, String s, String s1)
	{
		dialog = new SocialScreen(game.parent, 1);
		dialog.menuId = i;
		dialog.codeId = j;
		dialog.selectedItem = (byte)k;
		dialog.defaultItem = (byte)l;
		dialog.currentOption = dialog.selectedItem;
		dialog.name = s;
		dialog.suffix = s1;
		pushScreen(dialog);
	}
	public final void showNamedPrompt(String s, String s1, int i, int j)
	{
		dialog = new SocialScreen(game.parent, 1);
		dialog.title = s;
		dialog.text = s1;
		dialog.selectedItem = (byte)i;
		dialog.defaultItem = (byte)j;
		dialog.currentOption = dialog.selectedItem;
		 pushScreen(dialog);
	}
	/**
	 * The name goes into the static ServerSyncTask.playerName rather than onto the dialog, so any
	 * code reading that field sees it.
	 */
	public final void showInfoDialog(int k, int l, int i1, String s)
	{
		dialog = new SocialScreen(game.parent, 14);
		dialog.menuId	= k;
		dialog.partnerId	= l;
		dialog.partnerKind	= i1;
		ServerSyncTask.playerName	= s;
		pushScreen(dialog);
	}
	public final void showLoading()
	{
		pushScreen(new SocialScreen(game.parent, 8));
	}
	public final void showEffect(boolean flag, int l, int i1, int j1, int k1)
	{
		pushScreen(new NetworkScene(game.parent, flag, l, i1, j1, k1));
	}
	public final void showEffectShort(boolean flag, int l,	int i1)
	{
		pushScreen(new NetworkScene(game.parent, flag, l, i1));
	}
	public final void showEffectBasic(boolean flag, int code)
	{
		pushScreen(new NetworkScene(game.parent, flag, code, 0));
	}
	public final void showTitle(String s)
	{
		ServerSyncTask.token = s;
		pushScreen(new SocialScreen(game.parent, 17));
	}
	public final void showTextDialog(int menuId, int codeId, String s)
	{
		dialog = new SocialScreen(game.parent, 13);
		dialog.menuId	= menuId;
		dialog.codeId = codeId;
		dialog.name = s;
		pushScreen(dialog);
	}
	/**
	 * As in showTitle and showInfoDialog, the string is stored in a static ServerSyncTask field
	 * instead of on the dialog.
	 */
	public final void showCaption(int id, String nickname)
	{
		dialog = new SocialScreen(game.parent, 15);
		dialog.menuId	= id;
		ServerSyncTask.nickname	= nickname;
		pushScreen(dialog);
	}
	/**
	 * Paints four full-width bands from two 52x52 tiles. Rows 0 to 10, and the band from 35 up to
	 * screenHeight-24, use the tile at x 0. The 24-pixel bands at y 11 and at the bottom use the
	 * tile at x 52.
	 */
	public final void drawFrame(Image image)
	{
		drawTiledRegion(image, 0, 0, screenWidth, 11, 0, 0, 52, 52);
		drawTiledRegion(image, 0, 11, screenWidth, 24, 52, 0, 52, 52);
		drawTiledRegion(image, 0, 35, screenWidth, screenHeight - 59, 0, 0, 52, 52);
		drawTiledRegion(image, 0, screenHeight - 24, screenWidth, 24, 52, 0, 52, 52);
	}	
	// fills the area (i, j, k, l) by repeating the tile (i1, j1, k1, l1) of the image
	public final void drawTiledRegion(Image image, int i, int j, int k, int l,	int i1, int j1, int k1, int l1)
	{
		// The start offset inside the tile comes from the destination position plus 42
		// horizontally and 11 vertically, so separate calls keep one pattern phase. At i 0 with k1
		// 52, the first column starts 42 pixels into the tile and is only 10 wide.
		int i2 = remainder(i + 42, k1) + i1;
		int j2 = remainder(j + 11, l1) + j1;
		int k2 = 0;
		int l2 = i + k;
		int i3 = j + l;
		for (int j3 = j; j3 < i3; )
		{
			// Each row is as tall as the smaller of the remaining area and the rest of the tile
			// below j2. After the first row, rows start at the tile top j1.
			int k3 = Math.min(i3 - j3, (j1 + l1) - j2);
			int l3 = i2;
			for (int i4 = i; i4 < l2; i4 += k2)
			{
				// Column widths are clipped the same way, and l3 resets to the tile's left edge i1
				// after the first column.
				k2 = Math.min(l2 - i4, (i1 + k1) - l3);
				drawSprite(image, i4, j3, l3, j2, k2, k3);
				l3 = i1;
			}			
			j3 += k3;
			j2 = j1;
		}
	}
    /**
     * Divides by repeated subtraction, so quotient(17, 5) is 3. A divisor of zero or less, or a
     * negative dividend, yields 0.
     */
    public final int quotient(int i, int j)
    {
        int l = 0;
        if(j > 0 && i >= 0)
            for(; i >= j; l++)
                i -= j;
        return l;
    }    
    /**
     * Uses the same subtraction loop, so remainder(17, 5) is 2. Invalid input also gives 0, which
     * drawTiledRegion then uses as its offset.
     */
    public final int remainder(int i, int j)
    {
        if(j > 0 && i >= 0) 
        {
        	while (i >= j) 
        		i-=j;
        	return i;
        }
        return 0;
    }
	
    /**
     * Draws s in color j1 at x offsets 0 to l+1 on each of rows j to j+2. It then draws s in color
     * i1 at offsets 1 to l on row j+1, leaving a one-pixel border of j1 around the inner text.
     * Anchors map as in drawTextAnchored.
     */
    public final void drawShadowText(String s, int i, int j, int k, int l, int i1, int j1)
    {
        int k1 = 4;
        if(k == 1)
            k1 = 1;
        else
        if(k == 2)
            k1 = 8;
        int l1 = k1 | 16;
		{
            bufferGraphics.setColor(j1);
            for(int i2 = 0; i2 < 3; i2++)
            {
                int k2 = 0;
                for(int k3 = 0; k3 < l + 2; k3++)
                {
                    bufferGraphics.drawString(s, i + k2, j + i2, l1);
                    k2++;
                }

            }

            bufferGraphics.setColor(i1);
            int j2 = 0;
            i++;
            for(int l2 = 0; l2 < l; l2++)
            {
            	bufferGraphics.drawString(s, i + j2, j + 1, l1);
            	j2++;
            }
		}
    }
    public final void fillColorRect(int i, int j, int k, int l, int i1)
    {
		{
	        bufferGraphics.setColor(i1);
	        ShapeDraw.fillRoundedRect(i, j, k, l, 1);
        }
    }
    /**
     * animFrame wraps to 0 after 7 but is not advanced here. Frames 0 to 4 draw a 21x27 piece plus
     * an 11-pixel strip taken at x 11*animFrame. Frames 5 to 7 draw a 33x33 cell at x 21 +
     * 33*(animFrame-5), so frame 6 reads from x 54.
     */
    public final void drawAnimation()
    {
    	resources.loadImages();
        if (animFrame > 7) animFrame=0;
        drawSprite(resources.images[0], centerX - 27, centerY - 34, 120, 0, 55, 28);
        drawSprite(resources.images[0], centerX - 27, centerY - 6, 120, 5, 55, 27);
        if (animFrame < 5 ) 
        {
        	drawSprite(resources.images[0], centerX - 10, centerY - 20, 0, 3, 21, 27);
                drawSprite(resources.images[1], centerX - 5, centerY - 15, 11 * animFrame, 0, 11, 18);
            return;
        }
        drawSprite(resources.images[0], centerX - 16, centerY - 23, 33 * (animFrame - 5) + 21, 0, 33, 33);
    }
    /**
     * Steps i through 0..j-1 with wraparound. With j 4, forward from 3 gives 0 and backward from 0
     * gives 3.
     */
    public final int cycleIndex(int i, int j, boolean flag)
    {
        if(flag)
        {
            if(i >= j - 1)
                return 0;
            else
                return i + 1;
        }
        if(i <= 0)
            return j - 1;
        else
            return i - 1;
    }
    /**
     * Loads the images named 20, 21 and 22 only while the array is null. Once the array exists, a
     * failed load leaves a null entry that is not retried.
     */
    public final void loadHudImages()
    {
        if(resources.sprites == null)
        {
            resources.sprites = new Image[3];
            for(int i = 0; i < 3; i++)
                    resources.sprites[i] = loadImage("" + (20 + i));
        }
    }    
    public final void loadPanelImages()
    {
        if(resources.heartIcon == null)
            resources.heartIcon = loadImage("86");
        if(resources.banner == null)
            resources.banner = loadImage("69");
    }
    /**
     * Shows the current levelData.hearts value.
     */
    public final void drawPanel(int i, int j, int k)
    {
        drawPanelLabel(i, j, k, levelData.hearts);
    }  
    /**
     * Lays out the NumberRenderer, draws l with the banner image, then places heartIcon using the
     * value blitSimple returned. For k 0 the icon moves left by that value plus 18, and for k 1 by
     * half of it plus 18. For k 2 the number starts 18 to the right of i.
     */
    public final void drawPanelLabel(int i, int j, int k, int l)
    {
        fillRegion(0, 0, 8, 10);
        if(k == 2)
            i += 18;
        int i1 = blitSimple(resources.banner, l, i, j, k, 0);
        if(k == 1)
        	i -= (i1 >> 1) + 18;
        else
        if(k == 0)
        	i -= i1 + 18;
        drawImageAt(resources.heartIcon, i, j);
    }
    /**
     * Builds a 232-pixel-wide panel centered on centerX from six overlapping fills. Each later
     * fill paints over the earlier ones, leaving thin edges of the earlier colors visible.
     */
    public final void drawBox(int i, int j)
    {
        int k = centerX - 116;
        int l = 0;
        fillColorRect(k, i, 232, j, 0x6d0055);
        fillColorRect(k + 1, i + 1, 230, j - 2, 0xb600ab);
        fillColorRect(k + 1, i + 1, 230, j - 5, 0xdb49ab);
        fillColorRect(k + 36, i + 5, 160, 23, 0xff92ff);
        fillColorRect(k + 5, i + 23, 222, j - 35, 0xff92ff);
        fillColorRect(k + 57, i + 9, 120, 15, 0xb649ab);
    }  
    /**
     * Draws a one-pixel light border around a darker filled interior.
     */
    public final void drawFramedRect(int i, int j, int k, int l)
    {
        fillColorRect(i, j, k, l, 0xfedaff);
        fillColorRect(i + 1, j + 1, k - 2, l - 2, 0xde49ad);
    }
    public final void drawWhiteText(String s, int i, int j)
    {
        {
	        bufferGraphics.setColor(0xffffff);
	        bufferGraphics.drawString(s, i, j, 0);
        }
    }    
    /**
     * Returns three values for level i. For i 0 it recurses over levels 1 to 6, so levelData needs
     * savedScore entries 0 to 5 and highScores rows 0 to 6.
     */
    public final int[] computeLevelStats(int i)
    {        
    	// Case i==0 adds up the three columns over levels 1-6. Each column ends as the larger of
    	// its full sum and highScores[0].
    	if(i == 0)
        {
            int ai[][] = new int[6][3];
            for(int j = 0; j < 6; j++)
                    ai[j] = computeLevelStats(j + 1);
            int ai1[] = new int[3];
            for(int i1 = 0; i1 < 3; i1++)
            {
                int k1 = 0;
                for(int i2 = 0; i2 < 6; i2++)
                {
                    k1 += ai[i2][i1];
                    ai1[i1] = Math.max(levelData.highScores[0][i1], k1);
                }

            }
            return ai1;
        } 
    	int ai2[] = new int[3];
        int l = levelData.savedScore[i - 1];
        int l1 = 0;
        // Inserts savedScore[i-1] into the row, which is kept in descending order, and pushes lower
        // values down. Row {50,30,10} with 40 gives {50,40,30}. Setting i3=3 ends the loop.
        for(int i3 = 0; i3 < 3; i3++)
        {
            // The comparison is strict, so an equal score goes after the existing one: {50,40,10}
            // with 40 gives {50,40,40}.
            if(levelData.highScores[i][i3] < l)
            {
                ai2[i3] = l;
                l1 = i3 + 1;
                for(int j2 = l1; j2 < 3; j2++) 
                	ai2[j2] = levelData.highScores[i][j2 - 1];
                i3 = 3;
            } else
            {
                ai2[i3] = levelData.highScores[i][i3];
            }
        }        
        return ai2;
    }
    public final void markReady()
    {
        levelData.active = true;
    }
    /**
     * Called by the platform when the canvas becomes visible, and restarts the game loop.
     */
    public final void showNotify()
    {
    	game.restart();
    }    
    /**
     * Called when the canvas is hidden. Setting suspended makes paint show the black message
     * screen.
     */
    public final void hideNotify()
    {
		suspended = true;
		game.pauseGame();
    }
}
