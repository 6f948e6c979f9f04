/*
 * Runs one level of a tile-swapping puzzle on a 7x7 board. Each frame, onExit advances the timers,
 * lets processPhase move the static phase state machine forward, then draws through drawFrame;
 * drawBoard sets busy once no tile is animating, so phase handlers wait for animations to end.
 * Keys arrive through onKeyDown and onKeyEvent and are filtered by pendingState in
 * shouldIgnoreKey; they move the cursor, select a tile, start a swap or fire the bomb, clock and
 * hint slots. findMatches flags matches, markClearedTiles orders the clear animation, computeScore
 * scores it, and collapseColumns refills the board, also placing bonus, bomb and item tiles. Round
 * and stage progress, item counts and the board are kept in levelData, so saveProgress and
 * restoreRound can resume a stage, while the many empty public methods are hooks that a subclass
 * can override.
 */
import javax.microedition.lcdui.Image;

public class PuzzleLevelScreen extends GameCanvas3 {
    // number of extra animation steps used by the clear effect
    public static byte spriteSetIndex = 3;
    /**
     * Input filter read by shouldIgnoreKey: 21 blocks every key but the exempt ones, 22 lets only
     * movement keys through, 23 only select, 25 only select and -6. 20 is the only value under
     * which openMenu opens the options screen.
     */
    public static byte pendingState;
    /**
     * Holds pendingState across a modal message; saveState stores it and restoreState puts it
     * back.
     */
    public static byte previousState;
    /**
     * Passed to menu.setCursor by resetRoundState at the start of every round.
     */
    public byte mode;
    /**
     * Bit mask tested by loadItemImage: bit (itemType - 30) must be set for items 30 to 33 to load
     * their extra image.
     */
    public byte flags;
    /**
     * nextRound ends the stage once roundLevel passes this value, so with 14 the rounds run from 0
     * to 14.
     */
    public byte maxRounds;
    public Image itemImage;
    public Image gameOverImage;
    public Image exitImage;
    public Image[] hudImages;
    public Image[] bannerImages;
    public Image[] alertImages;
    public Image[] effectImages;
    public Image digitImage;
    public Image shadowImage;
    public Image rewardImage;
    public static Image stageImage;
    public boolean placingMode;
    public boolean allDone;
    public boolean freeClear;
    /**
     * Counts select presses; only resetMoveState sets it back to zero.
     */
    public int actionCount;
    /**
     * While positive, a swap is under way: -7, -6 and the clock running out call cancelMove, key
     * 35 calls onReleaseItem, and in demo mode onMoveFinished keeps moving until it reaches 4.
     */
    public int pendingMoves;
    /**
     * Queued slot actions, one bit each: bit 0 bomb, bit 1 clock, bit 2 hint, set by
     * startSlotAction. Bits 3 to 5 are set by drawCountdown to note which countdown digit has
     * already played its first frame.
     */
    public int actionMask;
    /**
     * Points of the last clear, shown by drawFloatingScore at scoreX, scoreY while scoreTimer is
     * not -1.
     */
    public int scoreDisplay;
    public int scoreX;
    public int scoreY;
    public int scoreTimer;
    /**
     * Number of tiles in the current clear; stepScoreAnim divides the time and score rewards by
     * it.
     */
    public int clearedCount;
    /**
     * Shares of the current clear already paid out by stepScoreAnim.
     */
    public int clearStep;
    /**
     * Frame of the item flash drawn by updateFlash, or -1 when none is playing.
     */
    public int flashFrame;
    /**
     * Shared state of the machine in processPhase: -5 start banner, -4 opening tile animation, -3
     * exit, -1 modal message, 0 idle, 1 clearing, 2 deciding, 3 cancelling a swap, 4 game over, 5
     * swapping, 6 remaining-time payout, 7 big bonus, 8 full-time banner, 9 no moves, 10 slot
     * countdown, 11 item marker, 12 item effect, 13 reward panel, 14 all rounds cleared, 15 result
     * dialog.
     */
    public static int phase;
    /**
     * Phase active before a modal message; restoreState returns to it.
     */
    public static int savedPhase;
    /**
     * Frame of the anchor cell while tryPlaceAt checks a pattern; both partner cells must carry
     * the same frame.
     */
    public int pieceType;
    /**
     * At 1, the item 29 wave starts from the bottom row instead of the top; it is picked at random
     * when that item spawns.
     */
    public int flipDirection;
    /**
     * Cap on bombs on the board, read from the round's resource table entry.
     */
    public int maxSpawns;
    /**
     * Consecutive clears: markClearedTiles raises it and computeScore multiplies both points and
     * time by it.
     */
    public int combo;
    /**
     * Accumulates frame time so timeRemaining drops by one for each full second while canAct is
     * set.
     */
    public long tickTimerMs;
    /**
     * Counts down to the next bomb; collapseColumns spawns one only after it has reached 0.
     */
    public long spawnTimerMs;
    /**
     * Duration of the active item effect, counted down only while itemStep is at least 60.
     * Long.MAX_VALUE means no timer, as for the other millisecond timers here.
     */
    public long actionTimerMs;
    /**
     * Idle time before the hint tip; startClear arms it with game.hintDelay.
     */
    public long hintTimerMs;
    /**
     * Time left before a queued slot action fires in phase 10: 0 for clock and hint, 3000 ms for
     * the bomb.
     */
    public long delayTimerMs;
    /**
     * Time played this round; it is added to levelData.playSeconds in whole seconds.
     */
    public long playTimeMs;
    /**
     * Set when the item effect or reward panel has finished, so phases 12 and 13 can continue.
     */
    public boolean actionReady;
    /**
     * Set by drawMarkerAt when the phase 11 marker animation is done.
     */
    public boolean moveReady;
    /**
     * True while any cell still has a clear-order flag above 10.
     */
    public boolean clearAnimating;
    /**
     * Set by updateClearAnim when no cleared tile still animates; phase 1 then refills the board.
     */
    public boolean cascadePending;
    /**
     * Set by item 32: oppositeKey then turns each movement key into its opposite.
     */
    public boolean controlsReversed;
    public boolean diagonalLocked;
    /**
     * When set, movement keys only shake the board and take 200 ms off actionTimerMs.
     */
    public boolean inputLocked;
    /**
     * Set while item 27 is active; it doubles clear scores and raises their cap in computeScore.
     */
    public boolean boostPending;
    /**
     * Set once the phase 7 or 8 banner has shown for more than 15 frames.
     */
    public boolean actionDone;
    /**
     * True once drawBoard drew a frame in which no cell reported an animation. setPhase clears it,
     * so every phase handler waits for at least one fully drawn, still frame.
     */
    public static boolean busy;
    /**
     * The round clock, hint timer and item expiry in updateTimers run only while this is set;
     * setPhase clears it.
     */
    public static boolean canAct;
    /**
     * Cell picked by the first select in placing mode, or -1 when nothing is selected.
     */
    public int selectedCol;
    public int selectedRow;
    public int pendingKey;
    /**
     * Column and row bounds of the last cleared area; collapseColumns refills only columns minCol
     * to maxCol and scans upward from maxRow.
     */
    public int minCol;
    public int maxCol;
    public int maxRow;
    /**
     * Progress of the item tile: 0 untouched, 10 next to a cleared cell, 11 waiting after item 29
     * fired, 30 to 59 effect start, 60 to 89 effect active, 90 to 119 effect end, 120 cleanup. The
     * two-argument drawCountdown cycles it through 61 to 68.
     */
    public byte itemStep;
    /**
     * Frame of the item timer banner: 1 to 4 slide in and 4 holds, 5 to 7 slide out, 0 hidden.
     */
    public byte timerBannerFrame;
    /**
     * Selects the text drawToast shows.
     */
    public byte toastId;
    /**
     * Cell the stage 1 hint marker surrounds, taken from entries 4 and 5 of the matching pattern.
     */
    public byte markerCol;
    public byte markerRow;
    /**
     * Three cells of the move found by hasNoMoves, or -1 when the search found none; key 48,
     * highlightCandidates and clearHighlight read them.
     */
    public int[] candidateRows;
    public int[] candidateCols;
    /**
     * True while the candidate cells are lit as a hint.
     */
    public boolean highlightOn;
    /**
     * Set only by initGame; decideNextAction restores a saved item effect only while this is
     * false, which is the resumeStage path.
     */
    public boolean introDone = false;
    public boolean toastVisible;
    public boolean clearSoundPending;
    public boolean startSoundPlayed;
    /**
     * Slots walked by updatePieces each frame; empty slots are skipped.
     */
    public Trajectory[] pieces;
    /**
     * Upper bound for timeRemaining this round, in the seconds counted by updateTimers.
     */
    public int timeLimit;
    /**
     * Bombs on the board, held against maxSpawns.
     */
    public int bombsOnBoard;
    public int itemCol;
    public int itemRow;
    /**
     * Values of 20 or less count down matches until an item spawns: onMatchFound lowers them and
     * collapseColumns places an item once the value is 0 or below. Values 23 to 33 are the kind of
     * the item tile on the board.
     */
    public int itemType;
    /**
     * roundLevel modulo 5; it selects the HUD images and the tile glow colour.
     */
    public int patternVariant;
    /**
     * Demo boards refill through onFallStep, never set allDone, and skip the score popup while
     * active.
     */
    public boolean demoMode;
    /**
     * Scales time, colours and scores; read from this stage's bit of levelData.hardMask.
     */
    public boolean hardMode;
    /**
     * Current round, counted from 0 and used as an index into the resource tables.
     */
    public byte roundLevel;
    /**
     * Lowered by stepScoreAnim on stages above 0. At 0, with no reward pending, the next refill
     * drops a bonus tile.
     */
    public int spawnCounter;
    /**
     * Tiles still to clear this round, lowered by one per stepScoreAnim call; decideNextAction
     * starts the time payout once it reaches 0.
     */
    public int dropCounter;
    public int timeRemaining;
    public int score;
    /**
     * Reward of the bonus tile: 0 none, 2 clock, 3 hint, 4 bomb, and above 100 a coin amount plus
     * 100.
     */
    public int rewardType;
    /**
     * Position of the bonus tile; swapTiles keeps it in step with moves.
     */
    public int bonusCol;
    public int bonusRow;
    /**
     * Value drawScore shows while floatTimer is 0 to 9.
     */
    public int hudValue;
    /**
     * -1 idle; 0 to 9 raises the number in drawScore; 10 and above is advanced by drawFrame until
     * floatFinished returns true.
     */
    public int floatTimer;
    /**
     * Next bomb pattern, 0 to 19, advanced by applyBombPattern.
     */
    public byte patternIndex;
    /**
     * Progress of the bonus tile, using the same 10 and 30 marks as itemStep; it is 41 once the
     * panel has finished and 42 after its tip.
     */
    public byte bonusStep;
    public SpriteAnimation burstAnim;
    public SpriteAnimation sparkleAnim;
    public static boolean paused;
    public boolean moveKeyDown = false;
    /**
     * Placement patterns, 10 bytes each: two partner offsets, one marker offset, and two pairs
     * whose spread must be 0 or 2.
     */
    public byte[][] offsetTable;
    /**
     * Pattern count and resource read position used by readOffsetTable.
     */
    public int offsetCount;
    public int tableCursor;
    public static boolean pauseRequested;
    /**
     * Board shake frames left; -1 or 0 means none.
     */
    public byte shakeFrames = -1;
    public int shakeOffsetX = 0;
    public int shakeOffsetY = 0;
    /**
     * Last key, with the move and select keys turned into codes 0 to 4 by onKeyEvent.
     */
    public int lastKey;
    /**
     * Seconds to add to timeRemaining for the current clear, paid out by stepScoreAnim.
     */
    public int pendingPoints = 0;
    /**
     * Set when a match ended on a bomb; decideNextAction then shows the big bonus worth
     * bonusValue.
     */
    public boolean bigBonus;
    public int bonusValue;
    // sound played when an item tile is triggered, indexed by item type - 23
    public static final byte[] sfxTable = {
        0, 45, 45, 45, 0, 2, 1, 0,
        1, 1, 1
    };
    /**
     * Reset when a tile is selected and during game over.
     */
    public int selectionTicks = 0;
    /**
     * Gates applyShake and its onShakeEnd hook; it is cleared while the round start, time payout
     * and some item effects run.
     */
    public boolean needsRedraw = true;
    public Image hardModeIcon;
    /**
     * Frame offsets handed to the sparkle and burst SpriteAnimation objects.
     */
    public static final byte[] sparkleOffsets = { 24, 24 };
    public static final byte[] burstOffsets = { 25, 25, 20 };
    /**
     * Source widths of the five big-bonus banner pieces; drawBigBonus places them with 3 pixels
     * between them.
     */
    public static final byte[] barSegmentWidths = { 6, 6, 6, 25, 24 };
    /**
     * Glow colour per patternVariant, so it needs at least 5 entries.
     */
    public int[] tileGlowColors;

    /**
     * Builds a demo board without the image arrays used in real play.
     */
    public PuzzleLevelScreen() {
        demoMode = true;
    }

    public PuzzleLevelScreen(boolean demoMode) {
        this.demoMode = demoMode;
        // Reads this stage's bit before onEnter clears it, so a saved hard stage resumes as hard.
        hardMode = (levelData.hardMask & 1 << levelData.stage) != 0;
        // A demo instance allocates no HUD, banner or effect arrays.
        if (demoMode) {
            return;
        }
        hudImages = new Image[3];
        bannerImages = new Image[2];
        effectImages = new Image[15];
        maxRounds = 14;
        spriteSetIndex = 3;
    }

    /**
     * Stores the stage and options in levelData and the fields, then lets onStageSetup react;
     * colors is later indexed by patternVariant.
     */
    public final void setupStage(int stage, int mode, int level, int flags, int[] colors) {
        levelData.stage = (byte) stage;
        this.mode = (byte) mode;
        this.flags = (byte) flags;
        tileGlowColors = colors;
        onStageSetup();
    }

    public void onStageSetup() {}

    public final void onEnter() {
        // Builds a mask with every stage bit from 0 to 5 except the current one; for stage 2 it is
        // binary 111011.
        byte mask = 0;
        for (byte i = 0; i < 6; i++) {
            if (levelData.stage != i) {
                mask |= 1 << i;
            }
        }
        // Drops this stage's hard flag; saveProgress sets it again if the stage is still hard when
        // saved.
        levelData.hardMask &= mask;
        // A saved stage is restored and its saved bit cleared. Otherwise the last saved score goes
        // into the high scores and a fresh stage starts.
        if (resources.hasSavedStage(levelData.stage)) {
            resumeStage();
            levelData.savedMask &= mask;
        } else {
            if (levelData.stage > 0) {
                levelData.continues[levelData.stage - 1] = 0;
            }
            updateHighScores();
            resetStageState();
            initGame();
        }
        setFrameDelay(GameCanvas.timeLimit);
    }

    public final void loadImages() {
        // Stage 0 reuses the images of stage 1.
        byte stageNumber = levelData.stage == 0 ? (byte) 1 : levelData.stage;
        menu.marker = loadImage("e");
        stageImage = loadImage("t" + stageNumber);
        bannerImages[0] = loadImage("84");
        bannerImages[1] = loadImage("26");
        effectImages[0] = loadImage("u" + stageNumber);
        effectImages[1] = loadImage("r" + stageNumber);
        effectImages[5] = loadImage("91");
        effectImages[6] = loadImage("92");
        effectImages[7] = loadImage("87");
        effectImages[13] = loadImage("98");
        effectImages[14] = loadImage("310");
        digitImage = loadImage("70");
        loadPanelImages();
        // The candidate arrays must exist before startRound, because hasNoMoves writes them.
        candidateRows = new int[3];
        candidateCols = new int[3];
        pieces = new Trajectory[100];
    }

    public void onLoadResources() {}

    public void startRound() {
        clearHudImages();
        loadStageAssets();
        // Each round starts with half of the time bar filled.
        timeRemaining = timeLimit >> 1;
        // Tiles to clear this round: ten times the table entry, doubled in hard mode.
        dropCounter = GameCanvas.resourceData[roundLevel] * 10;
        if (hardMode) {
            dropCounter <<= 1;
        }
        clearItemImage();
        randomizeItemType();
        releaseBonusImages();
        // Builds boards until hasNoMoves finds a move, so a round never opens stuck; on stage 3
        // the first board is kept, since hasNoMoves always reports a move there.
        do {
            menu.randomizeBoard(menu.colorCount, levelData.stage - 1);
        } while (hasNoMoves());
        needsRedraw = false;
        onRoundStart();
        levelData.stageFlags[levelData.stage - 1] &= 0;
    }

