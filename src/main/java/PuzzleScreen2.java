/**
 * Runs one puzzle stage on a 7x7 board by supplying the hooks that BaseScreen calls: setup and
 * resource loading, the drop-in at round start, selection and swap handling, extra diagonal match
 * detection, four item effects, and the HUD drawing. onLoadResources creates the shared board
 * GameCanvas3.menu, which almost every other method reads, so it must run before them. Each effect
 * method takes a counter a and a phase b: phase 0 initialises or plays an intro, phase 1 is drawn
 * every frame, other phases finish, and a true result marks a phase boundary. The effects share
 * the fields fromX/toX/fromY/toY, arcX/arcY and the inherited itemStep, and onShakeEnd reads
 * itemStep back. Many sprite positions and sizes come from fixed offsets into
 * GameCanvas.resourceData.
 */
public class PuzzleScreen2
        extends BaseScreen {
               /**
                * Seven flash colours that stepFlashEffect indexes by a cell's distance behind the
                * wave front; that distance is kept below 7, so every index is in range.
                */
               public int[] gemColors = {
                           16720896, 16739584, 16776960, 9624405, 7199743, 2396927, 9596415
                 };
       /**
        * Colour of the band below the header in onFrameStart, indexed by patternVariant, so that
        * value must stay within these five entries there.
        */
       public int[] barColors = {
                           11573503, 16777114, 16751328, 10280703, 16757914
                 };

              /**
               * Source x in itemImage of each of the five intro frames in stepReverseEffect,
               * selected by a % 5.
               */
              public static final short[] frameOffsets = {
                           0, 70, 136, 201, 266
           };


       /**
        * Palette passed to setupStage by the constructor.
        */
       public int[] colors = {
                           5982885, 10918474, 10897525, 4748966, 10901578
          };
        /**
         * Effect state. stepTimedEffect first stores column indices in fromX/toX and then replaces
         * them with pixel coordinates; stepFlashEffect reuses fromX as a 0/1 choice of diagonal;
         * arcX/arcY exist only between phases 0 and 3 of stepLockEffect.
         */
        public int toX, toY, fromX, fromY, arcX[], arcY[];


        /**
         * BaseScreen receives showStory first; then setupStage fixes the stage parameters and the
         * colour palette.
         */
        public PuzzleScreen2 (boolean showStory){

               super(showStory);
               setupStage(1,2,7,14,colors);

      }


        /**
         * offsetCount and tableCursor have to be set before readOffsetTable runs, because they are
         * its inputs.
         */
        public final void onStageSetup() {

                offsetCount = 48;
                tableCursor = 0;
                readOffsetTable();

         }

        @Override
        public final void onLoadResources() {
          // Creates the board that every other hook reaches through GameCanvas3.menu: 7 columns by
          // 7 rows, left edge 114 px left of the screen centre, top at y = 44.
          GameCanvas3.menu = new PuzzleBoard(7, 7, GameCanvas3.centerX - 114, 44, 29, mode);

             GameCanvas3.menu.levelId = 0;

                 // Images go into fixed slots that the draw hooks use later: hudImages[2] is the
                 // bottom strip in onFrameStart, effectImages[2] the energy bar, [4] the HUD
                 // icons, and [9], [10] and [12] the digit strips.
                 this.hudImages[2] =  loadImage("x0");
                 this.effectImages[2] =  loadImage("x3");
                 this.effectImages[4] =  loadImage("x5");
                 this.effectImages[9] =  loadImage("x1");
                 this.effectImages[10] =  loadImage("x2");
                 this.effectImages[11] =  loadImage("x6");
                 this.effectImages[12] =  loadImage("x4");

        }

              @Override
         public final void onRoundStart() {

            // Each column starts its chain one board height plus a row (rows + 1 cells) above the
            // top, so even the lowest cell begins off screen.
            int n = GameCanvas3.menu.rows + 1;

			for ( int i = 0; i < GameCanvas3.menu.cols; i++) { // for x

                  // px is the dy of the cell below the current one. Rows are walked from the
                  // bottom up, so each cell is placed relative to the one it will land on.
                  int px = -(n * PuzzleBoard.baseSize);

                  for ( int j = GameCanvas3.menu.rows - 1; j >= 0; j--) { // for y

                           // Jitter h is drawn from 0 to 2 * baseSize. It is added or subtracted
                           // at random, so a gap to the next cell ranges from 1.5B - 2B to 1.5B +
                           // 2B (B = baseSize), and cells in one column can still overlap while
                           // falling.
                           int h = GameCanvas3.resources.nextRandomInRange(0, (PuzzleBoard.baseSize << 1));
                           GameCanvas3.menu.cells[j][i].dy = px - PuzzleBoard.baseSize - (PuzzleBoard.baseSize >> 1);

                           if (GameCanvas3.resources.nextRandomMasked(1) == 1)
                                    GameCanvas3.menu.cells[j][i].dy -= h;
                           else
                                    GameCanvas3.menu.cells[j][i].dy += h;

                           // The next cell up chains from this cell's final dy, jitter included.
                           px = GameCanvas3.menu.cells[j][i].dy;
                           // finished is cleared so each cell is animated again in the new round.
                           GameCanvas3.menu.cells[j][i].finished = false;
                     } // for y

            } // for x

      }

                     @Override
         public final void onTimeBonusStart() {

			// Every cell goes to state 4 and is raised by a random 0 to 2 * baseSize, so the cells
			// leave at different heights.
			for ( int j = 0; j < GameCanvas3.menu.rows; j++) { // for j

                  for ( int i = 0; i <GameCanvas3.menu.cols; i++) { // for i
                           GameCanvas3.menu.cells[j][i].state = 4;
                           GameCanvas3.menu.cells[j][i].y -= GameCanvas3.resources.nextRandomInRange(0, (PuzzleBoard.baseSize << 1));

                     } // for i

         } // for j

      }


      /**
       * Clamps the selection, then swaps through swapAndAnimate. The parity of pendingMoves picks
       * the argument order: an even count passes (selectedRow, selectedCol, y, x) and an odd count
       * passes (selectedRow, x, y, selectedCol). slotIndex is not read.
       */
      public final void onSelectItem(int slotIndex) {

             int x = clampColumn(selectedCol, false);
             int y = clampRow(selectedRow, false);

         if ((pendingMoves & 1) == 0)
                   swapAndAnimate(selectedRow,selectedCol,y, x);
         else
         swapAndAnimate(selectedRow,x,y,selectedCol);
                // The increment flips the parity, so repeated calls alternate between the two
                // argument orders.
                pendingMoves++;

         }

                @Override
         public final void onReleaseItem(int slotIndex) {

              // The count is captured and reset before the replay, because each onSelectItem call
              // increments pendingMoves; the replay therefore starts again on the even order.
              final int n = pendingMoves;
                 pendingMoves = 0;
            for ( int i = 0; i < n; i++) {

           onSelectItem(slotIndex);

                 }
                // The replay left pendingMoves at n, so it is reset again before the selection is
                // cleared to -1.
                pendingMoves = 0;

                     selectedCol = selectedRow = -1;

         }



                @Override
           public final void onShakeEnd() {

                    // b is the source row of the plain corner sprites. It becomes 17 while the
                    // reversed-controls look is active.
                    int b = 0;

            int x = nextColumn(false);
            int y = nextRow(false);

             // selectionTicks only runs 0..8, which maps the pulse size as follows: t = 0 gives v
             // = 1, t = 1 gives 2, t = 2 gives 3, t = 3 gives 2, and t = 4..8 give 1. So v stays
             // in 1..3 and u = v + 4 in 5..7.
             int t = selectionTicks & 15;
             int v = ((t & 1) == 1) ? 1 : t;
            if (t > 3)
                v = 0;

                   ++v;
               int u = v + 4;

             // The inner-corner sprite origin comes from two three-entry tables at 2305..2307 and
             // 2308..2310, indexed by v.
             int sx = GameCanvas.resourceData[v + 2304];
         int sy = GameCanvas.resourceData[v + 2307];

			// stepLockEffect sets stepPhase to 61, which meets this threshold.
			if (controlsReversed&&itemStep>=60) {

          // Shifts the inner-corner source 13 px right and the v == 1 outer corners down one row.
          // The v == 2 and v == 3 cases below override ry, so their sprites are not affected by
          // this.
          sx += 13;
           b += 17;
              }

            int rx = 0, ry = b;

           // Outer-corner source in effectImages[0]: v == 1 uses (0, b), v == 2 uses (43, 17) and
           // v == 3 uses (43, 0). The four corners take offsets of +0 or +8 from there.
           if (v == 2) {
            rx = 43;
             ry = 17;
          } else if (v == 3) {
             rx = 43;
                    ry = 0;
            }
              // outer corners of the selection frame
              GameCanvas3.drawSprite( effectImages[0],GameCanvas3.menu.columnX[x] - 1 - v, GameCanvas3.menu.rowY[y] - 1 - v, rx, ry, 9, 9);
            // The right and bottom corners anchor on the cursor cell at cellPitch - 9 + v.
            // Together with the -1 - v on the left and top, the frame widens by one pixel on each
            // side per step of v.
            drawSprite(effectImages[0],GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + PuzzleBoard.cellPitch - 12 + 3 + v, GameCanvas3.menu.rowY[y] - 1 - v, rx + 8, ry, 9, 9);
               drawSprite(effectImages[0],GameCanvas3.menu.columnX[x] - 1 - v, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + PuzzleBoard.cellPitch - 12 + 3 + v, rx, ry + 8, 9, 9);
               drawSprite(effectImages[0],GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + PuzzleBoard.cellPitch - 12 + 3 + v, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + PuzzleBoard.cellPitch - 12 + 3 + v, rx + 8, ry + 8, 9, 9);

              // The inner corners, of size u, are drawn only when stage is not -1.
              if (GameCanvas3.levelData.stage != -1) {

                    drawSprite( effectImages[0],GameCanvas3.menu.columnX[x] + PuzzleBoard.cellPitch - u, GameCanvas3.menu.rowY[y] + PuzzleBoard.cellPitch - u, sx, sy, u, u);
                      drawSprite( effectImages[0],GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 1, GameCanvas3.menu.rowY[y] + PuzzleBoard.cellPitch - u, sx + u - 1, sy, u, u);
                     drawSprite(effectImages[0],GameCanvas3.menu.columnX[x] + PuzzleBoard.cellPitch - u, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 1, sx, sy + u - 1, u, u);
                   drawSprite(effectImages[0],GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 1, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 1, sx + u - 1, sy + u - 1, u, u);

               // While input is locked, an extra frame from itemImage is drawn, displaced by the
               // shake offsets. Its sprites animate only during four frames of each 20-frame cycle
               // of animFrame.
               if (inputLocked) {

                    // The three frame selectors are staggered: k is nonzero at g = 1..2, m at g =
                    // 2..3 and h at g = 3..4. The corners therefore animate one after another and
                    // rest for the other 16 frames.
                    int g = GameCanvas3.animFrame % 20;
                   int k = 0, m = 0;

                    if (g == 1 || g == 2)
                        k = g;

            if (g == 2 || g == 3)
                       m = g - 1;

                      int dx = x;
                   int dy = y;

                 drawSprite(itemImage,GameCanvas3.menu.columnX[dx] - 7 + shakeOffsetX, GameCanvas3.menu.rowY[dy] - 6 + shakeOffsetY, 23 * k, 0, 23, 20);
                   drawSprite(itemImage,GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + PuzzleBoard.cellPitch - 14 + shakeOffsetX, GameCanvas3.menu.rowY[dy] - 6 + shakeOffsetY, 69 + 23 * m, 0, 23, 20);
                 drawSprite( itemImage,GameCanvas3.menu.columnX[dx] - 7 + shakeOffsetX, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + PuzzleBoard.cellPitch - 15 + shakeOffsetY, 138 + 23 * m, 0, 23, 20);

                        // m is reused as the source x of the small corner pieces: 275, 298 or 321
                        // for m = 0, 1 or 2.
                        m = 275 + (m * 23);
                        drawSprite( itemImage,GameCanvas3.menu.columnX[x] + PuzzleBoard.cellPitch - 12 + shakeOffsetX, GameCanvas3.menu.rowY[y] + PuzzleBoard.cellPitch - 9 + shakeOffsetY, m, 0, 12, 9);
                     drawSprite( itemImage,GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 1 + shakeOffsetX, GameCanvas3.menu.rowY[y] + PuzzleBoard.cellPitch - 9 + shakeOffsetY, 11 + m, 0, 12, 9);
                     drawSprite( itemImage,GameCanvas3.menu.columnX[x] + PuzzleBoard.cellPitch - 12 + shakeOffsetX, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 1 + shakeOffsetY, m, 8, 12, 12);
                     drawSprite(itemImage,GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] - 1 + shakeOffsetX, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] - 1 + shakeOffsetY, 11 + m, 8, 12, 12);
                     int h = 0;

            if (g == 3 || g == 4)
                           h = g - 2;

                    drawSprite( itemImage,GameCanvas3.menu.columnX[GameCanvas3.menu.cursorX] + PuzzleBoard.cellPitch - 14 + shakeOffsetX, GameCanvas3.menu.rowY[GameCanvas3.menu.cursorY] + PuzzleBoard.cellPitch - 15 + shakeOffsetY, 207 + 23 * h, 0, 23, 20);

                 }

              }

        // Wraps the tick counter after 8, which keeps t in the 0..8 range that the v table above
        // assumes.
        if (++selectionTicks > 8)
             selectionTicks = 0;

    }


    /**
     * Item images are numbered from 100 upward by slot.
     */
    public final int itemImageIndex(int slotIndex) {

          return slotIndex + 100;
    }


