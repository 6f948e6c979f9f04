/*
 * Draws and animates one puzzle stage on top of BaseScreen. It loads the stage images, puts a 7 by
 * 7 PuzzleBoard into the shared GameCanvas3.menu and paints the background and HUD. It turns four
 * cells on select, undoes leftover turns on release, and steps tile, piece and item animations one
 * frame per call. State is shared through GameCanvas3 statics, inherited fields such as itemStep,
 * itemImage and pieces, and coordinate tables in GameCanvas.resourceData. onLoadResources must run
 * before onBoardLoaded and onFrameStart, stepTimedEffect stage 0 must place the panels before
 * stage 1 draws them, and stepLockEffect stage 1 sets the lock that onShakeEnd reads.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

   /**
    * Two strip images picked per pattern variant in onBoardLoaded. Entry 0 is tiled along the top
    * edge and its height sets where the next strip starts; entry 1 is cropped to fill the margins
    * beside the board.
    */
   public Image[] tiles;
   public Image[] panels;
   public Image labelBar;
   public Image digits;
   public Image icons;
   public Image header;
   /**
    * Horizontal position of the left intro panel, randomised in stepTimedEffect stage 0 and moved
    * 3 pixels right on every odd frame of stage 1.
    */
   public int panelLeft;
   /**
    * Horizontal position of the right panel. It starts near screenWidth minus the 89-pixel panel
    * width and moves 3 pixels left on each odd frame, so the two panels close in on each other.
    */
   public int panelRight;
   /**
    * Vertical positions of the two panels; stage 0 gives one of them a point within row 4 and the
    * other a point within row 0, swapped at random.
    */
   public int leftY;
   public int rightY;

   /**
    * Five colours handed to setupStage in the constructor.
    */
   public int[] palette = new int[]{10365739, 11152777, 2385832, 1668459, 8332451};
   /**
    * Background fill below the HUD strips, indexed by patternVariant, so that value must stay
    * within 0 to 4.
    */
   public int[] bandColors = new int[]{4130304, 4719152, 6975, 8734, 3342399};

   public GameScreen(boolean demo) {
      super(demo);
      // Field initialisers have already run once super returns, so palette is filled in by the
      // time of this call.
      this.setupStage(5, 2, 4, 15, this.palette);
   }

   public final void onStageSetup() {
      // Both fields are assigned before readOffsetTable runs, so that call sees this stage's
      // values.
      this.offsetCount = 48;
      this.tableCursor = 830;
      this.readOffsetTable();
   }

   public final void onLoadResources() {
      // The board goes into the shared GameCanvas3.menu, from which every other method here reads
      // cells, coordinates and flags. Its 7 by 7 size matches the rings of onRoundStart, whose
      // centre is cell [3][3].
      GameCanvas3.menu = new PuzzleBoard(7, 7, GameCanvas3.centerX - 105, 57, 29, this.mode);
      GameCanvas3.menu.levelId = 3;
      // Both arrays are created here, but tiles is only filled by onBoardLoaded, so onFrameStart
      // must not draw before that.
      this.tiles = new Image[2];
      this.panels = new Image[2];
      // Only slots 2, 4, 9, 10, 11 and 12 are loaded here; the drawing methods below address
      // effectImages by these same indices.
      this.effectImages[2] = this.loadImage("c25");
      this.effectImages[4] = this.loadImage("c24");
      this.effectImages[9] = this.loadImage("c21");
      this.effectImages[10] = this.loadImage("c17");
      this.effectImages[11] = this.loadImage("c19");
      this.effectImages[12] = this.loadImage("c18");
      this.labelBar = this.loadImage("c22");
      this.digits = this.loadImage("c20");
      this.panels[0] = this.loadImage("c15");
      this.panels[1] = this.loadImage("c16");
      this.header = this.loadImage("c23");
   }

   public final void onBoardLoaded() {
      for(int index = 0; index < 2; ++index) {
         // Each entry steps by five image numbers, one per pattern variant, so variant 2 loads
         // numbers 2 and 7.
         int imageNumber = index * 5 + this.patternVariant;
         this.tiles[index] = this.loadNumberedImage("c", imageNumber);
      }

   }

   public final void clearHudImages() {
      // Clears the entries but keeps the array; the null check covers a call made before
      // onLoadResources.
      if (this.tiles != null) {
         for(int index = 0; index < this.tiles.length; ++index) {
            this.tiles[index] = null;
         }

      }
   }

   // Assigns rotating shift values ring by ring, outward from the centre cell.
   public final void onRoundStart() {
      // base rotates which side of each ring gets the lowest value.
      int base = GameCanvas3.resources.nextRandomMasked(3);
      int high = 3;
      int low = 3;

      while(low >= 0) {
         // The centre cell (low 3) is a ring of one and always gets 0.
         if (low != 3) {
            // For ring r = 3 - low, shift is base + 1 + 4(r - 1) and limit is 4r + 1, independent
            // of base, so after the wrap each side's value lies in 4r - 3 to 4r. With base 2 and
            // ring 1, shift is 3 and limit 5: the top gets 3, the right 4, the bottom 5 wraps to
            // 1, and the left 6 wraps to 2.
            int shift = base + 1 + (2 - low << 2);
            int limit = shift + 4 - base;

            // Top row of the ring, skipping its top-left corner, which the left side covers.
            for(int n = low + 1; n <= high; ++n) {
               GameCanvas3.menu.cells[low][n].speedShift = (byte)(shift + 0);
               if (GameCanvas3.menu.cells[low][n].speedShift >= limit) {
                  GameCanvas3.menu.cells[low][n].speedShift -= 4;
               }
            }

            // Right column, from just below the top-right corner down through the bottom-right
            // corner.
            for(int n = low + 1; n <= high; ++n) {
               GameCanvas3.menu.cells[n][high].speedShift = (byte)(shift + 1);
               if (GameCanvas3.menu.cells[n][high].speedShift >= limit) {
                  GameCanvas3.menu.cells[n][high].speedShift -= 4;
               }
            }

            // Bottom row, from right to left through the bottom-left corner.
            for(int n = high - 1; n >= low; --n) {
               GameCanvas3.menu.cells[high][n].speedShift = (byte)(shift + 2);
               if (GameCanvas3.menu.cells[high][n].speedShift >= limit) {
                  GameCanvas3.menu.cells[high][n].speedShift -= 4;
               }
            }

            // Left column, upward through the top-left corner and one cell beyond, into the next
            // ring's top row; that extra cell is overwritten when the next ring's top side runs.
            // Math.max keeps the index at 0 on the outermost ring, where low - 1 would be -1.
            for(int n = high - 1; n >= Math.max(0, low - 1); --n) {
               GameCanvas3.menu.cells[n][low].speedShift = (byte)(shift + 3);
               if (GameCanvas3.menu.cells[n][low].speedShift >= limit) {
                  GameCanvas3.menu.cells[n][low].speedShift -= 4;
               }
            }
         } else {
            GameCanvas3.menu.cells[3][3].speedShift = 0;
         }

         // Moving low down and high up grows the square by one cell on every side; the loop ends
         // after the ring where low is 0 and high is 6.
         --low;
         ++high;
      }

   }

   public final void onTimeBonusStart() {
      // Reuses the ring shifts, then sets every cell's state to 4.
      this.onRoundStart();

      for(int row = 0; row < GameCanvas3.menu.rows; ++row) {
         for(int col = 0; col < GameCanvas3.menu.cols; ++col) {
            GameCanvas3.menu.cells[row][col].state = 4;
         }
      }

   }

   public final void onSelectItem(int item) {
      // The clamped neighbours of the selection give four corners: A (row, col), B (row,
      // targetCol), C (targetRow, col) and D (targetRow, targetCol).
      int targetCol = this.clampColumn(this.selectedCol, false);
      int targetRow = this.clampRow(this.selectedRow, false);
      // Taking each call as an exchange of two cells, the three swaps move A's content to B, B's
      // to D, D's to C and C's to A, one quarter turn.
      this.swapAndAnimate(this.selectedRow, this.selectedCol, this.selectedRow, targetCol);
      this.swapAndAnimate(this.selectedRow, this.selectedCol, targetRow, this.selectedCol);
      this.swapAndAnimate(targetRow, targetCol, targetRow, this.selectedCol);
      // The piece now at D came from B in the same column, so only a vertical start offset is set
      // for it to slide in.
      GameCanvas3.menu.cells[targetRow][targetCol].dx = 0;
      GameCanvas3.menu.cells[targetRow][targetCol].dy = PuzzleBoard.cellPitch - PuzzleBoard.margin;
      // Counts quarter turns for onReleaseItem to undo.
      ++this.pendingMoves;
   }

   public final void onReleaseItem(int item) {
      int col = this.selectedCol;
      int row = this.selectedRow;
      int targetCol = this.clampColumn(col, false);
      int targetRow = this.clampRow(row, false);
      // Four quarter turns restore the layout, so only the remainder is undone; 6 pending turns
      // leave 2 to reverse.
      this.pendingMoves &= 3;

      // Undo each pending rotation.
      for(int move = 0; move < this.pendingMoves; ++move) {
         // These swaps run the cycle backwards: B's content goes to A, D's to B, C's to D and A's
         // to C.
         this.swapAndAnimate(row, col, targetRow, col);
         this.swapAndAnimate(row, col, row, targetCol);
         this.swapAndAnimate(targetRow, targetCol, row, targetCol);
         // D now holds the piece from C in the same row, so the offset is horizontal this time.
         GameCanvas3.menu.cells[targetRow][targetCol].dx = PuzzleBoard.cellPitch - PuzzleBoard.margin;
         GameCanvas3.menu.cells[targetRow][targetCol].dy = 0;
      }

      this.pendingMoves = 0;
      this.selectedRow = this.selectedCol = -1;
   }

   public final int offsetCell(int base, int pattern, int index) {
      // The parity of index picks the flag for wrapIndex, so even and odd table entries are
      // wrapped in two different ways.
      return this.wrapIndex(base + this.offsetTable[pattern][index], (index & 1) == 0);
   }

   public final void onFrameStart(boolean boardVisible) {
      // Nothing is painted until at least one HUD image exists.
      if (this.hudImages[0] != null || this.hudImages[1] != null) {
         // Tiles the first strip across the full width at y 0; its height becomes the top of the
         // next strip.
         for(int x = 0; x < GameCanvas3.screenWidth; x += this.tiles[0].getWidth()) {
            this.drawImageAt(this.tiles[0], x, 0);
         }

         int top = this.tiles[0].getHeight();
         if (boardVisible) {
            // Under the board the second HUD image is tiled, and the first fills the margins to
            // its left and right.
            for(int x = 0; x < GameCanvas3.menu.boardWidth; x += this.hudImages[1].getWidth()) {
               this.drawImageAt(this.hudImages[1], GameCanvas3.menu.originX + x, top);
            }

            for(int x = 0; x < GameCanvas3.menu.originX; x += this.hudImages[0].getWidth()) {
               this.drawImageAt(this.hudImages[0], x, top);
            }

            for(int x = GameCanvas3.menu.boardWidth + GameCanvas3.menu.originX; x < GameCanvas3.screenWidth; x += this.hudImages[0].getWidth()) {
               this.drawImageAt(this.hudImages[0], x, top);
            }

            // The extra pixel pairs with the right crop starting one pixel inside the board edge.
            // With screenWidth 240, originX 15 and boardWidth 210 it is 16, covering x 224 to 239.
            int rightWidth = GameCanvas3.screenWidth - GameCanvas3.menu.boardWidth - GameCanvas3.menu.originX + 1;
            // Variants 1 and 4 take the left margin from the right end of the image and the right
            // margin from its start, drawn at y top. The other variants do the reverse, drawn at y
            // 57.
            if (this.patternVariant != 1 && this.patternVariant != 4) {
               GameCanvas3.drawSprite(this.tiles[1], 0, 57, 0, 0, GameCanvas3.menu.originX, this.tiles[1].getHeight());
               GameCanvas3.drawSprite(this.tiles[1], GameCanvas3.menu.boardWidth + GameCanvas3.menu.originX - 1, 57, this.tiles[1].getWidth() - rightWidth, 0, rightWidth, this.tiles[1].getHeight());
            } else {
               GameCanvas3.drawSprite(this.tiles[1], 0, top, this.tiles[1].getWidth() - GameCanvas3.menu.originX, 0, GameCanvas3.menu.originX, this.tiles[1].getHeight());
               GameCanvas3.drawSprite(this.tiles[1], GameCanvas3.menu.boardWidth + GameCanvas3.menu.originX - 1, top, 0, 0, rightWidth, this.tiles[1].getHeight());
            }
         } else {
            for(int x = 0; x < GameCanvas3.screenWidth; x += this.hudImages[0].getWidth()) {
               this.drawImageAt(this.hudImages[0], x, top);
            }
         }

         // The area below both strips is filled with the variant's colour, only when the screen
         // reaches past them.
         int bandTop = top + this.hudImages[0].getHeight();
         if (GameCanvas3.screenHeight > bandTop) {
            GameCanvas3.bufferGraphics.setColor(this.bandColors[this.patternVariant]);
            GameCanvas3.bufferGraphics.fillRect(0, bandTop, GameCanvas3.screenWidth, GameCanvas3.screenHeight - bandTop);
         }

         // These decorations are placed by offsets from the right and bottom edges, so they follow
         // the screen size.
         GameCanvas3.drawSprite(this.panels[0], GameCanvas3.screenWidth - 19, GameCanvas3.screenHeight - 86, 0, 15, 19, 86);
         GameCanvas3.drawSprite(this.panels[0], GameCanvas3.screenWidth - 15, GameCanvas3.screenHeight - 107, 4, 0, 14, 14);
         this.drawImageAt(this.panels[1], GameCanvas3.screenWidth - 138, GameCanvas3.screenHeight - 28);
         GameCanvas3.drawSprite(this.effectImages[4], GameCanvas3.screenWidth - 20, GameCanvas3.screenHeight - 26, 16, 0, 11, 11);
         GameCanvas3.drawSprite(this.effectImages[4], GameCanvas3.screenWidth - 7, GameCanvas3.screenHeight - 29, 0, 0, 5, 5);
         GameCanvas3.drawSprite(this.effectImages[4], GameCanvas3.screenWidth - 14, GameCanvas3.screenHeight - 118, 16, 0, 11, 11);
         GameCanvas3.drawSprite(this.effectImages[4], GameCanvas3.screenWidth - 7, GameCanvas3.screenHeight - 126, 0, 0, 5, 5);
      }
   }

   public final void onUpdateHook() {
      int right = GameCanvas3.screenWidth - 3;
      this.fillRegion(0, 0, 16, 18);
      // blitRegionSimple returns the drawn width, which places the countdown just left of the
      // right-aligned score.
      int width = this.blitRegionSimple(this.effectImages[10], this.score, right, 20, 0, -1, this.boostPending ? 1 : 0, 0, 0);
      if (this.boostPending) {
         this.drawCountdown(right - width, 22);
      }

   }

   public final void onLateUpdate() {
      this.fillRegion(0, 0, 11, 14);
      // Shows whichever of the score and highScores[6][0] is larger; on a tie the stored value is
      // drawn.
      if (this.score > GameCanvas3.levelData.highScores[6][0]) {
         this.blitRegionSimple(this.effectImages[12], this.score, GameCanvas3.screenWidth - 3, 4, 0, 1, 0, 1, 1);
      } else {
         this.blitRegionSimple(this.effectImages[12], GameCanvas3.levelData.highScores[6][0], GameCanvas3.screenWidth - 3, 4, 0, 1, 0, 1, 1);
      }

   }

   public final void onSpecialTrigger() {
      // Horizontal offsets from centerX of the three counter icons.
      byte[] offsets = new byte[]{-82, -21, 46};

      for(int index = 0; index < 3; ++index) {
         GameCanvas3.drawSprite(this.effectImages[4], GameCanvas3.centerX + offsets[index], GameCanvas3.screenHeight - 16, 0, 0, 16, 19);
      }

      // Three segments of labelBar, cut at source x 0, 25 and 51.
      GameCanvas3.drawSprite(this.labelBar, GameCanvas3.centerX - 118, GameCanvas3.screenHeight - 15, 0, 0, 25, 14);
      GameCanvas3.drawSprite(this.labelBar, GameCanvas3.centerX - 58, GameCanvas3.screenHeight - 15, 25, 0, 26, 14);
      GameCanvas3.drawSprite(this.labelBar, GameCanvas3.centerX + 2, GameCanvas3.screenHeight - 15, 51, 0, 26, 14);
      GameCanvas3.drawSprite(this.effectImages[11], GameCanvas3.centerX - 87, GameCanvas3.screenHeight - 21, 0, 0, 10, 10);
      GameCanvas3.drawSprite(this.effectImages[11], GameCanvas3.centerX - 27, GameCanvas3.screenHeight - 19, 10, 0, 10, 10);
      GameCanvas3.drawSprite(this.effectImages[11], GameCanvas3.centerX + 39, GameCanvas3.screenHeight - 19, 20, 0, 11, 10);
      this.fillRegion(40, 0, 5, 7);
      // Counts for the current stage come from three parallel arrays indexed by levelData.stage
      // and are drawn at fixed x positions rather than relative to centerX.
      this.blitSimple(this.digits, GameCanvas3.levelData.clocks[GameCanvas3.levelData.stage], 45, GameCanvas3.screenHeight - 11, 1, 1);
      this.blitSimple(this.digits, GameCanvas3.levelData.hints[GameCanvas3.levelData.stage], 106, GameCanvas3.screenHeight - 11, 1, 1);
      this.blitSimple(this.digits, GameCanvas3.levelData.bombs[GameCanvas3.levelData.stage], 174, GameCanvas3.screenHeight - 11, 1, 1);
   }

   public final void onDrawFinish() {
      this.drawImageAt(this.header, 3, 2);
      this.fillRegion(0, 0, 12, 19);
      // roundLevel is zero-based, so it is shown plus one.
      this.blitSimple(this.effectImages[9], this.roundLevel + 1, 20, 11, 1, -2);

      for(int index = 0; index < 5; ++index) {
         // The first loop reads five x,y pairs from 3078 to 3087 for the larger 11 by 11 marks.
         // The second loop, through the +10 offset, reads three more from 3088 to 3093 for the 5
         // by 5 marks.
         int entry = (index << 1) + 3078;
         GameCanvas3.drawSprite(this.effectImages[4], GameCanvas.resourceData[entry], GameCanvas.resourceData[entry + 1], 16, 0, 11, 11);
      }

      for(int index = 0; index < 3; ++index) {
         int entry = (index << 1) + 3078;
         GameCanvas3.drawSprite(this.effectImages[4], GameCanvas.resourceData[entry + 10], GameCanvas.resourceData[entry + 11], 0, 0, 5, 5);
      }

   }

   public final void onFrameDraw(boolean visible) {
      if (visible) {
         this.fillRegion(0, 0, 4, 6);
         this.blitSimple(this.digits, this.dropCounter, GameCanvas3.centerX - 46, 44, 2, 1);
      }

   }

   public final void onBonusHintShown() {
      // Track segments go every 14 pixels from centerX + 93 leftward while x is above centerX -
      // 30. That gives nine segments, the last at centerX - 19, with an end cap at centerX + 107.
      for(int x = GameCanvas3.centerX + 93; x > GameCanvas3.centerX - 30; x -= 14) {
         GameCanvas3.drawSprite(this.effectImages[2], x, 42, 49, 1, 24, 11);
      }

      GameCanvas3.drawSprite(this.effectImages[2], GameCanvas3.centerX + 107, 42, 73, 1, 9, 11);
      // progress grows from 0 to 123 as time runs out. With timeLimit 60 and 15 left it is 45 *
      // 123 / 60 = 92, so the fill below starts 92 pixels further left.
      int progress = (this.timeLimit - this.timeRemaining) * 123 / this.timeLimit;

      // The fill is drawn leftward from its shrinking right end down to centerX - 50, and the head
      // sprite at centerX - 52 is then drawn over its left end.
      for(int x = GameCanvas3.centerX + 93 - progress; x > GameCanvas3.centerX - 50; x -= 14) {
         GameCanvas3.drawSprite(this.effectImages[2], x, 42, 82, 1, 24, 11);
      }

      GameCanvas3.drawSprite(this.effectImages[2], GameCanvas3.centerX - 52, 41, 0, 0, 49, 13);
      long phase;
      // Blink the bar during the last ten time units.
      if (canAct && this.timeRemaining <= 10 && (phase = GameCanvas3.game.lastFrameTime % 1000L) < 500L) {
         // Sound and vibration run on every frame that lands in the first 100 ms of a blink
         // window.
         if (phase < 100L) {
            GameCanvas3.resources.triggerEvent(9, false);
            GameCanvas3.resources.vibrate(5, 100);
         }

         for(int x = GameCanvas3.centerX + 93 - progress; x > GameCanvas3.centerX - 50; x -= 14) {
            GameCanvas3.drawSprite(this.effectImages[2], x, 42, 155, 1, 24, 11);
         }

         GameCanvas3.drawSprite(this.effectImages[2], GameCanvas3.centerX - 52, 41, 106, 0, 49, 13);
      }
   }

   public final void onTileAction(int col, int row, int frame) {
      // Frames of 37 by 37 pixels sit side by side, so frame picks source x 37 * frame; the -3 and
      // -4 offsets place the larger sprite around the cell.
      GameCanvas3.drawSprite(this.effectImages[1], GameCanvas3.menu.columnX[col] - 3, GameCanvas3.menu.rowY[row] - 4, 37 * frame, 0, 37, 37);
   }

   public final boolean animateClearedTile(int frame, int row, int col) {
      boolean running = false;
      // All one-off work happens on the single call where frame equals spriteSetIndex + 1.
      if (frame == spriteSetIndex + 1) {
         // Flying pieces are spawned only outside demo mode, when more than one tile was cleared
         // and options[4][0] is 1.
         if (!this.demoMode && this.clearedCount > 1 && GameCanvas3.levelData.options[4][0] == 1) {
            if (GameCanvas3.menu.cells[row][col] != null) {
               GameCanvas3.menu.cells[row][col].flashColor = Integer.MAX_VALUE;
            }

            int slot;
            // Finds the first free slot below 99; slot stays 99 when all are taken.
            for(slot = 0; slot < 99 && this.pieces[slot] != null; ++slot) {
            }

            // Four headings are spawned three apart, each step wrapping past 12 by subtracting 13;
            // a start of 11 gives 11, 1, 4 and 7.
            int heading = GameCanvas3.resources.nextRandomInRange(0, 13);

            for(int count = 0; count < 4; ++count) {
               this.onOverlay(slot, heading, GameCanvas3.menu.columnX[col], GameCanvas3.menu.rowY[row], heading);

               // After each spawn the search resumes from the same slot for the next free one.
               while(slot < 99 && this.pieces[slot] != null) {
                  ++slot;
               }

               heading += 3;
               if (heading > 12) {
                  heading -= 13;
               }
            }
         }

         this.stepScoreAnim();
         this.removeTile(row, col);
      }

      // flags[row][col] serves as the per-cell frame counter. True is returned while it stays
      // under 21 + spriteSetIndex; then it is reset to 0 and false ends the animation.
      if (++GameCanvas3.menu.flags[row][col] < 21 + spriteSetIndex) {
         running = true;
      } else {
         GameCanvas3.menu.flags[row][col] = 0;
      }

      return running;
   }

   public final void onOverlay(int slot, int heading, int x, int y, int extra) {
      // Pieces start at the cell centre, half of baseSize in from its corner.
      this.pieces[slot] = new Trajectory(x + (PuzzleBoard.baseSize >> 1), y + (PuzzleBoard.baseSize >> 1), heading);
      // shape starts at a random age and also serves as the frame counter in updatePiece; style
      // picks a 10-pixel row of stageImage.
      this.pieces[slot].shape = (byte)GameCanvas3.resources.nextRandomInRange(0, 6);
      this.pieces[slot].style = (byte)GameCanvas3.resources.nextRandomInRange(0, 3);
   }

   public final void updatePiece(int slot) {
      // Each frame index covers two ages, read at 3126 and 3112. The value read at 3126, doubled,
      // selects a source x and width pair starting at 3094.
      int step = this.pieces[slot].shape >> 1;
      int frameEntry = GameCanvas.resourceData[3126 + step] << 1;
      GameCanvas3.drawSprite(stageImage, this.pieces[slot].startX + GameCanvas.resourceData[3112 + step], this.pieces[slot].startY, GameCanvas.resourceData[3094 + frameEntry], 10 * this.pieces[slot].style, GameCanvas.resourceData[frameEntry + 3095], 10);
      // Motion advances on even ages only, so a piece moves every other call.
      if ((this.pieces[slot].shape & 1) == 0) {
         // velY heads toward 6: from 0 it goes 3, 5, 6 and stays, since 6 + 3 - 3 is 6.
         this.pieces[slot].velY += 3 - (this.pieces[slot].velY >> 1);
         // velX shrinks by a quarter with an arithmetic shift, which rounds negatives downward.
         // The extra 1 lets negatives reach 0, since -1 * 3 >> 2 is still -1.
         this.pieces[slot].velX = this.pieces[slot].velX * 3 >> 2;
         if (this.pieces[slot].velX < 0) {
            this.pieces[slot].velX++;
         }

         this.pieces[slot].startX += this.pieces[slot].velX;
         this.pieces[slot].startY += this.pieces[slot].velY;
      }

      // A piece is freed once its age passes 27, so one starting at age 5 lasts 23 calls.
      if (++this.pieces[slot].shape > 27) {
         this.pieces[slot] = null;
      }

   }

   // Draws the animated corner marks around the current selection.
   public final void onShakeEnd() {
      // Once itemStep reaches 60 with controls reversed, all dashes use one fixed source row or
      // column instead of the animated one.
      boolean closing = this.controlsReversed && this.itemStep >= 60;
      // The top-left corner comes from nextColumn and nextRow, the right and bottom edges from the
      // board cursor.
      int col = this.nextColumn(false);
      int row = this.nextRow(false);

      for(int corner = 0; corner < 4; ++corner) {
         // Each corner has four table entries starting at 3140, staggering the phases of its four
         // dashes.
         int entry = (corner << 2) + 3140;
         int edgeX;
         int edgeY;
         int shortX;
         int longX;
         int shortY;
         int longY;
         if (corner == 0) {
            edgeX = GameCanvas3.menu.columnX[col] - 1;
            edgeY = GameCanvas3.menu.rowY[row] - 1;
            shortX = GameCanvas3.menu.columnX[col];
            longX = GameCanvas3.menu.columnX[col] + 8;
            shortY = GameCanvas3.menu.rowY[row];
            longY = GameCanvas3.menu.rowY[row] + 8;
         } else if (corner == 1) {
            edgeX = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + PuzzleBoard.baseSize - 1;
            edgeY = GameCanvas3.menu.rowY[row] - 1;
            shortX = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + 21;
            longX = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 1;
            shortY = GameCanvas3.menu.rowY[row];
            longY = shortY + 8;
         } else if (corner == 2) {
            edgeX = GameCanvas3.menu.columnX[col] - 1;
            edgeY = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + PuzzleBoard.baseSize - 1;
            shortX = GameCanvas3.menu.columnX[col];
            longX = shortX + 8;
            shortY = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 21;
            longY = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY];
         } else {
            edgeX = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + PuzzleBoard.baseSize - 1;
            edgeY = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + PuzzleBoard.baseSize - 1;
            shortX = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + 21;
            longX = GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 1;
            shortY = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + 21;
            longY = GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 1;
         }

         // selectionTicks runs 0 to 5, so one subtraction wraps the sum into the six-tick cycle as
         // long as the table entry is at most 6. A dash shows only in phases 0 to 2, half of the
         // cycle.
         int phase = this.selectionTicks + GameCanvas.resourceData[entry];
         if (phase >= 6) {
            phase -= 6;
         }

         if (phase <= 2) {
            GameCanvas3.drawSprite(this.effectImages[0], shortX + this.shakeOffsetX, edgeY + this.shakeOffsetY, (corner & 1) == 0 ? 6 : 0, closing ? 20 : 14 + (phase << 1), 8, 2);
         }

         phase = this.selectionTicks + GameCanvas.resourceData[entry + 1];
         if (phase >= 6) {
            phase -= 6;
         }

         if (phase <= 2) {
            // The long dash is drawn as two 11-pixel pieces end to end.
            GameCanvas3.drawSprite(this.effectImages[0], longX + this.shakeOffsetX, edgeY + this.shakeOffsetY, 0, closing ? 20 : 14 + (phase << 1), 11, 2);
            GameCanvas3.drawSprite(this.effectImages[0], longX + this.shakeOffsetX + 11, edgeY + this.shakeOffsetY, 3, closing ? 20 : 14 + (phase << 1), 11, 2);
         }

         phase = this.selectionTicks + GameCanvas.resourceData[entry + 2];
         if (phase >= 6) {
            phase -= 6;
         }

         if (phase <= 2) {
            GameCanvas3.drawSprite(this.effectImages[0], edgeX + this.shakeOffsetX, shortY + this.shakeOffsetY, closing ? 6 : (0 + phase) << 1, corner <= 1 ? 6 : 0, 2, 8);
         }

         phase = this.selectionTicks + GameCanvas.resourceData[entry + 3];
         if (phase >= 6) {
            phase -= 6;
         }

         if (phase <= 2) {
            GameCanvas3.drawSprite(this.effectImages[0], edgeX + this.shakeOffsetX, longY + this.shakeOffsetY, closing ? 6 : (0 + phase) << 1, 0, 2, 11);
            GameCanvas3.drawSprite(this.effectImages[0], edgeX + this.shakeOffsetX, longY + this.shakeOffsetY + 11, closing ? 6 : (0 + phase) << 1, 3, 2, 11);
         }
      }

      // stepLockEffect's stage 1 sets inputLocked and stepPhase 61, which is what makes the bubbles
      // draw here.
      if (this.inputLocked && this.itemStep >= 60) {
         this.drawBubbles(this.shakeOffsetX, this.shakeOffsetY, 5);
      }

      // The tick advances only while input is unlocked and outside stepPhase 30..59 while controls
      // are reversed, which freezes the marks there.
      if (!this.inputLocked && (!this.controlsReversed || this.itemStep < 30 || this.itemStep >= 60)) {
         ++this.selectionTicks;
         if (this.selectionTicks > 5) {
            this.selectionTicks = 0;
         }
      }

   }

   public final int itemImageIndex(int base) {
      // Only item type 32 loads the extra icons; a failed load is printed and then ignored.
      if (this.itemType == 32) {
         try {
            this.icons = this.loadImage("83");
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         // cursorX above 3 is the same test stepReverseEffect uses for its mirrored layout; here
         // it gives base + 99 rather than base + 100.
         if (GameCanvas3.menu.cursorX > 3) {
            return base + 99;
         }
      }

      return base + 100;
   }

   public final void clearItemImage() {
      // Dropping these references before collectGarbage lets the collection pass reclaim the
      // images if nothing else holds them.
      if (GameCanvas3.menu.highlight != null) {
         GameCanvas3.menu.highlight = null;
      }

      if (this.itemImage != null) {
         this.itemImage = null;
      }

      if (this.icons != null) {
         this.icons = null;
      }

      this.collectGarbage();
   }

   public final boolean stepReverseEffect(int frame, int stage) {
      if (stage == 0) {
         // When the cursor is in column 0 or row 0, the effect is anchored at column 4, row 3
         // instead of the next cell.
         int atEdge = GameCanvas3.menu.cursorX != 0 && GameCanvas3.menu.cursorY != 0 ? 0 : 1;
         // A cursor right of column 3 mirrors the layout to the left side, using negative x
         // offsets.
         int mirrored = GameCanvas3.menu.cursorX > 3 ? 1 : 0;
         int col = atEdge != 0 ? 4 : this.nextColumn(false);
         int row = atEdge != 0 ? 3 : this.nextRow(false);
         // Frames 0 and 13 use drawTiledSprite and all others drawSprite; each frame adds a
         // vertical offset from the table at 3156.
         if (frame != 0 && frame != 13) {
            GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[col] + (mirrored != 0 ? -26 : 33), GameCanvas3.menu.rowY[row] + GameCanvas.resourceData[frame + 3156], 0, 0, 55, 49);
            GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[col] + (mirrored != 0 ? -56 : 87), GameCanvas3.menu.rowY[row] + (mirrored != 0 ? 41 : 40) + GameCanvas.resourceData[frame + 3156], 55, 0, 31, 28);
         } else {
            this.drawTiledSprite(this.itemImage, GameCanvas3.menu.columnX[col] + (mirrored != 0 ? -26 : 33), GameCanvas3.menu.rowY[row] + GameCanvas.resourceData[frame + 3156], 0, 0, 55, 49);
            this.drawTiledSprite(this.itemImage, GameCanvas3.menu.columnX[col] + (mirrored != 0 ? -56 : 87), GameCanvas3.menu.rowY[row] + (mirrored != 0 ? 41 : 40) + GameCanvas.resourceData[frame + 3156], 55, 0, 31, 28);
         }

         if (frame >= 3 && frame <= 12) {
            if (frame == 3) {
               GameCanvas3.resources.triggerEvent(38, false);
            }

            // Frames 3 to 12 each read four entries from 3170: x normal, x mirrored, y, and an
            // extra height. A non-zero height adds the bottom part of the strip 35 pixels lower.
            int entry = 3170 + (frame - 3 << 2);
            GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[col] + GameCanvas.resourceData[entry + (mirrored != 0 ? 1 : 0)], GameCanvas3.menu.rowY[row] + GameCanvas.resourceData[entry + 2], 86, 0, 14, 45);
            if (GameCanvas.resourceData[entry + 3] != 0) {
               GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[col] + GameCanvas.resourceData[entry + (mirrored != 0 ? 1 : 0)], GameCanvas3.menu.rowY[row] + GameCanvas.resourceData[entry + 2] + 35, 86, 45 - GameCanvas.resourceData[entry + 3], 14, GameCanvas.resourceData[entry + 3]);
            }
         }

         // Frames 0 to 2 draw two icons, reading three entries each from 3210: x normal, x
         // mirrored and y.
         if (frame <= 2) {
            for(int part = 0; part < 2; ++part) {
               int entry = 3210 + 6 * frame + part * 3;
               this.drawFrame(this.icons, GameCanvas3.menu.columnX[col] + GameCanvas.resourceData[entry + (mirrored != 0 ? 1 : 0)], GameCanvas3.menu.rowY[row] + GameCanvas.resourceData[entry + 2], frame);
            }
         }

         ++this.itemStep;
         // Stage 0 reports done once itemStep passes 43; stage 2 reports done at once.
         if (this.itemStep > 43) {
            return true;
         }
      } else if (stage == 2) {
         return true;
      }

      // Reached in stage 0 until it is done, and in every stage other than 0 and 2.
      if (frame == 3) {
         GameCanvas3.resources.triggerEvent(38, false);
      }

      return false;
   }

   public final boolean stepTimedEffect(int frame, int stage) {
      if (stage == 0) {
         // Both panels get a random start offset of a few pixels; the right one sits 89 pixels,
         // its width, in from the screen edge.
         this.panelLeft = GameCanvas3.resources.nextRandomInRange(0, 8) - 3;
         this.panelRight = GameCanvas3.resources.nextRandomInRange(0, 8) - 3 + GameCanvas3.screenWidth - 89;
         // One height lies within row 4 and the other within row 0, each lowered by half a cell;
         // the coin flip decides which panel takes which.
         int firstY = GameCanvas3.resources.nextRandomInRange(GameCanvas3.menu.rowY[4], GameCanvas3.menu.rowY[4] + PuzzleBoard.baseSize) + (PuzzleBoard.baseSize >> 1);
         int secondY = GameCanvas3.resources.nextRandomInRange(GameCanvas3.menu.rowY[0], GameCanvas3.menu.rowY[0] + PuzzleBoard.baseSize) + (PuzzleBoard.baseSize >> 1);
         if (GameCanvas3.resources.nextRandomMasked(1) == 0) {
            this.leftY = firstY;
            this.rightY = secondY;
         } else {
            this.leftY = secondY;
            this.rightY = firstY;
         }

         // Stage 0 only places the panels and finishes at once.
         return true;
      } else if (stage == 1) {
         if (frame == 0) {
            GameCanvas3.resources.triggerEvent(39, false);
         }

         if ((frame & 1) == 1) {
            this.panelLeft += 3;
            this.panelRight -= 3;
         }

         // frame 0 gives step -1, which drawIntroFrame skips; frames 1 and 2 give step 0 and so
         // on, so step 5 is reached at frames 11 and 12.
         this.drawIntroFrame(frame - 1 >> 1);
         ++this.itemStep;
         // itemStep is kept looping between 61 and 72, above the 60 that onShakeEnd tests.
         if (this.itemStep > 72) {
            this.itemStep = 61;
         }

         // Stage 1 never ends by itself; it returns false on every call.
         return false;
      } else {
         return false;
      }
   }

   public final void drawIntroFrame(int step) {
      // Source x for each step. step must stay within 0 to 5, the size of this array and of each
      // six-entry table below.
      short[] sourceX = new short[]{89, 171, 255, 346, 428, 509};
      if (step < 0) {
         return;
      }

      // The left panel comes from source row 28 and the right from row 0, each 89 by 25; the
      // second layer hangs 25 pixels below the panel.
      GameCanvas3.drawSprite(this.itemImage, this.panelLeft, this.leftY, 0, 28, 89, 25);
      GameCanvas3.drawSprite(this.itemImage, this.panelRight, this.rightY, 0, 0, 89, 25);
      // Left offsets start at 3246 and right ones six entries later, at 3252; both share widths
      // from 3228.
      int offsetEntry = 3246 + step;
      GameCanvas3.drawSprite(this.itemImage, this.panelLeft + GameCanvas.resourceData[offsetEntry], this.leftY + 25, sourceX[step], 29, GameCanvas.resourceData[step + 3228], 29);
      offsetEntry += 6;
      GameCanvas3.drawSprite(this.itemImage, this.panelRight + GameCanvas.resourceData[offsetEntry], this.rightY + 25, sourceX[step], 0, GameCanvas.resourceData[step + 3228], 29);
      // The third layer reads a source offset at 3234 and a width six entries later. Its x,y pairs
      // start at 3258 for the left panel and 12 entries later for the right.
      int sizeEntry = 3234 + step;
      int positionEntry = 3258 + (step << 1);
      GameCanvas3.drawSprite(this.itemImage, this.panelLeft + GameCanvas.resourceData[positionEntry], this.leftY + GameCanvas.resourceData[positionEntry + 1], 588 + GameCanvas.resourceData[sizeEntry], 29, GameCanvas.resourceData[sizeEntry + 6], 29);
      positionEntry += 12;
      GameCanvas3.drawSprite(this.itemImage, this.panelRight + GameCanvas.resourceData[positionEntry], this.rightY + GameCanvas.resourceData[positionEntry + 1], 588 + GameCanvas.resourceData[sizeEntry], 0, GameCanvas.resourceData[sizeEntry + 6], 29);
   }

   public final boolean stepLockEffect(int frame, int stage) {
      if (stage == 0) {
         // The event is triggered on every stage 0 call, not just the first.
         GameCanvas3.resources.triggerEvent(42, false);
         // frame doubles as the bubble size here, so the bubbles grow as frames advance.
         this.drawBubbles(0, 0, frame);
         ++this.itemStep;
         if (this.itemStep > 37) {
            return true;
         }
      } else if (stage == 1) {
         this.inputLocked = true;
         // Parks itemStep at 61 so onShakeEnd keeps drawing the bubbles at size 5.
         this.itemStep = 61;
         return false;
      }

      return false;
   }

   public final void drawBubbles(int offsetX, int offsetY, int size) {
      int left = GameCanvas3.menu.columnX[this.nextColumn(false)];
      int top = GameCanvas3.menu.rowY[this.nextRow(false)];
      // Sizes 0, 1, and 2 or more select 18-entry records from 3282. Each holds x, y, source x and
      // width for four corners, then a shared source y and height; size 4 uses the record at 3318.
      int entry = Math.min(size, 2) * 18 + 3282;
      // Left and top edges come from the next cell, right and bottom from the board cursor, as in
      // onShakeEnd.
      GameCanvas3.drawSprite(this.itemImage, left + offsetX + GameCanvas.resourceData[entry], top + offsetY + GameCanvas.resourceData[entry + 1], GameCanvas.resourceData[entry + 2], GameCanvas.resourceData[entry + 16], GameCanvas.resourceData[entry + 3], GameCanvas.resourceData[entry + 17]);
      GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + offsetX + GameCanvas.resourceData[entry + 4], top + offsetY + GameCanvas.resourceData[entry + 5], GameCanvas.resourceData[entry + 6], GameCanvas.resourceData[entry + 16], GameCanvas.resourceData[entry + 7], GameCanvas.resourceData[entry + 17]);
      GameCanvas3.drawSprite(this.itemImage, left + offsetX + GameCanvas.resourceData[entry + 8], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + offsetY + GameCanvas.resourceData[entry + 9], GameCanvas.resourceData[entry + 10], GameCanvas.resourceData[entry + 16], GameCanvas.resourceData[entry + 11], GameCanvas.resourceData[entry + 17]);
      GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + offsetX + GameCanvas.resourceData[entry + 12], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + offsetY + GameCanvas.resourceData[entry + 13], GameCanvas.resourceData[entry + 14], GameCanvas.resourceData[entry + 16], GameCanvas.resourceData[entry + 15], GameCanvas.resourceData[entry + 17]);
      // Sizes 3 and up add a second layer from 12-entry records at 3336: four x,y pairs, then
      // source x (plus 116), source y, width and height. Size 4 reads from 3348, and anything
      // above 5 is clamped to 5.
      if (size >= 3) {
         if (size > 5) {
            size = 5;
         }

         int extraEntry = 3336 + (size - 3) * 12;
         GameCanvas3.drawSprite(this.itemImage, left + offsetX + GameCanvas.resourceData[extraEntry], top + offsetY + GameCanvas.resourceData[extraEntry + 1], GameCanvas.resourceData[extraEntry + 8] + 116, GameCanvas.resourceData[extraEntry + 9], GameCanvas.resourceData[extraEntry + 10], GameCanvas.resourceData[extraEntry + 11]);
         GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + offsetX + GameCanvas.resourceData[extraEntry + 2], top + offsetY + GameCanvas.resourceData[extraEntry + 3], GameCanvas.resourceData[extraEntry + 8] + 116, GameCanvas.resourceData[extraEntry + 9], GameCanvas.resourceData[extraEntry + 10], GameCanvas.resourceData[extraEntry + 11]);
         GameCanvas3.drawSprite(this.itemImage, left + offsetX + GameCanvas.resourceData[extraEntry + 4], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + offsetY + GameCanvas.resourceData[extraEntry + 5], GameCanvas.resourceData[extraEntry + 8] + 116, GameCanvas.resourceData[extraEntry + 9], GameCanvas.resourceData[extraEntry + 10], GameCanvas.resourceData[extraEntry + 11]);
         GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + offsetX + GameCanvas.resourceData[extraEntry + 6], GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + offsetY + GameCanvas.resourceData[extraEntry + 7], GameCanvas.resourceData[extraEntry + 8] + 116, GameCanvas.resourceData[extraEntry + 9], GameCanvas.resourceData[extraEntry + 10], GameCanvas.resourceData[extraEntry + 11]);
      }

   }

   public final boolean stepFlashEffect(int frame, int stage) {
      if (stage == 0) {
         if (frame == 0) {
            GameCanvas3.resources.triggerEvent(37, false);
            // The item cell gets the highest start count.
            GameCanvas3.menu.flags[this.itemRow][this.itemCol] = (byte)(13 + spriteSetIndex);

            // Mark nine further random empty cells with descending countdowns.
            for(int count = 0; count < 9; ++count) {
               int col;
               int row;
               // At least nine cells must have flag 0, or this sampling loop never ends.
               do {
                  col = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.cols);
                  row = GameCanvas3.resources.nextRandomInRange(0, GameCanvas3.menu.rows);
               } while(GameCanvas3.menu.flags[row][col] != 0);

               // Counts run from 12 + spriteSetIndex down to 4 + spriteSetIndex, so cells reach 16
               // + spriteSetIndex one after another. The item cell gets there after three frames,
               // the last random one after twelve.
               GameCanvas3.menu.flags[row][col] = (byte)(12 + spriteSetIndex - count);
            }
         } else {
            int drawn = 0;

            for(int col = 0; col < GameCanvas3.menu.cols; ++col) {
               for(int row = 0; row < GameCanvas3.menu.rows; ++row) {
                  // Any cell with a flag above 1 is counted, whatever set it.
                  if (GameCanvas3.menu.flags[row][col] > 1) {
                     if (GameCanvas3.menu.flags[row][col] >= 16 + spriteSetIndex) {
                        // Cells at the top count are drawn, alternating between two 27 by 23
                        // source frames by the running count in column order.
                        GameCanvas3.drawSprite(this.itemImage, GameCanvas3.menu.columnX[col] + 2, GameCanvas3.menu.rowY[row] + 3, (drawn & 1) == 0 ? 0 : 27, 0, 27, 23);
                     }

                     if (GameCanvas3.menu.flags[row][col] < 16 + spriteSetIndex) {
                        GameCanvas3.menu.flags[row][col]++;
                     }

                     ++drawn;
                  }
               }
            }
         }

         ++this.itemStep;
         if (this.itemStep > 48) {
            // 10 is the item cell plus the nine random ones.
            this.clearedCount = 10;
            this.actionReady = true;
            this.needsRedraw = true;
            return true;
         }
      } else if (stage == 2) {
         return true;
      }

      return false;
   }

   public final boolean floatFinished() {
      // Three markers at x 32, 90 and 156 share one timer, each shifted by 10: at floatTimer 25
      // the middle one is drawn with 15. The result of whichever drawMarkerAt call runs is
      // returned.
      return this.floatTimer >= 30 ? this.drawMarkerAt(156, GameCanvas3.screenHeight - 23, this.floatTimer - 20) : (this.floatTimer >= 20 ? this.drawMarkerAt(90, GameCanvas3.screenHeight - 23, this.floatTimer - 10) : this.drawMarkerAt(32, GameCanvas3.screenHeight - 23, this.floatTimer));
   }
}
