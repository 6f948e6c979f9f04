/*
 * Runs one puzzle stage on a 7x7 board where each select-key action spends one move from a
 * per-level allowance, and the round ends once that allowance reaches zero. The board lives in the
 * shared GameCanvas3.menu created in onLoadResources, so every other method reads and writes
 * cells, flags and the cursor through that static rather than through a field. Starting, restoring
 * and continuing a round refill or reload the move count, and saveProgress writes it back to
 * GameCanvas3.levelData. The drawing methods place HUD art from images loaded here and from
 * coordinate tables in GameCanvas.resourceData. The step* methods run item animations one frame
 * per call, sharing itemStep as their frame counter.
 */
import javax.microedition.lcdui.Image;

public final class PuzzleStage extends PuzzleLevelScreen
{
	/**
	 * Starting move allowance per level, indexed by roundLevel in startRound and continueStage;
	 * roundLevel 0 gives 30 moves and roundLevel 14 gives 200. With 15 entries, roundLevel must
	 * stay within 0..14.
	 */
	public static final short[] levelThresholds =
	{
		30,
		30,
		35,
		40,
		45,
		50,
		55,
		65,
		75,
		80,
		100,
		110,
		125,
		135,
		200
	};
	/**
	 * Handed to setupStage in the constructor; it has five entries, like bandColors.
	 */
	public int[] paletteA =
	{
		0x70a700,
		0x9a0e5c,
		0x17f9e,
		0xa06f,
		0x730d99
	};
	/**
	 * Background fill colour per pattern variant, indexed by patternVariant in onFrameStart, so
	 * patternVariant must be 0..4.
	 */
	public int[] bandColors =
	{
		0x344800,
		0x560a3c,
		0x34056,
		0xf462c,
		0x430358
	};
	public Image digitFont;
	public Image progressBar;
	public Image iconSheet;
	public Image plateImage;
	public Image splashImage;
	public Image hudImage;
	public Image badgeImage;
	public Image chipImage;
	/**
	 * Screen positions of the three signs that stepTimedEffect seeds in stage 0 and then moves
	 * upward in stage 1.
	 */
	public int flyerX0;
	public int flyerY0;
	public int flyerX1;
	public int flyerY1;
	public int flyerX2;
	public int flyerY2;
	/**
	 * Remaining moves: filled from levelThresholds or from levelData, decremented by onSelectKey
	 * and checked by enterIdle.
	 */
	public int lives;
	/**
	 * Keeps the low-moves message to once per round; startRound and restoreRound clear it.
	 */
	public boolean warned;
	/**
	 * Set by onMatchFound while controlsReversed is on, and consumed straight away by
	 * enterPlanning, which then switches the reversal off.
	 */
	public boolean restartPending = false;
	/**
	 * Chosen at random when the flash effect starts; it decides which diagonal the sweep visits
	 * first and which sprite pair slides in first.
	 */
	public boolean mirrored;
	
	public PuzzleStage(boolean demoMode)
	{
		super(demoMode);
		setupStage(3, 1, 3, 0xf, paletteA);
	}
	
	public final void onStageSetup()
	{
		offsetCount = 5;
		tableCursor = 640;
		readOffsetTable();
	}
	
	public final void onLoadResources()
	{
		// Replaces the shared board, so it must run before any method here touches
		// GameCanvas3.menu; the board is 7 rows by 7 columns.
		GameCanvas3.menu = new PuzzleBoard(7, 7, GameCanvas3.centerX - 115, 56, 29, mode);
		GameCanvas3.menu.levelId = 4;
		// Fills the effectImages slots that the drawing methods read: 2 for the timer gauge, 4 for
		// the bottom icons, 9 for the level number, 10 for the score, 11 for the item counts and
		// 12 for the best score.
		effectImages[2] = ((GameCanvas3) this).loadImage("d12");
		effectImages[4] = ((GameCanvas3) this).loadImage("d7");
		effectImages[9] = ((GameCanvas3) this).loadImage("d10");
		effectImages[10] = ((GameCanvas3) this).loadImage("d5");
		effectImages[11] = ((GameCanvas3) this).loadImage("d8");
		effectImages[12] = ((GameCanvas3) this).loadImage("d6");
		this.digitFont = ((GameCanvas3) this).loadImage("d11");
		this.progressBar = ((GameCanvas3) this).loadImage("d13");
		this.hudImage = ((GameCanvas3) this).loadImage("d9");
	}
	
	public final void onRoundStart()
	{
		// Picks one entry side for the whole board, so every cell slides in from the same
		// direction.
		int direction = GameCanvas3.resources.nextRandomMasked(3);
		for (int row = 0; row < GameCanvas3.menu.rows; row++)
		{
			for (int col = 0; col < GameCanvas3.menu.cols; col++)
			{
				Sprite sprite = GameCanvas3.menu.cells[row][col];
				// Clears any earlier offset before adding a full screen width or height. A cell
				// then starts exactly one screen away from its slot, for example screenWidth to
				// the left in case 0.
				GameCanvas3.menu.cells[row][col].dy = 0;
				sprite.dx = 0;
				GameCanvas3.menu.cells[row][col].speedShift = 30;
				switch (direction)
				{
					case 0:
						GameCanvas3.menu.cells[row][col].dx -= GameCanvas3.screenWidth;
						break;
					case 1:
						GameCanvas3.menu.cells[row][col].dx += GameCanvas3.screenWidth;
						break;
					case 2:
						GameCanvas3.menu.cells[row][col].dy -= GameCanvas3.screenHeight;
						break;
					case 3:
						GameCanvas3.menu.cells[row][col].dy += GameCanvas3.screenHeight;
						break;
				}
				// Clearing finished makes every cell take part in the slide-in animation again.
				GameCanvas3.menu.cells[row][col].finished = false;
			}
		}
	}
	
