/*
 * Shows a framed popup of titled, word-wrapped text pages over a parent GameCanvas3 screen.
 * configure sets the kind and optional images, and onEnter builds the panel, frame, scroll bar and
 * hint sheet before calling loadTopic. loadTopic picks the message ids for the current page and
 * fills lines and itemCount. onFocusChanged repaints the parent first and this popup on top.
 * onKeyEvent pages between topics with left and right, scrolls a screen of lines with up and down,
 * and closes or changes kind on the select keys; while animating is set, the first key only ends
 * the intro.
 */
import javax.microedition.lcdui.Image;

public final class HelpScreen extends GameCanvas3 {
   /**
    * Kind of popup. It picks the content loadTopic loads (0, 1, 2, 5 and 7 have text; 3, 4 and 6
    * have none) and how onFocusChanged paints: 3 shows the car images and 6 adds the centred main
    * image.
    */
   public int type;
   /**
    * Nonzero while the intro runs; keys are swallowed until onKeyEvent or countdown clears it.
    */
   public int animating;
   /**
    * Steps left before countdown clears animating; onEnter starts it at 2 for type 4 and at 3 for
    * the other kinds.
    */
   public int delay;
   /**
    * Current page, from 0 to pageCount - 1. The left and right keys move it through cycleIndex,
    * and loadTopic reads it to choose the title and message.
    */
   public int topicIndex;
   /**
    * Number of wrapped lines in lines; scrolling and the scroll bar are measured against it.
    */
   public int itemCount;
   public Image mainImage;
   public Image subImage;
   public Image hintImage;
   public PlaceholderImage placeholder;
   public AnimatedButton panel;
   public ProgressBar frame;
   public NumberRenderer pageIndicator;
   public ScrollBar gauge;
   public GameCanvas3 parent3;
   public String[] lines;
   public String title;
   /**
    * Two images, loaded lazily by paintCarModel and dropped on close so the next open reloads
    * them.
    */
   public Image[] carFrames;
   /**
    * Which of the two carFrames is shown; for type 3 the left and right keys toggle it between 0
    * and 1.
    */
   public int carIndex;
   /**
    * Titles of type 2 pages 1 and up, indexed by topicIndex - 1.
    */
   public static final String[] topicTitles = new String[]{"时钟", "炸弹", "提示", "无解", "心", "复活", "푸친", "魅力等级", "푸앤", "特别"};
   /**
    * Titles of the type 5 pages, indexed by topicIndex directly.
    */
   public static final String[] effectTitles = new String[]{"爆发效果", "优秀", "方块", "箭头动作", "中间检查"};
   /**
    * The up and down keys clamp it to 0..itemCount - 1; painting here uses scrollOffset instead.
    */
   public int selectedIndex;
   /**
    * Number of topic pages for the current kind, set by loadTopic; a value above 1 enables the
    * page indicator.
    */
   public int pageCount;
   /**
    * Lines that fit on one screen: 9 for type 0, 6 for the rest.
    */
   public int visibleCount;
   /**
    * Index of the first line shown; it moves in steps of visibleCount, one screen at a time.
    */
   public int scrollOffset;

   /**
    * Starts with no images, so onEnter loads the defaults for this kind.
    */
   public HelpScreen(GameCanvas3 parent, int type) {
      this.parent3 = parent;
      this.configure(type, null, null);
   }

   /**
    * Images passed here win over the defaults onEnter would load, and null keeps the default. It
    * must run before onEnter, since the type decides what is built there.
    */
   public final void configure(int newType, Image main, Image sub) {
      this.mainImage = main;
      this.subImage = sub;
      this.type = newType;
   }

