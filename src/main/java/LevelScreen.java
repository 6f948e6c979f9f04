/*
 * Runs a stage-select screen. onExit advances the preview board's demo move through checkTimer and
 * finish, then onFocusChanged draws the background, the character, the seven-slot stage ring and
 * the HUD in that order, with frame driving the animations. The static stage chooses the preview
 * game object, images, prices and HUD records, and the left and right keys cycle it through 0 to 6
 * and rebuild the scene via restart. Select and pound start a chain of steps: a step number is
 * stored in sequence, a prompt or message is shown, and the next onUpdate call reads and clears
 * it, with cursor 100 taking the confirming branch. Buying a stage spends hearts and plays a piece
 * overlay, during which dirty blocks keys; release writes the stage back to levelData and pops the
 * screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen extends GameCanvas3
{
	// Static fields
	public static int stage;
	/** Flag indicating mode is on/off */
	public static boolean toggled;
	/**
	 * Per-frame widths passed to the hint box's SpriteAnimation.
	 */
	public static final byte[] charWidths = {7, 7, 7, 9, 3, 7, 10};
	/**
	 * Source x of each stage's title strip in screenImages[6]; drawSlots takes the strip width
	 * from resourceData[3480 + stage].
	 */
	public static final short[] xOffsets = {0, 80, 141, 221, 281, 362, 423, 512};

	// Instance fields
	public PuzzleLevelScreen gameState;
	/**
	 * characterImages holds, by index, the character, the image drawn behind it, and the sheet of
	 * extra sprites for an owned stage; loadBackground fills all three.
	 */
	public Image[] characterImages,
	        screenImages;
	public Image hintImage;
	/**
	 * Idle animation counters; -1 means idle, and drawCharacter may start one at 0 and steps it
	 * each frame until it passes the stage's limit.
	 */
	public int selectedItem = -1,
	    pendingItem = -1;
	/**
	 * A copy of the character image used only for pixel scans by updateBubble.
	 */
	public Image buffer2;
	public Graphics bufferGraphics2;
	public ClipPainter scanner;
	/**
	 * True while the purchase piece overlay plays; onKeyEvent ignores every key while it is set.
	 */
	public boolean dirty;
	/**
	 * Counts drawn frames; restart and spawnNodes reset it so the centre slot's zoom replays.
	 */
	public int frame;
	/**
	 * Price of the stage being bought; -1 when no purchase is pending.
	 */
	public int cost;
	public SymbolEffect speechBubble;
	public SpriteAnimation hintBox;
	public boolean paused3;

    public final void onEnter() {
		// The stage comes from levelData.stage, and release() writes it back, so the screen
		// reopens on the last stage viewed.
		stage = levelData.stage;
        
		// Load assets
		screenImages = new Image[9];
		// characterImages must exist before setupScene, because loadBackground writes into it and
		// captureBuffer reads slot 0.
		characterImages = new Image[3];
		for (int i = 0; i < screenImages.length; i++) {
			screenImages[i] = loadNumberedImage("s", i);
		}


		setupScene();
		// Stage 3's demo board starts one column in, the same as in restart.
		if (stage == 3) menu.cursorX = 1;
		cost = -1;
		dirty = false;
		resources.triggerEvent(40, true);

    }

	public final void setupScene() {
		gameState = null;
		// The old preview object is dropped and collected before the next one is built, so the two
		// are never held together.
		collectGarbage();
		switch (stage) {
		case 0:
		case 1:
			gameState = new PuzzleScreen2(true);
			break;

		case 2:
			gameState = new BoardScene(true);
			break;

		case 3:
			gameState = new PuzzleStage(true);
			break;

		case 4:
			gameState = new PuzzleScreen(true);
			break;

		case 5:
			gameState = new GameScreen(true);
			break;
		}
		
		// Stage 6 has no case above, so gameState stays null; drawHud and checkTimer test for
		// that.
		if (stage != 6) {
			toggled = false;
			paused3 = false;
			animFrame = 0;
			PuzzleLevelScreen.phase = 0;
			// The menu board is built and loaded only once; restart later calls layoutCells on it
			// for the new stage.
			if (menu == null) {
				menu = new PuzzleBoard(4, 4, centerX - 116, centerY - 70,
						      13, 1);
				menu.loadDemoBoard(stage == 0 ? 1 : stage);
			}
			PuzzleLevelScreen.spriteSetIndex = 7;
		}

		loadBackground();
		// Each stage has a bit in hardMask. When the bit is set, the character's outline is
		// captured for the bubble effect.
		if ((levelData.hardMask & 1 << stage) != 0) {
			captureBuffer(characterImages[0]);
		}
	}
    
    /**
     * Loads the character images for the current stage
     */
    public final void loadBackground() {
        selectedItem = -1;
        characterImages[0] = null;
	characterImages[1] = null;
	characterImages[2] = null;
        // An owned stage uses image "b<stage>", otherwise "b<stage>a"; for stage 3 the locked form
        // is "b3a".
        if (resources.isHiddenUnlocked(stage)) {
            characterImages[0] = loadImage(new StringBuffer("b").append(stage).toString());
        }
        else {
            characterImages[0] = loadImage(new StringBuffer("b").append(stage).append("a").toString());
        }
        // The image behind the character is "b8" for stage 2, "b10" for stage 4, "b9" for stage 5
        // and "b7" for the rest; the sprite sheet is "s" plus 10 + stage, e.g. "s13" for stage 3.
        characterImages[1] = loadImage(new StringBuffer("b").append(stage == 2 ? 8 : (stage == 4) ? 10 : (stage == 5) ? 9 : 7).toString());
	characterImages[2] = loadImage(new StringBuffer("s").append(10 + stage).toString());
    }

    
    /**
     * Spawns the overlay pieces shown when a stage is unlocked
     */
     public final void spawnNodes() {
        // Fifty pieces are placed at random inside the stage's rectangle, whose four values start
        // at resourceData[3372 + stage * 4]: x offset from centerX, top y, width and height. For
        // stage 2 that is entries 3380 to 3383.
        gameState.pieces = new Trajectory[50];
        // The stage image is kept until onFocusChanged sees updatePieces finish and clears it.
        if (PuzzleLevelScreen.stageImage == null) {
		PuzzleLevelScreen.stageImage = loadImage(new StringBuffer("t").append(levelData.stage == 0 ? 1 : levelData.stage).toString());
	}
        for (int i = 0; i < gameState.pieces.length; i++) {
		int j = 3372 + (stage << 2);
		gameState.onOverlay(i,
				resources.nextRandomInRange(0, 13),
				resources.nextRandomInRange(centerX + GameCanvas.resourceData[j], centerX + GameCanvas.resourceData[j] + GameCanvas.resourceData[j + 2]),
				resources.nextRandomInRange(GameCanvas.resourceData[j + 1], GameCanvas.resourceData[j + 1] + GameCanvas.resourceData[j + 3]),
				resources.nextRandomMasked(3)
			);
        }

	resources.triggerEvent(24 + (stage == 0 ? 1 : stage), false);
	// Setting dirty makes onFocusChanged step the pieces each frame and locks out keys until they
	// finish.
	dirty = true;
	frame = 0;
    }


	public final void onExit() {
		// The demo logic is advanced before the frame is drawn, so the board shows the result of
		// this tick.
		checkTimer();
		onFocusChanged(false);
		repaintAll();
	}

	/*
	 * draw
	***/
	public final void onFocusChanged(boolean visible) {
		// Layers are drawn back to front: later calls paint over earlier ones.
		drawBackground();
		drawCharacter();
		drawSlots();
		drawHud();
		if (dirty) {
		    // When updatePieces reports the overlay done, the pieces and stage image are freed and
		    // input is unlocked.
		    if (gameState.updatePieces()) {
			dirty = false;
			PuzzleLevelScreen.stageImage = null;
			gameState.pieces = null;
		    }
		}

		frame++;
	}

	/**
	 * Runs the preview board's automatic move once the tick counter reaches 4
	 */
	public final void checkTimer() {
		if (gameState == null) {
			return;
		}
		// While toggled is set, processPhase runs on every tick until the board's phase returns to
		// 0, which ends the move and restarts the wait.
		if (toggled) {
			if (PuzzleLevelScreen.phase == 0) {
				toggled = false;
				animFrame = 0;
				return;
			}
			gameState.processPhase();
			return;
		}
		if (animFrame >= 4) {
			finish();
			toggled = true;
		}
	}

	public final void drawBackground() {
		bufferGraphics.setColor(0xFFFF4A);
		// Fills the middle band between the top strip (133 px) and bottom strip (145 px): height
		// screenHeight - 278 runs from y 133 to screenHeight - 145.
		bufferGraphics.fillRect(0, 133, screenWidth, screenHeight - 278);

		// Top and bottom strips are tiled in 12-px columns from the same image, rows 0 to 132 for
		// the top and 133 to 277 for the bottom.
		for (int x = 0; x < screenWidth; x += 12) {
			drawSprite(screenImages[0], x, 0, 0, 0, 12, 133);
			drawSprite(screenImages[0], x, screenHeight - 145, 0, 133, 12, 145);
		}

		for (int i = 0; i < 6; i++) {
			// Each of the six decoration rows reads eight values at resourceData[3412 + i * 8]:
			// source x (shifted by 100), source y, width, height, start x, top y, distance from
			// the bottom and step. Row 2 uses entries 3428 to 3435.
			int j = i << 3;
			for (int x = GameCanvas.resourceData[3412 + j + 4]; x < screenWidth; x += GameCanvas.resourceData[3412 + j + 7]) {
				drawSprite(screenImages[8], x, GameCanvas.resourceData[3412 + j + 5], GameCanvas.resourceData[3412 + j] + 100,
						     GameCanvas.resourceData[3412 + j + 1], GameCanvas.resourceData[3412 + j + 2], GameCanvas.resourceData[3412 + j + 3]);

				drawSprite(screenImages[8], x, screenHeight - GameCanvas.resourceData[3412 + j + 6], GameCanvas.resourceData[3412 + j] + 100,
						     GameCanvas.resourceData[3412 + j + 1], GameCanvas.resourceData[3412 + j + 2], GameCanvas.resourceData[3412 + j + 3]);
			}
		}

		// Starting at -44 clips the first tile on the left; 47-px tiles every 62 px leave 15-px
		// gaps.
		for (int x = -44; x < screenWidth; x += 62) {
			drawSprite(screenImages[8], x, (screenHeight - 18),
					     205, 16, 47, 16);
		}
	}

	public final void drawSlots() {	
	
		int lastKey = 0;
		for (int i = 0; i < 7; i++) {
			// Slot positions are offsets from centerX and screenHeight, stored as x,y pairs at
			// resourceData[3466 + i * 2].
			int x = GameCanvas.resourceData[3466 + (i << 1)];
			int y = GameCanvas.resourceData[3467 + (i << 1)];

			// Slot i shows stage (i + stage + 4) % 7, so the middle slot i = 3 is the current
			// stage. For stage 2 the slots read 6, 0, 1, 2, 3, 4, 5.
			int phase = ((i + stage) + 4) % 7;
			// The icon is the stage's own one when owned, icon 8 when isUnlocked allows it,
			// otherwise icon 7.
			int unavailable = resources.isHiddenUnlocked(phase) ? phase : (isUnlocked(phase) ? 8 : 7),
			    focusIndex = (frame > 2 ? 2 : frame);
			if (i == 3) {
				drawSprite(screenImages[8], centerX + x - 3, screenHeight + y + 35, 107, 25, 48, 22);
				// The centre frame's size grows over the first three frames (index min(frame, 2))
				// and is centred in a 42-px box: a size of 30 gives an offset of (42 - 30) >> 1 =
				// 6.
				drawSprite(screenImages[3], centerX + x + (42 - GameCanvas.resourceData[3461 + (focusIndex << 1)] >> 1),
						  screenHeight + y + (42 - GameCanvas.resourceData[3461 + (focusIndex << 1)] >> 1),
				 GameCanvas.resourceData[3460 + (focusIndex << 1)], 0, 
						GameCanvas.resourceData[3461 + (focusIndex << 1)], GameCanvas.resourceData[3461 + (focusIndex << 1)]);
				drawSprite(screenImages[4], centerX + x + 4, screenHeight + y + 4, 34 * unavailable, 0, 34, 34);
			}
			else {
				drawSprite(screenImages[8], centerX + x - 2, screenHeight + y + 24, 
							    (i < 3) ? 0 : 29 + 32*i, 33, 32, 15);
				drawSprite(screenImages[3], centerX + x, screenHeight + y, 126, 0, 28, 28);
				drawSprite(screenImages[5], centerX + x + 3, screenHeight + y + 3, 22*unavailable, 0, 22, 22);
			}

		}

		// lastKey is reused as a flag: 1 when the hint box is drawn, which lifts the title by 9
		// px.
		lastKey = 0;
		// The hint appears only for stages 1 to 6 when the saved phase is 1 to 5 and the stage's
		// hardMask bit is set.
		if (stage != 0 && levelData.stage > 0
				    && levelData.stage < 6
				    && ((levelData.hardMask & 1 << stage) != 0)) {
		    	lastKey = 1;
			// The hint image and its animation are created on first use and kept until release
			// clears hintImage.
			if (hintImage == null) {
				hintImage = loadImage("27");
				hintBox = new SpriteAnimation(hintImage, charWidths, 0, 12, false);
			}
			hintBox.draw(centerX - 15, screenHeight - 94);
		}


		drawSprite(screenImages[1], centerX - 79, screenHeight - 107, 100, 0, 11, 15);
		drawSprite(screenImages[1], centerX + 66, screenHeight - 107, 111, 0, 11, 15);
		drawSprite(screenImages[6], centerX - (GameCanvas.resourceData[3480 + stage] >> 1), screenHeight - 111 - (lastKey != 0 ? 9 : 0) - 8, xOffsets[stage], 0, GameCanvas.resourceData[3480 + stage], 44);
	}

	public final boolean isUnlocked(int stageIndex) {
		if (stageIndex == 0 || stageIndex == 1) {
			return true;
		}
		// Stage 6 depends on levelData.active; stages 2 to 5 on hearts covering costFor.
		if (stageIndex == 6) {
			return levelData.active;
		}
		else if (levelData.hearts < costFor(stageIndex)) {
			return false;
		}
		else {
			return true;
		}
	}

	public final int costFor(int stageIndex) {
		if (stageIndex == 0 || stageIndex == 1 || stageIndex == 6) {
			return 0;
		}

		int cost = 0;
		// The price doubles with each owned stage among 2 to 5: none owned costs 500, one 1000,
		// two 2000, three or four 4000.
		for (int i = 2; i <= 5; i++) {
			if (resources.isHiddenUnlocked(i)) {
				cost++;
			}
		}
		return (cost == 0 ? 500 : (cost == 1 ? 1000 : (cost == 2 ? 2000 : 4000)));
	}

	public final void drawCharacter() {
		// Nothing is drawn once release or a failed load leaves the character image null.
		if (characterImages[0] == null) {
			return;
		}
		if (stage == 2) {
			drawImageAt(characterImages[1], centerX - 35, 164);
		}
		else if (stage == 4) {
			drawImageAt(characterImages[1], centerX - 60, 153);
		}
		else if (stage == 5) {
			drawImageAt(characterImages[1], centerX - 19, 164);
		}
		else {
			drawImageAt(characterImages[1], centerX - 31, 162);
		}

		// An idle counter may start on any frame where nextRandomMasked(7) returns 0; once started
		// it runs until reset below.
		if (selectedItem == -1 && resources.nextRandomMasked(7) == 0) {
			selectedItem = 0;
		}
		if (pendingItem == -1 && resources.nextRandomMasked(7) == 0) {
			pendingItem = 0;
		}

		int drawMode = 0;
		// Character position: x offset from centerX at resourceData[3488 + stage], y at
		// resourceData[3495 + stage]; updateBubble maps buffer pixels with the same two values.
		int x = centerX + GameCanvas.resourceData[3488 + stage],
		    y = GameCanvas.resourceData[3495 + stage];
		// bounceOffset alternates every frame; blinkOffset every two frames (frames 0,1 give 0,
		// frames 2,3 give 1).
		int bounceOffset = frame & 1;
		int blinkOffset = frame >> 1 & 1;
		int maxAnimFrame = 0;
		// drawMode shifts the character up for locked stages 1 (25 px) and 6 (7 px), and bobs
		// owned stages 3 and 4 by one pixel.
		if (stage == 1 && !resources.isHiddenUnlocked(stage)) {
			drawMode = -25;
		}
		else if ((stage == 3 || stage == 4) && resources.isHiddenUnlocked(stage)) {
			drawMode = blinkOffset;
		}
		else if (stage == 6 && !resources.isHiddenUnlocked(stage)) {
			drawMode = -7;
		}

		drawImageAt(characterImages[0], x, y + drawMode);
			
		if (resources.isHiddenUnlocked(stage)) {
			// This local animFrame hides the inherited field, so these writes never affect the
			// checkTimer wait.
			int shrinkOffset = 0,
			    animFrame = 0;

			if (stage == 0) {
				if (resources.nextRandomMasked(1) == 0) {
					drawSprite(characterImages[2], x - 1, y + 36,
								    0, 0, 24, 19);
				}
				maxAnimFrame = 2;
			}
			else if (stage == 1) {
				// Stage 1 plays an 11-frame sequence: counter 3 or 4 swaps the top strip, 0 to 2
				// shows an extra sprite, and 5 to 7 steps a strip 5 px right each frame.
				drawSprite(characterImages[2], x + 20, y - 25,
					selectedItem >= 3 && selectedItem <= 4 ? 68 : 0, 0, 68, 25);
				if (selectedItem >= 0 && selectedItem < 3) {
					drawSprite(characterImages[2], x + 36, y + 10,
								 136, 14, 17, 14);
				}
				if (selectedItem >= 5 && selectedItem < 8) {
					drawSprite(characterImages[2], x + 23 + (selectedItem - 5)*5,
						      y - 5, (selectedItem - 5)*49, 28, 49, 14);
				}

				maxAnimFrame = 10;
			}
			else if (stage == 2) {
				if (selectedItem < 0) {
					drawSprite(characterImages[2], x + 25, y + 36,
								       bounceOffset*48, 0, 48, 16);
				}
				maxAnimFrame = 2;
			}
			else if (stage == 3) {
				if (blinkOffset == 1) {
					drawSprite(characterImages[2], x + 21, y + 65,
										 0, 0, 79, 40);
				}
				drawSprite(characterImages[2], x + 29, y + 102,
										79, 0, 22, 11);

				drawSprite(characterImages[2], x + 75, y + 99,
									   79, 12, 19, 15);

				maxAnimFrame = 2;
			}
			else if (stage == 4) {
				// Stage 4 cycles on frame % 5 and sets no maxAnimFrame, so its counter ends one
				// frame after starting.
				if (((animFrame = frame%5) == 0 || animFrame == 2)) {
					drawSprite(characterImages[2], x + 97, y + 74,
									   0, 0, 13, 20);
				}
				if ((animFrame == 1 || animFrame == 3)) {
					drawSprite(characterImages[2], x + 107, y + 64,
									    13, 0, 17, 20);
				}
				if ((animFrame == 2 || animFrame == 4)) {
					drawSprite(characterImages[2], x + 107, y + 47,
									   30, 0, 24, 20);
				}
			}
			else if (stage == 5) {
				animFrame = frame%3;
				
				drawSprite(characterImages[2], x + 2, y + 44,
										animFrame*19, 0, 19, 30);

				maxAnimFrame = 2;
			}
			else if (stage == 6) {
				drawSprite(characterImages[2], x + 50, y - 6 + (selectedItem == 1 ? 2 : 0), 30, 0, 16, 9);
				// With the counter idle at -1, -1 & 3 is 3, which selects source x 50.
				animFrame = (selectedItem & 3);
				drawSprite(characterImages[2], x + 44, y + 61,
					       animFrame == 1 ? 15 : (animFrame == 2 ? 0 : 50), 0, 15, 11);

				maxAnimFrame = 12;
			}


			// The bubble needs buffer2, which captureBuffer() fills once the stage's hardMask bit
			// is set.
			if (levelData.stage < 6 && (levelData.hardMask & 1 << stage) != 0) {
				updateBubble();
				speechBubble.step();
			}

			/* Advance the idle animation counters */
			if ((selectedItem >= 0 && ++selectedItem > maxAnimFrame)) {
				selectedItem = -1;
			}

			// pendingItem goes from 0 to 1 on its first step and is reset at once, so it lasts one
			// frame.
			if (pendingItem >= 0 && ++pendingItem > 0) {
				pendingItem = -1;
		 	}
		 }
	}

    	/**
    	 * The image is copied onto a black-filled buffer so offset() can find the character's
    	 * non-zero pixels row by row. A null image clears all three fields.
    	 */
    	public final void captureBuffer(Image image) {
		if (image == null) {
			buffer2 = null;
			bufferGraphics2 = null;
			scanner = null;
		}
		else {
			int width = image.getWidth();
			int height = image.getHeight();
			buffer2 = Image.createImage(width, height);
			bufferGraphics2 = buffer2.getGraphics();
			scanner = ClipPainter.create(bufferGraphics2);
			scanner.image = buffer2;
			bufferGraphics2.setColor(0x00000000);
			bufferGraphics2.fillRect(0, 0, width, height);
			bufferGraphics2.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Picks a new random spot on the character's outline and restarts the effect when finished
	 */
	public final void updateBubble() {
		int startX = 0,
		    endX = 0,
		    targetY = 0,
		    targetX = 0;

		boolean box = false;
		// If buffer2 is null, box stays false and a first effect is created at (0, 0).
		if (buffer2 != null) {
			if (speechBubble == null) {
				box = true;
			}
			else if (speechBubble.isFinished()) {
				box = true;
			}
		}
		
		/*
		 * If the effect is done, we can reinitialize it
		*/
		if (box) {
			int width = buffer2.getWidth();
			int height = buffer2.getHeight();

			// The region the effect can appear in
			startX = 0;
			endX = width - 1;
			// A random row at least 3 px from the top and bottom edges is scanned from both ends
			// for the outline.
			targetY = resources.nextRandomInRange(3, height - 3);

			// Right-most pixel location
			for (int x = width - 1; x >= 0; x--) {
				if (scanner.getPixel(x, targetY) != 0) {
				 	endX = x;
				 	break;
			 	}
			}
			
			// Left-most pixel location
			for (int x = 0; x < width; x++) {
				if (scanner.getPixel(x, targetY) != 0) {
					startX = x;
					break;
				}
			}
			// When the row has no non-zero pixel, startX stays 0 and endX stays width - 1, so the
			// whole row is allowed.
			targetX = resources.nextRandomInRange(startX, endX);
			targetX += (centerX + GameCanvas.resourceData[3488 + stage]);
			targetY += GameCanvas.resourceData[3495 + stage];
		}

		if (speechBubble == null) {
			speechBubble = new SymbolEffect(targetX, targetY);
		}
		else if (speechBubble.isFinished()) {
			speechBubble.reset(targetX, targetY);
		}
	}

	public final void restart() {
		int lastKey = 0;
		setupScene();
		// The demo cursor starts in column 2, except stage 3, which is moved to column 1 below.
		LevelScreen.menu.cursorX = 2;

		// Each stage group passes its own layout value; stage 6 falls under stage >= 5 and uses
		// 1811.
		if (stage <= 1) lastKey = 1795;
		else if (stage >= 5) lastKey = 1811;
		else if (stage == 2) lastKey = 1763;
		else if (stage == 4) lastKey = 1779;
		else if (stage == 3) lastKey = 1827;

	        LevelScreen.menu.layoutCells(lastKey);

		if (stage == 3) {
			menu.cursorX = 1;
		}
		
		frame = 0;
		// Clearing dirty unlocks keys even if a piece overlay was running.
		dirty = false;
		resources.triggerEvent(41, false);
	}

	public final void onKeyEvent(int lastKey) {
		if (dirty) {
			return;
		}
		switch (lastKey) {
		case -3:
		case 52:
			// Keys -3 and 52 step back through the seven stages, -4 and 54 forward; each rebuilds
			// the preview via restart.
			stage = cycleIndex(stage, 7, false);
			restart();
			break;

		case -4:
		case 54:
			stage = cycleIndex(stage, 7, true);
			restart();
			break;

		case -6:
		case -5: /* Select */
		case 53:
			cost = costFor(stage);
			// An owned stage goes to step 8. The first time, a tip is shown and its bit is set in
			// tipsShown; after that, cursor is set to 100 and onUpdate runs step 8 directly.
			if (resources.isHiddenUnlocked(stage)) {
				sequence = 8;
				if ((levelData.tipsShown & (1 << (8 + stage))) == 0) {
					levelData.tipsShown |= 1 << (8 + stage);
					showMessage(stage, stage - 92, 8,
						      null, null);
					return;
				}
				cursor = 100;
				onUpdate();
				return;
			}
			// Stage 0 is free, so it goes to the price prompt with cost 0.
			if (stage == 0) {
				sequence = 4;
				cost = 0;
				onUpdate();
				break;
			}

			if (stage == 6) {
				if (isUnlocked(6)) {
					sequence = 5;
					showPrompt(38, 60,
						     10, 11, null);
				}
				else {
					showMessage(38, 31, 8,
						      null, null);
				}
				return;
			}
			// When hearts are short the price is shown in the message and the pending cost is
			// dropped.
			if (levelData.hearts < cost) {
				showMessage(38, 19, 8,
					      new StringBuffer().append(cost).toString(), null);
				cost = -1;
				return;
			}
			sequence = 4;
			onUpdate();
			break;

		case -7: /* Soft Right*/
			release();
			// release saves the stage before the gift screen replaces this one.
			replaceScreen(new GiftScreen(0, 0));
			break;

		case 35: /* Pound #*/
			// A free ticket turns an owned stage 1 to 5 to the special (hard) form; steps 3, 10 and 9
			// act on levelData.stage.
			if (stage > 0 && stage < 6 && resources.isHiddenUnlocked(stage) && (levelData.hardMask & 1 << stage) == 0) {
				levelData.stage = (byte) stage;
				if (levelData.tickets > 0) {
					sequence = 3;
					showPrompt(38, 68, 10, 11, new StringBuffer().append(levelData.tickets).toString());
				} else {
					showMessage(38, 106, 8, null, null);
				}
			}
			return;
		}
	}

	public final void onUpdate() {
		// The step is copied and cleared first, so a nested prompt or onUpdate call can queue the
		// next step without being overwritten.
		int sequence = this.sequence;
		this.sequence = 0;
		switch (sequence) {

		case 1:
			if (cursor == -1) {
				return;
			}
			// The first run of stage 1 shows a tip, records bit 15 of tipsShown and requeues step
			// 1.
			if (stage == 1 && (levelData.tipsShown & 32768) == 0) {
				this.sequence = 1;
				levelData.tipsShown |= 32768;
				showMessage(38, -44, 8,
					      null, null);
				break;
			}
			if (cursor == 101) {
				// capacity has bits 0 to 5 set except the stage's own, e.g. 0b111011 (59) for
				// stage 2; the AND clears that stage's saved and hard bits, and any bit above 5.
				byte capacity = 0;
				for (byte i = 0; i < 6; i++) {
			      		if (stage != i) {
						capacity |= 1 << i;
					}
				}
				levelData.savedMask &= capacity;
				levelData.hardMask &= capacity;
			}
			release();
			collectGarbage();
			// Stages 0 to 5 each open their playable screen; stage 0 uses PuzzleLevel rather than
			// the preview class.
			switch (stage) {
			case 0:
				replaceScreen(new PuzzleLevel(false));
				break;

			case 1:
				replaceScreen(new PuzzleScreen2(false));
				break;

			case 2:
				replaceScreen(new BoardScene(false));
				break;

			case 3:
				replaceScreen(new PuzzleStage(false));
				break;

			case 4:
				replaceScreen(new PuzzleScreen(false));
				break;

			case 5:
				replaceScreen(new GameScreen(false));
				break;

			}
			break;

		case 2:
			// On cursor 100 the price is spent, the stage's mode bit is set, images are reloaded
			// and the piece overlay starts.
			if (cursor == 100) {
				/* Deduct the cost and mark this level's scene as unlocked */
				levelData.hearts -= cost;
				levelData.mode |= 1 << stage;
				loadBackground();
				spawnNodes();
			}
			cost = -1;
			break;

		case 3:
			if (cursor != 100) {
				break;
			}

			// If the ticket's stage has saved progress, step 10 asks first; otherwise step 9
			// applies the ticket now.
			if (resources.hasSavedStage(levelData.stage)) {
				this.sequence = 10;
				showPrompt(29, 118, 10, 11, null);
				break;
			}
			this.sequence = 9;
			onUpdate();
			break;

		case 8:
			// Any answer but -1 leads to step 1; a stage 0 to 5 with saved progress asks first,
			// otherwise step 1 runs at once.
			if (cursor != -1) {
				this.sequence = 1;

				if (stage != 6) {
					if (resources.hasSavedStage(stage)) {
						showPrompt(38, 2, 10,
							     11, null);
						break;
					}
				}
				onUpdate();
			}
			break;

		case 5:
			// Confirming the stage 6 unlock sets mode bit 6 and reloads images without spending
			// hearts.
			if (cursor == 100) {
				levelData.mode |= 1 << 6;
				loadBackground();
				showMessage(38, 80, 8, null, null);
			}
			break;

		case 4:
			this.sequence = 2;
			// Stages 0 and 1, the 4000 price and other prices use three message ids; each answer
			// leads to step 2.
			if (stage < 2) {
				showOptionPrompt(38, 112, 10, 11,
						       formatAnswer(stage, SocialScreen.menuLabels[stage], 0),
						       new StringBuffer().append(cost).toString());
			}
			else if (cost == 4000) {
				showOptionPrompt(38, 59, 10, 11,
					 formatAnswer(stage, SocialScreen.menuLabels[stage], 0),
						       new StringBuffer().append(cost).toString());
			} 
			else {
				showOptionPrompt(38, -47, 10, 11,
					  formatAnswer(stage, SocialScreen.menuLabels[stage], 0),
						       new StringBuffer().append(cost).toString());
			}
			break;

		case 6:
			// The ten hearts are capped at 99999: 99995 becomes 99999.
			levelData.hearts = Math.min(99999, levelData.hearts + 10);
			break;

		case 9:
			// This uses levelData.stage, not stage, for the hardMask bit. The buffer is captured so
			// the bubble can start.
			levelData.hardMask |= 1 << levelData.stage;
			// Step 9 is entered only from steps 3 and 10; the pound key checks that tickets is
			// above 0 before step 3.
			levelData.tickets--;
			captureBuffer(characterImages[0]);
			showMessage(38, 77, 8, SocialScreen.menuLabels[stage], null);
			break;

		case 10:
			if (cursor == 100) {
				byte capacity = 0;
				// Clears only the saved bit of the ticket's stage (and bits above 5), unlike step
				// 1, which also clears the hard bit.
				for (int i = 0; i < 6; i++) {
					if (levelData.stage != i) {
						capacity |= 1 << i;
					}
				}
				levelData.savedMask &= capacity;
				this.sequence = 9;
				onUpdate();
			}
			break;
		}
	}

	public final String formatAnswer(int id, String string, int question) {
		// Only question changes the result: both id branches append the same character.
		// String.valueOf turns a null string into "null".
		if (question == 0) {
			if (id >= 5) {
				return new StringBuffer(String.valueOf(string)).append("\u5417").toString();
			}
			else {
				return new StringBuffer(String.valueOf(string)).append("\u5417").toString();
			}
		}
		else {
			if (id == 5) {
				return new StringBuffer(String.valueOf(string)).append("\u662f").toString();
			}
			else {
				return new StringBuffer(String.valueOf(string)).append("\u662f").toString();
			}
		}
	}

	/**
	 * Performs the preview board's automatic move
	 */
	public final void finish() {
		// The demo move starts from the menu board's cursor cell.
		gameState.selectedCol = menu.cursorX;
		gameState.selectedRow = menu.cursorY;
		switch (stage) {
		case 0:
		case 1:
		case 5:
			gameState.onSelectItem(0);
			break;

		case 2:
		case 4:
			// Called from checkTimer with toggled false, stages 2 and 4 take item 2; the toggle
			// below flips it for the next call.
			gameState.pendingMoves = 4;
			if (toggled) {
				gameState.onSelectItem(0);
			}
			else {
				gameState.onSelectItem(2);
			}
			break;

		case 3:
			gameState.selectedCol = menu.cursorX;
			gameState.lastKey = 4;
			gameState.handleSelectionAction();
			GameCanvas2.pendingKey = 255;
			break;
		}
		// Phase 5 keeps checkTimer calling processPhase; stage 3 leaves phase unchanged, so it
		// continues only if handleSelectionAction moved it off 0.
		if (stage != 3) {
			PuzzleLevelScreen.phase = 5;
		}
		toggled = !toggled;
	}
    
	public final void drawHud() {
		// Stage 6 has no preview object, so no board is drawn.
		if (stage != 6 && gameState != null && menu != null) {
			gameState.drawBoard(true);
		}

		drawPanel(screenWidth - 5, 3, 0);
		drawSprite(screenImages[1], centerX - 50, 15, 0, 0, 100, 26);

		if (stage < 6) {
			// Four labels, each with four values at resourceData[3396 + i * 4]: x and y offsets
			// from the centre, source x and width.
			for (int i = 0; i < 4; i++) {
				drawSprite(screenImages[1], centerX + GameCanvas.resourceData[3396 + (i << 2)],
							centerY + GameCanvas.resourceData[3397 + (i << 2)],
							GameCanvas.resourceData[3398 + (i << 2)], 27, 
				 		        GameCanvas.resourceData[3399 + (i << 2)],
					 			       13);
			}

			blitRegionSimple(screenImages[2], levelData.bestRound[stage], centerX + 80, centerY - 72,
									  1, -1, 0, 4, -1);

			int compact,
			    time = levelData.playSeconds[stage];

			// Play time in seconds is split into hours, minutes and seconds: 3725 gives 1, then
			// 125 / 60 = 2, then 125 - 120 = 5.
			blitRegion(screenImages[2], compact = time / 3600, centerX + 72, centerY - 46,
							    0, -1, 0, 0, 0, 4);

			blitRegion(screenImages[2], compact = (time -= 3600*compact) / 60, centerX + 93, centerY - 46,
							     0, -1, 0, 0, 0, 2);

			blitRegion(screenImages[2], compact = time -= 60 * compact, centerX + 114, centerY - 46,
							     0, -1, 0, 0, 0, 2);

			drawSprite(screenImages[2], centerX + 75, centerY - 46, 84, 0, 8, 9);
			drawSprite(screenImages[2], centerX + 96, centerY - 46, 84, 0, 8, 9);

			// This shows the larger of the two values. highScores needs at least stage + 2 rows.
			compact = Math.max(levelData.savedScore[stage], levelData.highScores[stage + 1][0]);
			blitRegionSimple(screenImages[2], compact, centerX + 81, centerY - 20,
									  1, -1, 0, 4, 0);
		}
		drawSprite(screenImages[1], 4, screenHeight - 14, 0, 40, 47, 13);
		drawSprite(screenImages[1], screenWidth - 33, screenHeight - 14, 100, 40, 44, 13);

	}

    	public final void release() {
		if (gameState != null) {
			// The preview object frees its own resources before the reference is dropped.
			gameState.releaseResources();
			gameState = null;
		}
		if (screenImages != null) {
			for (int i = 0; i < screenImages.length; i++) {
				screenImages[i] = null;
			}
			screenImages = null;
		}
		if (characterImages != null) {
			for (int i = 0; i < characterImages.length; i++) {
				characterImages[i] = null;
			}
			characterImages = null;
		}
		hintImage = null;
		// Stored before popScreen so the saved stage survives after this screen is gone.
		levelData.stage = (byte)stage;
		popScreen();
		collectGarbage();
	}
}