	public final void onTimeBonusStart()
	{
		// Drawn once outside the loops, so all cells share the same speed shift.
		byte shift = (byte) GameCanvas3.resources.nextRandomInRange(0, 4);
		for (int row = 0; row < GameCanvas3.menu.rows; row++)
		{
			for (int col = 0; col < GameCanvas3.menu.cols; col++)
			{
				GameCanvas3.menu.cells[row][col].state = 4;
				GameCanvas3.menu.cells[row][col].speedShift = shift;
			}
		}
	}
	
	public final void startRound()
	{
		super.startRound();
		// The super call runs first, so the refill sees whatever roundLevel it leaves in place.
		lives = levelThresholds[roundLevel];
		this.warned = false;
	}
	
	public final void restoreRound()
	{
		super.restoreRound();
		// Reloads the count that saveProgress stored, rather than refilling from the table.
		this.lives = GameCanvas3.levelData.lives;
		this.warned = false;
	}
	
	public final void saveProgress()
	{
		super.saveProgress();
		GameCanvas3.levelData.lives = this.lives;
	}
	
	public final boolean cursorOnBomb()
	{
		// Cell kinds of 20 and above count as a hit for the cell under the cursor.
		if (GameCanvas3.menu.cells[GameCanvas3.menu.cursorY][GameCanvas3.menu.cursorX].kind >= 20)
		{
			return true;
		}
		return false;
	}
	
	public final boolean isRevealed(int r, int c)
	{
		// True only when the row matches one of three candidates (the cursor row or either nextRow
		// result) and the column also matches one of the three column candidates.
		if ((r == GameCanvas3.menu.cursorY || r == nextRow(false) || r == nextRow(true)) && (c == GameCanvas3.menu.cursorX || c == nextColumn(false) || c ==
				nextColumn(true)))
		{
			return true;
		}
		return false;
	}
	
	public final void onFallStep(int r, int c, int y)
	{
		// The new cell's frame comes from a neighbour's frame plus a step, and "& 3" wraps it into
		// 0..3. For example, frame 3 plus 1 gives 0. Column 1 copies from cell [2][2] only while
		// clearedCount is 1.
		if (c == 1 && clearedCount == 1)
		{
			GameCanvas3.menu.cells[r][c] = GameCanvas3.menu.createCell(r, c, GameCanvas3.menu.cells[2][2].frame + 1 & 3);
			return;
		}
		if (c == 2)
		{
			int cl = GameCanvas3.menu.cells[1][c].frame;
			GameCanvas3.menu.cells[r][c] = GameCanvas3.menu.createCell(r, c, cl + 1 & 3);
			return;
		}
		// Columns other than 2 (and other than column 1 in the case above) step the frame by 2
		// from row 1 of the same column, so frame 3 becomes 1.
		int cl = GameCanvas3.menu.cells[1][c].frame;
		GameCanvas3.menu.cells[r][c] = GameCanvas3.menu.createCell(r, c, cl + 2 & 3);
	}
	
	public final void onSelectKey()
	{
		// Only key code 4 in phase -1 or later spends a move. It flags the cursor cell, cancels
		// any pending cascade and continues in onMatchFound.
		if (phase >= -1 && lastKey == 4)
		{
			GameCanvas3.menu.flags[GameCanvas3.menu.cursorY][GameCanvas3.menu.cursorX] = 1;
			this.cascadePending = false;
			this.lives--;
			onMatchFound();
		}
		// Placing mode ends whether or not a move was spent.
		this.placingMode = false;
	}
	
	public final void enterIdle()
	{
		super.enterIdle();
		// Runs after the superclass idle step. Ending the round returns early, so the low-moves
		// message cannot show on the last move.
		if (this.lives <= 0)
		{
			endRound();
			return;
		}
		// The warning needs fewer than 10 moves left and a dropCounter above 10. State is saved
		// before the message appears, and warned stops it from showing again this round.
		if (!this.warned && this.lives < 10 && dropCounter > 10)
		{
			saveState();
			((GameCanvas3) this).showMessage(38, 105, 8, null, null);
			this.warned = true;
		}
	}
	
	public final void onMatchFound()
	{
		// itemType only counts down while it is below 20; higher values stay as they are.
		if (itemType < 20)
		{
			itemType--;
		}
		if (this.controlsReversed)
		{
			restartPending = true;
		}
		// If controlsReversed was set, restartPending is set just above, so enterPlanning resets
		// the reversal on this same call.
		enterPlanning();
		if (!demoMode)
		{
			GameCanvas3.resources.triggerEvent(41, false);
		}
	}
	
	public final void enterPlanning()
	{
		// Both flags must hold. The reversal is then switched off, itemStep jumps to 90 and the
		// redraw request is dropped.
		if (this.controlsReversed && this.restartPending)
		{
			this.restartPending = false;
			this.controlsReversed = false;
			this.itemStep = 90;
			this.needsRedraw = false;
		}
		// Puts the stage into phase 1, marks cleared tiles, clears move state and queues pending
		// state 22. The hint timer restarts from the game's configured delay.
		phase = 1;
		this.markClearedTiles();
		scoreTimer = 0;
		this.resetMoveState();
		this.pendingState = 22;
		this.hintTimerMs = GameCanvas3.game.hintDelay;
	}
	
	public final void continueStage()
	{
		super.continueStage();
		// Continuing refills the moves for the current level, in the same way a fresh start does.
		this.lives = this.levelThresholds[this.roundLevel];
	}
	
	public final boolean isPlacementValid(int c, int r, int orientation)
	{
		// Target row and column come from offsetCell with table indices 4 and 5. Index 3 on the
		// row gives the edge test that follows.
		int r2X = this.offsetCell(r, orientation, 4);
		int c2X = this.offsetCell(c, orientation, 5);
		if (orientation == 3)
		{
			// Orientation 3 is rejected when its index-3 row offset is 0; every other orientation
			// is rejected when that offset is 6, the last row of the 7-row board.
			if (this.offsetCell(r, orientation, 3) == 0)
			{
				return false;
			}
		}
		else if (this.offsetCell(r, orientation, 3) == 6)
		{
			return false;
		}
		// An occupied target cell (kind not 0) blocks the placement only for orientations 3 and
		// up, or when the target row is 6.
		if (GameCanvas3.menu.cells[r2X][c2X].kind != 0 && (orientation >= 3 || r2X == 6))
		{
			return false;
		}
		return true;
	}
	
