/*
 * Supplies the stage hooks that PuzzleLevelScreen calls for a board whose rows and columns shift
 * as a whole. onLoadResources builds a new PuzzleBoard into GameCanvas3.menu and fills image
 * slots, and almost every later hook reads that board's cells, flags, columnX and rowY.
 * onSelectItem and onReleaseItem rotate a line of cells, while the draw hooks paint the HUD, the
 * timer column, the cursor and flying pieces from fixed byte records in GameCanvas.resourceData.
 * The item effects (stepReverseEffect, stepTimedEffect, stepLockEffect, stepFlashEffect) are
 * stepped one frame per call through the inherited itemStep counter and report completion through
 * their boolean result.
 */
import javax.microedition.lcdui.Image;

/**
 * Puzzle stage whose board rows and columns can be shifted, with item and
 * effect animations.
 */
public final class PuzzleScreen extends PuzzleLevelScreen {

	// --- Unique fields ---
	public Image faceSprite;
	public Image iconSprite;
	public Image timerSprite;
	public Image cursorSprite;
	/**
	 * Five colours per palette; paletteSecondary is indexed by patternVariant in onFrameStart, so
	 * that index must stay within 0 to 4.
	 */
	public int[] palettePrimary = {24063, 9568511, 11964928, 4830720, 11936768};
	public int[] paletteSecondary = {64, 3145792, 3153920, 1454080, 3145728};
	/**
	 * Set by the numbering pass of stepFlashEffect to one past the last number given out, then
	 * used as the threshold that decides which marked cells start falling.
	 */
	public int cellCounter = 0;
	/**
	 * State of the sparkle effect: origin, frame counter and sprite row. stepTimedEffect mode 0
	 * seeds it, and drawSparkles advances it and rolls it again after frame 22.
	 */
	public int spawnX, spawnY, frame, variant;

	public PuzzleScreen(boolean oneTime) {
		super(oneTime);
		// Java runs field initializers after super(oneTime) returns, so palettePrimary already
		// holds its five colours when it is passed here.
		setupStage(4, 1, 4, 15, palettePrimary);
	}

	public final void onStageSetup() {
		// Both values are assigned before readOffsetTable runs, so that call sees them.
		offsetCount = 14;
		tableCursor = 690;
		readOffsetTable();
	}
	
	public final void onLoadResources() {
		GameCanvas3.menu = new PuzzleBoard(7, 7, GameCanvas3.centerX - 115, 50, 29, super.mode);
		// The image slots filled below are the ones the draw hooks read: hudImages[2] and
		// effectImages[2] in onBonusHintShown, [4] and [11] in onSpecialTrigger, [9] in
		// onDrawFinish, [10] in onUpdateHook and [12] in onLateUpdate.
		GameCanvas3.menu.levelId = 2;

		super.hudImages[2] = loadImage("z0");
		super.effectImages[2] = loadImage("z5");
		super.effectImages[4] = loadImage("z7");
		super.effectImages[9] = loadImage("z1");
		super.effectImages[10] = loadImage("z2");
		super.effectImages[11] = loadImage("z3");
		super.effectImages[12] = loadImage("z4");
		timerSprite = loadImage("z9");
		faceSprite = loadImage("z6");
		iconSprite = loadImage("z8");
		cursorSprite = loadImage("z10");
	}

	public final void onRoundStart() {
		// Offset alternate rows left and right by the board width
		int flipper = 1;
		// sv starts at -(rows * 2) + 2 and rises by 2 per row, so with 7 rows speedShift runs -12,
		// -10, ... 0 from top to bottom. flipper starts at 1, so row 0 is moved by +boardWidth,
		// row 1 by -boardWidth, and so on.
		for (int sv = -(GameCanvas3.menu.rows << 1) + 2, y = 0; y < GameCanvas3.menu.rows; sv += 2, y += 1, flipper ^= 1) {
			for (int x = 0; x < GameCanvas3.menu.cols; x++) {
				if (flipper != 0) GameCanvas3.menu.cells[y][x].dx += GameCanvas3.menu.boardWidth;
				else GameCanvas3.menu.cells[y][x].dx -= GameCanvas3.menu.boardWidth;
				GameCanvas3.menu.cells[y][x].speedShift = (byte) sv;
				GameCanvas3.menu.cells[y][x].finished = false;
			}
		}
	}

	public final void onTimeBonusStart() {
		// Every cell gets state 4. speedShift falls by 2 per row going down: 0, -2, -4 and onward.
		for (int sv = 0, y = 0; y < GameCanvas3.menu.rows; sv -= 2, y += 1) {
			for (int x = 0; x < GameCanvas3.menu.cols; x++) {
				GameCanvas3.menu.cells[y][x].state = 4;
				GameCanvas3.menu.cells[y][x].speedShift = (byte) sv;
			}
		}
	}

