/*
 * Holds one board piece: its position, a pixel offset used for sliding, an animation state and a
 * kind that decides how it is drawn. Each draw fills an optional flash backdrop, runs update to
 * advance the state's animation, draws at position plus offset and returns whether it is still
 * animating. States 2 and 3 bring the offsets back to zero with a motion chosen by menu.levelId.
 * State 4 moves the piece away, and state 1 eases the offsets while drawing wrap-around copies.
 * Frames and layouts for special kinds come from GameCanvas.resourceData.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	public int x;

	public int y;

	public int frame;

	public int dx;

	public int dy;

	public int state;

	public int flashColor;

	public byte kind;

	public byte speedShift;

	public byte frameIndex;

	public boolean hidden;

	public boolean finished;

	public static final byte[] offsets = { 0, 2, 0, 3, 1, 4, 2, 4, 3, 3, 2, 2 };

	public Sprite(int x, int y, int frame)
	{
		setup(x, y, frame);
		// speedShift starts at minus nextRandomInRange(1, 10); in the levelId 2 slides it rises by
		// one each frame and motion waits for it to reach 0, so -3 delays the slide by three
		// frames.
		this.speedShift = (byte) (-GameCanvas3.resources.nextRandomInRange(1, 10));
	}

	public final void setup(int x, int y, int frame)
	{
		this.x = x;
		this.y = y;
		dx = (dy = 0);
		this.frame = frame;
		// Frames below 20 are plain tiles of kind 0, and higher frames are special pieces whose
		// kind is the frame number.
		if (frame < 20)
		{
			this.kind = 0;
		}
		else
		{
			this.kind = (byte) frame;
		}
		if (this.kind == 23)
		{
			this.frameIndex = 0;
			this.frame = GameCanvas3.menu.shuffleOrder[this.frameIndex];
		}
		// Integer.MAX_VALUE means no flash backdrop.
		this.flashColor = Integer.MAX_VALUE;
		this.finished = false;
		this.hidden = false;
		this.state = 0;
		
	}

	public final boolean update()
	{
		boolean animating = false;
		int done;
		// Every way of finishing state 3 zeroes both offsets and returns to state 0.
		if (this.state == 3)
		{
			done = 0;
			animating = true;
			switch (GameCanvas3.menu.levelId)
			{
				case 0:
					// dy grows by margin + 3 * animFrame each frame, and the drop ends once dy
					// passes 0.
					if ((dy += PuzzleBoard.margin + 3 * GameCanvas3.animFrame) > 0)
					{
						done = 1;
					}
					else
					{
						animating = true;
					}
					break;
				case 4:
				case 1:
					int moving = 0;
					// Each nonzero offset steps by speedShift and is clamped at 0; the motion ends
					// on a frame that starts with both offsets already at 0.
					if (dx < 0)
					{
						if ((dx = Math.min(0, dx + speedShift)) <= 0)
						{
							moving = 1;
						}
					}
					else if (dx > 0)
					{
						if ((dx = Math.max(0, dx - speedShift)) >= 0)
						{
							moving = 1;
						}
					}
					if (dy < 0)
					{
						if ((dy = Math.min(0, dy + speedShift)) <= 0)
						{
							moving = 1;
						}
					}
					else if (dy > 0)
					{
						if ((dy = Math.max(0, dy - speedShift)) >= 0)
						{
							moving = 1;
						}
					}
					if (moving == 0)
					{
						done = 1;
					}
					break;
				case 2:
					// Once speedShift is 0 or more, dx closes in by boardWidth >> (speedShift +
					// 1), halving each frame, and the slide ends within 5 px of 0; boardWidth 160
					// gives steps of 80, 40 and 20.
					if (speedShift >= 0)
					{
						if (dx < 0)
						{
							if ((dx += GameCanvas3.menu.boardWidth >> speedShift + 1) > -5)
							{
								done = 1;
							}
						}
						else if (dx > 0)
						{
							if ((dx -= GameCanvas3.menu.boardWidth >> speedShift + 1) < 5)
							{
								done = 1;
							}
						}
					}
					speedShift++;
					animating = true;
					break;
				case 3:
					// Counting speedShift down below 0 is a pure delay before the return to state
					// 0.
					if (--speedShift >= 0)
					{
						animating = true;
					}
					else
					{
						finished = false;
						done = 1;
					}
					break;
			}
			if (done != 0)
			{
				dy = (dx = 0);
				animating = false;
				state = 0;
			}
		}
		else if (state == 2)
		{
			if ((dy += PuzzleBoard.margin + 3 * GameCanvas3.animFrame) > 0)
			{
				dy = 0;
				state = 0;
				animating = false;
			}
			else
			{
				animating = true;
			}
		}
		else if (state == 4)
		{
			// In state 4 the piece stays in that state; animating only reports whether it is still
			// leaving.
			animating = true;
			switch (GameCanvas3.menu.levelId)
			{
				case 0:
					y += PuzzleBoard.margin + 3 * GameCanvas3.animFrame;
					animating = y < GameCanvas3.menu.originY + GameCanvas3.menu.boardHeight;
					break;
				case 4:
				case 1:
					// speedShift picks the exit direction (0 left, 1 right, 2 up, 3 down) at 30 px
					// per frame until the piece is fully off screen.
					switch (speedShift)
					{
						case 0:
							animating = (x -= 30) > -PuzzleBoard.baseSize;
							break;
						case 1:
							animating = (x += 30) < GameCanvas3.screenWidth;
							break;
						case 2:
							animating = (y -= 30) > -PuzzleBoard.baseSize;
							break;
						case 3:
							animating = (y += 30) < GameCanvas3.screenHeight;
							break;
					}
					break;
				case 2:
					int index;
					// index counts the rows whose rowY is at or above y, so odd and even rows
					// slide out to opposite sides.
					for (index = 0; (index < GameCanvas3.menu.rows) && (y >= GameCanvas3.menu.rowY[index]); index++) {}
					if (speedShift >= 0)
					{
						if ((index & 0x1) == 1)
						{
							// The step boardWidth >> (4 - speedShift) doubles each frame, so
							// boardWidth 160 gives 10, 20 and then 40; the slide stops past
							// originX + boardWidth - 5, or past the mirrored bound on the left.
							animating = (dx += GameCanvas3.menu.boardWidth >> 4 - speedShift) <= GameCanvas3.menu.originX + GameCanvas3.menu.boardWidth - 5;
						}
						else
						{
							animating = (dx -= GameCanvas3.menu.boardWidth >> 4 - speedShift) >= GameCanvas3.menu.originX - GameCanvas3.menu.boardWidth + 5;
						}
					}
					speedShift++;
					break;
				case 3:
					// Once speedShift passes 12, finished is set and draw stops showing the piece.
					if (++speedShift > 12)
					{
						animating = false;
						finished = true;
					}
					break;
			}

		}
		return animating;
	}

	public final boolean draw(Graphics graphics)
	{
		int nextX = 0;
		int nextY = 0;
		if (flashColor != Integer.MAX_VALUE)
		{
			graphics.setColor(flashColor);
			ShapeDraw.fillRoundedRect(x, y, PuzzleBoard.baseSize, PuzzleBoard.baseSize, 1);
		}
		// update runs before the position is read, so the piece is drawn at this frame's offsets.
		boolean animating = update();
		nextX = x + dx;
		nextY = y + dy;
		if (!finished)
		{
			drawAt(nextX, nextY);
			if (state == 1)
			{
				// Wrap-around copies when the piece slides past the board edge
				if (nextX < GameCanvas3.menu.originX)
				{
					drawAt(nextX + GameCanvas3.menu.boardWidth, nextY);
				}
				if (nextX > GameCanvas3.menu.columnX[GameCanvas3.menu.cols - 1])
				{
					drawAt(nextX - GameCanvas3.menu.boardWidth, nextY);
				}
				if (nextY < GameCanvas3.menu.originY)
				{
					drawAt(nextX, nextY + GameCanvas3.menu.boardHeight);
				}
				if (nextY > GameCanvas3.menu.rowY[GameCanvas3.menu.rows - 1])
				{
					drawAt(nextX, nextY - GameCanvas3.menu.boardHeight);
				}
				// Offsets ease toward 0 by margin per frame and snap to 0 if they would overshoot;
				// state 1 ends when both reach 0.
				if ((dx < 0) && ((dx += PuzzleBoard.margin) > 0))
				{
					dx = 0;
				}
				else if ((dx > 0) && ((dx -= PuzzleBoard.margin) < 0))
				{
					dx = 0;
				}
				if ((dy < 0) && ((dy += PuzzleBoard.margin) > 0))
				{
					dy = 0;
				}
				else if ((dy > 0) && ((dy -= PuzzleBoard.margin) < 0))
				{
					dy = 0;
				}
				if ((dx == 0) && (dy == 0))
				{
					state = 0;
					animating = false;
				}
				else
				{
					animating = true;
				}
			}
		}
		return animating;
	}

	public final void drawAt(int x, int y)
	{
		if (hidden)
		{
			// A hidden piece shows a 19x23 cover from the highlight image in place of its own art.
			GameCanvas3.drawSprite(GameCanvas3.menu.highlight, x + 5, y + 3, 0, 0, 19, 23);
		}
		else if (kind < 20)
		{
			GameCanvas3.drawSprite(GameCanvas3.menu.background, x, y, frame * PuzzleBoard.baseSize, 0, PuzzleBoard.baseSize, PuzzleBoard.baseSize);
		}
		else if (kind == 20)
		{
			GameCanvas3.drawSprite(GameCanvas3.menu.bombImage, x, y, 0, 0, PuzzleBoard.baseSize, PuzzleBoard.baseSize);
		}
		else if (kind == 21)
		{
			// Six 29 px frames cycle with animFrame, and state 5 freezes the animation on frame 0.
			int animStep = GameCanvas3.animFrame % 6;
			if (state == 5)
			{
				animStep = 0;
			}
			GameCanvas3.drawSprite(GameCanvas3.menu.bonusImages[2], x, y + 2, 29 * animStep, 0, 29, 29);
		}
		else if (kind == 23)
		{
			if (state != 5)
			{
				// Outside state 5, each draw moves to the next of the first colorCount entries of
				// shuffleOrder and wraps back to 0.
				frameIndex++;
				if (frameIndex > GameCanvas3.menu.colorCount - 1)
				{
					frameIndex = 0;
				}
				frame = GameCanvas3.menu.shuffleOrder[frameIndex];
			}
			GameCanvas3.drawSprite(GameCanvas3.menu.background, x, y, frame * PuzzleBoard.baseSize, 0, PuzzleBoard.baseSize, PuzzleBoard.baseSize);
		}
		else if ((kind != 28) || (state != 5))
		{
			// Kind 28 draws nothing in state 5; bit 1 of animFrame switches two-frame art every
			// two frames.
			boolean isAlternate = (GameCanvas3.animFrame & 0x2) == 2;
			if (kind >= 30)
			{
				// Kinds 30 and up read a row of 8 entries per stage, so stage 2, kind 31 gives
				// 1966 + 8 + 1 = 1975. The entry holds a frame count, with 2 selecting the
				// two-frame toggle, and the value 4 entries on picks a layout record at 2006 +
				// that value.
				int entry = 1966 + (GameCanvas3.levelData.stage - 1 << 3) + (kind - 30);
				if (GameCanvas.resourceData[entry] == 2)
				{
					int frameData = 2006 + GameCanvas.resourceData[entry + 4];
					if (isAlternate)
					{
						// Layout records hold an x offset, a y offset, a width and a height. The
						// alternate record is 4 values further on, and its source x is the first
						// record's width (frameData - 2), so the second frame sits right after the
						// first.
						frameData += 4;
					}
					GameCanvas3.drawSprite(GameCanvas3.menu.highlight, x + GameCanvas.resourceData[frameData], y +  GameCanvas.resourceData[frameData + 1], isAlternate ? GameCanvas.resourceData[frameData - 2] : 0, 0, GameCanvas.resourceData[frameData + 2],
							GameCanvas.resourceData[frameData + 3]);
				}
				else if ((kind == 33) && (GameCanvas3.levelData.stage == 3))
				{
					// Each step indexes an x,y pair in offsets, and with 12 entries the frame
					// count here must be 6 or less.
					int step = GameCanvas3.animFrame % GameCanvas.resourceData[entry];
					if (step >= GameCanvas.resourceData[entry])
					{
						step = 0;
					}
					step <<= 1;
					GameCanvas3.drawSprite(GameCanvas3.menu.highlight, x + offsets[step], y + offsets[(step + 1)], 0, 0, 26, 25);
				}
				else
				{
					int frameData = 2006 + GameCanvas.resourceData[entry + 4];
					// A 1 in the record's fifth value loops the animation. Otherwise animFrame &
					// 0x1F runs from 0 to 31, and any value past the count shows frame 0, so count
					// 6 at animFrame 40 gives 8 and frame 0 is drawn.
					int frameNo = GameCanvas.resourceData[frameData + 4] == 1 ? GameCanvas3.animFrame % GameCanvas.resourceData[entry] : GameCanvas3.animFrame & 0x1F;
					if (frameNo >= GameCanvas.resourceData[entry])
					{
						frameNo = 0;
					}
					GameCanvas3.drawSprite(GameCanvas3.menu.highlight, x + GameCanvas.resourceData[frameData], y + GameCanvas.resourceData[frameData + 1], frameNo * GameCanvas.resourceData[frameData + 2], 0, GameCanvas.resourceData[frameData + 2],
							GameCanvas.resourceData[frameData + 3]);
				}
			}
			else
			{
				// Other special kinds index a fixed table at 1922 + (kind - 24), with the layout
				// offset six entries on and records based at 1934; they use the same two modes,
				// without the looping flag.
				int entry = 1922 + (kind - 24);
				if (GameCanvas.resourceData[entry] == 2)
				{
					int frameData = 1934 + GameCanvas.resourceData[entry + 6];
					if (isAlternate)
					{
						frameData += 4;
					}
					GameCanvas3.drawSprite(GameCanvas3.menu.highlight, x + GameCanvas.resourceData[frameData], y + GameCanvas.resourceData[frameData + 1], isAlternate ? GameCanvas.resourceData[frameData - 2] : 0, 0, GameCanvas.resourceData[frameData + 2],
							GameCanvas.resourceData[frameData + 3]);
				}
				else
				{
					int frameData = 1934 + GameCanvas.resourceData[entry + 6];
					int frameNo = GameCanvas3.animFrame & 0x1F;
					if (frameNo >= GameCanvas.resourceData[entry])
					{
						frameNo = 0;
					}
					GameCanvas3.drawSprite(GameCanvas3.menu.highlight, x + GameCanvas.resourceData[frameData], y + GameCanvas.resourceData[frameData + 1], frameNo * GameCanvas.resourceData[frameData + 2], 0, GameCanvas.resourceData[frameData + 2], GameCanvas.resourceData[frameData + 3]);
				}
			}
		}
	}
}