	public final void onBoardLoaded()
	{
		// Each variant has its own image numbers: the base number for the top strip, base plus 18
		// for the badge and base plus 23 for the chip.
		this.hudImages[2] = ((GameCanvas3) this).loadNumberedImage("d", this.patternVariant);
		this.badgeImage = ((GameCanvas3) this).loadNumberedImage("d", 18 + this.patternVariant);
		this.chipImage = ((GameCanvas3) this).loadNumberedImage("d", 23 + this.patternVariant);
	}
	
	public final void clearHudImages()
	{
		// hudImages can be null here, so only slot 2 is cleared after a check; the two fields are
		// cleared regardless.
		if (this.hudImages != null)
		{
			this.hudImages[2] = null;
		}
		this.badgeImage = null;
		this.chipImage = null;
	}
	
	public final void onFrameStart(boolean fullScreen)
	{
		// Nothing is drawn while both base strips are unloaded.
		if (this.hudImages[0] == null && this.hudImages[1] == null)
		{
			return;
		}
		if (fullScreen)
		{
			int boardX = 0;
			// Each tiling loop steps by the tile width, and the last tile may run past the edge.
			// For example, a 40-pixel tile on a 240-wide area is drawn at 0, 40 and so on up to
			// 200.
			while (boardX < GameCanvas3.menu.boardWidth)
			{
				((GameCanvas3) this).drawImageAt(this.hudImages[1], GameCanvas3.menu.originX + boardX, 14);
				boardX += this.hudImages[1].getWidth();
			}
			// In the full-screen layout, slot 1 covers only the board's width, and slot 0 fills
			// the margins to the left and right of it.
			int leftX = 0;
			while (leftX < GameCanvas3.menu.originX)
			{
				((GameCanvas3) this).drawImageAt(this.hudImages[0], leftX, 14);
				leftX += this.hudImages[0].getWidth();
			}
			int rightX = GameCanvas3.menu.boardWidth + GameCanvas3.menu.originX;
			while (rightX < GameCanvas3.screenWidth)
			{
				((GameCanvas3) this).drawImageAt(this.hudImages[0], rightX, 14);
				rightX += this.hudImages[0].getWidth();
			}
		}
		else
		{
			int x = 0;
			while (x < GameCanvas3.screenWidth)
			{
				((GameCanvas3) this).drawImageAt(this.hudImages[0], x, 14);
				x += this.hudImages[0].getWidth();
			}
		}
		// Slot 2 runs across the very top at y 0, above the strips drawn at y 14.
		int topX = 0;
		while (topX < GameCanvas3.screenWidth)
		{
			((GameCanvas3) this).drawImageAt(this.hudImages[2], topX, 0);
			topX += this.hudImages[2].getWidth();
		}
		// The band fill starts at the sum of the two strip heights.
		int baseHeight = this.hudImages[0].getHeight();
		int topHeight = this.hudImages[2].getHeight();
		// Fill whatever is left below the tiled strips with the stage colour
		if (GameCanvas3.screenHeight > baseHeight + topHeight)
		{
			GameCanvas3.bufferGraphics.setColor(this.bandColors[this.patternVariant]);
			GameCanvas3.bufferGraphics.fillRect(0, baseHeight + topHeight, GameCanvas3.screenWidth, GameCanvas3.screenHeight - (baseHeight + topHeight));
		}
		((GameCanvas3) this).drawImageAt(this.badgeImage, GameCanvas3.screenWidth - 88, 16);
		((GameCanvas3) this).drawImageAt(this.chipImage, GameCanvas3.screenWidth - 143, 29);
	}
	
	public final void onUpdateHook()
	{
		int x = GameCanvas3.screenWidth - 5;
		((GameCanvas3) this).fillRegion(0, 0, 15, 24);
		// The score is drawn from x and its drawn width comes back. When a boost is pending, the
		// countdown is placed just left of the digits, for example at 185 on a 240-wide screen
		// with a 50-pixel score.
		int width = ((GameCanvas3) this).blitRegionSimple(effectImages[10], score, x, 28, 0, -1, boostPending ? 1 : 0, 0, 0);
		if (boostPending)
		{
			this.drawCountdown(x - width, 30);
		}
	}
	
	public final void onLateUpdate()
	{
		((GameCanvas3) this).fillRegion(0, 0, 10, 15);
		int width;
		// Shows the larger of the live score and the stored best in row 4 of highScores; a tie
		// shows the stored best.
		if (score > GameCanvas3.levelData.highScores[4][0])
		{
			width = ((GameCanvas3) this).blitSimple(effectImages[12], score, GameCanvas3.screenWidth - 5, 12, 0, 0);
		}
		else
		{
			width = ((GameCanvas3) this).blitSimple(effectImages[12], GameCanvas3.levelData.highScores[4][0], GameCanvas3.screenWidth - 5, 12, 0, 0);
		}
		// The label is drawn 38 pixels left of the number's measured width, so it moves as the
		// digit count changes.
		GameCanvas3.drawSprite(effectImages[12], GameCanvas3.screenWidth - 38 - width, 14, 99, 0, 26, 15);
	}
	
	public final void onSpecialTrigger()
	{
		// Three icons along the bottom edge, each cut from its own 34 to 36-pixel slice of the
		// same sheet. The counts below are drawn next to them, read from levelData for the current
		// stage.
		GameCanvas3.drawSprite(effectImages[4], 2, GameCanvas3.screenHeight - 30, 0, 0, 36, 29);
		GameCanvas3.drawSprite(effectImages[4], 60, GameCanvas3.screenHeight - 31, 36, 0, 34, 29);
		GameCanvas3.drawSprite(effectImages[4], 120, GameCanvas3.screenHeight - 29, 70, 0, 32, 28);
		((GameCanvas3) this).fillRegion(0, 0, 10, 15);
		((GameCanvas3) this).blitSimple(effectImages[11], GameCanvas3.levelData.clocks[GameCanvas3.levelData.stage], 45, GameCanvas3.screenHeight - 20, 1, -1);
		((GameCanvas3) this).blitSimple(effectImages[11], GameCanvas3.levelData.hints[GameCanvas3.levelData.stage], 104, GameCanvas3.screenHeight - 20, 1, -1);
		((GameCanvas3) this).blitSimple(effectImages[11], GameCanvas3.levelData.bombs[GameCanvas3.levelData.stage], 160, GameCanvas3.screenHeight - 20, 1, -1);
	}
	
