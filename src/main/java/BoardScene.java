/*
 * Supplies the stage-specific hooks of a PuzzleLevelScreen. It builds a 7 by 7 PuzzleBoard into
 * the shared GameCanvas3.menu and sets each cell's offset away from its place at round start. It
 * then draws the HUD, the timer bar, the scores and counters, and the animations for items and
 * cleared tiles. Most hooks read that board, its columnX and rowY pixel arrays and its cursor,
 * together with inherited fields such as itemStep, selectionTicks and pieces. The step methods
 * take a step counter and a phase, draw one frame and return true to end a phase. Sprite
 * placements come from fixed offsets into GameCanvas.resourceData, and the per-cell flags array
 * serves as a frame counter for both cleared tiles and the flash effect.
 */
import javax.microedition.lcdui.Image;

public final class BoardScene extends PuzzleLevelScreen {

    /**
     * Chosen by patternVariant in onBoardLoaded, drawn right of the board by onBonusHintShown and
     * dropped by clearHudImages.
     */
    public Image timerFrameImage;
    /**
     * Chosen by patternVariant in onBoardLoaded and drawn at (24, 0) by onDrawFinish.
     */
    public Image levelPanelImage;
    /**
     * Drawn over the cursor cell by onShakeEnd, only while placingMode is set.
     */
    public Image cursorImage;
    /**
     * Loaded only by itemImageIndex when itemType is 32; stepReverseEffect draws its frames on
     * steps 0 to 2.
     */
    public Image itemEffectImage;
    /**
     * Digit strip that blitSimple uses for the stage counters and dropCounter.
     */
    public Image digitImage;

    /**
     * Anchors of the two panels of the timed effect: phase 0 of stepTimedEffect fixes them and
     * phase 1 reads them. The start pair comes first, the end pair second.
     */
    public int startX;
    public int startY;
    public int endX;
    public int endY;

    /**
     * Passed to setupStage by the constructor.
     */
    public int[] colors = {0xd655e4, 0x51d633, 0xf328a6, 0x2e87d5, 0x33d1b6};

    /**
     * Background fill colours indexed by patternVariant in onFrameStart, so that index must stay
     * within these five entries.
     */
    public int[] altColors = {0x7c00f0, 0x01860f, 0xd4007b, 0x1e3db0, 0x00b48b};

    public BoardScene(boolean flag) {
        super(flag);
        this.setupStage(2, 1, 4, 15, this.colors);
    }

    public final void onStageSetup() {
        super.offsetCount = 16;
        super.tableCursor = 480;
        super.readOffsetTable();
    }

    public final void onLoadResources() {
        // Builds a fresh board on every call and stores it in the shared GameCanvas3.menu that the
        // other hooks read; levelId is then set on it.
        GameCanvas3.menu = new PuzzleBoard(7, 7, GameCanvas3.centerX - 115, 49, '\035', super.mode);
        GameCanvas3.menu.levelId = 1;
        // Fills effectImages slots 2, 4, 9, 10 and 12. They are used for the timer bar in
        // onBonusHintShown, the level frame and level number in onDrawFinish, the score in
        // onUpdateHook and the high score in onLateUpdate.
        super.effectImages[2] = super.loadImage("p10");
        super.effectImages[4] = super.loadImage("p15");
        super.effectImages[9] = super.loadImage("p11");
        super.effectImages[10] = super.loadImage("p12");
        super.effectImages[12] = super.loadImage("p14");
        this.cursorImage = super.loadImage("p21");
        this.digitImage = super.loadImage("p22");
    }