   /**
    * Type 4 gets only the intro timer and no panel, frame or text, so painting it shows just the
    * parent beneath.
    */
   public final void onEnter() {
      if (this.type == 4) {
         this.animating = 1;
         this.delay = 2;
      } else {
         this.animating = 1;
         this.delay = 3;
         if (this.mainImage == null) {
            if (this.type == 5) {
               this.mainImage = this.loadImage("312");
            } else if (this.type == 7) {
               this.mainImage = this.loadImage("64");
            } else {
               this.mainImage = this.loadImage("303");
            }
         }

         if (this.subImage == null) {
            this.subImage = this.loadImage("300");
         }

         // Sprite sheet for the page-indicator digits and for the three fixed glyphs drawn around
         // them.
         this.hintImage = this.loadImage("305");
         this.panel = new AnimatedButton(this.mainImage, null, centerX, centerY - 106);
         // Types 5, 7 and 3 skip the rowSources lookup. The others read the pair at type*2 and
         // type*2+1, so type 2 uses entries 4 and 5.
         if (this.type != 5 && this.type != 7 && this.type != 3) {
            this.panel.setSource(OptionsScreen.rowSources[this.type << 1], 20, OptionsScreen.rowSources[(this.type << 1) + 1], 20);
         }

         if (this.type == 7) {
            // Type 7 uses a fixed source pair instead of the rowSources lookup.
            this.panel.setSource(67, 20, 67, 20);
         }

         // The 214 by 222 box centred on the screen; the true flag turns on its inner band.
         this.frame = new ProgressBar(centerX - 107, centerY - 111, 214, 222, true);
         this.gauge = new ScrollBar();
         // The scroll track sits just inside the right edge of the frame, on a slightly larger
         // backing rectangle.
         this.gauge.setBounds(centerX + 96, centerY - 74, 7, 157, 16692991);
         this.gauge.setBackground(centerX + 95, centerY - 76, 9, 161, 14380459);
         // Must follow the scroll bar's creation, because loadTopic calls gauge.setRange; it also
         // sets pageCount, which the next line tests.
         this.loadTopic();
         // The indicator is created only when paintInfo will draw it, under the same pageCount > 1
         // test.
         if (this.pageCount > 1) {
            this.pageIndicator = new NumberRenderer();
            this.pageIndicator.setLayout(0, 0, 7, 12);
         }
      }

      this.placeholder = new PlaceholderImage(0);
   }

   /**
    * While the intro still runs, draws another frame of it and steps the timer; once animating and
    * delay are both zero it does nothing.
    */
   public final void onExit() {
      if (this.animating != 0 || this.delay != 0) {
         this.onFocusChanged(true);
         this.repaintAll();
         this.countdown();
      }
   }

   /**
    * Steps the intro timer. When delay reaches 0 the intro ends, and delay restarts at 2 and drops
    * to 1 in the same call. From delay 3, three calls leave 2, 1 and 0, and the fourth clears
    * animating and leaves 1.
    */
   public final void countdown() {
      if (this.delay == 0) {
         this.animating = 0;
         this.delay = 2;
      }

      if (this.delay > 0) {
         --this.delay;
      }

   }

   /**
    * Drawing order matters: the parent first when asked, then the frame, then the text, and the
    * panel last on top. Type 3 draws only the current car image over the parent.
    */
   public final void onFocusChanged(boolean redrawParent) {
      if (redrawParent) {
         this.parent3.onFocusChanged(true);
      }

      if (this.type == 3) {
         this.paintCarModel();
      } else {
         if (this.type == 6) {
            this.paintMainImage();
         }

         if (this.frame != null) {
            this.frame.draw();
         }

         this.paintInfo();
         if (this.panel != null) {
            this.panel.draw();
         }

      }
   }

   /**
    * The car images are loaded once and kept until the popup closes.
    */
   public final void paintCarModel() {
      if (this.carFrames == null) {
         this.carFrames = new Image[2];

         for(int i = 0; i < 2; ++i) {
            this.carFrames[i] = this.loadImage((new StringBuffer("carModel")).append(i).toString());
         }
      }

      this.drawImageAt(this.carFrames[this.carIndex], 0, 0);
      bufferGraphics.setColor(255);
      // The label is centred using the width of a one-digit sample label, so its position does not
      // change with carIndex.
      bufferGraphics.drawString((new StringBuffer("<<图")).append(this.carIndex + 1).append(">>").toString(), (screenWidth - super.font.stringWidth("<<图0>>")) / 2, screenHeight - textHeight, 0);
   }

   public final void paintMainImage() {
      // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
      bufferGraphics.drawImage(this.mainImage, centerX, centerY, 3);
   }