	/**
	 * Each case rotates one line by a single cell through adjacent swaps. The loop index ends one
	 * step past the last swap, so the cell named after the loop is the one that wrapped around to
	 * the other end, and it gets an extra offset of twice (cellPitch - margin). Values other than
	 * 0 to 3 do nothing.
	 */
	public final void onSelectItem(int i) {
		switch (i) {
			// Shift the selected column up
			case 0: {
				int mid;
				for (mid = 1; mid < GameCanvas3.menu.rows; ++mid) {
					// The swaps (1,0), (2,1) and onward carry the cell from row 0 down to the last
					// row while every other cell moves up one. The loop exits with mid equal to
					// rows, so mid - 1 is that wrapped cell.
					swapAndAnimate(mid, selectedCol, mid - 1, selectedCol);
				}
				GameCanvas3.menu.cells[mid - 1][selectedCol].dy += (PuzzleBoard.cellPitch - PuzzleBoard.margin) << 1;
				break;
			}
			// Shift the selected column down
			case 1: {
				int mid;
				for (mid = GameCanvas3.menu.rows - 2; mid >= 0; --mid) {
					// The loop runs downward and exits with mid equal to -1, so mid + 1 is row 0,
					// which now holds the cell carried up from the bottom row.
					swapAndAnimate(mid, selectedCol, mid + 1, selectedCol);
				}
				GameCanvas3.menu.cells[mid + 1][selectedCol].dy -= (PuzzleBoard.cellPitch - PuzzleBoard.margin) << 1;
				break;
			}
			// Shift the selected row left
			case 2: {
				int mid;
				for (mid = 1; mid < GameCanvas3.menu.cols; ++mid) {
					// Same scheme as case 0 across columns: column 0 travels to the last column,
					// and mid - 1 addresses it after the loop.
					swapAndAnimate(selectedRow, mid, selectedRow, mid - 1);
				}
				GameCanvas3.menu.cells[selectedRow][mid - 1].dx += (PuzzleBoard.cellPitch - PuzzleBoard.margin) << 1;
				break;
			}
			// Shift the selected row right
			case 3: {
				int mid;
				for (mid = GameCanvas3.menu.cols - 2; mid >= 0; --mid) {
					// Mirrors case 1: mid ends at -1, so mid + 1 is column 0, holding the cell
					// that was in the last column.
					swapAndAnimate(selectedRow, mid, selectedRow, mid + 1);
				}
				GameCanvas3.menu.cells[selectedRow][mid + 1].dx -= (PuzzleBoard.cellPitch - PuzzleBoard.margin) << 1;
				break;
			}
			default: {
			}
		}
	}

	public final boolean cursorOnBomb() {
		if (GameCanvas3.menu.cells[GameCanvas3.menu.cursorY][GameCanvas3.menu.cursorX].kind == 20) return true;
		else return false;
	}

	public final boolean cursorOnMarkedTile() {
		// A null cell under the cursor yields false instead of reading kind.
		if (GameCanvas3.menu.cells[GameCanvas3.menu.cursorY][GameCanvas3.menu.cursorX] != null && GameCanvas3.menu.cells[GameCanvas3.menu.cursorY][GameCanvas3.menu.cursorX].kind == 28) return true;
		else return false;
	}

	public final boolean isRevealed(int y, int x) {
		// True only when the row matches one of three row indices (the cursor row and both nextRow
		// results) and the column matches one of three column indices. That is the box formed by
		// up to three rows and three columns around the cursor.
		if ((y == GameCanvas3.menu.cursorY || y == nextRow(false) || y == nextRow(true)) && (x == GameCanvas3.menu.cursorX || x == nextColumn(false) || x == nextColumn(true))) return true;
		return false;
	}

	public final void onFallStep(int position, int i, int length) {
		// The new cell's frame is taken from a neighbour already on the board, and the additions
		// wrap with & 3 because + binds tighter than &. When length is 1, the offset i & 2 | (i &
		// 1 ^ 1) gives 1, 0, 3, 2 for i = 0 to 3 and repeats every four, so adjacent columns
		// differ in frame.
		if (length > 1) {
			if (position == 0) GameCanvas3.menu.cells[position][i] = GameCanvas3.menu.createCell(position, i, GameCanvas3.menu.cells[3][2].frame + 1 & 3);
			else GameCanvas3.menu.cells[position][i] = GameCanvas3.menu.createCell(position, i, GameCanvas3.menu.cells[3][2].frame);
		} else GameCanvas3.menu.cells[position][i] = GameCanvas3.menu.createCell(position, i, GameCanvas3.menu.cells[1][1].frame + (i & 2 | (i & 1 ^ 1)) & 3);
	}

	public final void onReleaseItem(int i) {
		// Undoes the shift by rotating the same line the other way, then clears the selection with
		// -1 before the event fires.
		onSelectItem(oppositeKey(i));
		selectedRow = selectedCol = -1;
		GameCanvas3.resources.triggerEvent(15, false);
	}

