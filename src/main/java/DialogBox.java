/*
 * Shows a message over its owner screen as a dialog, two wrapped lines per page, with an optional
 * face, a tiled box and an arrow. Keys turn the page or dismiss the dialog. Before the screen
 * pops, the owner's cursor is set to 100 after the last page or to -1 on dismissal. While
 * transition is 2, each onExit redraws the owner and then the box, and counts timer down.
 */
import javax.microedition.lcdui.Image;

public final class DialogBox extends GameCanvas3
{
	public GameCanvas3 owner;

	public String[] lines;

	public int lineIndex;

	public int lineCount;

	public int timer;

	public int boxX;

	public int boxY;

	public Image faceImage;

	public Image boxImage;

	public Image arrowImage;

	public DialogBox(GameCanvas3 owner, int resId)
	{
		this.owner = owner;
		load(resId);
	}

	public final void load(int resId)
	{
		// The box sits 75 px from the right and 80 px from the bottom, and text wraps to boxX -
		// 50, which is 115 px on a 240 px wide screen.
		boxX = GameCanvas3.screenWidth - 75;
		boxY = GameCanvas3.screenHeight - 80;
		timer = 0;
		lineIndex = 0;
		lines = GameCanvas3.resources.getMessageLines(resId, false, boxX - 50);
		lineCount = lines.length;
	}

	public final void onEnter()
	{
		timer = 9;
		if (arrowImage == null)
		{
			arrowImage = loadImage("24");
		}
	}

	public final void close() {
		lines = null;
		arrowImage = null;
		popScreen();
	}

	public final void onKeyEvent(int event) {
		switch (event)
		{
			// Besides -5 and -6, MIDP KEY_NUM5 (53) turns the page, and KEY_STAR (42) dismisses
			// the dialog.
			case -5:
			case 53:
			case -6:
			{
				advance();
				break;
			}
			case 42:
			{
				this.owner.cursor = -1;
				close();
				break;
			}
		}
	}

	public final void onExit()
	{
		if (transition == 2)
		{


			onFocusChanged(true);
			repaintAll();
			if (timer > 0)
			{
				timer--;
			}
		}
	}

	public final void onFocusChanged(boolean previousVisible)
	{
		if (previousVisible)
		{
			GameCanvas3 parent = owner;
			parent.onFocusChanged(false);
		}
		drawFrame();
		drawText();
	}

	public final boolean advance()
	{
		// Two lines are shown per page
		lineIndex += 2;
		if (lineIndex >= lineCount)
		{
			owner.cursor = 100;
			close();
			return false;
		}
		timer = 7;
		return true;
	}

	public final void drawFrame() {
		GameCanvas3 game = this;
		if (boxImage != null)
		{
			int y = boxY + 33;
			drawSprite(boxImage, 6, y, 0, 0, 8, 44);
			// The middle is tiled in 10 px slices from source x 7, and the last slice is cut to
			// fit before the right cap; with boxX 165, slices run from x 14 to 144 and the last
			// one is 7 px wide.
			for (int x = 14; x < boxX - 14; x += 10)
			{
				drawSprite(boxImage, x, y, 7, 0, Math.min(10, boxX - 14 - x), 44);
			}
			drawSprite(boxImage, boxX - 14, y, 16, 0, 16, 44);
		}
		else
		{
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, screenHeight - 50, screenWidth, 50);
		}
		if (faceImage != null)
		{
			int x = boxX;
			int y2 = boxY;
			game.drawImageAt(faceImage, x, y2);
			// The overlay shows only on odd timer values, so it blinks while timer counts down.
			if (boxImage != null && (timer & 1) == 1)
			{
				int x2 = boxX - 1;
				int y = boxY + 36;
				drawSprite(boxImage, x2, y, 61, 0, 24, 19);
			}
		}
		game.drawImageAt(arrowImage, boxX - 30, boxY + 67);
	}

	public final void drawText() {
		bufferGraphics.setColor(7171499);
		for (int i = 0; i < Math.min(lineCount - lineIndex, 2); i++)
		{
			// Anchor 20 is TOP | LEFT, and the two lines are 16 px apart.
			bufferGraphics.drawString(lines[lineIndex + i], 16, boxY + 38 + (i << 4), 20);
		}
	}
}