   public final void paintInfo() {
      // Text starts 70 pixels above centre. A title takes 20 pixels, and without one the text
      // still drops 10.
      int y = centerY - 70;
      if (this.title != null) {
         this.drawShadowText(this.title, centerX, y, 1, 1, 16777215, 11927723);
         y += 20;
      } else {
         y += 10;
      }

      if (this.lines != null) {
         boolean centered = false;
         // Rows on this screen are the lines left after scrollOffset, capped at visibleCount; for
         // example, 14 lines, 6 visible and offset 12 give 2 rows.
         int shown = Math.min(this.itemCount - this.scrollOffset, this.visibleCount);
         // Type 1 pages 1 to 6 whose hidden entry is still locked show a short shared message,
         // which is drawn centred instead of left-aligned in a box.
         if (this.type == 1 && this.topicIndex > 0 && this.topicIndex < 7 && !super.resources.isHiddenUnlocked(this.topicIndex - 1)) {
            centered = true;
         }

         // Worked example: with 3 rows and textHeight 12, the shift is (125 - 3 * 20) >> 1 = 32
         // pixels.
         if (centered) {
            // vertically centre the short text block inside the panel
            y += 125 - shown * (textHeight + 8) >> 1;
         }

         int line = this.scrollOffset;

         // Rows are textHeight + 1 apart, and line runs on from scrollOffset, so the screen shows
         // consecutive lines.
         for(int row = 0; row < shown; ++row) {
            if (centered) {
               this.drawText(this.lines[line], centerX - 5, y + row * (textHeight + 1), 11927723);
            } else {
               this.drawTextInBox(this.lines[line], centerX - 87, y + row * (textHeight + 1), 0, 11927723, textHeight);
            }

            ++line;
         }
      }

      // The scroll bar appears only when the text does not fit on one screen.
      if (this.visibleCount < this.itemCount && this.gauge != null) {
         this.gauge.paint(this.scrollOffset);
      }

      if (this.pageCount > 1) {
         // The current page number goes at centre + 54 and the total at + 80, with three fixed
         // glyphs from hintImage before, between and after them.
         this.pageIndicator.drawNumber(this.hintImage, this.topicIndex + 1, centerX + 54, centerY + 93, 1, 2, 2);
         this.pageIndicator.drawNumber(this.hintImage, this.pageCount, centerX + 80, centerY + 93, 1, 2, 2);
         drawSprite(this.hintImage, centerX + 35, centerY + 93, 76, 0, 7, 12);
         drawSprite(this.hintImage, centerX + 64, centerY + 93, 70, 0, 6, 12);
         drawSprite(this.hintImage, centerX + 92, centerY + 93, 80, 0, 7, 12);
      }

   }

   public final void onKeyDown(int key) {
      // Sets the shared pendingKey to 255 before this screen handles the key.
      GameCanvas2.pendingKey = 255;
      this.onKeyEvent(key);
   }

   public final void onKeyEvent(int key) {
      // While the intro runs, any key only ends it (panel state 3, frame phase 2); the key is not
      // otherwise handled.
      if (this.animating != 0) {
         if (this.panel != null) {
            this.panel.setState(3);
         }

         if (this.frame != null) {
            this.frame.setPhase(2);
         }

         this.animating = 0;
         this.delay = 2;
      } else if (key != -5 && key != -7 && key != 53) {
         if (key != -3 && key != 52) {
            if (key != -4 && key != 54) {
               if (key != -1 && key != 50) {
                  if (key == -2 || key == 56) {
                     if (this.itemCount > 0) {
                        this.selectedIndex = Math.min(this.itemCount - 1, this.selectedIndex + 1);
                     }

                     // Scrolls down a whole screen only while the offset is below itemCount -
                     // visibleCount. With 14 lines and 6 visible, the offset goes 0, 6, 12 and
                     // stops, leaving 2 lines on the last screen.
                     if (this.itemCount > this.visibleCount && this.scrollOffset < this.itemCount - this.visibleCount) {
                        this.scrollOffset += this.visibleCount;
                     }
                  }
               } else {
                  if (this.itemCount > 0) {
                     this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                  }

                  // Scrolling up never goes below the first line.
                  this.scrollOffset = Math.max(0, this.scrollOffset - this.visibleCount);
               }
            } else {
               // For type 3, whose pageCount stays 0, paging only toggles between the two car
               // images.
               if (this.type == 3) {
                  this.carIndex = this.carIndex == 0 ? 1 : 0;
               }

               // Resetting before loadTopic makes the new page start at its first line, even when
               // no page change follows.
               this.scrollOffset = 0;
               if (this.pageCount > 0) {
                  this.topicIndex = this.cycleIndex(this.topicIndex, this.pageCount, true);
                  this.loadTopic();
               }
            }
         } else {
            if (this.type == 3) {
               this.carIndex = this.carIndex == 0 ? 1 : 0;
            }

            this.scrollOffset = 0;
            if (this.pageCount > 0) {
               this.topicIndex = this.cycleIndex(this.topicIndex, this.pageCount, false);
               this.loadTopic();
            }
         }
      } else {
         // The select keys close the popup, except for type 6, which turns into type 4 and stays
         // open with only the parent drawn.
         if (this.type != 6) {
            // Dropping the car images makes paintCarModel reload them on the next open.
            this.carFrames = null;
            this.popScreen();
            return;
         }

         this.type = 4;
      }

      // Every path that does not close repaints the parent and this popup.
      this.onFocusChanged(true);
      this.repaintAll();
   }