	public final void onFrameStart(boolean fill) {
		// Clears the whole buffer to black first, so the optional board tiles and the four HUD
		// corner pieces drawn afterwards sit on a clean frame.
		GameCanvas3.bufferGraphics.setColor(0);
		GameCanvas3.bufferGraphics.fillRect(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
		// Tiles are laid every cellPitch pixels across the board area, each baseSize square, in
		// the paletteSecondary colour chosen by patternVariant.
		if (fill) for (int x = 0; x < GameCanvas3.menu.boardWidth; x += PuzzleBoard.cellPitch) {
			for (int y = 0; y < GameCanvas3.menu.boardHeight; y += PuzzleBoard.cellPitch) {
				fillColorRect(x + GameCanvas3.menu.originX, y + GameCanvas3.menu.originY, PuzzleBoard.baseSize, PuzzleBoard.baseSize, paletteSecondary[patternVariant]);
			}
		}
		drawSprite(hudImages[0], 0, 0, 0, 0, 72, 48);
		drawSprite(hudImages[0], GameCanvas3.screenWidth - 72, 0, 71, 0, 72, 48);
		drawSprite(hudImages[1], 0, GameCanvas3.screenHeight - 36, 0, 0, 167, 36);
		drawSprite(hudImages[1], GameCanvas3.screenWidth - 62, GameCanvas3.screenHeight - 36, 167, 0, 62, 36);
	}

	public final void drawCursor() {
		// Draws only the score, anchored 5 pixels from the right edge and 21 above the bottom.
		drawScore(GameCanvas3.screenWidth - 5, GameCanvas3.screenHeight - 21, 0);
	}

	public final void onUpdateHook() {
		final int p = GameCanvas3.screenWidth - 5;
		fillRegion(0, 0, 19, 25);
		// The return value is subtracted from the right edge p, so when boostPending is set the
		// countdown is drawn just to the left of the number.
		final int digits = blitRegionSimple(super.effectImages[10], super.score, p, 16, 0, -3, super.boostPending ? 1 : 0, 0, 0);
		if (super.boostPending) drawCountdown(p - digits, 18);
	}

	public final void onLateUpdate() {
		fillRegion(0, 0, 11, 14);
		int d;
		// Shows whichever is larger, the current score or highScores[5][0]. A score equal to the
		// stored value shows the stored one.
		if (super.score > GameCanvas3.levelData.highScores[5][0]) {
			d = blitSimple(super.effectImages[12], super.score, GameCanvas3.screenWidth - 5, 2, 0, -1);
		} else d = blitSimple(super.effectImages[12], GameCanvas3.levelData.highScores[5][0], GameCanvas3.screenWidth - 5, 2, 0, -1);
		// The label is placed 30 pixels left of the number's left edge, which is the right edge
		// minus the width d returned by blitSimple.
		drawSprite(super.effectImages[12], GameCanvas3.screenWidth - 5 - d - 30, 1, 109, 0, 26, 14);
	}

	public final void onSpecialTrigger() {
		// Three icons sit at x 5, 60 and 115. Each per-stage count below is drawn 36 pixels to the
		// right of its icon.
		drawSprite(super.effectImages[4], 5, GameCanvas3.screenHeight - 31, 0, 0, 24, 27);
		drawSprite(super.effectImages[4], 60, GameCanvas3.screenHeight - 32, 24, 0, 27, 27);
		drawSprite(super.effectImages[4], 115, GameCanvas3.screenHeight - 31, 51, 0, 40, 27);
		fillRegion(0, 0, 11, 14);
		blitSimple(super.effectImages[11], GameCanvas3.levelData.clocks[GameCanvas3.levelData.stage], 41, GameCanvas3.screenHeight - 16, 1, -1);
		blitSimple(super.effectImages[11], GameCanvas3.levelData.hints[GameCanvas3.levelData.stage], 96, GameCanvas3.screenHeight - 16, 1, -1);
		blitSimple(super.effectImages[11], GameCanvas3.levelData.bombs[GameCanvas3.levelData.stage], 151, GameCanvas3.screenHeight - 16, 1, -1);
	}

	public final void onDrawFinish() {
		drawImageAt(iconSprite, 3, 1);
		fillRegion(0, 0, 10, 16);
		// roundLevel is shown one-based.
		blitSimple(super.effectImages[9], super.roundLevel + 1, 26, 8, 1, 0);
	}

	public final void onFrameDraw(boolean podium) {
		if (podium) {
			// Only the podium frame shows dropCounter, right-aligned 13 pixels from the screen
			// edge at the board's top.
			fillRegion(0, 0, 7, 21);
			blitSimple(timerSprite, super.dropCounter, GameCanvas3.screenWidth - 13, GameCanvas3.menu.originY, 1, 1);
		}
	}

	public final void onBonusHintShown() {
		// p is the board's right edge, so the timer column and the face are drawn just outside the
		// board.
		final int p = GameCanvas3.menu.originX + GameCanvas3.menu.boardWidth;
		drawImageAt(super.hudImages[2], p + 1, GameCanvas3.menu.originY + 22);
		// For animFrame & 3 = 0, 1, 2, 3 this gives 2, 1, 0, 1, so the face sprite ping-pongs
		// through source x 48, 24, 0, 24.
		int j = Math.abs(2 - (GameCanvas3.animFrame & 3));
		drawSprite(faceSprite, p + 1, GameCanvas3.menu.originY + GameCanvas3.menu.boardHeight - 48, 24 * j, 0, 24, 48);
		drawSprite(super.effectImages[2], p + 2, GameCanvas3.menu.originY + 22, 14, 0, 23, 14);
		boolean blink = false;
		if (canAct && super.timeRemaining <= 10) {
			// Once ten or fewer time units remain and canAct is set, the segments blink for the
			// first 500 ms of each second of lastFrameTime. The sound and vibration fire within
			// the first 100 ms, so they can repeat on every frame drawn in that window.
			long returns = GameCanvas3.game.lastFrameTime % 1000;
			if (returns < 500) {
				blink = true;
				if (returns < 100) {
					GameCanvas3.resources.triggerEvent(9, false);
					GameCanvas3.resources.vibrate(5, 100);
				}
			}
		}
		// Eight segments spaced 22 pixels apart from y 30. The source row of each one comes from
		// resourceData[2884 + y], and each connector below the first comes from resourceData[2891
		// + y].
		for (int y = 0, dy = 30; y < 8; ++y, dy += 22) {
			if (blink) drawSprite(super.effectImages[2], p + 8, GameCanvas3.menu.originY + dy, 14, 36, 11, 18);
			else drawSprite(super.effectImages[2], p + 8, GameCanvas3.menu.originY + dy, 0, 18 * GameCanvas.resourceData[2884 + y], 11, 18);
			if (y > 0) {
				if (blink) drawSprite(super.effectImages[2], p + 12, GameCanvas3.menu.originY + dy - 11, 25, 36, 3, 18);
				else drawSprite(super.effectImages[2], p + 12, GameCanvas3.menu.originY + dy - 11, 11, 18 * GameCanvas.resourceData[2891 + y], 3, 18);
			}
		}
		// The bar grows with elapsed time up to 174 pixels. For example, timeLimit 60 and
		// timeRemaining 30 give 30 * 172 / 60 + 2 = 88.
		int h = ((super.timeLimit - super.timeRemaining) * 172 / super.timeLimit) + 2;
		// The bar is drawn in 22-pixel chunks clipped to h - y. At full length the last chunk
		// starts at y 154, which is past 150, so it uses the other source column and is capped at
		// 20 pixels, ending exactly at 174.
		for (int y = 0; y < h; y += 22) {
			if (y > 150) {
				drawSprite(super.effectImages[2], p + 8, GameCanvas3.menu.originY + y + 28, 11 + 14, 14, 11, Math.min(20, h - y));
			} else {
				drawSprite(super.effectImages[2], p + 8, GameCanvas3.menu.originY + y + 28, 14, 14, 11, Math.min(22, h - y));
			}
		}
	}

	public final void onTileAction(int xIdx, int yIdx, int frame) {
		// frame picks a 33-pixel-wide frame, drawn one pixel left of and two pixels above the
		// cell.
		PuzzleLevelScreen.drawSprite(super.effectImages[1], GameCanvas3.menu.columnX[xIdx] - 1, GameCanvas3.menu.rowY[yIdx] - 2, 33 * frame, 0, 33, 34);
	}

	/**
	 * Returns true while the per-cell counter in flags, incremented on every call, stays below 22
	 * + spriteSetIndex. On reaching that value the counter is reset to 0 and false is returned.
	 * The shatter, score step and tile removal happen only on a call whose kind equals
	 * spriteSetIndex.
	 */
	public final boolean animateClearedTile(int kind, int y, int x) {
		boolean finished = false;
		if (kind == PuzzleLevelScreen.spriteSetIndex) {
			if (!super.demoMode && super.clearedCount > 1) {
				if (GameCanvas3.levelData.options[3][0] == 1) {
					if (GameCanvas3.menu.cells[y][x] != null) {
						GameCanvas3.menu.cells[y][x].flashColor = Integer.MAX_VALUE;
					}
					int emp;
					// Finds the first free slot in pieces, searching at most 99 entries.
					for (emp = 0; emp < 99 && pieces[emp] != null; ++emp) {
					}
					// Spawn four flying pieces at free slots around the removed tile
					int pos = GameCanvas3.resources.nextRandomInRange(0, 13);
					for (int j = 0; j < 4; ++j) {
						onOverlay(emp, pos, GameCanvas3.menu.columnX[x], GameCanvas3.menu.rowY[y], j);
						// Skips ahead to the next free slot, so the four pieces land in distinct
						// entries.
						for (; emp < 99 && pieces[emp] != null; ++emp) {
						}
						// Each piece's pick moves on by 3 and wraps to stay within 0 to 12. For
						// example, 11 becomes 14 and then 1.
						pos = pos + 3;
						if (pos > 12) pos = pos - 13;
					}
				}
			}
			stepScoreAnim();
			removeTile(y, x);
		}
		if (++GameCanvas3.menu.flags[y][x] < 22 + PuzzleLevelScreen.spriteSetIndex) {
			finished = true;
		} else GameCanvas3.menu.flags[y][x] = 0;

		return finished;
	}

	public final void onOverlay(int index, int pick, int col, int row, int i) {
		// The start offset for piece i is a byte pair at 2899 + 2i added to the tile position. An
		// odd style starts its shape counter at 6, an even one at 0.
		pieces[index] = new Trajectory(col + GameCanvas.resourceData[(i << 1) + 2899], row + GameCanvas.resourceData[(i << 1) + 2900], pick);
		pieces[index].style = (byte) GameCanvas3.resources.nextRandomInRange(0, 6);
		pieces[index].shape = (byte) (((pieces[index].style & 1) == 1) ? 6 : 0);
	}

	public final void updatePiece(int i) {
		// Clearing the low bit of shape makes shapes 2k and 2k + 1 read the same height pair, so
		// each frame shows for two steps. The source x column is chosen by style >> 1.
		final int step = ((pieces[i].shape >> 1) << 1) + 2907;
		drawSprite(PuzzleLevelScreen.stageImage, pieces[i].startX, pieces[i].startY, 11 * (pieces[i].style >> 1), GameCanvas.resourceData[step], 11, GameCanvas.resourceData[step + 1]);
		// Gravity that settles the fall speed: velY gains 3 - velY / 4, so it rises 9, 10, 11, 12
		// and stays at 12, where the gain reaches 0.
		pieces[i].velY = pieces[i].velY + (3 - (pieces[i].velY >> 2));
		pieces[i].velX = (pieces[i].velX * 7) >> 3;
		// An arithmetic shift rounds -7 >> 3 down to -1, so a leftward velocity would stick at -1
		// forever. The increment lets it reach 0.
		if (pieces[i].velX < 0) ++pieces[i].velX;
		if (pieces[i].velY > 0) {
			// The animation advances only while the piece is moving down.
			++pieces[i].shape;
			if ((pieces[i].style & 1) != 0 && pieces[i].shape == 6) pieces[i].shape += 2;
		}
		pieces[i].startX = pieces[i].startX + pieces[i].velX;
		pieces[i].startY = pieces[i].startY + pieces[i].velY;
		// Freeing the slot at shape 21 lets animateClearedTile reuse it. Odd styles start at shape 6 and
		// so live for fewer steps than even styles, which start at 0.
		if (pieces[i].shape > 20) pieces[i] = null;
	}

	public final void onShakeEnd() {
		if (super.placingMode) {
			// While placing, the cursor uses a 6-byte record (offset x, offset y, source x, source
			// y, width, height) at 2932 + 6 * frame, with frame capped at 2. From tick 2 onward
			// the source x cycles through 0, 43, 86 by selectionTicks % 3.
			int frame = (super.selectionTicks > 1) ? 2 : super.selectionTicks;
			final int start = (frame * 6) + 2932;
			drawSprite(
				cursorSprite,
				GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[start],
				GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[start + 1],
				(super.selectionTicks > 1) ? 43 * (super.selectionTicks % 3) : ((int) GameCanvas.resourceData[start + 2]),
				GameCanvas.resourceData[start + 3],
				GameCanvas.resourceData[start + 4],
				GameCanvas.resourceData[start + 5]
			);
		} else {
			if (super.selectionTicks > 6) super.selectionTicks = 0;
			// selectionTicks cycles 0 to 6, giving i = 0, 1, 2, 1, 0, 0, 0: a short pulse followed
			// by a rest. A locked or reversed state freezes the pulse at 0.
			int i = (super.selectionTicks > 3) ? 0 : (((super.selectionTicks & 1) == 1) ? 1 : super.selectionTicks);
			byte j = GameCanvas.resourceData[i + 2929];
			int sy = (super.controlsReversed && super.itemStep >= 60) ? 24 : 0;
			if (super.inputLocked || super.controlsReversed) {
				j = 0;
				i = 0;
			}
			// Corner pieces grow by i pixels and are pushed i pixels outward. ib is the source
			// offset of the right-hand corners and isv that of the lower ones.
			final int ib = 9 + (i << 1);
			final int isv = (i == 0) ? 9 : 11;
			final int a1 = 12 + i;
			final int x1 = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 2 - i + super.shakeOffsetX,
				y1 = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 2 - i + super.shakeOffsetY,
				x2 = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + PuzzleBoard.baseSize + 2 - 12 + i + super.shakeOffsetX,
				y2 = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + PuzzleBoard.baseSize + 2 - 11 + i + super.shakeOffsetY;
			drawSprite(super.effectImages[0], x1, y1, j, sy, a1, a1 - 1);
			drawSprite(super.effectImages[0], x2, y1, j + ib, sy, a1, a1 - 1);
			drawSprite(super.effectImages[0], x1, y2, j, sy + isv, a1, a1 - 1);
			drawSprite(super.effectImages[0], x2, y2, j + ib, sy + isv, a1, a1 - 1);
			if (super.inputLocked && super.itemStep >= 60) {
				drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 4 + super.shakeOffsetX, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 4 + super.shakeOffsetY, 37, 0, 37, 37);
				if (super.shakeFrames >= 3 && super.shakeFrames <= 5) {
					// shakeFrames 5, 4 and 3 select the 5-byte records at 3063, 3068 and 3073, the
					// same records stepLockEffect uses for i = 9 to 11.
					int k = 3063 + ((5 - super.shakeFrames) * 5);
					drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 4 + super.shakeOffsetX, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 4 + super.shakeOffsetY, 37, 0, 37, 37);
					drawSprite(
						super.itemImage,
						GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[k + 0] + super.shakeOffsetX,
						GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + super.shakeOffsetY + GameCanvas.resourceData[k + 1],
						GameCanvas.resourceData[k + 2],
						99,
						GameCanvas.resourceData[k + 3],
						GameCanvas.resourceData[k + 4]
					);
				}
			}
		}
		// Advanced on every call, in both branches.
		++super.selectionTicks;
	}

	public final int itemImageIndex(int i) {
		return i + 100;
	}

	public final boolean stepReverseEffect(int position, int count) {
		// The banner plays only for count 0 while position is below 20. Any other count goes
		// straight to the highlight branch.
		if (position < 20 && count == 0) {
			if (position == 0) {
				GameCanvas3.resources.triggerEvent(36, false);
			}
			// Positions above 13 reuse pick 2. id selects a byte pair at 2965 + 2 * id (a source x
			// added to 54, then a width), and the sprite is centred by subtracting half that
			// width.
			final int pick = (position > 13) ? 2 : position;
			final int id = (pick & 3), offset = (id << 1) + 2965;
			if (position == 19) {
				drawTiledSprite(
					super.itemImage,
					GameCanvas3.centerX - (GameCanvas.resourceData[offset + 1] >> 1),
					GameCanvas3.centerY - 44,
					GameCanvas.resourceData[offset + 0] + 54,
					0,
					GameCanvas.resourceData[offset + 1],
					89
				);
			} else {
				drawSprite(
					super.itemImage,
					GameCanvas3.centerX - (GameCanvas.resourceData[offset + 1] >> 1),
					GameCanvas3.centerY - 44,
					GameCanvas.resourceData[offset + 0] + 54,
					0,
					GameCanvas.resourceData[offset + 1],
					89
				);
			}
		} else {
			int i, x, y;
			super.needsRedraw = false;
			if (count == 0) {
				// For count 0 the highlight records start at position 20, so position 20 maps to
				// record 0. Each record is 3 bytes at 2950 + 3i: an x offset, a source x added to
				// 116, and a width.
				i = position - 20;
			} else i = position;
			final int start = i * 3 + 2950;
			x = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[start];
			y = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 3;
			drawSprite(
				GameCanvas3.menu.highlight,
				x,
				y,
				116 + (int) GameCanvas.resourceData[start + 1],
				0,
				(int) GameCanvas.resourceData[start + 2],
				35
			);
		}
		++super.itemStep;
		// Count 0 finishes once itemStep passes 54 and count 2 once it passes 94. Any other count
		// never finishes here.
		if (count == 0 && super.itemStep > 54) return true;
		else if (count == 2 && super.itemStep > 94) return true;
		else return false;
	}

	public final boolean stepTimedEffect(int x, int mode) {
		switch (mode) {
			case 0:
				// The origin is drawn from zero up to the last column's x and the second-to-last
				// row's y.
				spawnX = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.columnX[GameCanvas3.menu.cols - 1]);
				spawnY = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.rowY[GameCanvas3.menu.rows - 2]);
				frame = 0;
				variant = GameCanvas3.resources.nextRandomInRange(0, 3);
				return true;
			case 1:
				drawSparkles();
				// itemStep is pinned at 61, which satisfies the itemStep >= 60 checks in
				// onShakeEnd.
				super.itemStep = 61;
				return false;
			default:
				return false;
		}
	}

	public final void drawSparkles() {
		int f, j;
		// Each of five sparkles has a 4-byte record at 2983 + 4 * index: first tick, last tick, x
		// offset and y offset. tick is frame / 2.
		for (int index = 0, tick = frame >> 1; index < 5; ++index) {
			j = (2983 + index * 4);
			// Odd indices add 5, so they always take the 27 by 27 branch. Even indices take the 35
			// by 9 branch while variant is below 5. Either way the source y comes from
			// resourceData[2973 + u].
			int u = (5 * (index & 1)) + variant;
			if (tick >= GameCanvas.resourceData[j] && tick <= GameCanvas.resourceData[j + 1]) {
				if (u < 5) {
					f = GameCanvas.resourceData[u + 2973];
					drawSprite(
						super.itemImage,
						spawnX + GameCanvas.resourceData[j + 2],
						spawnY + GameCanvas.resourceData[j + 3],
						62,
						f,
						35,
						9
					);
				} else {
					f = GameCanvas.resourceData[u + 2973];
					drawSprite(
						super.itemImage,
						spawnX + GameCanvas.resourceData[j + 2],
						spawnY + GameCanvas.resourceData[j + 3],
						62,
						f,
						27,
						27
					);
				}
			}
		}
		if (frame >= 0) {
			if (frame == 0) {
				GameCanvas3.resources.triggerEvent(31, false);
			}
			// The main burst shows for ticks 0 to 5 (frames 0 to 11), using the offset pair at
			// 3003 + 2 * tick and the source row variant * 43.
			if ((f = (frame >> 1)) <= 5) {
				j = 3003 + (f << 1);
				drawSprite(
					super.itemImage,
					spawnX + GameCanvas.resourceData[j + 0],
					spawnY + GameCanvas.resourceData[j + 1],
					0,
					variant * 43,
					62,
					43
				);
			}
		}
		// After frame 22 the effect restarts at a new random spot, the same way stepTimedEffect mode 0
		// does.
		if (++frame > 22) {
			spawnX = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.columnX[GameCanvas3.menu.cols - 1]);
			spawnY = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.rowY[GameCanvas3.menu.rows - 2]);
			frame = 0;
			variant = GameCanvas3.resources.nextRandomInRange(0, 3);
		}
	}

	public final boolean stepLockEffect(int i, int count) {
		// Count 0 draws one lock frame per call and finishes once itemStep passes 41. Count 1 only
		// locks input and pins itemStep at 61, and other counts change nothing. Both non-zero
		// paths return false.
		if (count == 0) {
			if (i == 0) GameCanvas3.resources.triggerEvent(35, false);
			super.inputLocked = true;
			if (i >= 9) {
				// For i of 9 and above, i is reused as the offset of a 5-byte record at 3063 + 5 *
				// (i - 9) (x offset, y offset, source x, width, height, with source y fixed at
				// 99).
				i = 3063 + ((i - 9) * 5);
				drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 4, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 4, 37, 0, 37, 37);
				drawSprite(
					super.itemImage,
					GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[i + 0],
					GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[i + 1],
					GameCanvas.resourceData[i + 2],
					99,
					GameCanvas.resourceData[i + 3],
					GameCanvas.resourceData[i + 4]
				);
			} else {
				// For i from 0 to 8 a 6-byte record sits at 3015 + 6i. From i 4 a 35 by 27 backing
				// is drawn first, and i 8 shows the full 37 by 37 lock instead of its record.
				final int start = (i * 6) + 3015;
				if (i > 3) {
					drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 4, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 4, 36, 37, 35, 27);
				}
				if (i < 8) {
					drawSprite(
						super.itemImage,
						GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[start + 0],
						GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[start + 1],
						GameCanvas.resourceData[start + 2],
						GameCanvas.resourceData[start + 3],
						GameCanvas.resourceData[start + 4],
						GameCanvas.resourceData[start + 5]
					);
				} else {
					drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 4, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 4, 37, 0, 37, 37);
				}
			}
			return (++super.itemStep > 41);
		} else if (count == 1) {
			super.inputLocked = true;
			super.itemStep = 61;
		}
		return false;
	}

	public final boolean stepFlashEffect(int i, int count) {
		if (count == 0) {
			boolean busy = false;
			boolean falling = false;
			if (i >= 5) {
				// Jitter every cell
				for (int y = GameCanvas3.menu.rows - 1; y >= 0; --y) {
					for (int x = 0; x < GameCanvas3.menu.cols; ++x) {
						// dx and dy are overwritten rather than added to, so cells jitter around
						// their place without drifting.
						GameCanvas3.menu.cells[y][x].dx = GameCanvas3.resources.nextRandomInRange(-2, 2);
						GameCanvas3.menu.cells[y][x].dy = GameCanvas3.resources.nextRandomInRange(-2, 2);
					}
				}
			}
			if (i >= 8) {
				drawSprite(super.itemImage, GameCanvas3.centerX - 98, GameCanvas3.centerY - 92, 0, 0, 184, 188);
				if (i == 8) {
					busy = true;
					// The item's own cell is marked first, so the random picks below skip it.
					GameCanvas3.menu.flags[super.itemRow][super.itemCol] = 1;
					// Mark 15 more random free cells
					for (int n = 0; n < 15; ++n) {
						int x, y;
						do {
							x = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.cols);
							y = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.rows);
						} while (GameCanvas3.menu.flags[y][x] != 0);
						GameCanvas3.menu.flags[y][x] = 1;
					}
					// Number the marked cells in board order
					cellCounter = 1;
					for (int y = 0; y < GameCanvas3.menu.rows; ++y) {
						for (int x = 0; x < GameCanvas3.menu.cols; ++x) {
							if (GameCanvas3.menu.flags[y][x] == 1) {
								GameCanvas3.menu.flags[y][x] = (byte) cellCounter;
								cellCounter++;
							}
						}
					}
				} else {
					// Let the marked cells fall off the board
					for (int y = 0; y < GameCanvas3.menu.rows; ++y) {
						for (int x = 0; x < GameCanvas3.menu.cols; ++x) {
							// Once numbered, no cell moves on the first falling call. Every
							// non-zero flag then grows by one per call, so with 16 marked cells
							// and cellCounter 17 the cell numbered 16 starts falling on the second
							// call, and one more cell joins on each call after that. A cell moves
							// farther per call the longer it has been falling.
							if (GameCanvas3.menu.flags[y][x] >= cellCounter) {
								GameCanvas3.menu.cells[y][x].y += PuzzleBoard.baseSize + ((GameCanvas3.menu.flags[y][x] - (cellCounter - 2)) << 2);
							}
							if (GameCanvas3.menu.flags[y][x] != 0) {
								// falling keeps its last value across unmarked cells, so busy
								// stays true while any marked cell is still above the board's
								// bottom edge.
								falling = GameCanvas3.menu.cells[y][x].y < GameCanvas3.menu.originY + GameCanvas3.menu.boardHeight;
								GameCanvas3.menu.flags[y][x]++;
							}
							busy |= falling;
						}
					}
				}
			} else {
				// The intro frames below 8 always report busy.
				busy = true;
				if (i == 0) {
					drawSprite(super.itemImage, GameCanvas3.screenWidth - 71, GameCanvas3.screenHeight - 80, 184, 0, 79, 61);
				} else if (i >= 1) {
					if (i >= 3) {
						drawSprite(super.itemImage, GameCanvas3.centerX - 98, GameCanvas3.centerY - 92, 0, 0, 184, 188);
					}
					if (i <= 3) {
						drawSprite(super.itemImage, GameCanvas3.centerX - 26, GameCanvas3.centerY - 20, 184, 0, 79, 61);
					}
					if (i == 1) {
						drawSprite(super.itemImage, GameCanvas3.centerX - 20, GameCanvas3.centerY + 92, 184, 62, 69, 33);
						drawSprite(super.itemImage, GameCanvas3.centerX - 1, GameCanvas3.centerY - 4, 184, 95, 60, 29);
						drawSprite(super.itemImage, GameCanvas3.centerX - 15, GameCanvas3.centerY + 24, 184, 95, 60, 29);
						drawSprite(super.itemImage, GameCanvas3.centerX + 19, GameCanvas3.centerY - 8, 184, 124, 51, 25);
						drawSprite(super.itemImage, GameCanvas3.centerX - 4, GameCanvas3.centerY + 43, 184, 124, 51, 25);
						GameCanvas3.resources.triggerEvent(34, false);
					} else if (i == 2) {
						drawSprite(super.itemImage, GameCanvas3.centerX - 20, GameCanvas3.centerY + 92, 184, 148, 51, 24);
						drawSprite(super.itemImage, GameCanvas3.centerX - 1, GameCanvas3.centerY - 4, 184, 172, 45, 22);
						drawSprite(super.itemImage, GameCanvas3.centerX - 15, GameCanvas3.centerY + 24, 184, 172, 45, 22);
						drawSprite(super.itemImage, GameCanvas3.centerX + 19, GameCanvas3.centerY - 8, 229, 172, 30, 15);
						drawSprite(super.itemImage, GameCanvas3.centerX - 4, GameCanvas3.centerY + 43, 229, 172, 30, 15);
					}
				}
			}
			// After passing 59, itemStep loops back to 39.
			if (++super.itemStep > 59) super.itemStep = 39;
			// busy can be false only in the falling phase (i above 8), once every marked cell has
			// left the board. Marked cells are then returned to their grid positions and given the
			// flag value 16 + spriteSetIndex before columns collapse.
			if (!busy) {
				// Put the fallen cells back in place for removal
				for (int y = GameCanvas3.menu.rows - 1; y >= 0; --y) {
					for (int x = 0; x < GameCanvas3.menu.cols; ++x) {
						if (GameCanvas3.menu.flags[y][x] != 0) {
							GameCanvas3.menu.flags[y][x] = (byte) (16 + PuzzleLevelScreen.spriteSetIndex);
							GameCanvas3.menu.cells[y][x].x = GameCanvas3.menu.columnX[x];
							GameCanvas3.menu.cells[y][x].y = GameCanvas3.menu.rowY[y];
						}
					}
				}
				super.clearedCount = 10;
				collapseColumns();
				super.needsRedraw = true;
				super.actionReady = true;
				return true;
			}
		} else if (count == 2) {
			// Count 2 ends the effect at once, and other non-zero counts never end it here.
			return true;
		}
		return false;
	}

	public final boolean floatFinished() {
		boolean finished = false;
		// floatTimer picks one of three markers at x 27, 84 and 137, just right of the icon slots
		// at 5, 60 and 115 in onSpecialTrigger. Each marker gets a progress value rebased by 10
		// per slot, so floatTimer 25 draws at x 84 with progress 15.
		if (super.floatTimer >= 30) finished = drawMarkerAt(137, GameCanvas3.screenHeight - 27, super.floatTimer - 20);
		else if (super.floatTimer >= 20) {
			finished = drawMarkerAt(84, GameCanvas3.screenHeight - 27, super.floatTimer - 10);
		} else finished = drawMarkerAt(27, GameCanvas3.screenHeight - 27, super.floatTimer);
		return finished;
	}

}