    /**
     * Gives every cell a random speedShift and pushes it off the board, by one to two board
     * heights, along one randomly chosen side. finished is cleared last for each cell.
     */
    public final void onRoundStart() {
        for (int i = 0; i < GameCanvas3.menu.rows; i++) {
            for (int j = 0; j < GameCanvas3.menu.cols; j++) {
                Sprite gem = GameCanvas3.menu.cells[i][j];
                // Both offsets are reset first so that only the axis picked below is non-zero; a
                // draw outside 0 to 3 leaves the cell in place.
                GameCanvas3.menu.cells[i][j].dy = 0;
                gem.dx = 0;
                GameCanvas3.menu.cells[i][j].speedShift = (byte) GameCanvas3.resources.nextRandomInRange(20, 40);
                switch (GameCanvas3.resources.nextRandomMasked(3)) {
                    case 0: {
                        // Between two and one boardHeight to the left. With boardHeight 200 and a
                        // draw of -50, dx = -50 - 200 = -250. The horizontal cases also use
                        // boardHeight.
                        GameCanvas3.menu.cells[i][j].dx = GameCanvas3.resources.nextRandomInRange(-GameCanvas3.menu.boardHeight, 0) - GameCanvas3.menu.boardHeight;
                        break;
                    }

                    case 1: {
                        // Between one and two boardHeights to the right.
                        GameCanvas3.menu.cells[i][j].dx = GameCanvas3.menu.boardHeight + GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.boardHeight);
                        break;
                    }

                    case 2: {
                        // Same range as case 0, but on dy.
                        GameCanvas3.menu.cells[i][j].dy = GameCanvas3.resources.nextRandomInRange(-GameCanvas3.menu.boardHeight, 0) - GameCanvas3.menu.boardHeight;
                        break;
                    }

                    case 3: {
                        // Positive dy by one to two boardHeights; as the last case it needs no
                        // break.
                        GameCanvas3.menu.cells[i][j].dy = GameCanvas3.menu.boardHeight + GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.boardHeight);
                    }
                }

                GameCanvas3.menu.cells[i][j].finished = false;
            }

        }

    }

    /**
     * Puts every cell into state 4 and gives it a new speedShift from nextRandomMasked(3),
     * overwriting the value set in onRoundStart.
     */
    public final void onTimeBonusStart() {
        for (int i = 0; i < GameCanvas3.menu.rows; i++) {
            for (int j = 0; j < GameCanvas3.menu.cols; j++) {
                GameCanvas3.menu.cells[i][j].state = (byte) 4;
                GameCanvas3.menu.cells[i][j].speedShift = (byte) GameCanvas3.resources.nextRandomMasked(3);
            }

        }

    }

    /**
     * Picks three images by patternVariant from the bases 0, 5 and 16: with patternVariant 2 the
     * numbers are 2, 7 and 18.
     */
    public final void onBoardLoaded() {
        super.hudImages[2] = super.loadNumberedImage("p", super.patternVariant);
        this.timerFrameImage = super.loadNumberedImage("p", 5 + super.patternVariant);
        this.levelPanelImage = super.loadNumberedImage("p", 16 + super.patternVariant);
    }

    public final void clearHudImages() {
        // hudImages may be null here. Only its slot 2 is released; slots 0 and 1 stay.
        if (super.hudImages != null) {
            super.hudImages[2] = null;
        }
        this.timerFrameImage = null;
        this.levelPanelImage = null;
    }

    /**
     * True when row i is the cursor row or one of the two rows nextRow returns, and column j is
     * the cursor column or one of the two columns nextColumn returns. If either test fails the
     * result is false, so at most a three by three block around the cursor counts.
     */
    public final boolean isRevealed(int i, int j) {
        return i != GameCanvas3.menu.cursorY && i != super.nextRow(false) && i != super.nextRow(true) || j != GameCanvas3.menu.cursorX && j != super.nextColumn(false) && j != super.nextColumn(true) ? false : true;
    }

    public final void onSelectItem(int i) {
        // Directions 0 to 3 are the same as in isMoveBlocked; any other value does nothing.
        switch (i) {
            // Cases 0 and 1 swap the selected cell with the cell in the row clampRow returns,
            // keeping the column.
            case 0: {
                super.swapAndAnimate(super.selectedRow, super.selectedCol, super.clampRow(super.selectedRow, false), super.selectedCol);
                return;
            }

            case 1: {
                super.swapAndAnimate(super.selectedRow, super.selectedCol, super.clampRow(super.selectedRow, true), super.selectedCol);
                return;
            }

            // Cases 2 and 3 keep the row and take the partner column from clampColumn.
            case 2: {
                super.swapAndAnimate(super.selectedRow, super.selectedCol, super.selectedRow, super.clampColumn(super.selectedCol, false));
                return;
            }

            case 3: {
                super.swapAndAnimate(super.selectedRow, super.selectedCol, super.selectedRow, super.clampColumn(super.selectedCol, true));
                return;
            }
        }
    }

    /**
     * The swap runs first because onSelectItem reads selectedRow and selectedCol, which are reset
     * to -1 right after it; event 15 follows.
     */
    public final void onReleaseItem(int i) {
        this.onSelectItem(i);
        super.selectedRow = -1;
        super.selectedCol = -1;
        GameCanvas3.resources.triggerEvent(15, false);
    }

    /**
     * Tests the cursor cell for kind 20, the same kind that isMoveBlocked and isPlacementValid
     * treat as blocking.
     */
    public final boolean cursorOnBomb() {
        return GameCanvas3.menu.cells[GameCanvas3.menu.cursorY][GameCanvas3.menu.cursorX].kind == 20;
    }

    public final boolean cursorOnMarkedTile() {
        // A null cell under the cursor gives false instead of a kind test.
        return GameCanvas3.menu.cells[GameCanvas3.menu.cursorY][GameCanvas3.menu.cursorX] != null ? GameCanvas3.menu.cells[GameCanvas3.menu.cursorY][GameCanvas3.menu.cursorX].kind == 28 : false;
    }

    /**
     * Moves one cell from the cursor in direction i and reports whether that cell is kind 20. Any
     * other direction leaves j and k at the cursor, so the cursor cell itself is tested.
     */
    public final boolean isMoveBlocked(int i) {
        int j = GameCanvas3.menu.cursorX;
        int k = GameCanvas3.menu.cursorY;
        switch (i) {
            case 0: {
                k = super.nextRow(false);
                break;
            }

            case 1: {
                k = super.nextRow(true);
                break;
            }

            case 2: {
                j = super.nextColumn(false);
                break;
            }

            case 3: {
                j = super.nextColumn(true);
                break;
            }
        }

        return GameCanvas3.menu.cells[k][j].kind == 20;
    }

    /**
     * Creates the cell at row i, column j with a frame copied or turned from a neighbour. With k
     * above 1, only rows 0 to 2 are filled, all keyed to cells[1][2].frame. Otherwise the frame
     * comes from the cell below, turned by two in columns 0 and 2.
     */
    public final void onFallStep(int i, int j, int k) {
        if (k > 1) {
            if (i == 2) {
                GameCanvas3.menu.cells[i][j] = GameCanvas3.menu.createCell(i, j, GameCanvas3.menu.cells[1][2].frame);
            } else if (i == 1) {
                // Addition binds tighter than &, so this is (frame + 3) & 3, one step back mod 4:
                // frame 2 gives 1.
                GameCanvas3.menu.cells[i][j] = GameCanvas3.menu.createCell(i, j, GameCanvas3.menu.cells[1][2].frame + 3 & 3);
            } else if (i == 0) {
                // (frame + 1) & 3 is one step on, so frame 3 wraps to 0.
                GameCanvas3.menu.cells[i][j] = GameCanvas3.menu.createCell(i, j, GameCanvas3.menu.cells[1][2].frame + 1 & 3);
            }
        } else if (j != 0 && j != 2) {
            // Reads cells[i + 1][j], so i must be above the last row.
            GameCanvas3.menu.cells[i][j] = GameCanvas3.menu.createCell(i, j, GameCanvas3.menu.cells[i + 1][j].frame);
        } else {
            // Half a turn of four frames: frame 3 gives 5 & 3 = 1.
            GameCanvas3.menu.cells[i][j] = GameCanvas3.menu.createCell(i, j, GameCanvas3.menu.cells[i + 1][j].frame + 2 & 3);
        }

    }

    /**
     * The row comes from offsetCell(j, k, 5) and the column from offsetCell(i, k, 4); the
     * placement is valid unless that cell is kind 20.
     */
    public final boolean isPlacementValid(int i, int j, int k) {
        int l = super.offsetCell(j, k, 5);
        int i1 = super.offsetCell(i, k, 4);
        return GameCanvas3.menu.cells[l][i1].kind != 20;
    }

    /**
     * Draws the top strip, fills the middle with altColors[patternVariant] and draws hudImages[2]
     * at the bottom. It returns early only when slots 0 and 1 are both null.
     */
    public final void onFrameStart(boolean flag) {
        if (super.hudImages[0] == null && super.hudImages[1] == null) {
            return;
        }
        // With flag set, hudImages[1] is tiled across the board's width from originX, and
        // hudImages[0] fills the gaps left and right of the board. Without the flag, hudImages[0]
        // spans the full width. Each loop steps by the image width, so the last tile may run past
        // its span.
        if (flag) {
            for (int i = 0; i < GameCanvas3.menu.boardWidth; i += super.hudImages[1].getWidth()) {
                super.drawImageAt(super.hudImages[1], GameCanvas3.menu.originX + i, 0);
            }

            for (int j = 0; j < GameCanvas3.menu.originX; j += super.hudImages[0].getWidth()) {
                super.drawImageAt(super.hudImages[0], j, 0);
            }

            for (int k = GameCanvas3.menu.boardWidth + GameCanvas3.menu.originX; k < GameCanvas3.screenWidth; k += super.hudImages[0].getWidth()) {
                super.drawImageAt(super.hudImages[0], k, 0);
            }

        } else {
            for (int l = 0; l < GameCanvas3.screenWidth; l += super.hudImages[0].getWidth()) {
                super.drawImageAt(super.hudImages[0], l, 0);
            }

        }
        int i1 = super.hudImages[0].getHeight();
        int j1 = super.hudImages[2].getHeight();
        // Fills only when a gap remains between the top strip and the bottom image. With
        // screenHeight 320, a top of 40 and a bottom of 60, the rectangle starts at y 40 and is
        // 220 high.
        if (GameCanvas3.screenHeight > i1 + j1) {
            GameCanvas3.bufferGraphics.setColor(this.altColors[super.patternVariant]);
            GameCanvas3.bufferGraphics.fillRect(0, i1, GameCanvas3.screenWidth, GameCanvas3.screenHeight - (i1 + j1));
        }
        super.drawImageAt(super.hudImages[2], 0, GameCanvas3.screenHeight - super.hudImages[2].getHeight());
    }

    /**
     * Draws the score at x screenWidth - 5, y 22, with boostPending choosing the 1 or 0 argument.
     * When boostPending is set, the countdown is drawn at that x minus the value blitRegionSimple
     * returns.
     */
    public final void onUpdateHook() {
        int i = GameCanvas3.screenWidth - 5;
        super.fillRegion(0, 0, 15, 23);
        int j = super.blitRegionSimple(super.effectImages[10], super.score, i, 22, 0, -1, super.boostPending ? 1 : 0, 0, 0);
        if (super.boostPending) {
            super.drawCountdown(i - j, 24);
        }
    }

    public final void onLateUpdate() {
        super.fillRegion(0, 0, 6, 7);
        int i;
        // Shows the larger of the current score and highScores[3][0]; on a tie the stored value is
        // drawn, which is the same number.
        if (super.score > GameCanvas3.levelData.highScores[3][0]) {
            i = super.blitRegionSimple(super.effectImages[12], super.score, GameCanvas3.screenWidth - 5, 5, 0, 1, 0, 1, 1);
        } else {
            i = super.blitRegionSimple(super.effectImages[12], GameCanvas3.levelData.highScores[3][0], GameCanvas3.screenWidth - 5, 5, 0, 1, 0, 1, 1);
        }
        // The label's x is screenWidth - 33 minus the value the blit returned.
        GameCanvas3.drawSprite(super.effectImages[12], (GameCanvas3.screenWidth - 33) - i, 4, 60, 0, 18, 9);
    }

    /**
     * Draws the current stage's clock, hint and bomb counts 39 pixels apart, on a row 20 above the
     * bottom.
     */
    public final void onSpecialTrigger() {
        super.fillRegion(0, 0, 5, 7);
        super.blitSimple(this.digitImage, GameCanvas3.levelData.clocks[GameCanvas3.levelData.stage], 35, GameCanvas3.screenHeight - 20, 1, 1);
        super.blitSimple(this.digitImage, GameCanvas3.levelData.hints[GameCanvas3.levelData.stage], 74, GameCanvas3.screenHeight - 20, 1, 1);
        super.blitSimple(this.digitImage, GameCanvas3.levelData.bombs[GameCanvas3.levelData.stage], 113, GameCanvas3.screenHeight - 20, 1, 1);
    }

    /**
     * Draws the level panel and its frame pieces from effectImages[4], then roundLevel + 1 so the
     * first round shows as 1.
     */
    public final void onDrawFinish() {
        super.drawImageAt(this.levelPanelImage, 24, 0);
        GameCanvas3.drawSprite(super.effectImages[4], 13, 0, 0, 0, 74, 45);
        GameCanvas3.drawSprite(super.effectImages[4], 0, 24, 74, 3, 13, 21);
        GameCanvas3.drawSprite(super.effectImages[4], 87, 24, 74, 24, 13, 21);
        super.fillRegion(0, 0, 13, 14);
        super.blitSimple(super.effectImages[9], super.roundLevel + 1, 48, 15, 1, 0);
    }

    /**
     * Shows dropCounter at (82, 31) using the digit strip.
     */
    public final void onFrameDraw(boolean flag) {
        super.fillRegion(0, 0, 5, 7);
        super.blitSimple(this.digitImage, super.dropCounter, 82, 31, 1, 1);
    }

    /**
     * Draws the vertical timer right of the board: its frame, a background track, a fill that
     * grows as time is used, and a blinking warning in the last 10 units.
     */
    public final void onBonusHintShown() {
        int i = GameCanvas3.menu.originX + GameCanvas3.menu.boardWidth;
        super.drawImageAt(this.timerFrameImage, i, GameCanvas3.menu.originY);
        GameCanvas3.drawSprite(super.effectImages[2], i + 1, GameCanvas3.menu.originY + 3, 0, 0, 24, 31);
        // Track tiles are 20 high, drawn from originY + 34 while below originY + 151. That gives
        // six tiles, the last at +134 ending at +154.
        for (int j = GameCanvas3.menu.originY + 34; j < GameCanvas3.menu.originY + 151; j += 20) {
            GameCanvas3.drawSprite(super.effectImages[2], i + 7, j, 48, 15, 12, 20);
        }

        GameCanvas3.drawSprite(super.effectImages[2], i + 7, GameCanvas3.menu.originY + 151, 0, 53, 12, 1);
        // Elapsed time scaled to 118 pixels, so timeLimit must be non-zero. With timeLimit 60 and
        // timeRemaining 15, the fill is 45 * 118 / 60 = 88.
        int k = ((super.timeLimit - super.timeRemaining) * 118) / super.timeLimit;
        // The fill is drawn in 15-pixel slices; for 88 that is six slices, the last Math.min(15,
        // 88 - 75) = 13 high.
        for (int l = 0; l < k; l += 15) {
            GameCanvas3.drawSprite(super.effectImages[2], i + 7, GameCanvas3.menu.originY + 34 + l, 48, 0, 12, Math.min(15, k - l));
        }

        if (super.canAct && super.timeRemaining <= 10) {
            long l1;
            // In the last 10 units of time, the warning shows for the first 500 of every 1000 of
            // game.lastFrameTime. Vibration and event 9 fire on every frame inside the first 100 of that
            // span.
            if ((l1 = GameCanvas3.game.lastFrameTime % 1000L) < 500L) {
                GameCanvas3.drawSprite(super.effectImages[2], i + 1, GameCanvas3.menu.originY + 3, 0, 31, 24, 21);
                if (l1 < 100L) {
                    GameCanvas3.resources.vibrate(5, 100);
                    GameCanvas3.resources.triggerEvent(9, false);
                }
                // The warning tiles cover the track from the end of the fill downward.
                for (int i1 = GameCanvas3.menu.originY + 34 + k; i1 < GameCanvas3.menu.originY + 151; i1 += 20) {
                    GameCanvas3.drawSprite(super.effectImages[2], i + 7, i1, 48, 35, 12, 20);
                }

                GameCanvas3.drawSprite(super.effectImages[2], i + 7, GameCanvas3.menu.originY + 154, 12, 53, 12, 1);
            }
        }
        GameCanvas3.drawSprite(super.effectImages[2], i + 1, GameCanvas3.menu.originY + 152, 24, 1, 24, 55);
    }

    /**
     * Reads a six-value record at 2435 + 6k: x and y offsets from the cell at column i, row j,
     * then source x, source y, width and height. With k 2 the record spans 2447 to 2452.
     */
    public final void onTileAction(int i, int j, int k) {
        int l = k * 6 + 2435;
        GameCanvas3.drawSprite(super.effectImages[1], GameCanvas3.menu.columnX[i] + GameCanvas.resourceData[l], GameCanvas3.menu.rowY[j] + GameCanvas.resourceData[l + 1], GameCanvas.resourceData[l + 2], GameCanvas.resourceData[l + 3], GameCanvas.resourceData[l + 4], GameCanvas.resourceData[l + 5]);
    }

    /**
     * Runs one step i of the clear animation for row j, column k, and returns true while it should
     * keep running. flags[j][k] counts the calls; once it reaches 21 + spriteSetIndex it is reset
     * to 0 and false is returned.
     */
    public final boolean animateClearedTile(int i, int j, int k) {
        boolean flag = false;
        // The tile is removed exactly once, on step tileDelay + 1; the flash and the three pieces
        // only happen when not in demo mode and clearedCount is above 1.
        if (i == PuzzleLevelScreen.spriteSetIndex + 1) {
            if (!super.demoMode && super.clearedCount > 1) {
                if (GameCanvas3.menu.cells[j][k] != null) {
                    GameCanvas3.menu.cells[j][k].flashColor = Integer.MAX_VALUE;
                }
                if (GameCanvas3.levelData.options[1][0] == 1) {
                    // find the first free piece slot
                    int slot;
                    // Stops at 99 if no lower slot is free.
                    for (slot = 0; slot < 99 && super.pieces[slot] != null; slot++) {
                        ;
                    }

                    // Each of the three pieces gets a start value three above the last, wrapped
                    // below 13: from 11 the values are 11, then 14 - 13 = 1, then 4.
                    int i1 = GameCanvas3.resources.nextRandomInRange(0, 13);
                    for (int j1 = 0; j1 < 3; j1++) {
                        // j1 selects the offset pair that onOverlay adds to the tile position; the
                        // scan after it moves past the slot just filled.
                        this.onOverlay(slot, i1, GameCanvas3.menu.columnX[k], GameCanvas3.menu.rowY[j], j1);
                        for (; slot < 99 && super.pieces[slot] != null; slot++) {
                            ;
                        }
                        i1 += 3;
                        if (i1 > 12) {
                            i1 -= 13;
                        }
                    }

                }
                super.stepScoreAnim();
            }
            super.removeTile(j, k);
        }
        // The counter rises on every call, including the one that removed the tile.
        if (++GameCanvas3.menu.flags[j][k] < 21 + PuzzleLevelScreen.spriteSetIndex) {
            flag = true;
        } else {
            GameCanvas3.menu.flags[j][k] = 0;
        }
        return flag;
    }

    /**
     * Starts a piece in slot i at the tile position plus piece i1's offset pair at 2459 + 2 * i1,
     * with j as its third argument. Its shape comes from nextRandomInRange(0, 10), and updatePiece
     * uses it as a frame counter.
     */
    public final void onOverlay(int i, int j, int k, int l, int i1) {
        super.pieces[i] = new Trajectory(k + GameCanvas.resourceData[(i1 << 1) + 2459], l + GameCanvas.resourceData[(i1 << 1) + 2460], j);
        super.pieces[i].shape = (byte) GameCanvas3.resources.nextRandomInRange(0, 10);
    }

    /**
     * Draws one frame of piece i, then moves it. velY grows by 3 before the position update,
     * giving a falling arc. Shapes below 18 draw source column 0 and 18 to 22 draw columns 0 to 4;
     * the slot is freed once the shape passes 22. A piece starting at shape 5 lasts 18 calls.
     */
    public final void updatePiece(int i) {
        int j = super.pieces[i].shape < '\022' ? 0 : super.pieces[i].shape - 18;
        GameCanvas3.drawSprite(super.stageImage, super.pieces[i].startX, super.pieces[i].startY, 23 * j, 0, 23, 23);
        super.pieces[i].velY += 3;
        super.pieces[i].startX += super.pieces[i].velX;
        super.pieces[i].startY += super.pieces[i].velY;
        if (++super.pieces[i].shape > 22) {
            super.pieces[i] = null;
        }
    }

    /**
     * Draws the cursor and advances selectionTicks on every call. In placing mode it draws a
     * cursorImage record; otherwise it draws four corner brackets that pulse outward with
     * selectionTicks and follow the shake offsets.
     */
    public final void onShakeEnd() {
        if (super.placingMode) {
            // The record index is selectionTicks capped at 2, so records start at 2467, 2473 and
            // 2479. From 2 on, the source y cycles 0, 31, 62 with selectionTicks % 3 instead of
            // the stored value.
            int j = super.selectionTicks;
            if (super.selectionTicks > 1) {
                j = 2;
            }
            j = j * 6 + 2467;
            GameCanvas3.drawSprite(this.cursorImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[j], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[j + 1], GameCanvas.resourceData[j + 2], super.selectionTicks > 1 ? 31 * (super.selectionTicks % 3) : GameCanvas.resourceData[j + 3], GameCanvas.resourceData[j + 4], GameCanvas.resourceData[j + 5]);
        } else {
            // Ticks wrap after 6, so over ticks 0 to 6 the pulse i runs 0, 1, 2, 1, 0, 0, 0.
            if (super.selectionTicks > 6) {
                super.selectionTicks = 0;
            }
            int i = super.selectionTicks > 3 ? 0 : (super.selectionTicks & 1) == 1 ? 1 : super.selectionTicks;
            int k = 17 * i;
            // Source row 16 is used with reversed controls once itemStep reaches 60.
            int l = super.controlsReversed && super.itemStep >= 60 ? 16 : 0;
            // While locked or with controls reversed, the brackets stop pulsing and use source x 0.
            if (super.inputLocked || super.controlsReversed) {
                k = 0;
                i = 0;
            }
            // Each corner is a 12 by 11 piece. The left and top corners sit 2 + i outside the
            // cell, and the right and bottom corners end 2 + i past its far edge. The right and
            // bottom corners read source 5 pixels further on.
            int i1 = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 2 - i + super.shakeOffsetX;
            int j1 = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 2 - i + super.shakeOffsetY;
            int k1 = (GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + PuzzleBoard.baseSize + 2) - 12 + i + super.shakeOffsetX;
            int l1 = (GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + PuzzleBoard.baseSize + 2) - 11 + i + super.shakeOffsetY;
            GameCanvas3.drawSprite(super.effectImages[0], i1, j1, k, l, 12, 11);
            GameCanvas3.drawSprite(super.effectImages[0], k1, j1, k + 5, l, 12, 11);
            GameCanvas3.drawSprite(super.effectImages[0], i1, l1, k, l + 5, 12, 11);
            GameCanvas3.drawSprite(super.effectImages[0], k1, l1, k + 5, l + 5, 12, 11);
            // These are the same two sprites stepLockEffect draws from step 9 on, so the held look
            // stays once stepPhase is set to 61.
            if (super.inputLocked && super.itemStep >= 60) {
                GameCanvas3.drawSprite(super.itemImage, (GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 14) + super.shakeOffsetX, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 16 + super.shakeOffsetY, 220, 21, 56, 25);
                GameCanvas3.drawSprite(super.itemImage, (GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 10) + super.shakeOffsetX, (GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 1) + super.shakeOffsetY, 78, 23, 50, 21);
            }
        }
        super.selectionTicks++;
    }

    /**
     * Returns an image index for item slot i. It gives 121 for itemType 31, and i + 99 for
     * itemType 32 with the cursor past column 3. Every other case gives i + 100. For itemType 32
     * it also loads itemEffectImage on each call; a load failure is printed and the field is left
     * as it was.
     */
    public final int itemImageIndex(int i) {
        if (super.itemType == 32) {
            try {
                this.itemEffectImage = super.loadImage("83");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (GameCanvas3.menu.cursorX > 3) {
                return i + 99;
            }
        }
        if (super.itemType == 31) {
            return 121;
        }
        return i + 100;
    }

    /**
     * Drops the board highlight, the item image and itemEffectImage.
     */
    public final void clearItemImage() {
        if (GameCanvas3.menu.highlight != null) {
            GameCanvas3.menu.highlight = null;
        }
        if (super.itemImage != null) {
            super.itemImage = null;
        }
        if (this.itemEffectImage != null) {
            this.itemEffectImage = null;
        }
    }

    /**
     * Draws step k of phase l of the reverse item effect around the cursor and counts itemStep.
     * Phase 0 draws layered sprites up to step 15 and a highlight strip from step 16 on; other
     * phases draw only the strip, with frame k. Left and right halves of the board read different
     * offset pairs, chosen by cursorX > 3.
     */
    public final boolean stepReverseEffect(int k, int l) {
        if (k < 16 && l == 0) {
            // Steps 9 to 15 draw five stage-image pieces from pairs at 2500. The source column
            // counts 0 to 3 and then holds at 3, and from step 13 on the pieces drop by 2 << (k -
            // 13): 2, 4 and 8 pixels.
            if (k >= 9 && k <= 15) {
                for (int l1 = 0; l1 < 5; l1++) {
                    int k1 = l1 * 2 + 2500;
                    GameCanvas3.drawSprite(super.stageImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[k1], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[k1 + 1] + (k >= 13 ? 2 << k - 13 : 0), 23 * (k < 13 ? k - 9 : 3), 0, 23, 23);
                }
            }
            // Frame i is 1 at step 8, 2 at step 9, 4 at step 15 and 0 otherwise. Its records are
            // four values apart from 2510, with the second pair used on the right side.
            int i = k < 8 || k > 9 ? k != 15 ? 0 : 4 : k - 7;
            int i1 = 2510 + (i << 2);
            if (GameCanvas3.menu.cursorX > 3) {
                i1 += 2;
            }
            if (i == 4) {
                // Frame 4 reads i1 - 16, the same offsets as frame 0 (2526 - 16 = 2510), and is
                // drawn with drawTiledSprite.
                super.drawTiledSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[i1 - 16], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[i1 - 15], 198, 0, 15, 34);
            } else {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[i1], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[i1 + 1], 198 + 15 * i, 0, 15, 34);
            }
            // overlay is 1 at steps 8 and 10, 2 at step 9, 3 at step 15 and 0 otherwise. Its
            // records are seven values apart from 2530: an x,y pair for each side, then source x,
            // width and height.
            byte overlay = k != 8 && k != 10 ? k != 9 ? k != 15 ? (byte) 0 : 3 : 2 : 1;
            int l1 = 2530 + overlay * 7;
            int j2 = l1 + 4;
            if (GameCanvas3.menu.cursorX > 3) {
                l1 += 2;
            }
            if (overlay == 3) {
                // As with frame 4, overlay 3 reads the overlay 0 offsets (2551 - 21 = 2530).
                super.drawTiledSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[l1 - 21], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[l1 - 20], 0, 0, 37, 39);
            } else {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[l1], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[l1 + 1], GameCanvas.resourceData[j2], 0, GameCanvas.resourceData[j2 + 1], GameCanvas.resourceData[j2 + 2]);
            }
            // The second layer's records sit 21 values further on, with source x counted from 113.
            l1 += 21;
            j2 += 21;
            if (overlay == 3) {
                super.drawTiledSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[l1 - 21], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[l1 - 20], 113, 0, 25, 41);
            } else {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[l1], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[l1 + 1], 113 + GameCanvas.resourceData[j2], 0, GameCanvas.resourceData[j2 + 1], GameCanvas.resourceData[j2 + 2]);
            }
            // Steps 0 to 2 also draw two itemEffectImage frames from 2572 + 8k + 2 * i2, plus 4 on
            // the right, so step 1 on the right reads 2584 and 2586. Event 29 fires at step 0.
            if (k <= 2) {
                if (k == 0) {
                    GameCanvas3.resources.triggerEvent(29, false);
                }
                for (int i2 = 0; i2 < 2; i2++) {
                    int l2 = k << 3;
                    if (GameCanvas3.menu.cursorX > 3) {
                        l2 += 4;
                    }
                    int i3 = l2 + ((i2 << 1) + 2572);
                    this.drawFrame(this.itemEffectImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[i3], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + GameCanvas.resourceData[i3 + 1], k);
                }

            }
            if (k == 15) {
                super.needsRedraw = false;
            }
        } else {
            super.needsRedraw = false;
            int j;
            // Phase 0 numbers its strip frames from step 16; other phases use k itself.
            if (l == 0) {
                j = k - 16;
            } else {
                j = k;
            }
            // Three-value records at 2485 + 3j hold the x offset, the source x past 116 and the
            // width; the height is always 35.
            int j1 = 2485 + j * 3;
            GameCanvas3.drawSprite(GameCanvas3.menu.highlight, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + GameCanvas.resourceData[j1], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 3, GameCanvas.resourceData[j1 + 1] + 116, 0, GameCanvas.resourceData[j1 + 2], 35);
        }
        super.itemStep++;
        // Phase 0 ends once itemStep passes 50 and phase 2 once it passes 94; phase 1 never
        // returns true here.
        return l == 0 && super.itemStep > 50 || l == 2 && super.itemStep > 94;
    }

    /**
     * Phase 0 stores the two panel anchors and returns true at once. Phase 1 draws both panels and
     * keeps itemStep looping through 61 to 68. Any other phase does nothing and returns false.
     */
    public final boolean stepTimedEffect(int i, int j) {
        if (j == 0) {
            // Start is column 2's x plus half a cell at row 3's y; end is column 5's x at the last
            // row's y plus half a cell.
            this.startX = GameCanvas3.menu.columnX[2] + (PuzzleBoard.baseSize >> 1);
            this.startY = GameCanvas3.menu.rowY[3];
            this.endX = GameCanvas3.menu.columnX[5];
            this.endY = GameCanvas3.menu.rowY[GameCanvas3.menu.rows - 1] + (PuzzleBoard.baseSize >> 1);
            return true;
        }
        if (j == 1) {
            int k;
            // Nothing is drawn on step 0; event 35 fires on step 1.
            if ((k = i - 1) >= 0) {
                if (k == 0) {
                    GameCanvas3.resources.triggerEvent(35, false);
                }
                this.drawPanel2(this.startX, this.startY, k);
                // The end panel runs two frames ahead, wrapped by 7: at i 7, k is 6 and the end
                // panel shows 8 - 7 = 1.
                k += 2;
                this.drawPanel2(this.endX, this.endY, k > 7 ? k - 7 : k);
            }
            // Once itemStep reaches 69 it drops back to 61, so it stays within 61 to 68. That
            // keeps it in the range where onShakeEnd tests itemStep >= 60.
            if (++super.itemStep >= 69) {
                super.itemStep = 61;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Draws panel frame k at (i, j) from three records. The first two use entry 2 * (k >> 2), plus
     * 1 for any k but 0, at four values per entry from 2596, with the second set 16 further on.
     * The third record is six values per frame from 2628. With k 5 the entry is 3, giving records
     * 2608, 2624 and 2658.
     */
    public final void drawPanel2(int i, int j, int k) {
        int l = k >> 2;
        int i1 = k != 0 ? 1 : 0;
        int j1 = l * 2 + i1;
        int k1 = 2596;
        k1 += j1 << 2;
        GameCanvas3.drawSprite(super.itemImage, i + GameCanvas.resourceData[k1], j + GameCanvas.resourceData[k1 + 1], GameCanvas.resourceData[k1 + 2], 0, GameCanvas.resourceData[k1 + 3], 47);
        k1 += 16;
        GameCanvas3.drawSprite(super.itemImage, i + GameCanvas.resourceData[k1], j + GameCanvas.resourceData[k1 + 1], GameCanvas.resourceData[k1 + 2] + 122, 0, GameCanvas.resourceData[k1 + 3], 46);
        int l1 = 2628 + k * 6;
        GameCanvas3.drawSprite(super.itemImage, i + GameCanvas.resourceData[l1], j + GameCanvas.resourceData[l1 + 1], GameCanvas.resourceData[l1 + 2] + 104, GameCanvas.resourceData[l1 + 3], GameCanvas.resourceData[l1 + 4], GameCanvas.resourceData[l1 + 5]);
    }

    /**
     * Phase 0 locks input and draws lock frame i around the cursor, returning true once itemStep
     * passes 43. Phase 1 keeps input locked and sets itemStep to 61, which turns on the held
     * sprites in onShakeEnd.
     */
    public final boolean stepLockEffect(int i, int j) {
        if (j == 0) {
            super.inputLocked = true;
            int l = 2676 + (i << 2);
            if (i == 0) {
                GameCanvas3.resources.triggerEvent(41, false);
            }
            // Frames 0 to 4 draw four corners from a record at 2676 + 4i: source x past 100,
            // source y, width and height. The right and bottom copies sit one width or height in
            // from cell x + 62 and y + 64, and their source is shifted by that width or height.
            if (i <= 4) {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 33, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 35, GameCanvas.resourceData[l] + 100, GameCanvas.resourceData[l + 1], GameCanvas.resourceData[l + 2], GameCanvas.resourceData[l + 3]);
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 33, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 64 - GameCanvas.resourceData[l + 3], GameCanvas.resourceData[l] + 100, GameCanvas.resourceData[l + 1] + GameCanvas.resourceData[l + 3], GameCanvas.resourceData[l + 2], GameCanvas.resourceData[l + 3]);
                GameCanvas3.drawSprite(super.itemImage, (GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + 62) - GameCanvas.resourceData[l + 2], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 35, (GameCanvas.resourceData[l] + 100) + GameCanvas.resourceData[l + 2], GameCanvas.resourceData[l + 1], GameCanvas.resourceData[l + 2], GameCanvas.resourceData[l + 3]);
                GameCanvas3.drawSprite(super.itemImage, (GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + 62) - GameCanvas.resourceData[l + 2], (GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 64) - GameCanvas.resourceData[l + 3], (GameCanvas.resourceData[l] + 100) + GameCanvas.resourceData[l + 2], GameCanvas.resourceData[l + 1] + GameCanvas.resourceData[l + 3], GameCanvas.resourceData[l + 2], GameCanvas.resourceData[l + 3]);
            } else if (i == 5) {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 23, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 15, 0, 0, 77, 59);
            } else if (i == 6) {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 10, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 6, 133, 0, 50, 41);
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 13, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 1, 77, 0, 56, 23);
            } else if (i == 7) {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 3, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 17, 183, 29, 36, 17);
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 10, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY], 78, 23, 50, 21);
            } else if (i == 8) {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 9, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 16, 183, 0, 46, 22);
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 10, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 1, 78, 23, 50, 21);
            } else if (i >= 9) {
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 14, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 16, 220, 21, 56, 25);
                GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 10, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 1, 78, 23, 50, 21);
            }
            if (++super.itemStep > 43) {
                return true;
            }
        } else if (j == 1) {
            super.inputLocked = true;
            super.itemStep = 61;
        }
        return false;
    }

    /**
     * Step 0 of phase 0 seeds the flash: the item cell gets 16, and nine other free cells get 15
     * down to 7. Each later step draws the cells whose flags have reached 16 and counts the others
     * up, so the seeded cells join one step apart. Phase 2 ends at once; phase 1 returns false.
     */
    public final boolean stepFlashEffect(int i, int j) {
        if (j == 0) {
            if (i == 0) {
                GameCanvas3.menu.flags[super.itemRow][super.itemCol] = 16;
                // mark nine further random free cells with staggered start values
                for (int n = 0; n < 9; n++) {
                    int col;
                    int row;
                    do {
                        col = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.cols);
                        row = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.rows);
                    } while (GameCanvas3.menu.flags[row][col] != 0);
                    GameCanvas3.menu.flags[row][col] = (byte) (15 - n);
                }
                GameCanvas3.resources.triggerEvent(27, false);
            } else {
                for (int col = 0; col < GameCanvas3.menu.cols; col++) {
                    for (int row = 0; row < GameCanvas3.menu.rows; row++) {
                        // Flags 0 and 1 are left alone; a cell seeded with 7 needs nine steps to
                        // reach 16.
                        if (GameCanvas3.menu.flags[row][col] > 1) {
                            if (GameCanvas3.menu.flags[row][col] >= 16) {
                                if (GameCanvas3.menu.flags[row][col] > 16 + PuzzleLevelScreen.spriteSetIndex) {
                                    if (super.itemStep < 47) {
                                        GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[col] - 1, GameCanvas3.menu.rowY[row] - 1, 0, 0, 30, 30);
                                    }
                                } else {
                                    // The frame is 19 minus the flag, so flags 16, 17 and 18 give
                                    // frames 3, 2 and 1. Each frame is a four-value record from
                                    // 2696: x, y, source x and a size used for both width and
                                    // height.
                                    int frame = 19 - GameCanvas3.menu.flags[row][col];
                                    int l = (frame << 2) + 2696;
                                    GameCanvas3.drawSprite(super.itemImage, GameCanvas3.menu.columnX[col] + GameCanvas.resourceData[l], GameCanvas3.menu.rowY[row] + GameCanvas.resourceData[l + 1], GameCanvas.resourceData[l + 2], 0, GameCanvas.resourceData[l + 3], GameCanvas.resourceData[l + 3]);
                                }
                            }
                            // Counting stops at 16 + spriteSetIndex, where the cell keeps its last
                            // frame.
                            if (GameCanvas3.menu.flags[row][col] < 16 + PuzzleLevelScreen.spriteSetIndex) {
                                GameCanvas3.menu.flags[row][col]++;
                            }
                        }
                    }
                }
            }
            // Past 47 clearedCount and the board flags are set again on every call; the phase only
            // reports done past 50.
            if (++super.itemStep > 47) {
                super.clearedCount = 10;
                super.actionReady = true;
                super.needsRedraw = true;
                if (super.itemStep > 50) {
                    return true;
                }
            }
        } else if (j == 2) {
            return true;
        }
        return false;
    }

    /**
     * Picks one of three markers along the bottom by floatTimer: x 22 below 20, x 60 from 20 and x
     * 99 from 30. The second and third markers get a value that starts at 10 where their range
     * begins, so at floatTimer 25 the second gets 15. The result is whatever drawMarkerAt returns.
     */
    public final boolean floatFinished() {
        if (super.floatTimer >= 30) {
            return super.drawMarkerAt(99, GameCanvas3.screenHeight - 32, super.floatTimer - 20);
        }
        if (super.floatTimer >= 20) {
            return super.drawMarkerAt(60, GameCanvas3.screenHeight - 32, super.floatTimer - 10);
        } else {
            return super.drawMarkerAt(22, GameCanvas3.screenHeight - 32, super.floatTimer);
        }
    }
}