   /**
    * Fills title, lines, itemCount, visibleCount and pageCount for the current type and
    * topicIndex, then gives the scroll bar the new range.
    */
   public final void loadTopic() {
      int messageId = -1;
      int extraMessageId = -1;
      // pageCount still holds the previous value here, so the first load (pageCount 0) clears
      // nothing. Later loads of multi-page kinds drop the old title and lines before setting new
      // ones.
      if (this.pageCount > 1) {
         this.lines = null;
         this.title = null;
      }

      this.scrollOffset = 0;
      this.visibleCount = 6;
      switch(this.type) {
      case 0:
         this.visibleCount = 9;
         messageId = 0;
         this.pageCount = 1;
         break;
      case 1:
         // Type 1 has 8 pages. Page 0 is an intro built from two messages and page 7 is the
         // hidden-entry page. Pages 1 to 6 show message topicIndex once entry topicIndex - 1 is
         // unlocked, and message 79 until then.
         if (this.topicIndex == 0) {
            this.title = "开启人物";
         } else if (this.topicIndex == 7) {
            this.title = "隐藏角色";
         } else {
            this.title = SocialScreen.menuLabels[this.topicIndex - 1];
         }

         if (this.topicIndex == 0) {
            messageId = 90;
            extraMessageId = 91;
         } else if (this.topicIndex == 7) {
            messageId = 45;
         } else if (super.resources.isHiddenUnlocked(this.topicIndex - 1)) {
            messageId = this.topicIndex;
         } else {
            messageId = 79;
         }

         this.pageCount = 8;
         break;
      case 2:
         // Type 2 has 6 pages: page 0 uses message 92, pages 1 to 4 use 7 + topicIndex, and page 5
         // uses 13 with message 14 appended.
         if (this.topicIndex == 0) {
            this.title = "基础介绍";
            messageId = 92;
         } else {
            this.title = topicTitles[this.topicIndex - 1];
            messageId = 7 + this.topicIndex;
            if (this.topicIndex == 5) {
               ++messageId;
            }

            if (this.topicIndex == 5) {
               extraMessageId = 14;
            }
         }

         this.pageCount = 6;
         break;
      case 5:
         // Type 5 pages 0 to 4 use messages 74 to 78.
         this.title = effectTitles[this.topicIndex];
         messageId = 74 + this.topicIndex;
         this.pageCount = 5;
         break;
      case 7:
         this.visibleCount = 6;
         messageId = 225;
         this.pageCount = 1;
      case 3:
      case 4:
      case 6:
      }

      // Types 3, 4 and 6 choose no message, so lines and itemCount keep their earlier values.
      if (messageId != -1) {
         if (extraMessageId != -1) {
            String[] firstLines = super.resources.getMessageLines(messageId, false, 180);
            String[] extraLines = super.resources.getMessageLines(extraMessageId, false, 180);
            // The two messages are joined in order; for example, 4 and 3 lines give 7, and index 5
            // takes extraLines[1].
            this.lines = new String[firstLines.length + extraLines.length];

            for(int index = 0; index < this.lines.length; ++index) {
               if (index < firstLines.length) {
                  this.lines[index] = firstLines[index];
               } else {
                  this.lines[index] = extraLines[index - firstLines.length];
               }
            }
         } else {
            this.lines = super.resources.getMessageLines(messageId, false, 180);
         }

         this.itemCount = this.lines.length;
         // onEnter creates gauge before its first loadTopic call.
         this.gauge.setRange(this.itemCount, this.visibleCount, false);
      }

   }
}