    /**
     * Releases the item images only when a highlight image is loaded.
     */
    public void clearItemImage() {
        if (menu.highlight != null) {
            menu.highlight = null;
            itemImage = null;
            collectGarbage();
        }
    }

    public final void releaseBonusImages() {
        if (menu.bonusImages != null) {
            for (int i = 0; i < menu.bonusImages.length; i++) {
                menu.bonusImages[i] = null;
            }
            menu.bonusImages = null;
            collectGarbage();
        }
    }

    public final void resetBonus() {
        rewardType = 0;
        bonusRow = -1;
        bonusCol = -1;
        bonusStep = 0;
    }

    public final void loadBonusImages() {
        if (menu.bonusImages == null) {
            menu.bonusImages = new Image[3];
            menu.bonusImages[0] = loadImage("e122");
            menu.bonusImages[1] = loadImage("83");
            menu.bonusImages[2] = loadImage("e2");
            collectGarbage();
        }
    }

    /**
     * Picks the reward of a bonus tile at col, row. Types 1 and 5 become coins: in round 2 with
     * doubled rewards in hard mode, 3 doubles to 6, then to 12, and is stored as 112.
     */
    public final void rollBonus(int col, int row) {
        loadBonusImages();
        rewardType = resources.nextRandomInRange(1, 6);
        bonusCol = col;
        bonusRow = row;
        // values above 100 are coin rewards
        if (rewardType == 1 || rewardType == 5) {
            rewardType = roundLevel + 1;
            if (levelData.doubleReward == 1) {
                rewardType <<= 1;
            }
            if (hardMode) {
                rewardType <<= 1;
            }
            rewardType += 100;
        }
    }

    public void onBoardLoaded() {}

    /**
     * Leaves the last HUD slot loaded.
     */
    public void clearHudImages() {
        if (hudImages != null) {
            for (int i = 0; i < hudImages.length - 1; i++) {
                hudImages[i] = null;
            }
            collectGarbage();
        }
    }

    /**
     * Restores a saved stage: round, pattern and score come from levelData, and loadStageAssets
     * rebuilds the round settings. The board is then scanned to count bombs and to find the bonus
     * and item tiles.
     */
    public void restoreRound() {
        roundLevel = levelData.savedRound[levelData.stage - 1];
        patternIndex = levelData.savedPattern[levelData.stage];
        loadStageAssets();
        score = levelData.savedScore[levelData.stage];
        timeRemaining = levelData.savedTime[levelData.stage - 1];
        menu.loadBoard(levelData.stage - 1);
        dropCounter = levelData.savedDrops[levelData.stage - 1];
        for (int i = 0; i < menu.cols; i++) {
            for (int j = 0; j < menu.rows; j++) {
                if (menu.cells[i][j].kind == 20) {
                    bombsOnBoard++;
                } else if (menu.cells[i][j].kind > 20) {
                    if (menu.cells[i][j].frame == 21) {
                        rollBonus(j, i);
                    } else {
                        itemRow = i;
                        itemCol = j;
                        itemType = menu.cells[i][j].kind;
                    }
                }
            }
        }
        onRoundStart();
        needsRedraw = false;
        // Reloads the item image the way collapseColumns chose it at spawn; ids for items 30 to 33
        // are scaled by the stage number.
        if (itemType > 20) {
            int id = itemType - 20;
            if (itemType == 32 || itemType == 33 || itemType == 31 || itemType == 30) {
                id *= levelData.stage;
            }
            menu.highlight = loadNumberedImage("e", id);
        }
        if (bombsOnBoard > 0) {
            menu.bombImage = loadImage("e0");
        }
    }

    /**
     * Derives the round's settings from resource tables indexed by roundLevel, after resetting the
     * round state and entering phase -5 so the start banner shows.
     */
    public final void loadStageAssets() {
        phase = -5;
        resetRoundState();
        // Colour count comes from a different table on stage 1; hard mode then adds one colour and
        // takes 10 off the time bar.
        menu.colorCount = GameCanvas.resourceData[(levelData.stage == 1 ? 45 : 30) + roundLevel];
        timeLimit = GameCanvas.resourceData[60 + roundLevel] << 1;
        if (hardMode) {
            timeLimit -= 10;
            menu.colorCount++;
        }
        patternVariant = roundLevel % 5;
        menu.imageId = roundLevel;
        if (levelData.stage > 0) {
            int idx = roundLevel % 3;
            // A nonzero theme option for the stage overrides the board image; rounds rotate over
            // three option slots.
            byte theme = levelData.options[levelData.stage - 1][2 + idx];
            menu.imageId = theme != 0 ? theme - 1 : menu.imageId;
        }
        maxSpawns = GameCanvas.resourceData[90 + roundLevel];
        // Stage 0 adds 10 so it shares stage 1's HUD images: round 7 of stage 0 gives variant 2
        // and id 12, the same as round 2 of stage 1.
        int imageId = levelData.stage * 10 + patternVariant;
        if (levelData.stage == 0) {
            imageId += 10;
        }
        hudImages[0] = loadNumberedImage("g", imageId);
        hudImages[1] = loadNumberedImage("h", imageId);
        effectImages[3] = loadImage("79");
        onBoardLoaded();
    }