	public final void onDrawFinish()
	{
		GameCanvas3.drawSprite(this.hudImage, -8, 0, 47, 0, 35, 41);
		GameCanvas3.drawSprite(this.hudImage, 56, 0, 47, 0, 35, 41);
		GameCanvas3.drawSprite(this.hudImage, 19, 0, 0, 0, 46, 54);
		for (int i = 0; i < 4; i++)
		{
			// resourceData 2712..2719 holds four x,y pairs for the small 9x9 marks, and 2720..2731
			// holds six pairs for the 5x5 marks.
			GameCanvas3.drawSprite(this.hudImage, GameCanvas.resourceData[2712 + (i << 1)], GameCanvas.resourceData[2713 + (i << 1)], 46, 41, 9, 9);
		}
		for (int i = 0; i < 6; i++)
		{
			GameCanvas3.drawSprite(this.hudImage, GameCanvas.resourceData[2720 + (i << 1)], GameCanvas.resourceData[2721 + (i << 1)], 56, 43, 5, 5);
		}
		((GameCanvas3) this).fillRegion(0, 0, 25, 35);
		((GameCanvas3) this).blitSimple(effectImages[9], roundLevel + 1, 33, 3, 1, 0);
		((GameCanvas3) this).fillRegion(8, 0, 7, 10);
		GameCanvas3.drawSprite(this.digitFont, 65, 44, 0, 0, 8, 10);
		((GameCanvas3) this).blitSimple(this.digitFont, this.lives, 75, 44, 2, 0);
	}
	
	public final void onFrameDraw(boolean fullRedraw)
	{
		((GameCanvas3) this).fillRegion(8, 10, 7, 10);
		GameCanvas3.drawSprite(this.digitFont, 65, 34, 0, 11, 8, 8);
		((GameCanvas3) this).blitSimple(this.digitFont, dropCounter, 75, 33, 2, 0);
	}
	
	public final void onBonusHintShown()
	{
		// The gauge sits just right of the board: a top cap, a bottom cap 195 pixels lower and a
		// middle built from 31-pixel slices.
		int x = GameCanvas3.menu.originX + GameCanvas3.menu.boardWidth;
		GameCanvas3.drawSprite(effectImages[2], x, GameCanvas3.menu.originY, 0, 0, 24, 32);
		GameCanvas3.drawSprite(effectImages[2], x, GameCanvas3.menu.originY + 195, 24, 18, 24, 14);
		int offset = 0;
		// Offsets run 0, 31 up to 155; Math.min trims the last slice to 8 pixels, so the middle
		// totals exactly 163.
		while (offset < 163)
		{
			GameCanvas3.drawSprite(effectImages[2], x + 4, GameCanvas3.menu.originY + 32 + offset, 55, 0, 16, Math.min(31, 163 - offset));
			offset += 31;
		}
		// Elapsed share of a 165-pixel scale, with timeLimit required to be nonzero. For a limit
		// of 60 and 15 remaining, 45*165/60 gives 123. The bar's source and target both start at
		// fill, so the visible bar shrinks from the top.
		int fill = (timeLimit - timeRemaining) * 165 / timeLimit;
		GameCanvas3.drawSprite(this.progressBar, x + 7, GameCanvas3.menu.originY + 30 + fill, 0, fill, 10, 159);
		if (PuzzleLevelScreen.canAct && timeRemaining <= 10)
		{
			// In the last 10 time units, the overlay strip shows for the first 500 ms of each
			// second. The vibration and event 9 fire in the first 100 ms, possibly on several
			// frames.
			long blink = GameCanvas3.game.lastFrameTime % 1000L;
			if (blink < 500L)
			{
				GameCanvas3.drawSprite(this.progressBar, x + 7, GameCanvas3.menu.originY + 30 + fill, 10, fill, 10, 159);
				if (blink < 100L)
				{
					GameCanvas3.resources.vibrate(5, 100);
					GameCanvas3.resources.triggerEvent(9, false);
				}
			}
		}
		// This marker is placed from fill, so it rides the bar's top edge.
		GameCanvas3.drawSprite(effectImages[2], x - 3, GameCanvas3.menu.originY + 26 + fill, 24, 0, 31, 17);
	}
	
	public final void onTileAction(int x, int y, int tileId)
	{
		// Each tile id owns six resourceData entries. The first two are added to the cell's screen
		// position; the other four are passed on unchanged.
		int base = 2732 + (tileId * 6);
		GameCanvas3.drawSprite(effectImages[1], GameCanvas3.menu.columnX[x] + GameCanvas.resourceData[base], GameCanvas3.menu.rowY[y] +
				GameCanvas.resourceData[base + 1], GameCanvas.resourceData[base + 2], GameCanvas.resourceData[base + 3], GameCanvas.resourceData[base + 4],
				GameCanvas.resourceData[base + 5]);
	}
	