/**
 * Plays an effect anchored on the cursor cell. Phase 0 shows a marker at a == 0 and a five-frame
 * loop at a = 1..16, then from a = 17 three table-driven pieces. Any other phase draws the pieces
 * with a used directly. If the cursor is in row 0 or column 0, the anchor moves to column 4, row
 * 3, and the pieces are not drawn.
 */
public final boolean stepReverseEffect(int a, int b) {

            final boolean flag = ((GameCanvas3.menu.cursorX == 0 || GameCanvas3.menu.cursorY == 0));

                    // frame picks the x adjustment, y adjustment and width from three five-entry
                    // tables at 2311, 2316 and 2321, plus the source x in frameOffsets.
                    int frame = a % 5;

       int cols = flag ? 4 : GameCanvas3.menu.cursorX;
                  int rows = flag ? 3 : GameCanvas3.menu.cursorY;


             if (a == 0 && b == 0)
               GameCanvas3.drawSprite( GameCanvas3.menu.marker,GameCanvas3.menu.columnX[cols] - 18, GameCanvas3.menu.rowY[rows] - 15, 0, 0, 29, 28);
                        else if (a <= 16 && b == 0) {
                    // The event fires only on the first looping frame, not on every frame.
                    if(a==1)
				    GameCanvas3.resources.triggerEvent( 30, false);
                    GameCanvas3.drawSprite(itemImage,GameCanvas3.menu.columnX[cols] - GameCanvas.resourceData[frame + 2311],GameCanvas3.menu.rowY[rows] - GameCanvas.resourceData[frame + 2316],frameOffsets[frame],0,GameCanvas.resourceData[frame+2321],95);
            } else if (!flag) {

                    needsRedraw = false;

			 // In phase 0, a counts from 17 when the pieces start, so subtracting 17 makes a = 17
			 // read the first entry. k then indexes ten interleaved five-entry runs spaced 5 apart
			 // (k, k+5, ..., k+45).
			 if (b == 0) a -= 17;
			int k =a+2326;
            	GameCanvas3.drawSprite( itemImage,GameCanvas3.menu.columnX[cols] + GameCanvas.resourceData[k],GameCanvas3.menu.rowY[rows] + GameCanvas.resourceData[k+5],331, GameCanvas.resourceData[k+35],GameCanvas.resourceData[k+25],GameCanvas.resourceData[k+30]);
           GameCanvas3.drawSprite( itemImage,GameCanvas3.menu.columnX[cols] + GameCanvas.resourceData[k],GameCanvas3.menu.rowY[rows] + GameCanvas.resourceData[k+10],331, GameCanvas.resourceData[k+35]+GameCanvas.resourceData[k+30],GameCanvas.resourceData[k+25],GameCanvas.resourceData[k+30]);

			GameCanvas3.drawSprite( itemImage,GameCanvas3.menu.columnX[cols] + GameCanvas.resourceData[k+15],GameCanvas3.menu.rowY[rows] + GameCanvas.resourceData[k+20],GameCanvas.resourceData[k+45] + 331, 86,GameCanvas.resourceData[k+40],9);

                  }

            // itemStep advances on every call, including frames that draw nothing.
            ++itemStep;

			// The phase ends once itemStep passes 51 in phase 0 or 94 in phase 2. In every other
			// phase the method returns false.
			if ((b == 0 && itemStep > 51) ||(b == 2 && itemStep > 94))
	    return true;
	       return false;

		}



   /**
    * Phase 0 picks two endpoints and returns true. Phase 1 is called each frame: it draws two
    * sprites that drift toward the board centre and 60 random line strokes, and always returns
    * false. Other phases do nothing.
    */
   public final boolean stepTimedEffect(int a, int b) {

		        int j, k;

                 if (b == 0) {

        // patternVariant below 3 puts fromX among columns 0..3 and toX among columns 3..cols-1;
        // otherwise the two are swapped. The sprites then start on opposite sides.
        if (patternVariant < 3) {
                           fromX = GameCanvas3.resources.nextRandomInRange( 0, 3);
                         toX = GameCanvas3.resources.nextRandomInRange( 3, GameCanvas3.menu.cols - 1);
    } else {

                                 toX = GameCanvas3.resources.nextRandomInRange(0, 3);
                             fromX = GameCanvas3.resources.nextRandomInRange(3, GameCanvas3.menu.cols - 1);

                        }

                                // The chosen indices are replaced by pixel coordinates. fromY is
                                // row 0 or 1, and toY is a row from 4 down to the last.
                                fromX = GameCanvas3.menu.columnX[fromX];
                fromY = GameCanvas3.menu.rowY[GameCanvas3.resources.nextRandomMasked(1)];
                 toX = GameCanvas3.menu.columnX[toX];
          k = GameCanvas3.resources.nextRandomInRange(4, GameCanvas3.menu.rows - 1);
              toY = GameCanvas3.menu.rowY[k];

                            return true;

        }
      else if (b == 1) {
			GameCanvas3.bufferGraphics.setColor(12251647);

                   // The sprites appear only after 4 frames.
                   if (a > 4) {

    // a counts frames. j rises with a until 7, and from a = 7 it is held at 6 while the game is
    // paused and 7 otherwise.
    if ((j = Math.min(7, a)) == 7)
                  if (GameCanvas3.game.paused)
                                  j = 6;
                         else
      j = 7;
                   // From frame 12, on about half the frames at random, fromX and toX step one
                   // pixel in opposite directions, and the direction is chosen by which side of
                   // the board centre fromX lies.
                   if (a > 11) {

          if ((GameCanvas3.resources.nextRandomMasked(1) == 0)) {

                               // drift both sprites towards the board center
                               if (fromX > GameCanvas3.menu.originX + (GameCanvas3.menu.boardWidth >> 1)) {

                             --fromX;
                          ++toX;
                            } else {

                              ++fromX;
             --toX;
                            }

                          // k is the vertical board centre. fromY moves up while it is at least
                          // max(k - 65, originY + 5) and down otherwise, so it hovers around that
                          // line; toY does the same around max(originY + boardHeight - 65, k + 5).
                          k = GameCanvas3.menu.originY + (GameCanvas3.menu.boardHeight >> 1);

                  if (fromY >= k - 65 && fromY >= GameCanvas3.menu.originY + 5)
                               fromY -= GameCanvas3.resources.nextRandomMasked(3);
                          else
            fromY += GameCanvas3.resources.nextRandomMasked(3);

                               if (toY >= GameCanvas3.menu.originY + GameCanvas3.menu.boardHeight - 65 &&
                                                          toY >= k + 5)
                                     toY -= GameCanvas3.resources.nextRandomMasked(3);
                               else toY += GameCanvas3.resources.nextRandomMasked(3);

                    }

                         }


                          // j (5..7) is shifted to index a lookup table at 2381..2383. Its value
                          // selects entries in four-wide tables at 2384 (offset used for both x
                          // and y), 2388 (source x), 2392 (source y) and 2396 (size used for both
                          // width and height).
                          j += 2376;

				GameCanvas3.drawSprite(itemImage,fromX + GameCanvas.resourceData[GameCanvas.resourceData[j]+2384],
                            fromY + GameCanvas.resourceData[GameCanvas.resourceData[j]+2384],GameCanvas.resourceData[GameCanvas.resourceData[j]+2388],GameCanvas.resourceData[GameCanvas.resourceData[j]+2392],
						GameCanvas.resourceData[GameCanvas.resourceData[j]+2396],GameCanvas.resourceData[GameCanvas.resourceData[j]+2396]);
				GameCanvas3.drawSprite(itemImage,toX + GameCanvas.resourceData[GameCanvas.resourceData[j]+2384],
                                        toY + GameCanvas.resourceData[GameCanvas.resourceData[j]+2384],GameCanvas.resourceData[GameCanvas.resourceData[j]+2388],GameCanvas.resourceData[GameCanvas.resourceData[j]+2392],
						GameCanvas.resourceData[GameCanvas.resourceData[j]+2396], GameCanvas.resourceData[GameCanvas.resourceData[j]+2396]);

                  }

                       // rain streaks
                       for ( int i = 0; i < 60; i++) {
               // Strokes start between x = 10 and screenWidth + 10. Each runs k px left and 2k px
               // down, so every stroke slants at the same angle.
               int lx = GameCanvas3.resources.nextRandomInRange( 10, GameCanvas3.screenWidth + 10);
               int ly = GameCanvas3.resources.nextRandomInRange( 0, GameCanvas3.screenHeight);
               k = GameCanvas3.resources.nextRandomMasked(15) + 10;
               GameCanvas3.bufferGraphics.drawLine(lx, ly - 10, lx - k, ly - 10 + (k << 1));
                       }

			// After reaching 90, itemStep wraps to 65. It therefore cycles 65..89 and stays at or
			// above the 60 threshold that onShakeEnd checks.
			if (++itemStep >= 90) {

							itemStep = 65;
                              }

		}

          return false;

		}


      /**
       * Phase 0 must run first, because it allocates the 60 particles that phase 1 moves and draws
       * each frame. Phase 3 drops them. Phase 1 also locks input and pins itemStep, so onShakeEnd
       * draws the locked and reversed frame variants.
       */
      public final boolean stepLockEffect(int a, int b) {

				  if (b == 0) {
            arcX = new int[60];
        arcY = new int[60];

            for ( int i = 0; i < arcX.length; i++) {

      // 60 >> 2 = 15, so the particles are split into four groups of 15, each placed in one
      // quarter of the screen width, centerX / 2 px wide. All are shifted 3 px left.
      if (i < arcX.length >> 2)
                                arcX[i] = GameCanvas3.resources.nextRandomInRange( 0,
                                               GameCanvas3.centerX >> 1) - 3;
                     else if (i < arcX.length >> 1)
          arcX[i] = GameCanvas3.resources.nextRandomInRange( GameCanvas3.centerX >> 1,
                                                           GameCanvas3.centerX) - 3;
                else if (i < (arcX.length >> 2) + (arcX.length >> 1))
                                arcX[i] = GameCanvas3.resources.nextRandomInRange( GameCanvas3.centerX,
                                               GameCanvas3.centerX + (GameCanvas3.centerX >> 1)) - 3;
             else
             arcX[i] = GameCanvas3.resources.nextRandomInRange( GameCanvas3.centerX +
                                                (GameCanvas3.centerX >> 1),
                                               GameCanvas3.screenWidth) - 3;

                      // Starting heights cover the screen, moved 15 px up.
                      arcY[i] = GameCanvas3.resources.nextRandomInRange( 0,
                                               GameCanvas3.screenHeight) - 15;
                     } // for i

           // animFrame is reset, which restarts the frame counter that onShakeEnd uses for its
           // locked-input animation.
           GameCanvas3.animFrame = -1;
			return true;
		}
		else if (b == 1) {

          for ( int i = 0; i < arcX.length; i++) {

                              // Each particle falls 2 to 5 px per frame. Even indices draw a 7x8
                              // sprite and odd indices a 4x4 sprite.
                              arcY[i] += GameCanvas3.resources.nextRandomInRange( 2, 5);

             if ((i & 1) == 0)
                   GameCanvas3.drawSprite(itemImage,arcX[i], arcY[i], 344, 0, 7, 8);
         else
                      GameCanvas3.drawSprite(itemImage,arcX[i], arcY[i], 344, 8, 4, 4);
                        // x never changes in this loop, so the wrap only lifts particles that
                        // started left of the screen.
                        if (arcX[i] < 0)
                                    arcX[i] += GameCanvas3.screenWidth;
                              // Particles falling past the bottom wrap back up by one screen
                              // height, so the effect never runs out of particles.
                              if (arcY[i] > GameCanvas3.screenHeight)
                               arcY[i] -= GameCanvas3.screenHeight;
                    } // for i

                   inputLocked = true;

             // itemStep is set to 61 on every phase-1 frame, which keeps it at or above the
             // threshold checked in onShakeEnd.
             itemStep = 0x3d;
            return false;

        } else if (b == 3) {
            arcY = (arcX = null);

		}
		   return false;

	}


    /**
     * In phase 0, a == 0 marks three parallel diagonals for clearing and scores them. Each later
     * frame, a sweeps a colour wave over the board, and the phase ends when itemStep passes 49.
     * Phase 2 returns true at once.
     */
    public final boolean stepFlashEffect(int a, int b) {


    if (b == 0) {

          if (a != 0) {

                   needsRedraw = false;

                     // pendingState is set to 22 on every wave frame.
                     pendingState = 22;

        // l runs down from last as i rises, so l - j = last - i - j is how far a cell lies behind
        // the wave front i + j = last. For example, a = 3 gives distances 2, 1 and 0 along row 0
        // and distance 0 at (1, 1) and (2, 0).
        int last = a - 1;
        int l = last;

                     // color the tiles along a diagonal wave
                     for ( int i = 0; i <= last; i++) {

        if (i < GameCanvas3.menu.rows) {

                                for ( int j = 0; j <= last - i; j++) {

                                                  if (j < GameCanvas3.menu.cols) {

                                                   int n;

                                                   // With fromX == 0 (the anti-diagonal case), rows are
                                                   // counted from the bottom, so the wave starts in the
                                                   // corner matching the marked diagonal.
                                                   if (fromX == 0)
                                                                    n = GameCanvas3.menu.rows - 1 - i;
                                          else
                                n = i;

                                 if (GameCanvas3.menu.cells[n][j] != null) {

                         // Cells fewer than 7 steps behind the front take gemColors[distance];
                         // older cells get Integer.MAX_VALUE instead.
                         if (l - j < 7) {

                                   // A marked cell (flag -1) is handed on, 6 steps behind the
                                   // front, by setting its flag to 17 + spriteSetIndex.
                                   // animateClearedTile then counts it up to 22 + spriteSetIndex.
                                   if (GameCanvas3.menu.flags[n][j] == -1 &&
                                   l - j == 6)
                           GameCanvas3.menu.flags[n][j] = (byte) (17 + spriteSetIndex);


                                                      GameCanvas3.menu.cells[n][j].flashColor = gemColors[l - j];
                                            needsRedraw = true;


                                } else
                               GameCanvas3.menu.cells[n][j].flashColor = Integer.MAX_VALUE;

                                 }

                                          }

                        } // for j

                            }

        --l;

                                } // for i

                if (itemStep > 49)
                    return true;

                    }
                   else {

                             // fromX is set to 0 or 1 here and read by the wave frames that
                             // follow.
                             fromX = GameCanvas3.resources.nextRandomMasked( 1);

                           if (fromX == 1) {
              // diagonal
                            for ( int i = 0, j = 0; i < GameCanvas3.menu.rows && j < GameCanvas3.menu.cols; i++, j++) {
                                   GameCanvas3.menu.flags[i][j] = -1;

                                 if (i < GameCanvas3.menu.rows - 2)
                               GameCanvas3.menu.flags[i + 2][j] = -1;
                                if (j < GameCanvas3.menu.cols - 2)
                               GameCanvas3.menu.flags[i][j + 2] = -1;

                           } // for i
             } else {
                          int n = GameCanvas3.menu.cols - 1;

                                   // Mirror case: the anti-diagonal (i, cols-1-i) plus the
                                   // diagonals two columns left and two rows below, again 17 cells
                                   // on 7x7.
                                   for ( int i = 0, j = n; i < GameCanvas3.menu.rows && j < GameCanvas3.menu.cols; i++, j--) {
                                  GameCanvas3.menu.flags[i][j] = -1;

            if (i < GameCanvas3.menu.rows - 2)
                                   GameCanvas3.menu.flags[i + 2][j] = -1;

                               if (j > 1)
                                   GameCanvas3.menu.flags[i][j - 2] = -1;
                                        } // for i

                       }

                       // The count matches the 17 cells marked above, and computeScore runs after
                       // it is stored.
                       clearedCount = 17;
                                computeScore();
            GameCanvas3.resources.triggerEvent(51, false);
				}


             // Only phase 0 advances itemStep, so the 49-step limit counts phase-0 frames.
             ++itemStep;
        }


		   else if (b == 2) {

			return true;

		}


   return false;


	}