    /**
     * Writes what restoreRound and decideNextAction need to resume; stage 0 keeps only the score
     * and pattern.
     */
    public void saveProgress() {
        levelData.lastStage = levelData.stage;
        levelData.savedMask |= 1 << levelData.stage;
        levelData.savedScore[levelData.stage] = score;
        levelData.savedPattern[levelData.stage] = patternIndex;
        if (levelData.stage == 0) {
            return;
        }
        // Removes pending clears first, so the saved board has no holes or flagged tiles.
        settleBoard();
        int idx = levelData.stage - 1;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                levelData.boards[idx][x][y] = (byte) menu.cells[x][y].frame;
            }
        }
        for (int x = 0; x < menu.colorCount; x++) {
            levelData.savedColors[idx][x] = menu.shuffleOrder[x];
        }
        // An item effect in progress is saved as one bit for its type plus 0x80, which
        // decideNextAction reads back on resume; itemType is cleared afterwards.
        if (itemType > 20 && itemStep >= 30) {
            if (itemType == 29) {
                levelData.stageFlags[levelData.stage - 1] |= 2;
            } else if (itemType == 32) {
                levelData.stageFlags[levelData.stage - 1] |= 4;
            } else if (itemType == 33) {
                levelData.stageFlags[levelData.stage - 1] |= 8;
            } else if (itemType == 31) {
                levelData.stageFlags[levelData.stage - 1] |= 0x10;
            } else if (itemType == 27) {
                levelData.stageFlags[levelData.stage - 1] |= 0x20;
            }
            itemType = 0;
            levelData.stageFlags[levelData.stage - 1] |= 0x80;
        }
        levelData.savedRound[idx] = roundLevel;
        levelData.savedDrops[idx] = dropCounter;
        levelData.savedTime[idx] = timeRemaining;
        if (hardMode) {
            levelData.hardMask |= 1 << levelData.stage;
        }
    }

    /**
     * If any cell is empty, removes every flagged cell and refills the whole board through
     * collapseColumns.
     */
    public final void settleBoard() {
        boolean hasEmpty = false;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                if (menu.cells[x][y] == null) {
                    hasEmpty = true;
                    break;
                }
            }
        }
        if (hasEmpty) {
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 7; y++) {
                    if (menu.flags[x][y] > 0) {
                        menu.cells[x][y] = null;
                    }
                }
            }
            minCol = 0;
            maxCol = menu.cols - 1;
            maxRow = menu.rows - 1;
            collapseColumns();
        }
    }

    /**
     * Returns every per-round counter, timer and flag to its start value; timers set to
     * Long.MAX_VALUE stay off until armed.
     */
    public final void resetRoundState() {
        bonusValue = 0;
        hudValue = 0;
        rewardType = 0;
        bombsOnBoard = 0;
        timeLimit = 0;
        scoreY = 0;
        scoreX = 0;
        combo = 0;
        scoreDisplay = 0;
        animFrame = 0;
        floatTimer = -1;
        bonusRow = -1;
        bonusCol = -1;
        itemRow = -1;
        itemCol = -1;
        flashFrame = -1;
        scoreTimer = -1;
        timerBannerFrame = 0;
        bonusStep = 0;
        itemStep = 0;
        itemType = 0;
        boostPending = false;
        inputLocked = false;
        controlsReversed = false;
        moveReady = false;
        busy = false;
        cascadePending = false;
        clearSoundPending = false;
        clearAnimating = false;
        toastVisible = false;
        highlightOn = false;
        needsRedraw = true;
        tickTimerMs = 0L;
        // The first bomb can appear no sooner than 30 seconds into the round.
        spawnTimerMs = 30000L;
        // Only refilled after it has reached 0; on round 0 it is then 20 instead of the table
        // value.
        if (spawnCounter == 0) {
            spawnCounter = GameCanvas.resourceData[levelData.stage + 308];
            if (roundLevel == 0) {
                spawnCounter = 20;
            }
        }
        delayTimerMs = Long.MAX_VALUE;
        actionTimerMs = Long.MAX_VALUE;
        hintTimerMs = Long.MAX_VALUE;
        bigBonus = false;
        startSoundPlayed = false;
        actionDone = false;
        actionReady = false;
        allDone = false;
        canAct = false;
        resetMoveState();
        menu.setCursor(mode);
        playTimeMs = 0L;
    }

    /**
     * Stage 0 starts with no clocks, hints or bombs; other stages get level + 1 of each.
     */
    public final void resetStageState() {
        roundLevel = 0;
        score = 0;
        patternIndex = 0;
        if (levelData.stage == 0) {
            levelData.clocks[levelData.stage] = 0;
            levelData.hints[levelData.stage] = 0;
            levelData.bombs[levelData.stage] = 0;
        } else {
            byte count = (byte) (levelData.level + 1);
            levelData.clocks[levelData.stage] = count;
            levelData.hints[levelData.stage] = count;
            levelData.bombs[levelData.stage] = count;
        }
        randomizeItemType();
    }

    public final void resetMoveState() {
        pendingMoves = 0;
        actionCount = 0;
        selectedRow = -1;
        selectedCol = -1;
    }

    /**
     * Resets itemType to a small countdown and marks that no item tile is on the board.
     */
    public final void randomizeItemType() {
        itemType = resources.nextRandomMasked(3) + 1;
        itemRow = -1;
        itemCol = -1;
    }

    /**
     * Drops the board, every image and array reference and the piece slots, then requests a
     * garbage collection.
     */
    public void releaseResources() {
        if (menu != null) {
            releaseBonusImages();
            menu.releaseAll();
            menu = null;
        }
        if (hudImages != null) {
            for (int i = 0; i < hudImages.length; i++) {
                hudImages[i] = null;
            }
            hudImages = null;
        }
        clearHudImages();
        hudImages = null;
        bannerImages = null;
        stageImage = null;
        gameOverImage = null;
        exitImage = null;
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                pieces[i] = null;
            }
            pieces = null;
        }
        if (alertImages != null) {
            for (int i = 0; i < alertImages.length; i++) {
                alertImages[i] = null;
            }
            alertImages = null;
        }
        if (effectImages != null) {
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = null;
            }
            effectImages = null;
        }
        candidateRows = null;
        candidateCols = null;
        collectGarbage();
    }

    public void onOverlay(int a, int b, int c, int d, int e) {}

    /**
     * Per-frame step: timers first, then the phase machine. When a handler returns true, this
     * frame is not drawn.
     */
    public void onExit() {
        updateTimers();
        if (processPhase()) {
            return;
        }
        // With false, the full frame is drawn unless the screen is exiting, showing a modal, or
        // paused.
        onFocusChanged(false);
        repaintAll();
        // repeat a held direction key
        if (!game.keyUp && game.tick > 3 && moveKeyDown) {
            // Replays the last key while a movement key stays held past a few ticks, giving key
            // repeat.
            GameCanvas2.pendingKey = GameCanvas2.lastKey;
        }
    }

    /**
     * Records whether the pressed key moves the cursor; the select keys are left out, so they
     * never repeat.
     */
    public final void onKeyDown(int keyCode) {
        moveKeyDown = false;
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
                moveKeyDown = true;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the phase machine once per frame. Most phases wait for busy or their own flag
     * before moving on; it returns true after a tip opens or the time payout ends.
     */
    public final boolean processPhase() {
        if (phase == -5 && animFrame > 7) {
            enterStartTransition();
        } else if (phase == -4 && busy) {
            resumeInput();
            needsRedraw = true;
        } else if (phase == 1) {
            // cascadePending means the clear animation is over, so the removed tiles are refilled
            // and the next decision is made.
            if (cascadePending) {
                collapseColumns();
                pendingPoints = 0;
                clearStep = 0;
                clearedCount = 0;
                resumeInput();
            }
        } else if (phase == 5 && busy) {
            onMoveFinished();
        } else if (phase == 3 && busy) {
            // If a slot action was queued while a swap was being cancelled, it runs now instead of
            // returning to idle.
            if ((actionMask & 0xff) != 0) {
                phase = 10;
            } else {
                enterIdle();
                placingMode = false;
                actionCount = 0;
            }
        } else if (phase == 2 && busy) {
            decideNextAction();
        } else if (phase == 6) {
            if (busy && timeRemaining <= 0 && onTimeBonusDone()) {
                return true;
            }
            if (busy) {
                // Moves a sixteenth of the time bar per frame into the score: with timeLimit 120
                // and 50 seconds left, 7 seconds go at once, and round 0 pays 7 * 30 = 210 points,
                // twice that in hard mode.
                int amount = Math.min(timeLimit >> 4, timeRemaining);
                timeRemaining -= amount;
                int value = (roundLevel + 1) * 30 * amount;
                score += value;
                if (hardMode) {
                    score += value;
                }
                if (!startSoundPlayed) {
                    resources.triggerEvent(49, false);
                    startSoundPlayed = true;
                }
            }
        } else if (phase == 7 && actionDone) {
            collectReward();
        } else if (phase == 8 && actionDone) {
            // The tip comes first; once it has been shown, the next pass pays the bonus.
            if (showTipOnce(4, 98, null)) {
                return true;
            }
            awardBonusTime();
        } else if (phase == 9 && animFrame > 7) {
            handleNoMovesShown();
        } else if (phase == 10 && delayTimerMs <= 0L) {
            applyDelayedAction();
        } else if (phase == 11 && moveReady) {
            // moveReady comes from drawMarkerAt once the trigger animation ends. A bonus step
            // past 10 means the bonus tile fired rather than the item.
            pendingState = 22;
            // Item 28 clears itself and draws a new countdown. Item 29 clears itself and waits at
            // step 11 until the board is idle, where the last branch starts its effect.
            if (bonusStep > 10) {
                enterRewardAward();
            } else if (itemType == 28) {
                itemStep = 0;
                menu.flags[itemRow][itemCol] = 1;
                randomizeItemType();
                checkBonusCell();
                startClear();
            } else if (itemType == 29) {
                menu.flags[itemRow][itemCol] = 1;
                checkBonusCell();
                startClear();
                itemStep = 11;
            } else {
                enterItemEffect();
            }
            moveReady = false;
        } else if (phase == 13 && actionReady) {
            // id stays -1 unless a coin reward just finished its panel. The loop offers tips 5 to
            // 7 and stops at the first one not yet shown, in which case the phase waits for the
            // message to close.
            int id = -1;
            if (levelData.stage != 0 && rewardType > 100 && bonusStep == 41) {
                for (id = 0; bonusStep == 41 && id < 3; id++) {
                    if (showTipOnce(5 + id, 99 + id, null)) {
                        bonusStep = 42;
                        break;
                    }
                }
            }
            if (id >= 0 && id <= 2) {
                return true;
            }
            // The bonus tile is flagged for clearing and its reward applied.
            menu.flags[bonusRow][bonusCol] = 1;
            pendingState = 20;
            actionReady = false;
            applyBonusReward();
        } else if (phase == 12 && actionReady) {
            // For item 28 no clear starts and input resumes directly.
            checkBonusCell();
            if (itemType == 28) {
                resumeInput();
            } else {
                startClear();
            }
            actionReady = false;
        } else if (phase == 0 && itemType == 29 && itemStep == 11) {
            enterItemEffect();
        }
        return false;
    }

    public final void showFloatingValue(int value) {
        hudValue = value;
        floatTimer = 0;
    }

    /**
     * Runs when the time payout ends. In normal mode round 13 shows a message whose sequence 10
     * later calls nextRound; otherwise the next round starts at once.
     */
    public boolean onTimeBonusDone() {
        resources.stopSound();
        if (!hardMode && roundLevel == 13) {
            levelData.unlockCount++;
            sequence = 10;
            showMessage(38, 40, 8, null, null);
            return true;
        }
        nextRound();
        return true;
    }

    /**
     * Marks the item as reached (step 10) once a neighbour is empty or flagged.
     */
    public final void checkItemCell() {
        if (itemType > 20 && itemStep == 0 && hasOpenNeighbor(itemCol, itemRow)) {
            itemStep = 10;
        }
    }

    public final void checkBonusCell() {
        if (rewardType > 0 && hasOpenNeighbor(bonusCol, bonusRow)) {
            bonusStep = 10;
        }
    }

    /**
     * True when any of the four neighbours inside the board is empty or flagged for clearing;
     * cells are indexed [row][col].
     */
    public final boolean hasOpenNeighbor(int col, int row) {
        if (col > 0 && (menu.cells[row][col - 1] == null || menu.flags[row][col - 1] >= 1)
                || row < menu.rows - 1 && (menu.cells[row + 1][col] == null || menu.flags[row + 1][col] >= 1)
                || col < menu.cols - 1 && (menu.cells[row][col + 1] == null || menu.flags[row][col + 1] >= 1)
                || row > 0 && (menu.cells[row - 1][col] == null || menu.flags[row - 1][col] >= 1)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the cell under the cursor without a null check, so that cell must hold a tile.
     */
    public boolean cursorOnBomb() {
        if (menu.cells[menu.cursorY][menu.cursorX].kind == 20) {
            return true;
        }
        return false;
    }

    public boolean cursorOnMarkedTile() {
        if (menu.cells[menu.cursorY][menu.cursorX] != null && menu.cells[menu.cursorY][menu.cursorX].kind == 28) {
            return true;
        }
        return false;
    }

    /**
     * Returning false lets every move key start a swap.
     */
    public boolean isMoveBlocked(int key) {
        return false;
    }

    // shows a tip message the first time it applies
    public final boolean showTipOnce(int tip, int messageId, String arg) {
        // Stage 0 shows no tips. Elsewhere each tip number owns one bit of levelData.tipsShown, so
        // tip 3 sets bit 8 and never shows again.
        if (levelData.stage > 0 && (levelData.tipsShown & 1 << tip) == 0) {
            // saveState parks the phase at -1 so the message runs modally; unless sequence was
            // set, onSequenceDone's default branch restores the phase when the message closes.
            saveState();
            showMessage(38, messageId, 8, arg, null);
            levelData.tipsShown |= 1 << tip;
            return true;
        }
        return false;
    }

    /**
     * Advances every countdown by the last frame's duration, except while exiting, on the
     * all-cleared or result screens, or paused.
     */
    public final void updateTimers() {
        if (phase != -3 && phase != 14 && phase != 15 && !paused) {
            // A frame longer than a second counts as 100 ms, so a stall does not eat the clock.
            if (game.frameDuration > 1000L) {
                game.frameDuration = 100L;
            }
            playTimeMs += game.frameDuration;
            spawnTimerMs = Math.max(0L, spawnTimerMs - game.frameDuration);
            // The item timer counts only while the effect is active, at itemStep 60 or more.
            if (actionTimerMs != Long.MAX_VALUE && itemStep >= 60) {
                actionTimerMs = Math.max(actionTimerMs - game.frameDuration, 0L);
            }
            // The round clock, hint timer and item expiry below run only while the player can act.
            if (!canAct) {
                return;
            }
            // Each full second takes one from timeRemaining. At 0 any swap in progress is
            // cancelled and the round ends; at 10 or less in idle, the low-time tip shows once.
            if ((tickTimerMs += game.frameDuration) >= 1000L) {
                tickTimerMs = 0L;
                if (--timeRemaining <= 0) {
                    if (pendingMoves > 0) {
                        cancelMove();
                    }
                    endRound();
                } else if (timeRemaining <= 10 && phase == 0) {
                    showTipOnce(0, 6, null);
                }
            }
            if (hintTimerMs != Long.MAX_VALUE) {
                hintTimerMs = Math.max(hintTimerMs - game.frameDuration, 0L);
                // A tip that opens stops this frame's timer processing.
                if (hintTimerMs == 0L && phase == 0 && showTipOnce(2, 8, null)) {
                    hintTimerMs = Long.MAX_VALUE;
                    return;
                }
            }
            // When the item timer runs out, item 29 moves from its hidden stage (61) to the reveal
            // (90). Item 31, a locked board or a pending boost ends the effect at 120, and banner
            // frame 5 starts the slide-out unless a boost was pending.
            if (actionTimerMs != Long.MAX_VALUE && itemStep >= 60 && actionTimerMs == 0L) {
                if (!boostPending) {
                    timerBannerFrame = 5;
                }
                if (itemType != 31 && !inputLocked && !boostPending) {
                    if (itemType == 29 && itemStep == 61) {
                        itemStep = 90;
                    }
                } else {
                    boostPending = false;
                    itemStep = 120;
                }
                actionTimerMs = Long.MAX_VALUE;
            }
        }
    }

    /**
     * Runs after the no-moves banner. Outside stage 3 with no bombs left, the round ends with
     * stage flag bit 0 set, so endRound skips showing a move; otherwise play resumes and the bomb
     * tip may show.
     */
    public void handleNoMovesShown() {
        effectImages[8] = null;
        collectGarbage();
        if (levelData.stage != 3 && levelData.bombs[levelData.stage] == 0) {
            levelData.stageFlags[levelData.stage - 1] |= 1;
            endRound();
            return;
        }
        enterIdle();
        showTipOnce(1, 7, null);
    }

    /**
     * Skips 453 bytes from tableCursor, then reads offsetCount patterns of 10 bytes, leaving
     * tableCursor just past them; offsetCount and tableCursor must be set first.
     */
    public final void readOffsetTable() {
        tableCursor += 453;
        offsetTable = new byte[offsetCount][10];
        for (int i = 0; i < offsetCount; i++) {
            for (int j = 0; j < 10; j++) {
                offsetTable[i][j] = GameCanvas.resourceData[tableCursor++];
            }
        }
    }

    public boolean isPlacementValid(int col, int row, int pattern) {
        return true;
    }

    /**
     * Adds entry index of a pattern to base and wraps the result onto the board.
     */
    public int offsetCell(int base, int pattern, int index) {
        return wrapIndex(base + offsetTable[pattern][index], (index & 1) != 0);
    }

    /**
     * Brings value into 0 to size-1 by adding or subtracting size: with 7 columns, -1 becomes 6
     * and 8 becomes 1.
     */
    public final int wrapIndex(int value, boolean useCols) {
        int size = useCols ? menu.cols : menu.rows;
        while (value < 0) {
            value += size;
        }
        while (value >= size) {
            value -= size;
        }
        return value;
    }

    /**
     * Both partner cells, found with offsets 0,1 and 2,3, must be plain tiles (kind 0) with the
     * frame pieceType.
     */
    public final boolean matchesPattern(int col, int row, int pattern) {
        int r1 = offsetCell(row, pattern, 1);
        int c1 = offsetCell(col, pattern, 0);
        if (menu.cells[r1][c1].kind == 0 && pieceType == menu.cells[r1][c1].frame) {
            int r2 = offsetCell(row, pattern, 3);
            int c2 = offsetCell(col, pattern, 2);
            if (menu.cells[r2][c2].kind == 0 && pieceType == menu.cells[r2][c2].frame) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The two columns from offsets 6 and 8, and the two rows from offsets 7 and 9, must be equal
     * or exactly two apart after wrapping; a spread of 1 or 3 rejects the pattern.
     */
    public final boolean isFlatEnough(int col, int row, int pattern) {
        int colSpread = Math.abs(offsetCell(col, pattern, 8) - offsetCell(col, pattern, 6));
        if (colSpread != 0 && colSpread != 2) {
            return false;
        }
        int rowSpread = Math.abs(offsetCell(row, pattern, 9) - offsetCell(row, pattern, 7));
        if (rowSpread != 0 && rowSpread != 2) {
            return false;
        }
        return true;
    }

    /**
     * Records the anchor and both partners as the hint cells, and offsets 4 and 5 as the marker
     * cell.
     */
    public void storeCandidate(int col, int row, int pattern) {
        candidateRows[0] = row;
        candidateCols[0] = col;
        candidateRows[1] = offsetCell(row, pattern, 1);
        candidateCols[1] = offsetCell(col, pattern, 0);
        candidateRows[2] = offsetCell(row, pattern, 3);
        candidateCols[2] = offsetCell(col, pattern, 2);
        markerCol = (byte) offsetCell(col, pattern, 4);
        markerRow = (byte) offsetCell(row, pattern, 5);
    }

    /**
     * The anchor must be a plain tile; its frame becomes pieceType for the partner checks.
     */
    public final boolean tryPlaceAt(int col, int row, int pattern) {
        if (menu.cells[row][col].kind != 0) {
            return false;
        }
        pieceType = menu.cells[row][col].frame;
        if (matchesPattern(col, row, pattern) && isPlacementValid(col, row, pattern) && isFlatEnough(col, row, pattern)) {
            storeCandidate(col, row, pattern);
            return true;
        }
        return false;
    }

    /**
     * Tries every pattern once over columns startCol to endCol-1 and rows startRow to endRow-1,
     * starting from a random pattern in the first half and wrapping at the end. With no offset
     * table it reports a move without looking.
     */
    public final boolean searchPlacement(int startCol, int startRow, int endCol, int endRow) {
        if (offsetTable == null) {
            return true;
        }
        int pattern = resources.nextRandomInRange(0, offsetTable.length >> 1);
        for (int tries = 0; tries < offsetTable.length; tries++) {
            for (int x = startCol; x < endCol; x++) {
                for (int y = startRow; y < endRow; y++) {
                    if (tryPlaceAt(x, y, pattern)) {
                        return true;
                    }
                }
            }
            pattern++;
            if (pattern >= offsetTable.length) {
                pattern = 0;
            }
        }
        return false;
    }

    /**
     * Clears the candidates, then searches the centre 3x3 first and the left, right, top and
     * bottom bands after, which together cover a 7x7 board. On success the candidates hold the
     * found move, and stage 3 never reports a stuck board.
     */
    public final boolean hasNoMoves() {
        candidateCols[2] = -1;
        candidateCols[1] = -1;
        candidateCols[0] = -1;
        candidateRows[2] = -1;
        candidateRows[1] = -1;
        candidateRows[0] = -1;
        if (searchPlacement(2, 2, 5, 5)) {
            return false;
        }
        if (searchPlacement(0, 0, 2, menu.rows)) {
            return false;
        }
        if (searchPlacement(5, 0, menu.cols, menu.rows)) {
            return false;
        }
        if (searchPlacement(2, 0, 5, 2)) {
            return false;
        }
        if (searchPlacement(2, 5, 5, menu.rows)) {
            return false;
        }
        if (levelData.stage == 3) {
            return false;
        }
        return true;
    }

    /**
     * Updates bookkeeping for a tile about to go. A bomb lowers bombsOnBoard and, if the cap had
     * been reached, restarts the spawn timer at nextRandomInRange(10, 31) seconds; the bonus tile
     * resets the reward and spawnCounter; an item that has not fired yet draws a new countdown.
     */
    public final void onTileRemoved(int row, int col) {
        if (menu.cells[row][col] == null) {
            return;
        }
        if (menu.cells[row][col].kind == 20) {
            if (bombsOnBoard == maxSpawns) {
                spawnTimerMs = resources.nextRandomInRange(10, 31) * 1000;
            }
            bombsOnBoard--;
            return;
        }
        if (menu.cells[row][col].kind == 21) {
            resetBonus();
            releaseBonusImages();
            spawnCounter = GameCanvas.resourceData[levelData.stage + 308];
            return;
        }
        if (menu.cells[row][col].kind > 21 && itemStep <= 10) {
            randomizeItemType();
            clearItemImage();
            itemStep = 0;
        }
    }

    public final void removeTile(int row, int col) {
        onTileRemoved(row, col);
        menu.cells[row][col] = null;
    }

    /**
     * Cursor moves wrap around the board through cycleIndex.
     */
    public final int nextColumn(boolean forward) {
        return clampColumn(menu.cursorX, forward);
    }

    public final int clampColumn(int col, boolean forward) {
        return cycleIndex(col, menu.cols, forward);
    }

    public final int nextRow(boolean forward) {
        return clampRow(menu.cursorY, forward);
    }

    public final int clampRow(int row, boolean forward) {
        return cycleIndex(row, menu.rows, forward);
    }

    /**
     * With hidden false, draws the full frame and sets pauseRequested, unless exiting, in a modal
     * or paused; any other case clears pauseRequested and draws the reduced frame.
     */
    public void onFocusChanged(boolean hidden) {
        if (!hidden && phase != -3 && phase != -1 && !paused) {
            if (!pauseRequested) {
                pauseRequested = true;
            }
            drawFrame(true);
            return;
        }
        if (pauseRequested) {
            pauseRequested = false;
        }
        drawFrame(false);
    }

    /**
     * Draws one frame in a fixed order: hint, board, overlays, item marker, HUD, cursor, banners,
     * effects and pause label. With active false, the board and most animated layers are skipped.
     */
    public final void drawFrame(boolean active) {
        onFrameStart(active);
        drawHint();
        drawBoard(active);
        drawBoardOverlay(active);
        // In phase 11 the bonus marker takes precedence when bonusStep is 10 or more; each frame
        // advances the drawn marker's step.
        if (phase == 11) {
            if (bonusStep >= 10) {
                moveReady = drawMarkerAt(menu.columnX[bonusCol], menu.rowY[bonusRow], bonusStep);
                bonusStep++;
            } else {
                moveReady = drawMarkerAt(menu.columnX[itemCol], menu.rowY[itemRow], itemStep);
                itemStep++;
            }
        }
        drawHudLayers();
        drawForeground(active);
        drawCursor();
        drawTimerBanner();
        applyShake(active);
        onLateUpdate();
        drawStageDecor(active);
        // Demo boards skip piece updates and the score popup while active.
        if (!demoMode || !active) {
            updatePieces();
            if (scoreTimer != -1) {
                drawFloatingScore();
            }
        }
        updateFlash();
        updateReward(active);
        updateItemEffect(active);
        drawOverlays();
        drawGameOver(active);
        drawSparkle(active);
        drawPauseLabel();
        // floatTimer values of 10 and above belong to a reward animation; floatFinished returning
        // true sets -2, which the increment turns into -1, idle.
        if (floatTimer >= 10) {
            if (floatFinished()) {
                floatTimer = -2;
            }
            floatTimer++;
        }
    }

    public final void drawOverlays() {
        drawStartBanner();
        drawNoMoves();
        drawToast();
        drawBigBonus();
        drawTimeBonus();
        drawCountdown();
        drawExitTransition();
    }

    /**
     * Two halves of the exit image slide in from the edges, a quarter of centerX per frame, and
     * stop at frame 4.
     */
    public final void drawExitTransition() {
        if (phase == -3) {
            if (animFrame > 4) {
                animFrame = 4;
            }
            int leftStep = centerX >> 2;
            int rightStep = centerX >> 2;
            drawSprite(exitImage, -48 + leftStep * animFrame, centerY - 13, 0, 0, 46, 24);
            drawSprite(exitImage, screenWidth - rightStep * animFrame, centerY - 13, 48, 0, 46, 24);
        }
    }

    /**
     * While paused, draws a fixed two-character label in a white box centred on screen.
     */
    public final void drawPauseLabel() {
        if (paused) {
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect((screenWidth - charWidth * 2) / 2, (screenHeight - textHeight) / 2, charWidth * 2, textHeight);
            bufferGraphics.setColor(16711680);
            bufferGraphics.drawString("\u6682\u505c", (screenWidth - charWidth * 2) / 2, (screenHeight - textHeight) / 2, 0);
        }
    }

    /**
     * Returns true when no piece slot is in use.
     */
    public final boolean updatePieces() {
        boolean empty = true;
        if (pieces == null) {
            return true;
        }
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null) {
                updatePiece(i);
                empty = false;
            }
        }
        return empty;
    }

    public void updatePiece(int slot) {}

    /**
     * Adds the whole seconds played, then releases everything before the screen is replaced.
     */
    public final void finishPlayTime() {
        levelData.playSeconds[levelData.stage] += (int) (playTimeMs / 1000L);
        releaseResources();
    }

    public void onUpdate() {
        // Keys pressed while another screen was on top never reached onKeyDown, so a key still
        // held from there must not repeat here as a movement key.
        moveKeyDown = false;
        onSequenceDone();
    }

    /**
     * Continues after a message, menu or dialog closes, dispatching on the sequence code its
     * opener set. sequence is cleared first, so a code set by a branch, such as 3 becoming 6 or 7,
     * is handled by the recursive call.
     */
    public void onSequenceDone() {
        int code = sequence;
        sequence = 0;
        setFrameDelay(GameCanvas.timeLimit);
        switch (code) {
            case 1:
                decideNextAction();
                return;
            case 2:
                // 104 leaves the stage: stage 0 goes to a gift screen, while other stages run the
                // exit animation through exitToMenu.
                if (cursor == 104) {
                    levelData.savedScore[levelData.stage] = score;
                    if (levelData.stage == 0) {
                        finishPlayTime();
                        replaceScreen(new GiftScreen(0, 0));
                        return;
                    }
                    exitToMenu();
                    return;
                }
                onSequenceDone();
                return;
            case 3:
                // From the result dialog, 6 (back to the level screen) is the default; 113 opens a
                // prompt, and 42 and 43 open gift screens.
                sequence = 6;
                if (cursor == 113) {
                    sequence = 7;
                    onSequenceDone();
                    return;
                }
                if (cursor == 42) {
                    releaseResources();
                    replaceScreen(new GiftScreen(3, 1));
                    return;
                }
                if (cursor == 43) {
                    releaseResources();
                    replaceScreen(new GiftScreen(5, 0));
                    return;
                }
                onSequenceDone();
                return;
            case 4:
                if (cursor == 100) {
                    // While the current sound still plays, this returns without setting a new
                    // sequence.
                    if (resources.currentSound != null && resources.currentSound.isBusy()) {
                        return;
                    }
                    sequence = 5;
                    showEffectBasic(true, 138);
                    return;
                }
                sequence = 9;
                onSequenceDone();
                return;
            case 5:
                // A continue is granted only when the server check succeeded and its first value
                // is 1; otherwise the result dialog reopens.
                if (cursor != -1 && ServerSyncTask.resultOk && NetworkScene.serverData[0] == 1) {
                    sequence = 8;
                    showMessage(13, 81, 8, null, null);
                } else {
                    sequence = 9;
                    onSequenceDone();
                }
                resources.releaseView();
                return;
            case 6:
                resources.releaseView();
                finishPlayTime();
                replaceScreen(new LevelScreen());
                return;
            case 7:
                sequence = 4;
                showPrompt(13, 9, 10, 11, null);
                return;
            case 8:
                continueStage();
                return;
            case 9:
                openResultDialog();
                return;
            case 10:
                nextRound();
                return;
            case 11:
                return;
            default:
                // Any other code, including 0, restores the phase saved by saveState.
                restoreState();
                return;
        }
    }

    public boolean shouldIgnoreKey() {
        // -6, 42, 35 and 48 always pass, so the menu and the three slot keys work in every input
        // state.
        if (lastKey != -6 && lastKey != 42 && lastKey != 35 && lastKey != 48) {
            if (pendingState == 21) {
                return true;
            }
            if (pendingState == 22 && !moveKeyDown) {
                return true;
            }
            if (pendingState == 23 && lastKey != 4) {
                return true;
            }
            // A locked board turns each movement key into a 7-frame shake and takes 200 ms off the
            // item timer.
            if (inputLocked && moveKeyDown) {
                shakeFrames = 7;
                actionTimerMs = Math.max(actionTimerMs - 200L, 0L);
                return true;
            }
            if (pendingState == 25 && lastKey != 4 && lastKey != -6) {
                return true;
            }
        }
        return false;
    }

    public final void onKeyEvent(int keyCode) {
        // While paused, only -7 counts, and it unpauses.
        if (paused) {
            if (keyCode == -7) {
                paused = false;
            }
            return;
        }
        // Select keys become 4 and the four directions become 0 to 3; other keys keep their raw
        // codes, including the diagonals 49, 51, 55 and 57.
        switch (keyCode) {
            case -5:
            case 53:
                lastKey = 4;
                break;
            case -4:
            case 54:
                lastKey = 3;
                break;
            case -3:
            case 52:
                lastKey = 2;
                break;
            case -2:
            case 56:
                lastKey = 1;
                break;
            case -1:
            case 50:
                lastKey = 0;
                break;
            default:
                lastKey = keyCode;
                break;
        }
        // On the exit animation, any key leaves once three frames have played.
        if (phase == -3) {
            if (animFrame >= 3) {
                finishPlayTime();
                replaceScreen(new GiftScreen(0, 0));
            }
            return;
        }
        if (shouldIgnoreKey()) {
            return;
        }
        // Phases 4 and 14 only wait for a key to open the result dialog, after five frames.
        if (phase != 14 && phase != 4) {
            if (moveKeyDown) {
                if (phase == 5) {
                    return;
                }
                // With a tile selected, a move key starts the swap unless isMoveBlocked vetoes it.
                if (placingMode) {
                    if (isMoveBlocked(lastKey)) {
                        resetMoveState();
                    } else {
                        enterMoving();
                    }
                    placingMode = false;
                    return;
                }
            }
            // Reversed controls swap 0 with 1 and 2 with 3 and exchange the diagonals, so every
            // direction goes the other way.
            if (moveKeyDown && controlsReversed) {
                lastKey = oppositeKey(lastKey);
            }
            switch (lastKey) {
                case -7:
                    // -7 first cancels a swap, then a selection, and only then pauses.
                    if (pendingMoves > 0) {
                        cancelMove();
                        return;
                    }
                    if (placingMode) {
                        placingMode = false;
                        selectedRow = -1;
                        selectedCol = -1;
                        return;
                    }
                    paused = true;
                    return;
                case -6:
                    if (pendingMoves > 0) {
                        cancelMove();
                        return;
                    }
                    if (placingMode) {
                        placingMode = false;
                        selectedRow = -1;
                        selectedCol = -1;
                        return;
                    }
                    openMenu();
                    break;
                case 0:
                    menu.cursorY = nextRow(false);
                    break;
                case 1:
                    menu.cursorY = nextRow(true);
                    break;
                case 2:
                    menu.cursorX = nextColumn(false);
                    break;
                case 3:
                    menu.cursorX = nextColumn(true);
                    break;
                case 4:
                    // Select toggles placing mode, except on a bomb or a locked board, and ends
                    // any hint flash.
                    if (!inputLocked && !cursorOnBomb()) {
                        placingMode = !placingMode;
                        actionCount++;
                        if (highlightOn) {
                            for (int i = 0; i < 3; i++) {
                                if (menu.cells[candidateRows[i]][candidateCols[i]] != null) {
                                    menu.cells[candidateRows[i]][candidateCols[i]].flashColor = Integer.MAX_VALUE;
                                }
                            }
                            highlightOn = false;
                        }
                        break;
                    }
                    return;
                // Key 35 queues a bomb and key 42 a clock; key 48 shows a hint, or the no-moves
                // screen when hasNoMoves found no move.
                case 35:
                    activateSlot(2);
                    if (pendingMoves > 0) {
                        onReleaseItem(pendingKey);
                    }
                    return;
                case 42:
                    activateSlot(0);
                    return;
                case 48:
                    if (phase != 0) {
                        return;
                    }
                    if (!highlightOn) {
                        if (candidateRows[2] == -1) {
                            enterNoMoves();
                            return;
                        }
                        activateSlot(1);
                        if (pendingMoves > 0) {
                            cancelMove();
                            pendingState = 21;
                        }
                    }
                    return;
                case 49:
                    menu.cursorX = nextColumn(false);
                    menu.cursorY = nextRow(false);
                    break;
                case 51:
                    menu.cursorX = nextColumn(true);
                    menu.cursorY = nextRow(false);
                    break;
                case 55:
                    menu.cursorX = nextColumn(false);
                    menu.cursorY = nextRow(true);
                    break;
                case 57:
                    if (!diagonalLocked) {
                        menu.cursorX = nextColumn(true);
                        menu.cursorY = nextRow(true);
                    }
                    break;
                default:
                    break;
            }
            // Every key that gets here, moves included, goes on to handleSelectionAction.
            handleSelectionAction();
            return;
        }
        if (animFrame > 5) {
            openResultDialog();
        }
    }

    /**
     * Options open only in idle input state 20, with the phase saved so sequence 2 can resume it.
     */
    public final void openMenu() {
        if (pendingState == 20) {
            saveState();
            sequence = 2;
            pushScreen(new OptionsScreen(this, 0));
        }
    }

    /**
     * Slots are 0 clock, 1 hint and 2 bomb, usable only in idle with no action queued. Slot 0
     * queues action bit 1, slot 1 bit 2 and slot 2 bit 0; clock and hint fire on the next frame,
     * and the bomb fires after a three-second countdown during which other keys are blocked.
     */
    public final void activateSlot(int slot) {
        if (delayTimerMs == Long.MAX_VALUE && phase == 0) {
            placingMode = false;
            switch (slotStatus(slot)) {
                case 0:
                    if (slot == 0) {
                        startSlotAction(1);
                        delayTimerMs = 0L;
                        resources.triggerEvent(10, false);
                        return;
                    }
                    if (slot == 1) {
                        startSlotAction(2);
                        delayTimerMs = 0L;
                        return;
                    }
                    if (slot == 2) {
                        if (alertImages == null) {
                            alertImages = new Image[2];
                            for (int i = 0; i < alertImages.length; i++) {
                                alertImages[i] = loadImage(String.valueOf(81 + i));
                            }
                        }
                        startSlotAction(0);
                        pendingState = 21;
                        delayTimerMs = 3000L;
                        return;
                    }
                    break;
                case 1:
                    // With none left, the first attempt shows a tip naming the item; later ones
                    // show a random toast from two per slot, ids 0 to 5.
                    if (showTipOnce(3, 97, slot == 0 ? "\u65f6\u949f" : slot == 1 ? "\u63d0\u793a" : "\u70b8\u5f39")) {
                        return;
                    }
                    showToast((slot << 1) + resources.nextRandomMasked(1));
                    return;
                case 2:
                    if (slot == 0) {
                        showToast(6);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fires the action chosen by chooseSlot and spends one item: the bomb starts a clear and drops
     * its countdown images, while clock and hint clear their bit and return to idle.
     */
    public void applyDelayedAction() {
        int slot = chooseSlot();
        if (slot == 0) {
            levelData.bombs[levelData.stage]--;
            checkBonusCell();
            checkItemCell();
            startClear();
            resources.triggerEvent(7, false);
            for (int i = 0; i < alertImages.length; i++) {
                alertImages[i] = null;
            }
            alertImages = null;
            collectGarbage();
        } else if (slot == 1) {
            levelData.clocks[levelData.stage]--;
            actionMask &= 0xfd;
            animFrame = 0;
            enterIdle();
        } else if (slot == 2) {
            highlightCandidates();
            levelData.hints[levelData.stage]--;
            actionMask &= 0xfb;
            enterIdle();
            animFrame = 0;
        }
        delayTimerMs = Long.MAX_VALUE;
    }

    // 0: usable, 1: none left, 2: not usable yet
    public final int slotStatus(int slot) {
        // Stage 0 allows every slot without counting items.
        if (levelData.stage == 0) {
            return 0;
        }
        switch (slot) {
            case 0:
                if (levelData.clocks[levelData.stage] == 0) {
                    return 1;
                }
                if (timeRemaining > 10) {
                    return 2;
                }
                break;
            case 1:
                if (levelData.hints[levelData.stage] == 0) {
                    return 1;
                }
                break;
            case 2:
                if (levelData.bombs[levelData.stage] == 0) {
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Direction codes come in pairs that differ in the lowest bit, so xor 1 swaps them: 2 becomes
     * 3 and 0 becomes 1.
     */
    public final int oppositeKey(int keyCode) {
        if (keyCode == 49) {
            return 57;
        }
        if (keyCode == 57) {
            return 49;
        }
        if (keyCode == 51) {
            return 55;
        }
        if (keyCode == 55) {
            return 51;
        }
        return keyCode ^ 1;
    }

    /**
     * Sets the clear's points (scoreDisplay) and time (pendingPoints). A normal clear of n tiles
     * earns (n - 2) * 30 times combo: 5 tiles at combo 2 give 90 * 2 = 180, doubled above 7 tiles,
     * tripled in hard mode, doubled with a boost, then capped at 10000, 20000 or 50000. Time is n
     * * combo, and a slot action pays 10 points and one second per tile.
     */
    public final void computeScore() {
        // A free clear of fewer than three tiles pays nothing.
        if (clearedCount < 3 && freeClear && actionMask == 0) {
            freeClear = false;
            return;
        }
        int delta = 0;
        if (actionMask == 0) {
            if (clearedCount >= 3) {
                delta = 0 + (clearedCount - 2) * 30;
            }
            pendingPoints += clearedCount;
            if (!freeClear && clearedCount >= 3) {
                int total = delta * combo;
                pendingPoints *= combo;
                if (clearedCount > 7) {
                    total <<= 1;
                }
                if (hardMode) {
                    total *= 3;
                }
                if (boostPending) {
                    total <<= 1;
                }
                delta = Math.min(hardMode ? 50000 : boostPending ? 20000 : 10000, total);
            }
        } else {
            delta = clearedCount * 10;
            pendingPoints = clearedCount;
        }
        scoreDisplay = delta;
        actionMask &= 0;
        freeClear = false;
    }

    /**
     * Pays one share of the clear's time and points per call and lowers dropCounter and
     * spawnCounter by one. The last share takes the remainder: 10 seconds over 3 tiles pays 3, 3
     * and 4.
     */
    public final void stepScoreAnim() {
        if (clearedCount == 0) {
            return;
        }
        int timeStep = pendingPoints / clearedCount;
        int scoreStep = scoreDisplay / clearedCount;
        if (++clearStep >= clearedCount) {
            timeStep += pendingPoints - timeStep * clearStep;
            scoreStep += scoreDisplay - scoreStep * clearStep;
        }
        if (dropCounter > 0) {
            dropCounter = Math.max(0, dropCounter - 1);
        }
        if (levelData.stage > 0) {
            spawnCounter = Math.max(0, spawnCounter - 1);
        }
        timeRemaining = Math.min(timeRemaining + timeStep, timeLimit);
        score += scoreStep;
        // Filling the time bar stops the clock and sets allDone, which decideNextAction turns into
        // the full-time reward.
        if (!demoMode && !allDone && phase != 8 && timeRemaining == timeLimit) {
            allDone = true;
            canAct = false;
        }
    }

    /**
     * For each column from minCol to maxCol, walks up from maxRow counting empty cells. At the
     * first tile above a gap, every tile from there up drops by the gap and keeps an offset so it
     * is drawn falling; empty cells left at the top get new tiles, and busy is cleared so the next
     * phase waits for the fall.
     */
    public final void collapseColumns() {
        int gap = 0;
        for (int col = minCol; col < maxCol + 1; col++) {
            for (int row = maxRow; row >= 0; row--) {
                if (menu.cells[row][col] == null) {
                    gap++;
                } else if (gap != 0) {
                    for (int r = row; r >= 0; r--) {
                        swapTiles(gap + r, col, r, col, false);
                        menu.cells[r][col] = null;
                        if (menu.cells[gap + r][col] != null) {
                            int dy = gap * PuzzleBoard.cellPitch;
                            menu.cells[gap + r][col].dy -= dy;
                            menu.cells[gap + r][col].state = 2;
                        }
                    }
                    // Resumes the scan at the moved tile's new position: with rows 5 and 6 empty,
                    // the tiles of rows 0 to 4 drop two rows and rows 0 and 1 are counted and
                    // filled.
                    row += gap;
                    gap = 0;
                }
            }
            // New tiles are chosen in priority order: a bonus tile when spawnCounter is 0 and no
            // reward is pending; a bomb when its timer is done and the cap allows; an item tile
            // when the countdown is used up and none is on the board; else a random tile.
            if (gap != 0) {
                int distance = PuzzleBoard.baseSize;
                for (int r = gap - 1; r >= 0; r--) {
                    if (demoMode) {
                        onFallStep(r, col, gap);
                    } else if (spawnCounter == 0 && rewardType == 0) {
                        rollBonus(col, r);
                        menu.cells[r][col] = menu.createCell(r, col, 21);
                    } else if (spawnTimerMs == 0L && bombsOnBoard < maxSpawns) {
                        spawnTimerMs = 30000L;
                        bombsOnBoard++;
                        if (menu.bombImage == null) {
                            menu.bombImage = loadImage("e0");
                        }
                        menu.cells[r][col] = menu.createCell(r, col, 20);
                    } else if (itemType <= 0 && itemCol == -1 && levelData.stage > 0) {
                        itemType = resources.nextRandomInRange(23, 34);
                        itemCol = col;
                        itemRow = r;
                        clearItemImage();
                        if (itemType != 23) {
                            int id = itemType - 20;
                            if (itemType == 32 || itemType == 33 || itemType == 31 || itemType == 30) {
                                id *= levelData.stage;
                            }
                            menu.highlight = loadNumberedImage("e", id);
                        }
                        menu.cells[r][col] = menu.createCell(r, col, itemType);
                        if (itemType == 29) {
                            flipDirection = resources.nextRandomMasked(1);
                        }
                    } else {
                        menu.cells[r][col] = menu.randomCell(r, col);
                    }
                    // Each new tile starts above the board, each higher one 2 + baseSize/2 further
                    // up, so they arrive spaced.
                    menu.cells[r][col].dy = -(gap * PuzzleBoard.cellPitch) - distance;
                    menu.cells[r][col].state = 2;
                    distance += 2 + (PuzzleBoard.baseSize >> 1);
                }
                gap = 0;
            }
        }
        busy = false;
    }

    public void onFallStep(int row, int col, int gap) {}

    /**
     * Flags every run of three or more equal plain or bomb tiles with 1, rows first, then columns.
     * run counts equal neighbour pairs, so run 2 means three tiles, and marked records how much of
     * the run is already flagged.
     */
    public boolean findMatches() {
        boolean any = false;
        int run = 0;
        int marked = 0;
        for (int row = menu.rows - 1; row >= 0; row--) {
            for (int col = 0; col < menu.cols - 1; col++) {
                if (menu.cells[row][col].kind <= 20 && menu.cells[row][col + 1].kind <= 20
                        && menu.cells[row][col].frame == menu.cells[row][col + 1].frame) {
                    run++;
                } else {
                    marked = 0;
                    run = 0;
                }
                if (run >= 2) {
                    addMatchBonus(row, col + 1, run);
                    // On its first hit (run 2, marked 0) a run flags three cells; each longer step
                    // flags the newly added cell and its neighbour again.
                    for (int n = 0; n <= run - marked; n++) {
                        menu.flags[row][col + 1 - n] = 1;
                    }
                    any = true;
                    marked = run;
                }
            }
            marked = 0;
            run = 0;
        }
        for (int col = 0; col < menu.cols; col++) {
            int colMarked = 0;
            int colRun = 0;
            for (int row = menu.rows - 1; row > 0; row--) {
                if (menu.cells[row][col].kind <= 20 && menu.cells[row - 1][col].kind <= 20
                        && menu.cells[row][col].frame == menu.cells[row - 1][col].frame) {
                    colRun++;
                } else {
                    colMarked = 0;
                    colRun = 0;
                }
                if (colRun >= 2) {
                    addMatchBonus(row - 1, col, colRun);
                    for (int n = 0; n <= colRun - colMarked; n++) {
                        menu.flags[row - 1 + n][col] = 1;
                    }
                    colMarked = colRun;
                    any = true;
                }
            }
        }
        checkBonusCell();
        checkItemCell();
        // Beyond stage 1, a pass with no match ends the combo.
        if (levelData.stage > 1 && !any) {
            combo = 0;
        }
        return any;
    }

    /**
     * Only the newest cell of a run is checked: a bomb there pays 100000 for three tiles, 200000
     * for four and 500000 for more.
     */
    public final void addMatchBonus(int row, int col, int count) {
        if (menu.cells[row][col].kind == 20) {
            bonusValue = count == 2 ? 100000 : count == 3 ? 200000 : 500000;
            bigBonus = true;
        }
    }

    public boolean isRevealed(int row, int col) {
        return false;
    }

    /**
     * Counts empty or flagged cells and their bounding box, bumps combo, and turns each flag into
     * a value above 10 that orders the clear animation; then it places the score popup and scores
     * the clear.
     */
    public final void markClearedTiles() {
        pendingPoints = 0;
        clearStep = 0;
        clearedCount = 0;
        int left = menu.cols;
        int right = 0;
        int top = menu.rows;
        int bottom = 0;
        for (int row = 0; row < menu.rows; row++) {
            for (int col = 0; col < menu.cols; col++) {
                if (menu.cells[row][col] == null || menu.flags[row][col] >= 1) {
                    clearedCount++;
                    if (left > col) {
                        left = col;
                    }
                    if (right < col) {
                        right = col;
                    }
                    if (top > row) {
                        top = row;
                    }
                    if (bottom < row) {
                        bottom = row;
                    }
                }
            }
        }
        // Nothing cleared breaks the combo.
        if (clearedCount == 0) {
            combo = 0;
            return;
        }
        combo++;
        minCol = left;
        maxCol = right;
        maxRow = bottom;
        boolean forward = resources.nextRandomMasked(1) == 0;
        // A single tile starts spriteSetIndex higher, at 20 with the default of 3.
        int step = 17;
        if (clearedCount == 1) {
            step = 17 + spriteSetIndex;
        }
        byte colMask = 0;
        byte rowMask = 0;
        byte colCount = 0;
        byte rowCount = 0;
        for (int row = top; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (menu.flags[row][col] == 1) {
                    colMask |= 1 << col;
                    rowMask |= 1 << row;
                    // On stage 4 and in demo mode, all flagged cells share one value, so the
                    // ordering below finds no flag still at 1 and changes nothing.
                    if (levelData.stage == 4 || demoMode) {
                        menu.flags[row][col] = (byte) step;
                    }
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            if ((colMask & 1 << i) != 0) {
                colCount++;
            }
            if ((rowMask & 1 << i) != 0) {
                rowCount++;
            }
        }
        // The clear runs along the direction with at least as many distinct lines, from a random
        // end. Each line's value is one lower than the previous, so 7 rows give 17 down to 11, all
        // above updateClearAnim's threshold of 10.
        boolean byRows = rowCount >= colCount;
        // order the clear animation row by row or column by column
        if (levelData.stage != 4 || demoMode || (actionMask & 1) != 0) {
            if (byRows) {
                if (forward) {
                    for (int row = top; row <= maxRow; row++, step--) {
                        for (int col = minCol; col <= maxCol; col++) {
                            if (menu.flags[row][col] == 1) {
                                menu.flags[row][col] = (byte) step;
                            }
                        }
                    }
                } else {
                    for (int row = maxRow; row >= top; row--, step--) {
                        for (int col = minCol; col <= maxCol; col++) {
                            if (menu.flags[row][col] == 1) {
                                menu.flags[row][col] = (byte) step;
                            }
                        }
                    }
                }
            } else if (forward) {
                for (int col = minCol; col <= maxCol; col++, step--) {
                    for (int row = top; row <= maxRow; row++) {
                        if (menu.flags[row][col] == 1) {
                            menu.flags[row][col] = (byte) step;
                        }
                    }
                }
            } else {
                for (int col = maxCol; col >= minCol; col--, step--) {
                    for (int row = top; row <= maxRow; row++) {
                        if (menu.flags[row][col] == 1) {
                            menu.flags[row][col] = (byte) step;
                        }
                    }
                }
            }
        }
        clearSoundPending = true;
        clearAnimating = true;
        // Centre of the cleared box: (span + cellPitch) / 2 past its first column, because >>
        // binds more loosely than + and -.
        scoreX = menu.columnX[minCol] + (menu.columnX[maxCol] - menu.columnX[minCol] + PuzzleBoard.cellPitch >> 1) - 1;
        scoreY = menu.rowY[top] + (menu.rowY[maxRow] - menu.rowY[top] + PuzzleBoard.cellPitch >> 1);
        // Small, demo and free clears do not raise the combo.
        if (clearedCount < 3 || demoMode || freeClear) {
            combo--;
        }
        computeScore();
    }

    /**
     * Exchanges two cells, snaps both to their grid positions, and moves bonusCol/bonusRow and
     * itemCol/itemRow with the tile they track. With animate, each tile gets an offset of
     * cellPitch - margin back toward where it came from, plus state 1.
     */
    public final void swapTiles(int row1, int col1, int row2, int col2, boolean animate) {
        int shift = PuzzleBoard.cellPitch - PuzzleBoard.margin;
        Sprite first = menu.cells[row1][col1];
        Sprite second = menu.cells[row2][col2];
        menu.cells[row1][col1] = second;
        menu.cells[row2][col2] = first;
        if (menu.cells[row1][col1] != null) {
            menu.cells[row1][col1].x = menu.columnX[col1];
            menu.cells[row1][col1].y = menu.rowY[row1];
            if (menu.cells[row1][col1].kind == 21) {
                bonusCol = col1;
                bonusRow = row1;
            }
            if (itemCol != -1 && menu.cells[row1][col1].kind > 21) {
                itemCol = col1;
                itemRow = row1;
            }
        }
        if (menu.cells[row2][col2] != null) {
            menu.cells[row2][col2].x = menu.columnX[col2];
            menu.cells[row2][col2].y = menu.rowY[row2];
            if (menu.cells[row2][col2].kind == 21) {
                bonusCol = col2;
                bonusRow = row2;
            }
            if (itemCol != -1 && menu.cells[row2][col2].kind > 21) {
                itemCol = col2;
                itemRow = row2;
            }
        }
        if (animate) {
            int dc = col1 - col2;
            int dr = row1 - row2;
            // Both cells must hold tiles when animate is true.
            menu.cells[row2][col2].dx = dc < 0 ? -shift : dc == 0 ? 0 : shift;
            menu.cells[row2][col2].dy = dr < 0 ? -shift : dr == 0 ? 0 : shift;
            menu.cells[row1][col1].dx = -dc < 0 ? -shift : -dc == 0 ? 0 : shift;
            menu.cells[row1][col1].dy = -dr < 0 ? -shift : -dr == 0 ? 0 : shift;
            Sprite moved = menu.cells[row1][col1];
            menu.cells[row2][col2].state = 1;
            moved.state = 1;
            // wrapping swaps slide the other way
            if (Math.abs(col1 - col2) > 1) {
                menu.cells[row1][col1].dx *= -1;
                menu.cells[row2][col2].dx *= -1;
            }
            if (Math.abs(row1 - row2) > 1) {
                menu.cells[row1][col1].dy *= -1;
                menu.cells[row2][col2].dy *= -1;
            }
        }
    }

    public final void swapAndAnimate(int row1, int col1, int row2, int col2) {
        swapTiles(row1, col1, row2, col2, true);
    }

    public void onSelectItem(int key) {}

    public void onReleaseItem(int key) {}

    /**
     * Draws flash frames 0 to 4 for the item from 6-value resource entries, then settles the item
     * tile's state and offsets.
     */
    public final void updateFlash() {
        if (flashFrame < 0) {
            return;
        }
        int base = flashFrame * 6 + 1892;
        drawSprite(menu.highlight, menu.columnX[itemCol] + GameCanvas.resourceData[base], menu.rowY[itemRow] + GameCanvas.resourceData[base + 1],
                GameCanvas.resourceData[base + 2], GameCanvas.resourceData[base + 3], GameCanvas.resourceData[base + 4], GameCanvas.resourceData[base + 5]);
        if (++flashFrame > 4) {
            menu.cells[itemRow][itemCol].state = 0;
            menu.cells[itemRow][itemCol].dx = 0;
            menu.cells[itemRow][itemCol].dy = 0;
            flashFrame = -1;
        }
    }

    /**
     * The select that turns placing mode on records the cursor cell; a select that turns it off
     * drops the selection.
     */
    public void onSelectKey() {
        if (lastKey == 4) {
            if (placingMode && selectedCol == -1) {
                selectedCol = menu.cursorX;
                selectedRow = menu.cursorY;
                selectionTicks = 0;
                resources.triggerEvent(18, false);
                return;
            }
            if (!placingMode) {
                resetMoveState();
            }
        }
    }

    public final void handleSelectionAction() {
        // Moving the cursor onto a type 28 item tile without pressing select flashes it, halves
        // the remaining time and vibrates.
        if (itemType == 28 && phase != 11 && lastKey != 4 && cursorOnMarkedTile()) {
            flashFrame = 0;
            menu.cells[itemRow][itemCol].state = 5;
            timeRemaining >>= 1;
            resources.vibrate(2, 300);
            resources.triggerEvent(2, false);
            return;
        }
        onSelectKey();
    }

    /**
     * Chooses what follows a finished animation: a saved item effect on resume, then in order the
     * big bonus, the full-time reward, another clear, the round-end payout, the no-moves screen or
     * idle. An item or bonus tile reached at step 10 fires instead.
     */
    public void decideNextAction() {
        // resume an item effect that was active when the stage was saved
        if (!introDone && !demoMode && (levelData.stageFlags[levelData.stage - 1] & 0x80) != 0) {
            // Bits 2, 4, 8 and 16 restart items 29, 32, 33 and 31 with their timers; the stage
            // flags are then cleared, so this runs once.
            if ((levelData.stageFlags[levelData.stage - 1] & 0x3e) != 0) {
                if ((levelData.stageFlags[levelData.stage - 1] & 2) != 0) {
                    actionTimerMs = 5000L;
                    timerBannerFrame = 1;
                    itemType = 29;
                    menu.highlight = loadImage("e9");
                } else if ((levelData.stageFlags[levelData.stage - 1] & 4) != 0) {
                    itemType = 32;
                    menu.highlight = loadNumberedImage("e", levelData.stage * 12);
                } else if ((levelData.stageFlags[levelData.stage - 1] & 8) != 0) {
                    if (levelData.stage == 1) {
                        stepLockEffect(0, 0);
                    }
                    actionTimerMs = 10000L;
                    timerBannerFrame = 1;
                    itemType = 33;
                } else if ((levelData.stageFlags[levelData.stage - 1] & 0x10) != 0) {
                    stepTimedEffect(0, 0);
                    actionTimerMs = 10000L;
                    timerBannerFrame = 1;
                    itemType = 31;
                }
                enterItemEffect();
                cascadePending = true;
            }
            levelData.stageFlags[levelData.stage - 1] &= 0;
            return;
        }
        if (bigBonus) {
            startBigBonus();
            return;
        }
        if (itemStep != 10 && bonusStep != 10) {
            if (allDone) {
                onTimeFull();
                return;
            }
            if (findMatches()) {
                startClear();
                return;
            }
            if (demoMode) {
                phase = 0;
                return;
            }
            if (dropCounter == 0) {
                enterTimeBonus();
                return;
            }
            if (hasNoMoves()) {
                enterNoMoves();
                return;
            }
            enterIdle();
            return;
        }
        triggerItem();
    }

    /**
     * Grants the bonus. Coins go to hearts, capped at 99999, with a floating number; an item adds
     * one, capped at 99, and starts a floatTimer animation of 10, 20 or 30.
     */
    public void applyBonusReward() {
        if (levelData.stage != 0) {
            byte stage = levelData.stage;
            if (rewardType > 100) {
                showFloatingValue(rewardType - 100);
                levelData.hearts = Math.min(99999, levelData.hearts + rewardType - 100);
            } else {
                floatTimer = 10 * (rewardType - 1);
                if (rewardType == 2) {
                    levelData.clocks[stage] = (byte) Math.min(99, levelData.clocks[stage] + 1);
                } else if (rewardType == 3) {
                    levelData.hints[stage] = (byte) Math.min(99, levelData.hints[stage] + 1);
                } else if (rewardType == 4) {
                    levelData.bombs[stage] = (byte) Math.min(99, levelData.bombs[stage] + 1);
                }
            }
        }
        resetBonus();
        // A reached item fires next; otherwise the bonus tile's clear starts.
        if (itemStep == 10) {
            triggerItem();
            return;
        }
        checkItemCell();
        startClear();
    }

    public void onSpecialStageMove() {}

    /**
     * After a swap animation, a match starts the clear and otherwise cancelMove runs. Stages 1 and
     * 5 hand the decision to onSpecialStageMove, and demo mode keeps swapping until pendingMoves
     * reaches 4.
     */
    public void onMoveFinished() {
        if (demoMode) {
            if (findMatches()) {
                onMatchFound();
                return;
            }
            if (4 - pendingMoves != 0) {
                enterMoving();
                return;
            }
        } else {
            if (levelData.stage == 1 || levelData.stage == 5) {
                onSpecialStageMove();
                return;
            }
            if (findMatches()) {
                onMatchFound();
                return;
            }
            cancelMove();
        }
    }

    /**
     * Parks the game at phase -1 with input state 25 for a modal, remembering both for
     * restoreState.
     */
    public final void saveState() {
        savedPhase = phase;
        previousState = pendingState;
        setPhase(-1, (byte) 25);
    }

    /**
     * Returns to the saved phase, restarts the second counter and lets the clock run again.
     */
    public final void restoreState() {
        setPhase(savedPhase, previousState);
        tickTimerMs = 0L;
        needsRedraw = true;
        canAct = true;
        clearHighlight();
        gameOverImage = null;
        collectGarbage();
    }

    /**
     * Grants a continue: one more of each item, up to 99, half the time bar, no queued action, a
     * settled board and idle play.
     */
    public void continueStage() {
        levelData.continues[levelData.stage - 1]++;
        timeRemaining = timeLimit >> 1;
        byte stage = levelData.stage;
        levelData.bombs[stage] = (byte) Math.min(99, levelData.bombs[stage] + 1);
        levelData.hints[stage] = (byte) Math.min(99, levelData.hints[stage] + 1);
        levelData.clocks[stage] = (byte) Math.min(99, levelData.clocks[stage] + 1);
        delayTimerMs = Long.MAX_VALUE;
        actionMask = 0;
        settleBoard();
        setPhase(0, (byte) 20);
        tickTimerMs = 0L;
        needsRedraw = true;
        canAct = true;
        clearHighlight();
        gameOverImage = null;
        collectGarbage();
    }

    /**
     * Order matters: images and candidate arrays must exist before startRound builds and checks
     * the board.
     */
    public final void initGame() {
        pendingState = 21;
        onLoadResources();
        loadImages();
        minCol = 0;
        maxCol = menu.cols - 1;
        maxRow = menu.rows - 1;
        startRound();
        introDone = true;
        shadowImage = loadImage("311");
        collectGarbage();
    }

    public final void resumeStage() {
        pendingState = 21;
        onLoadResources();
        loadImages();
        minCol = 0;
        maxCol = menu.cols - 1;
        maxRow = menu.rows - 1;
        restoreRound();
        // The shadow image for the stage 1 hint marker is kept only for rounds 0 to 2, matching
        // nextRound.
        if (roundLevel < 3) {
            shadowImage = loadImage("311");
        }
    }

    /**
     * Phase 5 keeps animFrame running, and the move key becomes pendingKey for onSelectItem.
     */
    public void enterMoving() {
        setPhase(5, (byte) 22);
        canAct = true;
        clearHighlight();
        pendingKey = lastKey;
        onSelectItem(pendingKey);
    }

    /**
     * Phase 3 waits for the board to settle, then either runs a queued slot action or returns to
     * idle.
     */
    public final void cancelMove() {
        setPhase(3, (byte) 24);
        canAct = true;
        onReleaseItem(pendingKey);
    }

    /**
     * A match lowers the item countdown; if item 32 reversed the controls, its effect jumps to the
     * ending step 90.
     */
    public void onMatchFound() {
        if (itemType < 20) {
            itemType--;
        }
        if (controlsReversed) {
            controlsReversed = false;
            itemStep = 90;
            needsRedraw = false;
        }
        startClear();
    }

    /**
     * Changes phase and input state together. animFrame restarts except for phase 5, and canAct
     * and busy are cleared, so the new phase waits for the next drawn frame.
     */
    public static final void setPhase(int newPhase, byte state) {
        phase = newPhase;
        pendingState = state;
        if (phase != 5) {
            animFrame = 0;
        }
        canAct = false;
        busy = false;
    }

    public void startClear() {
        setPhase(1, (byte) 22);
        markClearedTiles();
        scoreTimer = 0;
        resetMoveState();
        // Starting a clear also re-arms the hint timer.
        hintTimerMs = game.hintDelay;
    }

    /**
     * Adds play time and score to levelData, then starts the next round or, past maxRounds, the
     * all-cleared state; finishing stage 0 sets bit 0x8000 of tipsShown. bestRound keeps the
     * highest round reached, counted from 1.
     */
    public final void nextRound() {
        pendingState = 21;
        menu.clearCells();
        roundLevel++;
        levelData.playSeconds[levelData.stage] += (int) (playTimeMs / 1000L);
        levelData.savedScore[levelData.stage] = score;
        if (roundLevel > 2) {
            shadowImage = null;
        }
        if (roundLevel > maxRounds) {
            if (levelData.stage == 0) {
                levelData.tipsShown |= 0x8000;
            }
            allRoundsCleared();
        } else {
            startRound();
        }
        if (levelData.bestRound[levelData.stage] < roundLevel + 1) {
            levelData.bestRound[levelData.stage] = (byte) (roundLevel + 1);
        }
        collectGarbage();
    }

    /**
     * All tiles get state 3 for the opening animation, and phase -4 waits until it ends.
     */
    public final void enterStartTransition() {
        startSoundPlayed = false;
        setPhase(-4, (byte) 21);
        for (int row = 0; row < menu.rows; row++) {
            for (int col = 0; col < menu.cols; col++) {
                menu.cells[row][col].state = 3;
            }
        }
        effectImages[3] = null;
        collectGarbage();
    }

    /**
     * Entered when dropCounter reaches 0; phase 6 then pays the remaining time into the score.
     */
    public final void enterTimeBonus() {
        setPhase(6, (byte) 21);
        needsRedraw = false;
        onTimeBonusStart();
    }

    public void onRoundStart() {}

    public void onTimeBonusStart() {}

    public final void enterNoMoves() {
        setPhase(9, (byte) 22);
        if (effectImages[8] == null) {
            effectImages[8] = loadImage("88");
        }
    }

    public final void showToast(int id) {
        toastVisible = true;
        toastId = (byte) id;
        animFrame = 0;
        resources.triggerEvent(12, false);
    }

    /**
     * Cancels a swap, switches to the exit phase, and saves the stage so onEnter can resume it.
     */
    public final void exitToMenu() {
        if (pendingMoves > 0) {
            cancelMove();
        }
        setPhase(-3, (byte) 20);
        saveProgress();
        if (exitImage == null) {
            exitImage = loadImage("78");
        }
        resources.triggerEvent(48, false);
        saveSettings();
    }

    /**
     * Runs when time is up or no move is left. Unless stage flag bit 0 is set, the last found move
     * is highlighted; phase 4 draws the game-over image until a key opens the result dialog.
     */
    public final void endRound() {
        if (phase == 14) {
            openResultDialog();
        } else {
            if ((levelData.stageFlags[levelData.stage - 1] & 1) == 0) {
                levelData.stageFlags[levelData.stage - 1] &= 0xfe;
                highlightCandidates();
            }
            if (gameOverImage == null) {
                gameOverImage = loadImage("89");
            }
        }
        if (levelData.stage != 0) {
            resources.triggerEvent(14, false);
        }
        needsRedraw = false;
        setPhase(4, (byte) 25);
    }

    /**
     * After three continues, or once all rounds are cleared, the dialog defaults to item 79;
     * otherwise it preselects 13, and sequence 3 handles the choice.
     */
    public final void openResultDialog() {
        levelData.savedScore[levelData.stage] = score;
        sequence = 3;
        dialog = new SocialScreen(this, 7);
        dialog.setDialog(false, 0);
        dialog.menuId = levelData.stage;
        dialog.currentOption = 0;
        if (phase == 14) {
            dialog.defaultItem = 79;
            dialog.selectedItem = 79;
        } else if (levelData.continues[levelData.stage - 1] >= 3) {
            dialog.defaultItem = 79;
            dialog.selectedItem = 79;
        } else {
            dialog.selectedItem = 13;
            dialog.defaultItem = 9;
            dialog.currentOption = dialog.selectedItem;
        }
        dialog.poundItem = 42;
        dialog.starItem = 43;
        pushScreen(dialog);
        phase = 15;
    }

    /**
     * Inserts the stage's last saved score into its three best with one swapping pass, enough
     * because the list is already sorted: 500 into 900, 400, 100 gives 900, 500, 400. Row 0 is
     * then rebuilt as the sums over the six stages, and the saved score is cleared.
     */
    public final void updateHighScores() {
        int[] scores = new int[4];
        for (int i = 1; i < 4; i++) {
            scores[i] = levelData.highScores[levelData.stage + 1][i - 1];
        }
        scores[0] = levelData.savedScore[levelData.stage];
        for (int i = 0; i < 3; i++) {
            if (scores[i] < scores[i + 1]) {
                int tmp = scores[i + 1];
                scores[i + 1] = scores[i];
                scores[i] = tmp;
            }
        }
        for (int i = 0; i < 3; i++) {
            levelData.highScores[levelData.stage + 1][i] = scores[i];
        }
        for (int i = 0; i < 3; i++) {
            levelData.highScores[0][i] = 0;
        }
        // row 0 holds the totals over all stages
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                levelData.highScores[0][i] += levelData.highScores[j + 1][i];
            }
        }
        levelData.savedScore[levelData.stage] = 0;
    }

    public final void allRoundsCleared() {
        setPhase(14, (byte) 25);
        // nextRound pushed roundLevel one past maxRounds; this brings it back to the last round.
        roundLevel--;
        randomizeItemType();
        itemStep = 0;
        actionTimerMs = Long.MAX_VALUE;
        resources.triggerEvent(47, false);
    }

    /**
     * Outside stage 0, option 1 of the stage decides whether the phase 8 banner shows before the
     * reward.
     */
    public final void onTimeFull() {
        resources.triggerEvent(43, false);
        if (levelData.stage != 0 && levelData.options[levelData.stage - 1][1] != 1) {
            awardBonusTime();
        } else {
            setPhase(8, (byte) 22);
        }
        actionDone = false;
        allDone = false;
    }

    /**
     * Refills the time bar to half, adds 500 points per round number plus coins from
     * nextRandomInRange(1, 4), and starts the popup partway through. If the reward panel is
     * waiting, it continues in phase 12.
     */
    public final void awardBonusTime() {
        timeRemaining = timeLimit >> 1;
        score += (roundLevel + 1) * 500;
        int coins = resources.nextRandomInRange(1, 4);
        showFloatingValue(coins);
        levelData.hearts = Math.min(99999, levelData.hearts + coins);
        scoreTimer = spriteSetIndex;
        if (actionReady) {
            phase = 12;
            return;
        }
        resumeInput();
    }

    /**
     * Phase 7 shows the banner until actionDone is set, then collectReward adds bonusValue.
     */
    public final void startBigBonus() {
        resources.triggerEvent(50, false);
        rewardImage = loadImage("56");
        setPhase(7, (byte) 22);
        canAct = false;
        actionDone = false;
        bigBonus = false;
    }

    public final void collectReward() {
        score += bonusValue;
        rewardImage = null;
        if (actionReady) {
            phase = 12;
            return;
        }
        resumeInput();
    }

    /**
     * Input state 22 applies only if play was live; phase 2 then decides what comes next.
     */
    public final void resumeInput() {
        if (canAct) {
            pendingState = 22;
        }
        setPhase(2, pendingState);
    }

    public void enterIdle() {
        setPhase(0, (byte) 20);
        canAct = true;
    }

    public final void startSlotAction(int slot) {
        setPhase(10, pendingState);
        actionMask |= 1 << slot;
        canAct = true;
    }

    /**
     * Returns the lowest set bit of actionMask, running the bomb pattern or the time reset first.
     * It loops until it finds a bit, so one must be set, and freeClear marks the clear that
     * follows.
     */
    public final int chooseSlot() {
        int slot = 0;
        while (true) {
            if ((actionMask & 1 << slot) != 0) {
                switch (slot) {
                    case 0:
                        applyBombPattern();
                        break;
                    case 1:
                        resetTime();
                        break;
                    default:
                        break;
                }
                freeClear = true;
                return slot;
            }
            slot++;
        }
    }

    /**
     * Reads 7 row masks for the current pattern from resource data; each set bit flags that cell
     * to clear at once, so a row value with bits 0 and 6 set flags columns 0 and 6. Patterns cycle
     * from 0 to 19.
     */
    public final void applyBombPattern() {
        int base = patternIndex * 7 + 135;
        pendingPoints = 0;
        clearStep = 0;
        clearedCount = 0;
        for (int row = 0; row < menu.rows; row++) {
            for (int col = 0; col < menu.cols; col++) {
                int bit = (GameCanvas.resourceData[base + row] & 1 << col) >> col;
                menu.flags[row][col] = (byte) (bit == 1 ? 17 + spriteSetIndex : 0);
                clearedCount += bit;
            }
        }
        if (++patternIndex > 19) {
            patternIndex = 0;
        }
    }

    public final void resetTime() {
        timeRemaining = timeLimit >> 1;
    }

    /**
     * Phase 11 plays the marker on the bonus tile if it was reached, otherwise on the item tile,
     * with the item's sound from sfxTable.
     */
    public final void triggerItem() {
        setPhase(11, (byte) 22);
        if (bonusStep == 10) {
            menu.cells[bonusRow][bonusCol].state = 5;
            resources.triggerEvent(0, false);
            return;
        }
        menu.cells[itemRow][itemCol].state = 5;
        actionTimerMs = Long.MAX_VALUE;
        resources.triggerEvent(sfxTable[itemType - 23], false);
    }

    public final void loadItemImage() {
        // Bits 0 to 3 of flags enable the image for items 30 to 33.
        if ((flags & 1 << itemType - 30) != 0) {
            int id = itemType - 20;
            itemImage = loadNumberedImage("e", itemImageIndex(id * levelData.stage));
        }
    }

    public int itemImageIndex(int id) {
        return 0;
    }

    /**
     * Starts the item effect at step 30 for updateItemEffect; every item except 29 makes the next
     * clear free.
     */
    public final void enterItemEffect() {
        setPhase(12, (byte) 22);
        canAct = true;
        if (itemType >= 30) {
            loadItemImage();
        }
        itemStep = 30;
        if (itemType != 29) {
            freeClear = true;
        }
    }

    /**
     * Starts the reward panel at bonusStep 30 for updateReward.
     */
    public final void enterRewardAward() {
        setPhase(13, (byte) 22);
        freeClear = true;
        bonusStep = 30;
        resources.triggerEvent(5, false);
    }

    public void onFrameStart(boolean active) {}

    /**
     * Draws the panel and, for floatTimer 0 to 9, a number rising from 13 pixels above y beside a
     * glyph from row 0 when hudValue is positive, else row 10. It advances on every other
     * animFrame and hides once it passes 6.
     */
    public final void drawScore(int x, int y, int anchor) {
        drawPanel(x, y, anchor);
        if (floatTimer > -1 && floatTimer < 10) {
            int glyphY;
            if (hudValue > 0) {
                glyphY = 0;
            } else {
                glyphY = 10;
            }
            fillRegion(0, glyphY, 8, 10);
            int rise = -floatTimer - 13;
            int width = blitSimple(digitImage, hudValue, x, y + rise, 0, 1);
            drawSprite(digitImage, x - width - 9, y + rise, 80, glyphY, 8, 10);
            if ((animFrame & 1) == 0 && ++floatTimer > 6) {
                floatTimer = -1;
                hudValue = 0;
            }
        }
    }

    public void drawCursor() {
        drawScore(screenWidth - 5, screenHeight - 15, 0);
    }

    /**
     * Draws rows from bottom to top inside the board clip, noting whether any cell still animates,
     * then advances the clear animation and sets busy once every cell is still.
     */
    public final void drawBoard(boolean active) {
        if (!active) {
            return;
        }
        boolean animating = false;
        bufferGraphics.setClip(menu.originX, menu.originY, menu.boardWidth, menu.boardHeight);
        for (int row = menu.rows - 1; row >= 0; row--) {
            for (int col = 0; col < menu.cols; col++) {
                if (menu.cells[row][col] != null) {
                    // While item 29 hides the board, only the cells isRevealed accepts are shown.
                    if (itemType == 29 && itemStep == 61) {
                        if (isRevealed(row, col)) {
                            menu.cells[row][col].hidden = false;
                        } else {
                            menu.cells[row][col].hidden = true;
                        }
                    }
                    animating |= menu.cells[row][col].draw(bufferGraphics);
                }
            }
        }
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (clearAnimating) {
            updateClearAnim();
        }
        busy = !animating;
    }

    /**
     * Each shake frame moves the board in the last direction on odd frames only: 7 frames give
     * offsets of 6, 0, 2, 0, 1, 0 and 0 pixels.
     */
    public final void applyShake(boolean active) {
        if (needsRedraw && active) {
            if (phase == 4) {
                selectionTicks = 0;
            }
            if (shakeFrames > 0) {
                int half = shakeFrames >> 1;
                int amount = half > 2 ? half + 3 : half;
                if (lastKey == 0) {
                    shakeOffsetX = 0;
                    shakeOffsetY = (shakeFrames & 1) == 1 ? -amount : 0;
                } else if (lastKey == 1) {
                    shakeOffsetX = 0;
                    shakeOffsetY = (shakeFrames & 1) == 1 ? amount : 0;
                } else if (lastKey == 2) {
                    shakeOffsetX = (shakeFrames & 1) == 1 ? -amount : 0;
                    shakeOffsetY = 0;
                } else if (lastKey == 3) {
                    shakeOffsetX = (shakeFrames & 1) == 1 ? amount : 0;
                    shakeOffsetY = 0;
                }
                shakeFrames--;
            }
            onShakeEnd();
        }
    }

    public void onShakeEnd() {}

    /**
     * Runs the bomb's three-second countdown: delay 2900 gives count 0, 1500 gives 1, and 500 or
     * just below 0 gives 2. The first frame of each count plays a sound, draws the large digit and
     * sets bit count + 3 of actionMask; later frames draw the small digit during the first 450 ms
     * of each second.
     */
    public final void drawCountdown() {
        if ((actionMask & 1) != 0) {
            delayTimerMs -= game.frameDuration;
            int seconds = (int) (delayTimerMs / 1000L);
            int millis = (int) (delayTimerMs - 1000 * seconds);
            int count = 2 - seconds;
            if (count > 2) {
                return;
            }
            boolean firstFrame = (actionMask & 1 << count + 3) == 0;
            count += 15;
            if (firstFrame) {
                resources.triggerEvent(11, false);
                drawSprite(alertImages[1], menu.boardCenterX - (GameCanvas.resourceData[count + 3] >> 1), menu.boardCenterY - 34,
                        GameCanvas.resourceData[count], 0, GameCanvas.resourceData[count + 3], 67);
                actionMask |= 1 << count - 12;
                return;
            }
            if (millis >= 550) {
                drawSprite(alertImages[0], menu.boardCenterX - (GameCanvas.resourceData[count + 9] >> 1), menu.boardCenterY - 24,
                        GameCanvas.resourceData[count + 6], 0, GameCanvas.resourceData[count + 9], 47);
            }
        }
    }

    public void drawStartBanner() {
        // Phase -5 banner showing the round number and, in hard mode, an extra icon; its sound
        // plays once.
        if (phase == -5) {
            if (!startSoundPlayed) {
                resources.triggerEvent(46, false);
                startSoundPlayed = true;
            }
            fillRegion(48, 0, 15, 20);
            drawSprite(effectImages[3], menu.boardCenterX - 37, menu.boardCenterY - 10, 0, 0, 48, 25);
            blitRegion(effectImages[3], roundLevel + 1, menu.boardCenterX + 30, menu.boardCenterY - 7, 1, 0, 0, 0, 0, 0);
            if (hardMode) {
                if (hardModeIcon == null) {
                    hardModeIcon = loadImage("25");
                }
                drawImageAt(hardModeIcon, menu.boardCenterX - 14, menu.boardCenterY - 29);
            }
        }
    }

    public final void drawGameOver(boolean active) {
        // Blinks: visible for two frames out of every four.
        if (active && phase == 4 && (animFrame >> 1 & 1) == 0) {
            if (gameOverImage == null) {
                gameOverImage = loadImage("89");
            }
            drawSprite(gameOverImage, menu.boardCenterX - 68, menu.boardCenterY - 42, 0, 0, 68, 99);
            drawSprite(gameOverImage, menu.boardCenterX, menu.boardCenterY - 56, 68, 0, 68, 99);
        }
    }

    public final void drawSparkle(boolean active) {
        // Sparkle over cell (3,3) once all rounds are cleared.
        if (phase == 14) {
            if (sparkleAnim == null) {
                sparkleAnim = new SpriteAnimation(effectImages[14], sparkleOffsets, 5, 3, true);
            }
            sparkleAnim.draw(menu.columnX[3] - 10, menu.rowY[3] + 3);
        }
    }

    public final void drawBoardOverlay(boolean active) {
        if (active) {
            onBonusHintShown();
        }
    }

    public void onBonusHintShown() {}

    public final void drawForeground(boolean active) {
        if (active) {
            onUpdateHook();
        }
    }

    public void onUpdateHook() {}

    public final void drawStageDecor(boolean active) {
        if (roundLevel < 14) {
            onFrameDraw(active);
        }
    }

    public void onFrameDraw(boolean active) {}

    public void onLateUpdate() {}

    public final void drawHudLayers() {
        onDrawFinish();
        onSpecialTrigger();
    }

    public void onDrawFinish() {}

    public void onSpecialTrigger() {}

    /**
     * Draws an item animation frame chosen through resource indices by itemStep, and cycles
     * itemStep from 61 to 68.
     */
    public final void drawCountdown(int x, int y) {
        int base = itemStep - 60 + 2249;
        drawSprite(menu.highlight, x - (GameCanvas.resourceData[GameCanvas.resourceData[base + 14] + 2256] >> 1) - 17, y,
                GameCanvas.resourceData[GameCanvas.resourceData[base + 14] + 2249] + 116, 0,
                GameCanvas.resourceData[GameCanvas.resourceData[base + 14] + 2256], 16);
        if (++itemStep > 68) {
            itemStep = 61;
        }
    }

    public final void drawTimeBonus() {
        // Phase 8 banner showing the same (roundLevel + 1) * 500 that awardBonusTime pays.
        if (phase != 8) {
            return;
        }
        pendingState = 22;
        if (burstAnim == null) {
            burstAnim = new SpriteAnimation(bannerImages[0], burstOffsets, 3, 3, true);
        }
        burstAnim.draw(menu.boardCenterX - 40, menu.boardCenterY - 26);
        drawScorePanel((roundLevel + 1) * 500, 105);
        if (animFrame > 15) {
            actionDone = true;
        }
    }

    public final void drawBigBonus() {
        if (phase != 7) {
            return;
        }
        pendingState = 22;
        int sourceX = 0;
        for (int i = 0; i < barSegmentWidths.length; i++) {
            // The source row switches with each toggle frame, making the banner flicker.
            drawSprite(rewardImage, menu.boardCenterX - 45 + sourceX + 3 * i, menu.boardCenterY - 24, sourceX, game.frameToggle ? 27 : 0,
                    barSegmentWidths[i], 27);
            sourceX += barSegmentWidths[i];
        }
        drawScorePanel(bonusValue, 123);
        if (animFrame > 15) {
            actionDone = true;
        }
    }

    /**
     * Three offset 3-pixel bars under a 22-pixel box, with the value and an icon centred on the
     * board.
     */
    public final void drawScorePanel(int value, int width) {
        int half = width >> 1;
        fillColorRect(menu.boardCenterX - half, menu.boardCenterY + 4 + 25 - 3, width, 3, 9577643);
        fillColorRect(menu.boardCenterX - half, menu.boardCenterY + 4 + 25 - 4, width, 3, 11946411);
        fillColorRect(menu.boardCenterX - half, menu.boardCenterY + 4 + 25 - 5, width, 3, 14371243);
        fillColorRect(menu.boardCenterX - half, menu.boardCenterY + 4, width, 22, 14380459);
        fillRegion(17, 0, 13, 18);
        int numberWidth = blitRegionSimple(bannerImages[1], value, menu.boardCenterX + 13, menu.boardCenterY + 6, 1, 2, 0, 0, 2);
        drawSprite(bannerImages[1], menu.boardCenterX - 13 - (numberWidth >> 1), menu.boardCenterY + 7, 0, 1, 17, 17);
    }

    public final void drawNoMoves() {
        if (phase == 9) {
            // Sound on frame 3; the banner stops moving at frame 4.
            if (animFrame == 3) {
                resources.triggerEvent(13, false);
            }
            int frame = animFrame > 4 ? 4 : animFrame;
            drawSprite(effectImages[8], menu.boardCenterX - 58, GameCanvas.resourceData[frame + 2272] + 17, 0, 0, 114, 46);
        }
    }

    public final void drawToast() {
        // Toasts 0 to 2 and 3 to 5 share two texts, and toasts 6 and 7 have their own; the toast
        // hides after 6 frames.
        if (toastVisible) {
            drawFrameBox(2);
            if (toastId <= 5) {
                String text = toastId < 3 ? "\u7ecf\u5e38\u68c0\u67e5\u7269\u54c1\uff01"
                        : "\u6ca1\u6709\u7269\u54c1\u8fd8\u2026\uff01";
                drawWhiteText(text, screenWidth - font.stringWidth(text) >> 1, screenHeight - textHeight >> 1);
            } else if (toastId == 6) {
                drawWhiteText("\u8fd8\u4e0d\u80fd\u4f7f\u7528\uff01",
                        screenWidth - font.stringWidth("\u8fd8\u4e0d\u80fd\u4f7f\u7528\uff01") >> 1, screenHeight - textHeight >> 1);
            } else if (toastId == 7) {
                drawWhiteText("\u53ea\u526910\u4e2a\u5b50\u5f39\uff01\uff01",
                        screenWidth - font.stringWidth("\u53ea\u526910\u4e2a\u5b50\u5f39\uff01\uff01") >> 1,
                        screenHeight - textHeight >> 1);
            }
            if (animFrame > 6) {
                toastVisible = false;
            }
        }
    }

    /**
     * Frame 170 pixels wide, centred, (lines + 2) text lines high: 2 lines with textHeight 16 give
     * 64 pixels. Returns its top edge.
     */
    public final int drawFrameBox(int lines) {
        int height = (lines + 2) * textHeight;
        int left = screenWidth - 170 >> 1;
        int top = screenHeight - height >> 1;
        bufferGraphics.setColor(12904447);
        bufferGraphics.drawLine(left + 2, top, left + 170 - 3, top);
        bufferGraphics.drawLine(left + 2, top + height - 1, left + 170 - 3, top + height - 1);
        bufferGraphics.drawLine(left + 1, top + 1, left + 1, top + height - 2);
        bufferGraphics.drawLine(left + 170 - 2, top + 1, left + 170 - 2, top + height - 2);
        bufferGraphics.drawLine(left, top + 2, left, top + height - 3);
        bufferGraphics.drawLine(left + 170 - 1, top + 2, left + 170 - 1, top + height - 3);
        bufferGraphics.setColor(12703);
        bufferGraphics.fillRect(left + 2, top + 1, 166, height - 2);
        bufferGraphics.drawLine(left + 1, top + 2, left + 1, top + height - 3);
        bufferGraphics.drawLine(left + 170 - 2, top + 2, left + 170 - 2, top + height - 3);
        bufferGraphics.setColor(348671);
        bufferGraphics.drawLine(left + 3, top + 2, left + 170 - 3, top + 2);
        bufferGraphics.drawLine(left + 15, top + height - 3, left + 170 - 15, top + height - 3);
        bufferGraphics.drawLine(left + 2, top + 3, left + 2, top + height - 15);
        bufferGraphics.drawLine(left + 170 - 3, top + 3, left + 170 - 3, top + height - 15);
        drawSprite(effectImages[7], left + 2, top + height - 13, 0, 0, 12, 11);
        drawSprite(effectImages[7], left + 170 - 14, top + height - 13, 11, 0, 12, 11);
        return top;
    }

    /**
     * For each cell with a clear-order flag, step is flag - 17. In play, steps at or above
     * spriteSetIndex go to onTileAction and lower ones glow; the clear sound plays once at step
     * spriteSetIndex - 1, as event 24 plus the stage (25 for stage 0). Demo cells blink instead.
     */
    public final void updateClearAnim() {
        boolean animating = false;
        boolean anyMarked = false;
        for (int row = 0; row < menu.rows; row++) {
            for (int col = 0; col < menu.cols; col++) {
                if (menu.flags[row][col] > 10) {
                    int step = menu.flags[row][col] - 17;
                    if (demoMode) {
                        if (step < spriteSetIndex) {
                            menu.cells[row][col].finished = game.frameToggle;
                        } else if (menu.cells[row][col] != null) {
                            menu.cells[row][col].finished = false;
                        }
                    } else {
                        if (step >= spriteSetIndex) {
                            onTileAction(col, row, step - spriteSetIndex);
                        } else if (menu.cells[row][col] != null) {
                            setTileGlow(row, col);
                        }
                        if (clearSoundPending && step == spriteSetIndex - 1) {
                            clearSoundPending = false;
                            resources.triggerEvent((levelData.stage == 0 ? (byte) 1 : levelData.stage) + 24, false);
                        }
                    }
                    animating |= animateClearedTile(step, row, col);
                    anyMarked = true;
                }
            }
        }
        // cascadePending means every flagged tile has finished; clearAnimating stays on while any
        // flag remains.
        cascadePending = !animating;
        clearAnimating = anyMarked;
    }

    public boolean animateClearedTile(int step, int row, int col) {
        return false;
    }

    public void onTileAction(int col, int row, int step) {}

    public final void setTileGlow(int row, int col) {
        menu.cells[row][col].flashColor = tileGlowColors[patternVariant];
    }

    public boolean floatFinished() {
        return true;
    }

    /**
     * Item 28 blinks its highlight and is done once itemStep passes 15. Other markers play step -
     * 10 as a frame: 0 to 2 are two rings sized from resource data, 3 is a filled circle, 4 onward
     * are sprites, and frame 6, the seventh frame from step 10, ends it.
     */
    public final boolean drawMarkerAt(int x, int y, int step) {
        boolean done = false;
        if (y <= menu.rowY[6] && bonusStep < 10 && itemType == 28) {
            if (bonusStep == 0) {
                if (game.frameToggle) {
                    drawSprite(menu.highlight, x + 1, y, 25, 0, 27, 29);
                }
                if (itemStep > 15) {
                    done = true;
                }
            }
        } else {
            int frame = step - 10;
            int base = (frame << 1) + 2184;
            if (frame < 3) {
                bufferGraphics.setColor(56319);
                bufferGraphics.drawArc(x - GameCanvas.resourceData[base], y - GameCanvas.resourceData[base], GameCanvas.resourceData[base + 1], GameCanvas.resourceData[base + 1], 0, 360);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawArc(x - GameCanvas.resourceData[base] + 1, y - GameCanvas.resourceData[base] + 1, GameCanvas.resourceData[base + 1] - 2,
                        GameCanvas.resourceData[base + 1] - 2, 0, 360);
            } else if (frame == 3) {
                bufferGraphics.setColor(56319);
                bufferGraphics.fillArc(x + 6, y + 6, 17, 17, 0, 360);
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillArc(x + 7, y + 7, 15, 15, 0, 360);
            } else {
                int entry = 2190 + (frame - 4) * 5;
                drawSprite(menu.marker, x - GameCanvas.resourceData[entry], y - GameCanvas.resourceData[entry + 1], GameCanvas.resourceData[entry + 2] + 105, 0,
                        GameCanvas.resourceData[entry + 3] + 100, GameCanvas.resourceData[entry + 4]);
                done = frame >= 6;
            }
        }
        return done;
    }

    /**
     * Frames 1 to 4 slide the banner in, 4 holds, and 5 to 7 move it up out. The digits show
     * actionTimerMs as seconds and hundredths, so 4370 ms reads 4 and 37.
     */
    public final void drawTimerBanner() {
        if (timerBannerFrame > 0) {
            int y;
            if (timerBannerFrame >= 5) {
                y = -(effectImages[5].getHeight() >> GameCanvas.resourceData[timerBannerFrame + 2276]);
            } else {
                y = GameCanvas.resourceData[timerBannerFrame + 2276];
            }
            // Frame 4 holds until updateTimers sets 5.
            if (timerBannerFrame != 4 && ++timerBannerFrame > 7) {
                timerBannerFrame = 0;
            }
            bufferGraphics.drawImage(effectImages[5], centerX, y, 17);
            int hundredths;
            int seconds;
            if (actionTimerMs == Long.MAX_VALUE) {
                hundredths = 0;
                seconds = 0;
            } else {
                seconds = (int) (actionTimerMs / 1000L);
                hundredths = (int) ((actionTimerMs - seconds * 1000) / 10L);
            }
            fillRegion(0, 0, 8, 12);
            blitRegion(effectImages[6], seconds, centerX - 2, y + 11, 0, 2, 0, 0, 0, 2);
            blitRegion(effectImages[6], hundredths, centerX + 22, y + 11, 0, 2, 0, 0, 0, 2);
        }
    }

    public final void updateReward(boolean active) {
        if (active) {
            // The reward panel runs while bonusStep is 30 or more, and actionReady becomes its
            // finished flag.
            if (bonusStep < 30) {
                return;
            }
            actionReady = drawRewardPanel(bonusStep - 30);
        }
    }

    /**
     * Drives the item through its stages each active frame: 30 to 59 start, 60 to 89 active, 90 to
     * 119 end, 120 cleanup. Several stages can run in one call, because a branch may move itemStep
     * into the next range.
     */
    public final void updateItemEffect(boolean active) {
        if (active && itemStep >= 30) {
            if (itemStep >= 30 && itemStep < 60) {
                switch (itemType) {
                    case 24:
                    case 25:
                    case 26:
                        // Items 24 to 26 flag the item's row (except 25), its column (except 24),
                        // or both, each cell one lower per step away, so the clear spreads outward
                        // from 17.
                        menu.flags[itemRow][itemCol] = 17;
                        if (itemType != 25) {
                            for (int i = 1; i < menu.cols; i++) {
                                if (itemCol + i < menu.cols) {
                                    menu.flags[itemRow][itemCol + i] = (byte) (17 - i);
                                }
                                if (itemCol - i >= 0) {
                                    menu.flags[itemRow][itemCol - i] = (byte) (17 - i);
                                }
                            }
                        }
                        if (itemType != 24) {
                            for (int i = 1; i < menu.rows; i++) {
                                if (itemRow + i < menu.cols) {
                                    menu.flags[itemRow + i][itemCol] = (byte) (17 - i);
                                }
                                if (itemRow - i >= 0) {
                                    menu.flags[itemRow - i][itemCol] = (byte) (17 - i);
                                }
                            }
                        }
                        itemStep = 60;
                        break;
                    case 27:
                        itemStep = 60;
                        actionTimerMs = 20000L;
                        resources.triggerEvent(3, false);
                        break;
                    case 29: {
                        if (itemStep == 30) {
                            timerBannerFrame = 1;
                            resources.triggerEvent(4, false);
                        }
                        actionTimerMs = 10000L;
                        needsRedraw = false;
                        boolean waveDone = false;
                        // reach grows by one per frame. Cells with row + col up to reach are
                        // covered, and drawWaveCell gets reach - (row + col), drawing the three
                        // front diagonals; on a 7x7 board the far corner's third frame comes at
                        // reach 14, which ends the wave.
                        int reach = itemStep - 30;
                        int diagonal = reach;
                        int col = 0;
                        int row;
                        // diagonal wave across the board
                        for (row = 0; row <= reach; row++) {
                            if (row < menu.rows) {
                                for (col = 0; col <= reach - row; col++) {
                                    if (col < menu.cols) {
                                        int cellRow;
                                        if (flipDirection == 1) {
                                            cellRow = menu.rows - 1 - row;
                                        } else {
                                            cellRow = row;
                                        }
                                        waveDone = drawWaveCell(col, cellRow, diagonal - col);
                                        if (menu.cells[cellRow][col] != null) {
                                            menu.cells[cellRow][col].hidden = true;
                                        }
                                    }
                                }
                            }
                            diagonal--;
                        }
                        itemStep++;
                        if (row >= menu.rows && col >= menu.cols && waveDone) {
                            itemStep = 60;
                            needsRedraw = true;
                        }
                        break;
                    }
                    case 30:
                        if (stepFlashEffect(itemStep - 30, 0)) {
                            itemStep = 60;
                        }
                        break;
                    case 31:
                        if (itemStep == 30) {
                            timerBannerFrame = 1;
                        }
                        actionTimerMs = 10000L;
                        if (stepTimedEffect(itemStep - 30, 0)) {
                            itemStep = 60;
                        }
                        break;
                    case 32:
                        // Controls stay reversed, and input is blocked until the start animation
                        // completes.
                        controlsReversed = true;
                        pendingState = 21;
                        if (stepReverseEffect(itemStep - 30, 0)) {
                            itemStep = 60;
                            needsRedraw = true;
                        }
                        break;
                    case 33:
                        if (itemStep == 30) {
                            timerBannerFrame = 1;
                        }
                        actionTimerMs = 5000L;
                        if (stepLockEffect(itemStep - 30, 0)) {
                            itemStep = 60;
                        }
                        break;
                    default:
                        itemStep = 60;
                        break;
                }
            }
            if (itemStep >= 60 && itemStep < 90) {
                // On entering the active stage, the item tile is flagged for clearing unless it is
                // item 29, with flag 18 for item 30 on stage 1; actionReady lets phase 12 start
                // that clear.
                if (itemStep == 60) {
                    if (itemCol != -1 && itemRow != -1) {
                        if (menu.cells[itemRow][itemCol] != null && itemType != 29 && menu.flags[itemRow][itemCol] == 0) {
                            menu.flags[itemRow][itemCol] = 1;
                        }
                        if (menu.cells[itemRow][itemCol] != null && levelData.stage == 1 && itemType == 30) {
                            menu.flags[itemRow][itemCol] = 18;
                        }
                    }
                    actionReady = true;
                }
                switch (itemType) {
                    case 27:
                        boostPending = true;
                        break;
                    case 29:
                        itemStep = 61;
                        break;
                    case 30:
                        itemStep = 90;
                        break;
                    case 31:
                        stepTimedEffect(itemStep - 60, 1);
                        break;
                    case 32:
                        itemStep = 61;
                        break;
                    case 33:
                        stepLockEffect(itemStep - 60, 1);
                        break;
                    default:
                        itemStep = 120;
                        break;
                }
            }
            if (itemStep >= 90) {
                switch (itemType) {
                    case 29: {
                        boolean waveDone = false;
                        int reach = itemStep - 90;
                        int diagonal = reach;
                        int col = 0;
                        int row;
                        for (row = 0; row <= reach; row++) {
                            if (row < menu.rows) {
                                for (col = 0; col <= reach - row; col++) {
                                    if (col < menu.cols) {
                                        int cellRow;
                                        if (flipDirection == 1) {
                                            cellRow = menu.rows - 1 - row;
                                        } else {
                                            cellRow = row;
                                        }
                                        waveDone = drawWaveCell(col, cellRow, diagonal - col);
                                        if (menu.cells[cellRow][col] != null) {
                                            menu.cells[cellRow][col].hidden = false;
                                        }
                                    }
                                }
                            }
                            diagonal--;
                        }
                        itemStep++;
                        if (row >= menu.rows && col >= menu.cols && waveDone) {
                            itemStep = 120;
                        }
                        break;
                    }
                    case 30:
                        if (stepFlashEffect(itemStep - 90, 2)) {
                            itemStep = 120;
                        }
                        break;
                    case 32:
                        // The end animation plays the start frames backwards: 94 - itemStep runs
                        // from 4 down to 0.
                        if (stepReverseEffect(94 - itemStep, 2)) {
                            itemStep = 120;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (itemStep >= 120) {
                switch (itemType) {
                    // Item 23 finally flags every tile whose frame matches its own tile.
                    case 23:
                        for (int row = 0; row < menu.rows; row++) {
                            for (int col = 0; col < menu.cols; col++) {
                                if (menu.cells[row][col] != null && menu.cells[row][col].frame == menu.cells[itemRow][itemCol].frame) {
                                    menu.flags[row][col] = 1;
                                }
                            }
                        }
                        break;
                    case 27:
                        clearItemImage();
                        break;
                    case 29:
                        flipDirection = 0;
                        clearItemImage();
                        break;
                    case 32:
                        needsRedraw = true;
                        clearItemImage();
                        break;
                    case 33:
                        inputLocked = false;
                        clearItemImage();
                        stepLockEffect(0, 3);
                        break;
                    default:
                        break;
                }
                // Cleanup returns to the item countdown and turns the item timer off.
                randomizeItemType();
                needsRedraw = true;
                itemStep = 0;
                actionTimerMs = Long.MAX_VALUE;
            }
        }
    }

    public boolean stepReverseEffect(int step, int stage) {
        return true;
    }

    public boolean stepTimedEffect(int step, int stage) {
        return true;
    }

    public boolean stepLockEffect(int step, int stage) {
        return true;
    }

    public boolean stepFlashEffect(int step, int stage) {
        return false;
    }

    /**
     * Draws the reward panel for frame step and advances bonusStep; it returns true once bonusStep
     * passes 40, on the 11th frame from 30.
     */
    public final boolean drawRewardPanel(int step) {
        int left = menu.boardCenterX - 85;
        int top = centerY - 36;
        drawSprite(menu.bonusImages[0], left, top, 0, 0, 171, 46);
        drawSprite(menu.bonusImages[0], left + 47, top + 46, 95, 46, 76, 27);
        int numberY = 20;
        int badgeY = 37;
        if (rewardType >= 100) {
            if (levelData.stage > 0 && hardMode) {
                numberY = 14;
                badgeY = 43;
                drawSprite(menu.bonusImages[0], left + 54, top + 30, 0, 62, 68, 10);
            }
            if (levelData.doubleReward == 1) {
                drawSprite(menu.bonusImages[0], left + 64, top + badgeY, 68, 62, 27, 10);
                drawSprite(menu.bonusImages[0], left + 92, top + badgeY, 50, 62, 18, 8);
            }
            fillRegion(8, 47, 7, 7);
            int width = blitRegion(menu.bonusImages[0], rewardType - 100, left + 101, top + numberY + 3, 1, 1, 0, 0, 0, 0);
            int halfWidth = width >> 1;
            drawSprite(menu.bonusImages[0], left + 101 - halfWidth - 13, top + numberY + 3, 0, 47, 8, 7);
            drawImageAt(resources.heartIcon, left + 101 - halfWidth - 33, top + numberY);
        } else if (rewardType == 2) {
            drawTextInBox("\u65f6\u949f + 1", menu.boardCenterX, top + 20, 1, 16777215, 15);
        } else if (rewardType == 3) {
            drawTextInBox("\u63d0\u793a + 1", menu.boardCenterX, top + 20, 1, 16777215, 15);
        } else if (rewardType == 4) {
            drawTextInBox("\u70b8\u5f39 + 1", menu.boardCenterX, top + 20, 1, 16777215, 15);
        }
        // Frames 0 to 2 draw three opening sprites; later frames alternate which half of the 13
        // sparkles is drawn large.
        if (step <= 2) {
            for (int i = 0; i < 3; i++) {
                int entry = step * 6 + 2231 + (i << 1);
                drawFrame(menu.bonusImages[1], left + GameCanvas.resourceData[entry], top + GameCanvas.resourceData[entry + 1], step);
            }
        } else if (step >= 3) {
            int bigStart;
            int bigEnd;
            int smallStart;
            int smallEnd;
            if ((step & 1) == 1) {
                bigStart = 0;
                bigEnd = 6;
                smallStart = 6;
                smallEnd = 13;
            } else {
                smallStart = 0;
                smallEnd = 6;
                bigStart = 6;
                bigEnd = 13;
            }
            for (int i = bigStart; i < bigEnd; i++) {
                drawSprite(menu.bonusImages[0], menu.boardCenterX + GameCanvas.resourceData[2205 + i] - 5, top + GameCanvas.resourceData[i + 2218] - 5, 78, 47, 11, 11);
            }
            for (int i = smallStart; i < smallEnd; i++) {
                drawSprite(menu.bonusImages[0], menu.boardCenterX + GameCanvas.resourceData[2205 + i] - 2, top + GameCanvas.resourceData[i + 2218] - 2, 90, 50, 5, 5);
            }
        }
        if (++bonusStep > 40) {
            return true;
        }
        return false;
    }

    public final void drawFrame(Image image, int x, int y, int frame) {
        // Source x and width come from a resource pair per frame; the height is always 47.
        int base = (frame << 1) + 2284;
        drawSprite(image, x, y, GameCanvas.resourceData[base], 0, GameCanvas.resourceData[base + 1], 47);
    }

    public final boolean drawWaveCell(int col, int row, int stage) {
        // Stages 0 to 2 draw a wave frame at the cell; stage 2 is the trailing frame and reports
        // done.
        if (stage < 3) {
            int base = stage + 2290;
            drawSprite(menu.highlight, menu.columnX[col] + GameCanvas.resourceData[base], menu.rowY[row] + GameCanvas.resourceData[base + 3],
                    GameCanvas.resourceData[base + 6], 0, GameCanvas.resourceData[base + 9], GameCanvas.resourceData[base + 12]);
        }
        if (stage == 2) {
            return true;
        }
        return false;
    }

    public final void drawFloatingScore() {
        fillRegion(0, 0, 10, 13);
        // The popup appears after 5 frames, rises 3 pixels per frame, and ends after 11 +
        // spriteSetIndex frames.
        if (scoreTimer > 5 && scoreDisplay != 0) {
            scoreY -= 3;
            blitSimple(effectImages[13], scoreDisplay, scoreX, scoreY - 16, 1, 0);
        }
        if (++scoreTimer > 11 + spriteSetIndex) {
            scoreDisplay = 0;
            scoreY = -1;
            scoreX = -1;
            scoreTimer = -1;
        }
    }

    public final void drawHint() {
        if (highlightOn) {
            // Off stage 0, the hint ends after 15 idle frames or as soon as play leaves idle; game
            // over keeps it.
            if (phase != 4 && levelData.stage != 0 && (animFrame > 15 || phase != 0)) {
                clearHighlight();
                return;
            }
            if (levelData.stage == 1) {
                drawHintMarker(markerCol, markerRow);
            }
        }
    }

    /**
     * Draws four corner pieces around the cell and one over it; prevCol and prevRow come from
     * cycleIndex over 7.
     */
    public final void drawHintMarker(int col, int row) {
        if (shadowImage == null) {
            return;
        }
        int prevCol = cycleIndex(col, 7, false);
        int prevRow = cycleIndex(row, 7, false);
        drawSprite(shadowImage, menu.columnX[col] + 20, menu.rowY[row] + 20, 10, 10, 11, 11);
        drawSprite(shadowImage, menu.columnX[prevCol] - 2, menu.rowY[row] + 20, 0, 10, 11, 11);
        drawSprite(shadowImage, menu.columnX[col] + 20, menu.rowY[prevRow] - 2, 10, 0, 11, 11);
        drawSprite(shadowImage, menu.columnX[prevCol] - 2, menu.rowY[prevRow] - 2, 0, 0, 11, 11);
        drawSprite(shadowImage, menu.columnX[col] - 8, menu.rowY[row] - 8, 21, 0, 15, 15);
    }

    public final void highlightCandidates() {
        // Lights the found move's cells and sets highlightOn if any of them holds a tile.
        for (int i = 0; i < 3; i++) {
            if (candidateRows[i] != -1 && candidateCols[i] != -1 && menu.cells[candidateRows[i]][candidateCols[i]] != null) {
                highlightOn = true;
                menu.cells[candidateRows[i]][candidateCols[i]].flashColor = 16771840;
            }
        }
    }

    public final void clearHighlight() {
        if (highlightOn) {
            for (int i = 0; i < 3; i++) {
                // Cells stay lit during game over (phase 4).
                if (candidateRows[i] != -1 && candidateCols[i] != -1 && menu.cells[candidateRows[i]][candidateCols[i]] != null && phase != 4) {
                    menu.cells[candidateRows[i]][candidateCols[i]].flashColor = Integer.MAX_VALUE;
                }
            }
            highlightOn = false;
        }
    }
}