	public final boolean animateClearedTile(int tileId, int y, int x)
	{
		boolean done = false;
		// tileId one past spriteSetIndex removes the tile (and advances the score animation
		// outside demo mode). Two past it spawns five debris pieces when option [2][0] is 1.
		if (tileId == PuzzleLevelScreen.spriteSetIndex + 1)
		{
			this.removeTile(y, x);
			if (!demoMode)
			{
				this.stepScoreAnim();
			}
		}
		else if (tileId == PuzzleLevelScreen.spriteSetIndex + 2 && !demoMode && GameCanvas3.levelData.options[2][0] == 1)
		{
			int slot = 0;
			// Finds the first empty slot among the first 99 entries of pieces. The search repeats
			// after each spawn, so the five pieces take the next free slots.
			while (slot < 99 && this.pieces[slot] != null)
			{
				slot++;
			}
			int frame = GameCanvas3.resources.nextRandomInRange(0x0, 0xd);
			for (int piece = 0; piece < 5; piece++)
			{
				this.onOverlay(slot, frame, GameCanvas3.menu.columnX[x], GameCanvas3.menu.rowY[y], piece);
				for (; slot < 99 && this.pieces[slot] != null; slot++)
				{
				}
				// Each piece's frame is 3 beyond the previous one and wraps within 0..12. For
				// example, 11 becomes 14, then 14 minus 13 gives 1.
				frame += 3;
				if (frame > 12)
				{
					frame -= 13;
				}
			}
		}
		// The cell's flag doubles as a frame counter. The method returns true while the
		// incremented value stays below spriteSetIndex + 20, then resets the flag to 0 and returns
		// false.
		if (++GameCanvas3.menu.flags[y][x] < PuzzleLevelScreen.spriteSetIndex + 20)
		{
			done = true;
		}
		else
		{
			GameCanvas3.menu.flags[y][x] = 0;
		}
		return done;
	}
	
	public final void onOverlay(int i, int j, int x, int y, int k)
	{
		// Pieces start at the centre of the cell, half of baseSize in from its corner.
		this.pieces[i] = new Trajectory(x + (PuzzleBoard.baseSize >> 1), y + (PuzzleBoard.baseSize >> 1), j);
		// A negative shape works as a countdown. While it is below zero, updatePiece shows a
		// random frame; from 0 to 8 it shows that frame. At 9 the piece is removed, so a start of
		// -5 lasts 14 calls.
		this.pieces[i].shape = (byte) (-GameCanvas3.resources.nextRandomInRange(0x5, 0xf));
		// The style picks a 7-pixel-tall row of the sprite sheet in updatePiece.
		this.pieces[i].style = (byte) k;
	}
	
	public final void updatePiece(int i)
	{
		int frame;
		if (this.pieces[i].shape < 0)
		{
			frame = GameCanvas3.resources.nextRandomMasked(1);
		}
		else
		{
			frame = this.pieces[i].shape;
		}
		// Frame f reads source x and width from entries 2750+2f and 2751+2f, and an x offset from
		// 2768+f.
		int base = 2750 + (frame << 1);
		GameCanvas3.drawSprite(PuzzleLevelScreen.stageImage, this.pieces[i].startX + GameCanvas.resourceData[2768 + frame], this.pieces[i].startY,
				GameCanvas.resourceData[base], 7 * this.pieces[i].style, GameCanvas.resourceData[base + 1], 7);
		// Pulls the vertical speed toward 12, where 3 - (12 >> 2) adds nothing. Starting at 0 it
		// goes 3, 6, 8, 9, 10, 11, 12.
		this.pieces[i].velY += (3 - (this.pieces[i].velY >> 2));
		// Horizontal speed decays by 7/8. The right shift rounds negative values down, so -1 would
		// stay -1; the increment below lets negative speeds reach zero.
		this.pieces[i].velX = (this.pieces[i].velX * 7) >> 3;
		if (this.pieces[i].velX < 0)
		{
			this.pieces[i].velX++;
		}
		this.pieces[i].startX += this.pieces[i].velX;
		this.pieces[i].startY += this.pieces[i].velY;
		if (++this.pieces[i].shape > 8)
		{
			this.pieces[i] = null;
		}
	}
	