/**
 * b selects the column in five seven-entry tables at 2400: x offset, y offset, source x minus 100,
 * width and height.
 */
public final void onTileAction(int x, int y, int b) {

            b += 2400;
            GameCanvas3.drawSprite(effectImages[1],GameCanvas3.menu.columnX[x] + GameCanvas.resourceData[b], GameCanvas3.menu.rowY[y] + GameCanvas.resourceData[b+7],
                    100 + GameCanvas.resourceData[b+14], 0, GameCanvas.resourceData[b+21],GameCanvas.resourceData[b+28]);

	}

      /**
       * Advances a cleared cell's flag counter by one each call. It returns true while the counter
       * is below 22 + spriteSetIndex, and otherwise resets it to 0 and returns false. Extra work
       * happens on two stages: at b == spriteSetIndex it spawns debris and the score animation,
       * and at spriteSetIndex + 1 it removes the tile.
       */
      public final boolean animateClearedTile(int b, int y, int x) {

            boolean b2 = false;

          if (b == spriteSetIndex) {

			if (!demoMode&&GameCanvas3.menu.cells[y][x]!=null) {
			if ( GameCanvas3.menu.cells[y][x]!=null)
                                GameCanvas3.menu.cells[y][x].flashColor = Integer.MAX_VALUE;

			// Debris is spawned only when option [0][0] is 1. That is four pieces in free slots,
			// their colours spaced 3 apart modulo 13; for example, starting at c = 11 gives 11, 1,
			// 4, 7.
			if (GameCanvas3.levelData.options[0][0] == 1) {

                        int l;

             // find a free piece slot
             for (l = 0;l<99 && pieces[l]!= null; l++);

                    int c = GameCanvas3.resources.nextRandomInRange( 0, 13);


          for ( int i = 0; i < 4; i++) {

                             onOverlay(l, c,GameCanvas3.menu.columnX[x],GameCanvas3.menu.rowY[y],i);

                           // The scan resumes from the slot just filled and stops at 99 when no
                           // slot is free.
                           for (; l<99&&pieces[l] != null; l++);

                               c += 3;

            if (c > 12)
           c -= 13;

                    }

            }

                    stepScoreAnim();
            }
        } else if (b == spriteSetIndex + 1) {
            if (GameCanvas3.menu.cells[y][x] != null)
                         removeTile(y, x);

              }

          ++GameCanvas3.menu.flags[y][x];

     if (GameCanvas3.menu.flags[y][x] < 22 + spriteSetIndex)
            b2 = true;
           else

           GameCanvas3.menu.flags[y][x] = 0;

                return b2;

}




   /**
    * The piece starts at the cell centre with colour b and a random starting frame from
    * nextRandomMasked(7).
    */
   public final void onOverlay( int s, int b, int x, int y, int e) {

                pieces[s] = new Trajectory(x + (PuzzleBoard.baseSize >> 1), y + (PuzzleBoard.baseSize >> 1), b);

                pieces[s].shape = (byte) GameCanvas3.resources.nextRandomMasked( 7);

	}



    /**
     * Draws a piece and moves it one step. Vertical speed moves toward 12, where 3 - (12 >> 2) =
     * 0: from 0 it goes 3, 6, 8, 9, 10, 11, 12. Horizontal speed shrinks by 7/8 each step.
     */
    public final void updatePiece( int s) {

                GameCanvas3.drawSprite(stageImage,pieces[s].startX, pieces[s].startY, 14 * pieces[s].shape, 0, 14, 14);
               pieces[s].velY += 3 - (pieces[s].velY >> 2);

		pieces[s].velX = (pieces[s].velX * 7) >> 3;

		// The arithmetic shift rounds negative speeds down, so -1 would stay -1 forever; the +1
		// lets them reach 0.
		if (pieces[s].velX < 0)
	      ++pieces[s].velX;


       pieces[s].startX += pieces[s].velX;
                pieces[s].startY += pieces[s].velY;

         // shape is also the animation frame and the lifetime. A piece starting at frame s is
         // dropped after 24 - s updates, for example 24 for s = 0.
         if (++pieces[s].shape > 23) // shape
                pieces[s] = null;

	}



  /**
   * Scans every diagonal long enough for three cells, in both directions, for runs of cells with
   * kind <= 20 and equal frames. Each hit is flagged 1 and reported to addMatchBonus. The base
   * class's matches are then added, and combo resets when neither part found anything.
   */
  public final boolean findMatches() {


      int i, j, N, separation2, matchStart2, matchLength2;

        boolean b0=false;

        // diagonals starting on the top row
        for (separation2 = 0; separation2 < GameCanvas3.menu.cols - 2; ++separation2) {


            // matchLength2 counts equal adjacent pairs, so 2 pairs means 3 cells. matchStart2
            // records how many pairs were already flagged.
            matchStart2 = matchLength2 = j = 0;

                    for (i = separation2; j < GameCanvas3.menu.cols - separation2 - 1; ++j, ++i) {

                        if (GameCanvas3.menu.cells[j][i].kind <= 20 &&
                                        GameCanvas3.menu.cells[j + 1][i + 1].kind <= 20 &&
                                        GameCanvas3.menu.cells[j][i].frame == GameCanvas3.menu.cells[j + 1][i + 1].frame)
                                ++matchLength2;

                        else {

                                         matchStart2 = matchLength2 = 0;

                        }

                    // When a run grows, addMatchBonus is called again with the longer length, and
                    // only the cells ending at the new pair are flagged. For a run of 4, the 2nd
                    // pair flags 3 cells and the 3rd pair flags 2 more, one of which was already
                    // flagged.
                    if (matchLength2 >= 2) {
           b0 = true;
                            addMatchBonus( j + 1, i + 1, matchLength2);
                   for (N = 0; N <= matchLength2 - matchStart2; ++N)
          GameCanvas3.menu.flags[j + 1 - N][i + 1 - N] = 1;
         matchStart2 = matchLength2;
                       }

                  }

               matchStart2 = matchLength2 = 0;
            // Down-left diagonals start on the top row at column separation2 + 2 and end at column
            // 0 after separation2 + 1 pairs.
            for (i = separation2 + 2, j = 0; j < separation2 + 2; ++j, --i) {


              if (GameCanvas3.menu.cells[j][i].kind <= 20 &&
                                        GameCanvas3.menu.cells[j + 1][i - 1].kind <= 20 &&
                                        GameCanvas3.menu.cells[j][i].frame == GameCanvas3.menu.cells[j + 1][i - 1].frame)
                                ++matchLength2;
                else {

                    matchStart2 = matchLength2 = 0;

                }


              if (matchLength2 >= 2) {
                        b0 = true;
                        addMatchBonus( j + 1, i - 1, matchLength2);

                for (N = 0; N <= matchLength2 - matchStart2; ++N)
                   GameCanvas3.menu.flags[j + 1 - N][i - 1 + N] = 1;

                          matchStart2 = matchLength2;

                        }

                }

           }

        // diagonals starting on the left and right columns
        for (separation2 = 1; separation2 < GameCanvas3.menu.rows - 2; ++separation2) {

            matchStart2 = matchLength2 = 0;

                  // The second sweep starts at row 1, because diagonals starting at row 0 were
                  // covered above. Down-right diagonals start in column 0 at row separation2.
                  for (j = separation2, i = 0; i < GameCanvas3.menu.cols - separation2 - 1; ++i, ++j) {


                    if (GameCanvas3.menu.cells[j][i].kind <= 20 &&
                                        GameCanvas3.menu.cells[j + 1][i + 1].kind <= 20 &&
                                        GameCanvas3.menu.cells[j][i].frame == GameCanvas3.menu.cells[j + 1][i + 1].frame)
                                ++matchLength2;
                        else {

                        matchStart2 = matchLength2 = 0;

                }


               if (matchLength2 >= 2) {

                 b0 = true;
                            addMatchBonus( j + 1, i + 1, matchLength2);

                  for (N = 0; N <= matchLength2 - matchStart2; ++N)
                 GameCanvas3.menu.flags[j + 1 - N][i + 1 - N] = 1;

                      matchStart2 = matchLength2;
                    }

                }

                    matchStart2 = matchLength2 = 0;

                    // Down-left diagonals start in the last column at row separation2 and stop
                    // when the column reaches separation2 + 1.
                    for (j = separation2, i = GameCanvas3.menu.cols - 1; i > separation2; --i, ++j) {

                     if (GameCanvas3.menu.cells[j][i].kind <= 20 &&
                                        GameCanvas3.menu.cells[j + 1][i - 1].kind <= 20 &&
                                        GameCanvas3.menu.cells[j][i].frame == GameCanvas3.menu.cells[j + 1][i - 1].frame)
                                ++matchLength2;
                     else {


             matchStart2 = matchLength2 = 0;

                       }

               if (matchLength2 >= 2) {
                               b0 = true;
                            addMatchBonus( j + 1, i - 1, matchLength2);

                         for (N = 0; N <= matchLength2 - matchStart2; ++N)
                       GameCanvas3.menu.flags[j + 1 - N][i - 1 + N] = 1;

                          matchStart2 = matchLength2;

                       }

                   }

               } // for separation2

        // The base result is ORed in after the diagonal scan.
        b0 |= super.findMatches();

           if (!b0)
                 combo = 0;
            return b0;

        } // findMatches


     /**
      * The early return happens only when both header images are missing. With b set, hudImages[1]
      * is tiled over the board width and hudImages[0] over the margins; without it, hudImages[0]
      * covers the full width.
      */
     public final void onFrameStart( boolean b) {

        if (hudImages[0] == null && hudImages[1] == null)
            return;

            if (b) {

                 for ( int i = 0; i < GameCanvas3.menu.boardWidth; i += hudImages[1].getWidth())
             drawImageAt(hudImages[1], GameCanvas3.menu.originX + i, 0);
                for ( int i = 0; i < GameCanvas3.menu.originX; i += hudImages[0].getWidth())
                drawImageAt(hudImages[0], i, 0);

                 for ( int i = GameCanvas3.menu.boardWidth + GameCanvas3.menu.originX;
                               i < GameCanvas3.screenWidth; i += hudImages[0].getWidth())
             drawImageAt(hudImages[0], i, 0);
                  }
                        else {
                   for ( int i = 0; i < GameCanvas3.screenWidth; i += hudImages[0].getWidth())
              drawImageAt(hudImages[0], i, 0);

                }
                   // The band under the header is filled only if the screen is taller than the
                   // header image.
                   if (GameCanvas3.screenHeight > hudImages[0].getHeight()) {

                GameCanvas3.bufferGraphics.setColor(barColors[patternVariant]);
                   GameCanvas3.bufferGraphics.fillRect( 0, hudImages[0].getHeight(), GameCanvas3.screenWidth,
                                             GameCanvas3.screenHeight -
                                             (GameCanvas3.menu.originY + GameCanvas3.menu.boardWidth));

                 }

                   drawImageAt(hudImages[2], 0, GameCanvas3.screenHeight - hudImages[2].getHeight());

    }

    public final void onUpdateHook() {

            // The score is right-aligned 5 px from the edge. The value returned by
            // blitRegionSimple is subtracted from x, so the countdown sits just left of the
            // digits.
            int x = GameCanvas3.screenWidth - 5;

              fillRegion(0, 0, 13, 19);
         int l = blitRegionSimple(effectImages[10], score, x, 22, 0, 1, boostPending ? 1 : 0, 4, 0);

                if (boostPending) {

                drawCountdown(x - l, 18);

        }
    }

    public void onLateUpdate() {
        int w2;

                    // Shows the current score if it beats highScores[2][0], and that stored value
                    // otherwise. The label is then placed left of the digits using the returned
                    // width w2.
                    fillRegion(0, 0, 6, 9);

      if (score>GameCanvas3.levelData.highScores[2][0])
           w2 = blitRegionSimple(effectImages[12], score, GameCanvas3.screenWidth - 5, 8, 0, 1, 0, 2, 1);
            else
           w2 = blitRegionSimple(effectImages[12], GameCanvas3.levelData.highScores[2][0], GameCanvas3.screenWidth - 5, 8, 0, 1,0,2,1);

             drawSprite(effectImages[12], GameCanvas3.screenWidth - 33 - w2, 8, 62, 0, 18, 11);

    }




    public final void onSpecialTrigger() {

		// The panel is hidden in stage 0 before roundLevel 3. After that it shows the clock, hint
		// and bomb counts of the current stage beside their icons.
		if (GameCanvas3.levelData.stage == 0&&roundLevel<3) return;

             drawSprite(effectImages[4],4, GameCanvas3.screenHeight - 17,30,19,13,14);
                drawSprite(effectImages[4],12, GameCanvas3.screenHeight - 35, 54, 35, 24, 26);

         drawSprite(effectImages[4],66, GameCanvas3.screenHeight - 17,43,19,13,14);
               drawSprite(effectImages[4],71, GameCanvas3.screenHeight - 34, 28, 35, 26, 27);

             drawSprite(effectImages[4],125, GameCanvas3.screenHeight - 17, 56, 19, 13, 14);

                drawSprite(effectImages[4], 133, GameCanvas3.screenHeight - 43, 0, 31, 28, 32);
        fillRegion(0, 15, 9, 14);
               blitSimple(effectImages[9],GameCanvas3.levelData.clocks[GameCanvas3.levelData.stage], 46, GameCanvas3.screenHeight - 24, 1, 1);
             blitSimple(effectImages[9], GameCanvas3.levelData.hints[GameCanvas3.levelData.stage], 107, GameCanvas3.screenHeight - 24, 1,1);
              blitSimple(effectImages[9], GameCanvas3.levelData.bombs[GameCanvas3.levelData.stage], 164, GameCanvas3.screenHeight - 24, 1,1);



    }


    public final void onDrawFinish() {

          drawSprite(effectImages[4], 4, 9, 0, 0, 30, 31);
                drawSprite(effectImages[4], 34, 9, 30, 0, 39, 18);
               fillRegion(0, 0, 9, 15);
               // The level number shown is roundLevel + 1, moved 1 px left once roundLevel reaches
               // 8.
               blitSimple(effectImages[9],roundLevel+1, 18 + (roundLevel >= 8 ? -1 : 0), 17, 1, 0);

	}

    public final void onFrameDraw(boolean b) {

          // Draws dropCounter beside its 7x10 icon.
          drawSprite(effectImages[4], 37, 28, 70, 0, 7, 10);
			   fillRegion(0, 0, 6, 9);
                blitSimple(effectImages[12],dropCounter, 49, 29, 2,1);

              }




        ////// draw energy bar

    public final void onBonusHintShown() {

        // The bar is 209 px tall and sits 6 px right of the board. empty is the used share; for
        // example, timeLimit 60 with timeRemaining 15 gives 45 * 209 / 60 = 156, so filled = 53.
        // timeLimit must not be 0.
        int x = GameCanvas3.menu.originX + GameCanvas3.menu.boardWidth + 6;
        int y = GameCanvas3.menu.originY;
        int frameX = 18;

        GameCanvas3.bufferGraphics.setColor(4802901);
        GameCanvas3.bufferGraphics.fillRect(x, y + 7, 13, 190);
        GameCanvas3.drawSprite(effectImages[2], x, y, 0, 0, 13, 7);
        GameCanvas3.drawSprite(effectImages[2], x, y + 209 - 12, 0, 8, 13, 12);

        long blink;

        // blink and alert while little time is left
        if (timeRemaining <= 10 && (canAct || roundLevel == 3 && GameCanvas3.levelData.stage == 0 && phase == 0)
                && (blink = GameCanvas3.game.lastFrameTime % 1000L) < 500L) {
            // With 10 or less remaining, the sprite column switches to 31 for the first 500 of
            // every 1000 time units. The device vibrates and event 9 fires in the first 100 of
            // them.
            frameX = 31;

            if (blink < 100L) {
                GameCanvas3.resources.vibrate(5, 100);
                GameCanvas3.resources.triggerEvent(9, false);
            }
        }

        int empty = (timeLimit - timeRemaining) * 209 / timeLimit;
        int filled;
        // cap is the height of the rounded end, 5 px or less when the bar is nearly empty.
        int cap = Math.min(filled = 209 - empty, 5);

        // The top cap is drawn only when 9 px or more are filled, at width 3 + 2 * cap.
        if (filled >= 9)
            GameCanvas3.drawSprite(effectImages[2], x + 5 - cap, y + empty, frameX - cap, 0, 3 + (cap << 1), cap);

        // The body is drawn in 10 px slices; the last slice is cut to what remains.
        for (int i = 0; i < filled; i += 10)
            GameCanvas3.drawSprite(effectImages[2], x, y + empty + 5 + i, frameX - 5, 5, 13, Math.min(filled - 10 - i, 10));

        GameCanvas3.drawSprite(effectImages[2], x, y + 209 - cap, frameX - 5, 15 - Math.min(0, filled - 5), 13, cap);

    }

    /**
     * floatTimer picks one of three markers, at x = 33, 94 or 151. Subtracting 10 or 20 makes each
     * later marker start from 10; for example, floatTimer 20 passes 10 and floatTimer 30 passes
     * 10.
     */
    public final boolean floatFinished() {

        if (floatTimer >= 30)
            return drawMarkerAt(151, GameCanvas3.screenHeight - 31, floatTimer - 20);

        if (floatTimer >= 20)
            return drawMarkerAt(94, GameCanvas3.screenHeight - 31, floatTimer - 10);

        return drawMarkerAt(33, GameCanvas3.screenHeight - 31, floatTimer);

    }
}
