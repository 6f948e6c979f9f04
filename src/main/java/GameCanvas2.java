/*
 * Runs the game loop on its own thread. The constructor fixes a 240x320 screen, creates the shared
 * GameCanvas resources and starts the thread through onEnter. run first calls initLayout, which
 * measures text, waits for the back buffer and installs a SplashScreen. Each frame then moves the
 * current screen (super.parent) through its transition states, sleeps to hold frameDelay and
 * repaints. keyPressed only stores the key in pendingKey, and run hands it to the screen on a
 * later frame, while pauseGame and restart clear the key state.
 */
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends GameCanvas3 implements Runnable {
   public boolean frameToggle;
   public Random random;
   public boolean running;
   public Stack stack;
   public byte tick = 0;
   public int frameDelay;
   public long lastFrameTime;
   public long frameDuration;
   public FkFk5 midlet;
   /**
    * 255 means no key is waiting; keyPressed sets it and run consumes it.
    */
   public static int pendingKey = 255;
   public static int lastKey = 0;
   public boolean keyUp = true;
   /**
    * Milliseconds of play without a move before the hint tip shows; the game screens count it
    * down by frameDuration.
    */
   public long hintDelay = 5000L;

   public GameCanvas2(FkFk5 midlet) {
      this.random = new Random();
      this.midlet = midlet;
      this.setFullScreenMode(true);
      game = this;
      super.parent = this;
      screenWidth = 240;
      screenHeight = 320;
      // Halving by shift gives centerX 120 and centerY 160.
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      this.stack = new Stack();
      resources = new GameCanvas(this);
      resources.state = 0;
      this.lastFrameTime = System.currentTimeMillis();
      this.onEnter();
   }

   public final void onEnter() {
      this.running = true;
      (new Thread(this)).start();
   }

   public final void pauseGame() {
      keyUp = true;
      lastKey = 255;
      pendingKey = 255;
      if (resources.soundPlayer != null) {
         resources.soundPlayer.stop();
      }

      // The puzzle is marked paused only when a pause was requested during phase 0.
      if (PuzzleLevelScreen.pauseRequested && PuzzleLevelScreen.phase == 0) {
         PuzzleLevelScreen.paused = true;
         System.out.println("GOON");
         return;
      }
   }

   public final void restart() {
      keyUp = true;
      lastKey = 255;
      pendingKey = 255;
      // Resetting the clock keeps the time spent away out of the next frameDuration.
      this.lastFrameTime = System.currentTimeMillis();
      super.parent.onFocusChanged(true);
      this.repaintAll();
   }

   public final void run() {
      try {
         this.initLayout();

         while(this.running) {
            if (!FkFk5.isSuspended()) {
               long time = System.currentTimeMillis();
               this.frameDuration = time - this.lastFrameTime;
               this.lastFrameTime = time;
            ++game.tick;
            // In state 1 the screen moves to state 2 before its onEnter runs, so onEnter can still
            // change it. State 2 dispatches a queued key and then calls onExit if the state is
            // still 2. State 3 returns to 2 after resetting the frame delay and calling onUpdate.
            switch (super.parent.transition) {
               case 1:
                  super.sequence = 0;
                  super.parent.transition = 2;
                  super.parent.onEnter();
               case 0:
               default:
                  break;
               case 2:
                  if (super.parent.active && pendingKey != 255) {
                     // Taken before the dispatch, so a key pressed meanwhile waits for the next frame.
                     int key = pendingKey;
                     pendingKey = 255;
                     super.parent.onKeyEvent(key);
                  }

                  if (super.parent.transition == 2) {
                     super.parent.onExit();
                  }
                  break;
               case 3:
                  super.parent.transition = 2;
                  this.resetFrame();
                  super.parent.onUpdate();
            }

               // Sleeps for whatever is left of frameDelay, with a floor of 10 ms. For a delay of
               // 50, work taking 15 ms gives 35, and work taking 45 ms gives max(10, 5) = 10.
               time = Math.max(10L, game.frameDelay - (System.currentTimeMillis() - this.lastFrameTime));

               Thread.sleep(time);
               ++animFrame;
               this.frameToggle = !this.frameToggle;
            } else {
               // While suspended, the clock is kept current and the loop polls every 100 ms, yet
               // it still repaints below.
               this.lastFrameTime = System.currentTimeMillis();
               Thread.sleep(100L);
            }

            this.repaintAll();
         }
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   /**
    * A screen brought back by popScreen gets no enterScreen, so the menu frame delay is restored
    * here; screens with their own delay set it again in onUpdate.
    */
   public final void resetFrame() {
      this.frameDelay = resources.frameDelay;
   }

   public final void initLayout() {
      try {
         // Render a sample string offscreen and scan its pixels to estimate text metrics
         boolean foundTop = false;
         int maxX         = 0;
         Image image;
         Graphics graphics;
         ClipPainter pixels = ClipPainter.create(graphics = (image = Image.createImage(100, 50)).getGraphics());
         pixels.image = image;
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 100, 20);
         graphics.setColor(0);
         graphics.drawString("\u7231\u60c5\u86cb\u7cd5", 0, 0, 20);

         // Rows are scanned top down and columns right to left. A black pixel at or left of maxX
         // ends the row early. A row that sets a new maxX runs on to column 0, and if that pixel
         // is not black once text has been found, y = 50 stops the scan.
         for (int y = 0; y < 20; ++y) {
            for (int x = 99; x >= 0; --x) {
               if (pixels.getPixel(x, y) == 0) {
                  if (!foundTop) {
                     fontAscent = -y;
                     foundTop = true;
                  }

                  textHeight = y + fontAscent + 1;
                  if (x <= maxX) {
                     x = 0;
                  } else {
                     maxX = x;
                  }
               } else if (x == 0) {
                  if (foundTop) {
                     y = 50;
                  }
               }
            }
         }

         // For example, a rightmost black column of 47 gives 47 >> 3 = 5, plus 1, so 6.
         charWidth = (maxX >> 3) + 1;
         if (charWidth < 5) {
            charWidth = 6;
         }

         if (textHeight < 10) {
            textHeight = 12;
         }
      } catch (Exception e) {
         e.printStackTrace();
         fontAscent = 0;
         charWidth = 6;
         textHeight = 12;
      }

      while (bufferGraphics == null) {
         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // The font metrics overwrite the scanned width and height, so only fontAscent keeps the
      // scan's result.
      charWidth = super.font.stringWidth("\u5bbd");
      textHeight = super.font.getHeight();
      renderer = ClipPainter.create(bufferGraphics);
      super.replaceScreen(new SplashScreen());
   }

   public final void keyPressed(int keyCode) {
      // A key that arrives while suspended only wakes the game and is never queued.
      if (super.suspended) {
         super.suspended = false;
         if (SoundPlayer.pending == 0 && !PuzzleLevelScreen.paused) {
            resources.triggerEvent(40, false);
         }

      } else {
         keyUp = false;
         // run increments this counter each frame, so it counts frames since the last press and
         // wraps as a byte.
         this.tick = 0;
         pendingKey = keyCode;
         // When the sound consumes the key, pendingKey stays set, so run still dispatches it.
         if (resources.currentSound != null && resources.currentSound.handleKey()) {
            return;
         }

         lastKey = pendingKey;
         if (super.parent.transition == 2) {
            super.parent.onKeyDown(keyCode);
         }

      }
   }

   public final void keyReleased(int keyCode) {
      // Only the flag changes here, and a queued key is left for run.
      keyUp = true;
   }
}