	public final void onShakeEnd()
	{
		// The highlighted look uses the sprite band starting at y 39 instead of 0, and the
		// red-tinted ring colour.
		boolean highlighted = (this.controlsReversed && this.itemStep >= 60);
		byte markerRow = 2;
		int baseY = highlighted ? 9 + (3 * 10) : 0;
		// While input is locked, the selection sequence stays on its first step.
		if (this.inputLocked)
		{
			this.selectionTicks = 0;
		}
		// resourceData 2777..2782 is a six-step sequence indexed by selectionTicks. Values 0 and 1
		// draw a sprite from table 2783 + 3 × value, and that value also picks the marker row;
		// value 2 draws a 41-pixel ring; any other value leaves only the marker.
		if (GameCanvas.resourceData[2777 + this.selectionTicks] <= 1)
		{
			int base = 2783 + (GameCanvas.resourceData[2777 + this.selectionTicks] * 3);
			// The same table entry offsets both x and y, and the third entry serves as both width
			// and height.
			GameCanvas3.drawSprite(effectImages[0], GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[base] +
					this.shakeOffsetX, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base] + this.shakeOffsetY,
					GameCanvas.resourceData[base + 1], baseY, GameCanvas.resourceData[base + 2], GameCanvas.resourceData[base + 2]);
			markerRow = GameCanvas.resourceData[2777 + this.selectionTicks];
		}
		else if (GameCanvas.resourceData[2777 + this.selectionTicks] == 2)
		{
			if (highlighted)
			{
				GameCanvas3.bufferGraphics.setColor(13248552);
			}
			else
			{
				GameCanvas3.bufferGraphics.setColor(14408667);
			}
			GameCanvas3.bufferGraphics.drawArc(GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 6, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 6,
					41, 41, 0, 360);
		}
		GameCanvas3.drawSprite(effectImages[0], GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + this.shakeOffsetX + 10,
				GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 10 + this.shakeOffsetY, 76, baseY + (markerRow * 9), 9, 9);
		if (this.inputLocked && this.itemStep >= 60)
		{
			GameCanvas3.drawSprite(this.splashImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 6 + this.shakeOffsetX,
					GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 8 + this.shakeOffsetY, 69, 0, 42, 40);
		}
		// Unlocked, the ticks cycle 0..5 and wrap to 0 after 5.
		if (!this.inputLocked && ++this.selectionTicks > 5)
		{
			this.selectionTicks = 0;
		}
	}
	
	public final int itemImageIndex(int baseCost)
	{
		int offset = 0;
		// Only item types 32 and 33 load extra art. A cursor in columns 4 and up sets the offset
		// to -1, which picks the previous plate image and lowers the returned index.
		if (itemType == 32 || itemType == 33)
		{
			if (GameCanvas3.menu.cursorX <= 3)
			{
				offset = 0;
			}
			else
			{
				offset = -1;
			}
			try
			{
				this.iconSheet = ((GameCanvas3) this).loadImage("83");
				if (itemType == 32)
				{
					this.plateImage = ((GameCanvas3) this).loadImage("d" + (15 + offset));
					this.splashImage = ((GameCanvas3) this).loadImage("d17");
				}
				else
				{
					this.splashImage = ((GameCanvas3) this).loadImage("d16");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// For example, baseCost 5 gives 105, or 104 when the offset is -1.
		return 100 + offset + baseCost;
	}
	
	public final void clearItemImage()
	{
		// Drops the highlight and every item image, so itemImageIndex has to run again before the
		// effects that draw them.
		if (GameCanvas3.menu.highlight != null)
		{
			GameCanvas3.menu.highlight = null;
		}
		if (this.itemImage != null)
		{
			this.itemImage = null;
		}
		if (this.iconSheet != null)
		{
			this.iconSheet = null;
		}
		if (this.plateImage != null)
		{
			this.plateImage = null;
		}
		if (this.splashImage != null)
		{
			this.splashImage = null;
		}
	}
	
	public final boolean stepReverseEffect(int max, int kind)
	{
		if (kind == 0)
		{
			int flipped;
			// Cursor columns 4 and up mirror the art horizontally.
			if (GameCanvas3.menu.cursorX <= 3)
			{
				flipped = 0;
			}
			else
			{
				flipped = 1;
			}
			// The sound cue keys on the unmapped value 4.
			if (max == 4)
			{
				GameCanvas3.resources.triggerEvent(33, false);
			}
			// Values 3..5 collapse to 3, and values above 5 drop by 2. For example, 7 becomes 5
			// and 10 becomes 8, which the checks below treat as special frames.
			if (max > 2 && max <= 5)
			{
				max = 3;
			}
			else if (max > 5)
			{
				max -= 2;
			}
			int base = 2798 + max;
			int x = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[base];
			// Entry 2789+max selects the art: 0 draws itemImage, anything else draws plateImage,
			// with an optional splash at mapped values 5 and 6.
			if (GameCanvas.resourceData[2789 + max] == 0)
			{
				if (flipped != 0)
				{
					// Mirroring reflects the offset about the cell. The image's right edge lands
					// at columnX - offset + baseSize, so the art faces the other way across the
					// board.
					x = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - GameCanvas.resourceData[base] + PuzzleBoard.baseSize -
					this.itemImage.getWidth();
				}
				if (max == 8)
				{
					((GameCanvas3) this).drawTiledSprite(this.itemImage, x,
							GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 34 - this.itemImage.getHeight(), 0, 0, 89, 50);
				}
				else
				{
					((GameCanvas3) this).drawImageAt(this.itemImage, x, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 34 - this.itemImage.getHeight());
				}
			}
			else
			{
				if (flipped != 0)
				{
					x = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - GameCanvas.resourceData[base] + PuzzleBoard.baseSize - this.plateImage.getWidth();
				}
				if (max == 5)
				{
					GameCanvas3.drawSprite(this.splashImage, x + (flipped != 0 ? 51 : -22),
							GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 13, 0, 0, 52, 58);
				}
				else if (max == 6)
				{
					GameCanvas3.drawSprite(this.splashImage, x + (flipped != 0 ? 51 : -22),
							GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 13, 52, 0, 52, 61);
				}
				((GameCanvas3) this).drawImageAt(this.plateImage, x, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 38 - this.plateImage.getHeight());
			}
			// Mapped values 0..2 add two icon frames, placed from the four entries at 2808 + 4 ×
			// max.
			if (max <= 2)
			{
				int iconBase = 2808 + (max << 2);
				for (int n = 0; n < 2; n++)
				{
					this.drawFrame(this.iconSheet, x + GameCanvas.resourceData[iconBase + (n << 1)], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] +
							GameCanvas.resourceData[iconBase + (n << 1) + 1], max);
				}
			}
			// Only kind 0 advances the counter, and it reports completion once the counter passes
			// 40. Kind 2 finishes at once, and other kinds never finish here.
			this.itemStep++;
		}
		if (kind == 0 && this.itemStep > 40)
		{
			return true;
		}
		if (kind == 2)
		{
			return true;
		}
		return false;
	}
	
	public final boolean stepTimedEffect(int speed, int stage)
	{
		if (stage == 0)
		{
			// Seeds the three signs near the bottom of the screen (the third roughly half a screen
			// lower) at fixed or random columns. Stage 0 returns true after seeding only.
			this.flyerX0 = GameCanvas3.menu.columnX[1];
			this.flyerX1 = GameCanvas3.menu.columnX[5] + GameCanvas3.resources.nextRandomInRange(-(PuzzleBoard.baseSize >> 1), PuzzleBoard.baseSize >> 1);
			this.flyerX2 = GameCanvas3.menu.columnX[GameCanvas3.resources.nextRandomInRange(1, 6)];
			this.flyerY0 = GameCanvas3.screenHeight - GameCanvas3.resources.nextRandomInRange(-20, 20);
			this.flyerY1 = GameCanvas3.screenHeight - GameCanvas3.resources.nextRandomInRange(-20, 20);
			this.flyerY2 = GameCanvas3.screenHeight + GameCanvas3.centerY + GameCanvas3.resources.nextRandomInRange(-40, 0);
			return true;
		}
		if (stage == 1)
		{
			this.drawSign(this.flyerX0, this.flyerY0);
			this.drawSign(this.flyerX1, this.flyerY1);
			this.drawSign(this.flyerX2, this.flyerY2);
			if (speed == 1)
			{
				// At speed 1 each sign jitters by up to 5 pixels. A sign that drifts past its
				// allowed columns is pushed 10 pixels back inside.
				this.flyerX0 += GameCanvas3.resources.nextRandomInRange(-5, 5);
				if (this.flyerX0 < GameCanvas3.menu.originX)
				{
					this.flyerX0 += 10;
				}
				else if (this.flyerX0 > GameCanvas3.menu.columnX[4])
				{
					this.flyerX0 -= 10;
				}
				this.flyerX1 += GameCanvas3.resources.nextRandomInRange(-5, 5);
				if (this.flyerX1 < GameCanvas3.menu.columnX[3])
				{
					this.flyerX1 += 10;
				}
				else if (this.flyerX1 > GameCanvas3.menu.originX + GameCanvas3.menu.boardWidth - 59)
				{
					this.flyerX1 -= 10;
				}
				this.flyerX2 += GameCanvas3.resources.nextRandomInRange(-5, 5);
				if (this.flyerX2 < GameCanvas3.menu.columnX[2])
				{
					this.flyerX2 += 10;
				}
				else if (this.flyerX2 > GameCanvas3.menu.columnX[5])
				{
					this.flyerX2 -= 10;
				}
			}
			// The signs climb 3, 4 and 3 pixels per frame. Once above y -20, a sign respawns at
			// its starting band.
			this.flyerY0 -= 3;
			this.flyerY1 -= 4;
			this.flyerY2 -= 3;
			if (this.flyerY0 < -20)
			{
				this.flyerX0 = GameCanvas3.menu.columnX[1];
				this.flyerY0 = GameCanvas3.screenHeight - GameCanvas3.resources.nextRandomInRange(-20, 20);
			}
			if (this.flyerY1 < -20)
			{
				this.flyerX1 = GameCanvas3.menu.columnX[5] + GameCanvas3.resources.nextRandomInRange(-(PuzzleBoard.baseSize >> 1), PuzzleBoard.baseSize >> 1);
				this.flyerY1 = GameCanvas3.screenHeight - GameCanvas3.resources.nextRandomInRange(-20, 20);
			}
			if (this.flyerY2 < -20)
			{
				this.flyerX2 = GameCanvas3.menu.columnX[GameCanvas3.resources.nextRandomInRange(1, 6)];
				this.flyerY2 = GameCanvas3.screenHeight + GameCanvas3.centerY + GameCanvas3.resources.nextRandomInRange(-20, 20);
			}
			// Keeps itemStep alternating between 61 and 62 while the signs fly.
			if (++this.itemStep > 62)
			{
				this.itemStep = 61;
			}
			return false;
		}
		return false;
	}
	
	public final void drawSign(int x, int y)
	{
		// A 59x47 head with an 11x49 post drawn 25 pixels in and directly below it.
		GameCanvas3.drawSprite(this.itemImage, x, y, 0, 0, 59, 47);
		GameCanvas3.drawSprite(this.itemImage, x + 25, y + 47, 59, 0, 11, 49);
	}
	
	public final boolean stepLockEffect(int kind, int stage)
	{
		if (stage == 0)
		{
			// Input stays locked for as long as this effect runs.
			this.inputLocked = true;
			int flipped;
			if (GameCanvas3.menu.cursorX <= 3)
			{
				flipped = 0;
			}
			else
			{
				flipped = 1;
			}
			// Values 3..5 collapse to 3; larger values are halved and then increased by one, so 8
			// becomes 5 and 16 becomes 9.
			if (kind > 2 && kind <= 5)
			{
				kind = 3;
			}
			else if (kind > 5)
			{
				kind >>= 1;
				kind++;
			}
			byte frame;
			// Entry 2844+kind gives a frame number. That frame's x,y offset pair is read from the
			// table at 2820, or from the one at 2832 when mirrored.
			int base = ((frame = GameCanvas.resourceData[2844 + kind]) << 1) + (flipped != 0 ? 2832 : 2820);
			if (kind >= 4)
			{
				if (kind == 4)
				{
					GameCanvas3.resources.triggerEvent(31, false);
				}
				// Kinds 4 and up add a splash whose source x and width come from 2878 + 2 ×
				// min(kind - 4, 2). Kinds 6 and up therefore share the last splash.
				int splashBase = 2878 + (Math.min(kind - 4, 2) << 1);
				GameCanvas3.drawSprite(this.splashImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 6,
						GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 8, GameCanvas.resourceData[splashBase], 0, GameCanvas.resourceData[splashBase + 1], 40);
			}
			// The two halves swap places when mirrored: the 46-wide half sits 17 pixels lower on
			// the left instead of the right. Kind 9 uses the tiled draw for both halves.
			if (flipped != 0)
			{
				if (kind == 9)
				{
					((GameCanvas3) this).drawTiledSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] +
							GameCanvas.resourceData[base], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base + 1] + 17, 0, 0, 46,
							64);
					((GameCanvas3) this).drawTiledSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] +
							GameCanvas.resourceData[base] + 46, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base + 1], 46, 0, 38, 64);
				}
				else
				{
					GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[base],
							GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base + 1] + 17, 0, 0, 46, 64);
					GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[base] + 46,
							GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base + 1], 46, 0, 38, 64);
				}
			}
			else if (kind == 9)
			{
				((GameCanvas3) this).drawTiledSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] +
						GameCanvas.resourceData[base], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base + 1], 0, 0, 38, 63);
				((GameCanvas3) this).drawTiledSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] +
						GameCanvas.resourceData[base] + 38, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base + 1] + 17, 38, 0,
						46, 64);
			}
			else
			{
				GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[base],
						GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base + 1], 0, 0, 38, 63);
				GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[base] + 38,
						GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[base + 1] + 17, 38, 0, 46, 64);
			}
			if (kind <= 2)
			{
				for (int n = 0; n < 2; n++)
				{
					int iconBase = (kind << 2) + (n << 1) + (flipped != 0 ? 2866 : 2854);
					this.drawFrame(this.iconSheet, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[iconBase],
							GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[iconBase + 1], kind);
				}
			}
			// Stage 0 reports done once the counter passes 46; stage 1 pins the counter at 61 and
			// never reports done.
			if (++this.itemStep > 46)
			{
				return true;
			}
		}
		else if (stage == 1)
		{
			this.inputLocked = true;
			this.itemStep = 61;
			return false;
		}
		return false;
	}
	
	public final boolean stepFlashEffect(int speed, int stage)
	{
		if (stage == 0)
		{
			if (speed == 0)
			{
				// Speed 0 sets the effect up: it picks the sweep order and flags every cell on
				// both diagonals with 1. The anti-diagonal loop needs rows no greater than cols.
				this.mirrored = (GameCanvas3.resources.nextRandomMasked(1) == 0);
				// Mark both diagonals of the board
				int antiCol = GameCanvas3.menu.cols - 1;
				for (int row = 0; row < GameCanvas3.menu.rows; row++)
				{
					GameCanvas3.menu.flags[row][antiCol] = 1;
					antiCol--;
				}
				int diagCol = 0;
				for (int row = 0; row < GameCanvas3.menu.rows; row++)
				{
					GameCanvas3.menu.flags[row][diagCol] = 1;
					diagCol++;
				}
				// Set to 14, seven cells per diagonal on the 7x7 board, before the score is
				// computed.
				this.clearedCount = 14;
				this.computeScore();
			}
			else
			{
				// Speeds 1..10 and 15..24 map to steps 0..9, and each step slides the pair 20
				// pixels diagonally. For example, speed 17 gives step 2 and a 40-pixel shift.
				int step = ((speed >= 11) ? (speed - 14) : speed) - 1;
				int shift = step * 20;
				if (speed >= 1 && speed <= 10)
				{
					if (speed == 1)
					{
						GameCanvas3.resources.triggerEvent(32, false);
					}
					if (this.mirrored)
					{
						GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.originX + 122 - shift, GameCanvas3.menu.originY + 1 + shift, 106, 0, 53, 84);
						GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.originX + 175 - shift, GameCanvas3.menu.originY - 15 + shift, 159, 0, 53, 84);
					}
					else
					{
						GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.originX - 19 + shift, GameCanvas3.menu.originY - 12 + shift, 0, 0, 54, 84);
						GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.originX + 35 + shift, GameCanvas3.menu.originY + 4 + shift, 54, 0, 52, 84);
					}
				}
				else if (speed >= 15 && speed <= 24)
				{
					if (speed == 15)
					{
						GameCanvas3.resources.triggerEvent(32, false);
					}
					if (!this.mirrored)
					{
						GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.originX + 122 - shift, GameCanvas3.menu.originY + 1 + shift, 106, 0, 53, 84);
						GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.originX + 175 - shift, GameCanvas3.menu.originY - 15 + shift, 159, 0, 53, 84);
					}
					else
					{
						GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.originX - 19 + shift, GameCanvas3.menu.originY - 12 + shift, 0, 0, 54, 84);
						GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.originX + 35 + shift, GameCanvas3.menu.originY + 4 + shift, 54, 0, 52, 84);
					}
				}
				// Odd speeds take one flagged cell per call, in any of the ranges, including
				// 11..14 where nothing slides. When the first diagonal has no cells left, the
				// other diagonal supplies one.
				boolean found = false;
				// On odd frames trigger the first still-marked cell of one diagonal, else of the other
				if ((speed & 1) == 1)
				{
					if (this.mirrored)
					{
						int antiCol = GameCanvas3.menu.cols - 1;
						for (int row = 0; row < GameCanvas3.menu.rows; row++)
						{
							if (GameCanvas3.menu.flags[row][antiCol] == 1)
							{
								GameCanvas3.menu.flags[row][antiCol] = (byte) (17 + PuzzleLevelScreen.spriteSetIndex);
								found = true;
								break;
							}
							antiCol--;
						}
						int diagCol = 0;
						for (int row = 0; !found && row < GameCanvas3.menu.rows; row++)
						{
							if (GameCanvas3.menu.flags[row][diagCol] == 1)
							{
								GameCanvas3.menu.flags[row][diagCol] = (byte) (17 + PuzzleLevelScreen.spriteSetIndex);
								break;
							}
							diagCol++;
						}
					}
					else
					{
						int diagCol = 0;
						for (int row = 0; row < GameCanvas3.menu.rows; row++)
						{
							if (GameCanvas3.menu.flags[row][diagCol] == 1)
							{
								GameCanvas3.menu.flags[row][diagCol] = (byte) (17 + PuzzleLevelScreen.spriteSetIndex);
								found = true;
								break;
							}
							diagCol++;
						}
						int antiCol = GameCanvas3.menu.cols - 1;
						for (int row = 0; !found && row < GameCanvas3.menu.rows; row++)
						{
							if (GameCanvas3.menu.flags[row][antiCol] == 1)
							{
								GameCanvas3.menu.flags[row][antiCol] = (byte) (17 + PuzzleLevelScreen.spriteSetIndex);
								break;
							}
							antiCol--;
						}
					}
					// At step 51 the item's own cell is triggered as well.
					if (this.itemStep == 51)
					{
						GameCanvas3.menu.flags[this.itemRow][this.itemCol] = (byte) (17 + PuzzleLevelScreen.spriteSetIndex);
					}
					this.needsRedraw = true;
				}
			}
			// The effect ends once itemStep passes 58; stage 2 ends immediately.
			if (++this.itemStep > 58)
			{
				return true;
			}
		}
		else if (stage == 2)
		{
			return true;
		}
		return false;
	}
	
	public final boolean floatFinished()
	{
		// Three markers take turns as floatTimer grows, and each is given its own local time. At
		// 25 the middle marker gets 15; at 30 the right marker starts at 10.
		if (this.floatTimer >= 30)
		{
			return this.drawMarkerAt(146, GameCanvas3.screenHeight - 29, this.floatTimer - 20);
		}
		if (this.floatTimer >= 20)
		{
			return this.drawMarkerAt(90, GameCanvas3.screenHeight - 29, this.floatTimer - 10);
		}
		return this.drawMarkerAt(36, GameCanvas3.screenHeight - 29, this.floatTimer);
	}
}
