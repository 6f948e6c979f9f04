import javax.microedition.lcdui.Image;

/**
 * Options screen with three modes: 0 = main options, 1 = help menu,
 * 2 = settings (vibration, sound, speed).
 */
public final class OptionsScreen extends GameCanvas3
{
    /** Labels of the settings rows. */
    public static final String[] labels = new String[]{"振动","声音","速度"};

    /** Source x / width pairs of the main menu items. */
    public static final short[] itemSources = {0, 66, 66, 66, 132, 67, 199, 77};

    /** Source x / width pairs of the help menu rows. */
    public static final short[] rowSources = {0, 67, 67, 66, 133, 67};

    /** Image resource names used by the modes. */
    public static final short[] imageIds = {65, 63, 65, 300, 302, 303, 65, 304};

    /** Selected item index. */
    public int selected;

    /**
     * Number of menu items in the current mode.
     */
    public int itemCount;

    /**
     * Screen mode: 0 = main options, 1 = help menu, 2 = settings.
     */
    public int mode;

    /**
     * State: 0 = idle, 1 = opening animation, 3 = selection just changed.
     */
    public int state;

    /**
     * Animation counter, counted down by {@link #stepAnim()}.
     */
    public int anim;

    /**
     * Whether a child screen is open on top of this one.
     */
    public boolean busy;

    /** Sound flag (0 = off, 1 = on). */
    public static int sound;

    /** Speed level (0-4). */
    public static int speedLevel;

    /** Vibration flag (0 = off, 1 = on). */
    public static int vibrate;

    /** Images loaded for the current mode. */
    public Image[] tempImages;

    /**
     * Title button; created for modes 1 and 2.
     */
    public AnimatedButton button;

    /**
     * Settings panel; created for mode 2.
     */
    public ProgressBar progressBar;

    /**
     * Placeholder image; created for modes 1 and 2.
     */
    public PlaceholderImage placeholder;

    /**
     * {@code "tempItem"} image, loaded on first paint in mode 1.
     */
    public Image tempImage;

    /**
     * 1 when the last help row is selected, else 0.
     */
    public int highlight;

    public OptionsScreen(GameCanvas3 parent, int mode) {
        super.parent = parent;
        this.mode = mode;
    }

    /**
     * Sets the mode, loads its images and builds its widgets.
     */
    public final void setMode(int newMode) {
        this.mode = newMode;
        // The table holds two bytes per mode from 3644: the start index into imageIds, then the
        // image count. For mode 1 these are table[3646] and table[3647].
        byte count = GameCanvas.resourceData[3645 + (this.mode << 1)];
        int index = GameCanvas.resourceData[3644 + (this.mode << 1)];
        this.tempImages = new Image[count];
        for (int i = 0; i < count; ++i) {
            // Resource names are the decimal id itself, e.g. 300 loads "300".
            this.tempImages[i] = super.loadImage(new StringBuffer().append("").append(imageIds[index++]).toString());
        }
        if (this.mode == 0) {
            // The main options start idle, with no opening animation.
            this.itemCount = 4;
            this.state = 0;
            return;
        }
        // Opening animation: paintHelpRows shows itemCount - anim rows, so 0 rows at first and all
        // 3 once anim reaches 0.
        this.state = 1;
        this.anim = 3;
        if (this.mode == 1) {
            this.itemCount = 3;
            // The shift binds looser than the minus, so y is (centerY - 75) / 2; with centerY 160
            // that is 42.
            this.button = new AnimatedButton(this.tempImages[0], this.tempImages[1], centerX, centerY - 75 >> 1);
            // Uses the second main-menu item's source pair (66, 66); mode 2 uses the third (132,
            // 67).
            this.button.setSource(itemSources[2], 20, itemSources[3], 20);
        } else if (this.mode == 2) {
            this.itemCount = 3;
            System.out.println(new StringBuffer().append("vib:").append(OptionsScreen.vibrate).toString());
            this.button = new AnimatedButton(this.tempImages[0], null, centerX, centerY - 100);
            this.button.setSource(itemSources[4], 20, itemSources[5], 20);
            // A 214 x 222 panel, centered on (centerX, centerY).
            this.progressBar = new ProgressBar(centerX - 107, centerY - 111, 214, 222, false);
        }
        if (this.mode == 1) {
            this.placeholder = new PlaceholderImage(1);
        } else {
            this.placeholder = new PlaceholderImage(0);
        }
    }

    /**
     * Builds the current mode and applies the tick delay.
     */
    public final void onEnter() {
        // setMode runs on every entry, so images and widgets are rebuilt each time the screen is
        // shown.
        this.setMode(this.mode);
        super.setFrameDelay(GameCanvas.timeLimit);
    }

    /**
     * Repaints everything including the parent, then advances the
     * animation.
     */
    public final void onExit() {
        // Painting happens before stepAnim, so each frame shows the counter value from before the
        // step.
        this.onFocusChanged(true);
        super.repaintAll();
        this.stepAnim();
    }

    /**
     * With {@code true}, marks the selection as just changed and restarts
     * the animation; otherwise resets the counter and steps once.
     */
    public final void animate(boolean restart) {
        if (restart) {
            this.state = 3;
            this.anim = 3;
            return;
        }
        // Forces a reload on the next step. In mode 2 on row 0 this sets anim to 4 and then steps
        // it to 3.
        this.anim = 0;
        this.stepAnim();
    }

    /**
     * Advances the animation counter; when it has run out, returns to
     * idle and restarts it with a per-mode length.
     */
    public final void stepAnim() {
        // A finished count ends any opening or selection animation (state 0) and starts a new
        // loop. After the reload the counter steps at once, so mode 0 goes 3, 2, 1, 0, 3 and so
        // on.
        if (this.anim == 0) {
            this.state = 0;
            if (this.mode == 0) {
                this.anim = 4;
            } else if (this.mode == 1) {
                this.anim = 8;
            } else if (this.mode == 2) {
                if (this.selected == 0 || this.selected == 2) {
                    this.anim = 4;
                } else {
                    this.anim = 2;
                }
            }
        }
        if (this.anim > 0) {
            --this.anim;
        }
    }

    /**
     * Draws the screen for the current mode; nothing is drawn while a child
     * screen is open.
     *
     * @param redrawParent whether the parent screen is painted first
     */
    public final void onFocusChanged(boolean redrawParent) {
        if (redrawParent) {
            // The parent is painted first so this screen is drawn over it.
            super.parent.onFocusChanged(true);
        }
        // While a child screen is open, a paint of this screen shows only the screens beneath it,
        // so the child is drawn on top of them alone.
        if (this.busy) {
            return;
        }
        if (this.mode == 0) {
            this.paintItems();
            return;
        }
        if (this.mode == 1) {
            this.paintHelpRows();
        } else {
            this.paintExtra();
        }
        // Settings rows are not drawn during the opening animation (state 1).
        if (this.state == 0 || this.state == 3) {
            if (this.mode == 2) {
                this.paintThreeRows();
            }
        }
        this.paintWidget();
    }

    /**
     * Draws the main menu items, 28 px apart; the selected one is raised by
     * one pixel and framed by arrows.
     */
    public final void paintItems()
    {
        int top = centerY - 56;
        int index = 0;

        while (index < this.itemCount)
        {
            int isSelected = (this.selected == index) ? 1 : 0;
            // The four items start at centerY - 56 and are spaced 28 px apart; the selected one is
            // raised by 1 px.
            int y = top + (28 * index) + ((isSelected != 0) ? -1 : 0);
            int base = index << 1;
            short width;

            // The last item uses a narrower image part on platform type 0.
            if (index == this.itemCount - 1 && GameCanvas3.platform.type == 0)
            {
                // The arrow spacing uses 32 while the drawn part is 35 px wide, taken from source
                // x + 42.
                width = 32;
                GameCanvas3.drawSprite(
                    this.tempImages[0],
                    centerX - 16,
                    y,
                    itemSources[base] + 42,
                    (isSelected != 0) ? 20 : 0,
                    35,
                    20
                );
            }
            else
            {
                width = itemSources[base + 1];

                GameCanvas3.drawSprite(
                    this.tempImages[0],
                    centerX - (itemSources[base + 1] >> 1),
                    y,
                    itemSources[base],
                    (isSelected != 0) ? 20 : 0,
                    itemSources[base + 1],
                    20
                );
            }

            if (isSelected != 0)
            {
                drawArrows(
                    this.tempImages[1],
                    4 - this.anim,
                    y,
                    width >> 1,
                    centerX
                );
            }

            ++index;
        }
    }

    /**
     * Draws the title button, if any.
     */
    public final void paintWidget()
    {
        if (this.button != null)
        {
            this.button.draw();
        }
    }

    /**
     * Draws the help menu rows, the selection arrows and the
     * {@code "tempItem"} row below them. During the opening animation the
     * rows appear one by one.
     */
    public final void paintHelpRows()
    {
        int isSelected = 0;
        int count = this.itemCount;
        if (this.state == 1)
        {
            // Example: with 3 items and anim 1, two rows are shown.
            count = this.itemCount - this.anim;
        }
        int y = centerY - 50;
        for (int index = 0; index < count; ++index)
        {
            // During the opening animation isSelected stays 0, so no row looks selected.
            if (this.state != 1)
            {
                isSelected = index == this.selected ? 1 : 0;
            }
            int base = index << 1;
            // Every row is centered using the first row's width (rowSources[1]).
            GameCanvas3.drawSprite(
                this.tempImages[3],
                centerX - (rowSources[1] >> 1),
                y - (isSelected != 0 ? 1 : 0) + 18,
                rowSources[base],
                isSelected != 0 ? 20 : 0,
                rowSources[base + 1],
                20
            );
            y += 28;
        }
        drawPair(
            this.tempImages[2],
            7 - this.anim,
            centerY - 50 + 18 + this.selected * 28,
            rowSources[1] >> 1
        );
        if (this.tempImage == null)
        {
            this.tempImage = super.loadImage("tempItem");
        }
        // Index 3 is the "tempItem" row below the three rows; the up and down keys cycle over 4
        // entries in mode 1.
        this.highlight = this.selected == 3 ? 1 : 0;
        GameCanvas3.bufferGraphics.setClip(
            centerX - (rowSources[2] >> 1),
            y - (this.highlight == 1 ? 1 : 0) + 18,
            68,
            20
        );
        // With highlight 1 the image is drawn 20 px higher, so its second 20-px band falls inside
        // the 68 x 20 clip.
        super.drawImageAt(
            this.tempImage,
            centerX - (rowSources[2] >> 1),
            y - (this.highlight == 1 ? 1 : 0) + 18 - this.highlight * 20
        );
    }

    /**
     * Draws the three settings rows, 49 px apart.
     */
    public final void paintThreeRows()
    {
        // Rows start at centerY - 55 and are spaced 49 px apart; each is 32 px tall.
        int top = centerY - 55;
        int row = 0;
        while (row < 3)
        {
            this.paintRow(row, top);
            top += 49;
            ++row;
        }
    }

    /**
     * Draws one settings row: frame, label, icon and the current value.
     * The selected row is wider and framed by arrows.
     *
     * @param row zero-based row index (0 = vibration, 1 = sound, 2 = speed)
     * @param top row top y
     */
    public final void paintRow(int row, int top)
    {
        int frameStep = this.anim;
        int isSelected;
        int halfWidth;
        if ((isSelected = row == this.selected ? 1 : 0) != 0)
        {
            // The selected row is 188 px wide and the others 160 px. During a selection change it
            // bounces: 96 at anim 2, then 93 at anim 1.
            halfWidth = 94;
            if (this.state == 3)
            {
                if (frameStep == 2)
                {
                    halfWidth += 2;
                }
                else if (frameStep == 1)
                {
                    halfWidth--;
                }
            }
        }
        else
        {
            halfWidth = 80;
        }
        GameCanvas3.bufferGraphics.setColor(16758527);
        ShapeDraw.fillRoundedRect(centerX - halfWidth, top, halfWidth << 1, 32, 1);
        // Anchor 20 is TOP | LEFT; the label sits above the frame and overlaps it by 2 px.
        GameCanvas3.bufferGraphics.drawString(labels[row], centerX - halfWidth, top - GameCanvas3.textHeight + 2, 20);
        GameCanvas3.bufferGraphics.setColor(16777215);
        ShapeDraw.fillRoundedRect(centerX - 78, top + 2, 156, 28, 1);
        if (isSelected != 0)
        {
            drawIcon(this.tempImages[1], centerX - 88, top + 10, 12);
            drawIcon(this.tempImages[1], centerX + 81, top + 10, 13);
        }
        // Only the selected row, while idle, uses the live counter. Otherwise the frame is fixed:
        // 1 on the vibration row, 0 elsewhere.
        if (this.state == 3 || this.selected != row)
        {
            frameStep = row == 0 ? 1 : 0;
        }
        // The row icons are 0-5: 2 * row, plus 1 when the row is selected.
        drawIcon(this.tempImages[1], centerX - 71, top + 7, (row << 1) + (isSelected != 0 ? 1 : 0));
        if (row == 0)
        {
            System.out.println(new StringBuffer().append("vib:").append(vibrate).toString());
            // With the flag at 0 or 1, icons 14/15, 8/9, 15/14 and 11/10 swap, so only one side
            // shows as active.
            drawIcon(this.tempImages[1], centerX - 42, top + 11, 14 + vibrate);
            drawIcon(this.tempImages[1], centerX - 27, top + 12, 8 + vibrate);
            drawIcon(this.tempImages[1], centerX, top + 11, 15 - vibrate);
            drawIcon(this.tempImages[1], centerX + 15, top + 12, 11 - vibrate);
            drawIcon(this.tempImages[1], centerX + 46, top + 4, 6);
            // The extra x offset follows the counter only while the setting is on and the frame is
            // not 3; otherwise it is 1.
            drawIcon(this.tempImages[1], centerX + 45 + (frameStep != 3 && vibrate != 0 ? frameStep : 1), top + 4, 7);
            if (vibrate == 1 && frameStep > 0)
            {
                int step = 3 - frameStep;
                // For frameStep 3..1, step is 0..2. This reads the offset pair at table 3630 + 2 *
                // step and draws icon 21..19.
                drawIcon(this.tempImages[1], centerX + GameCanvas.resourceData[(step << 1) + 3630], top + GameCanvas.resourceData[(step << 1) + 3631], 21 - step);
            }
        }
        else
        {
            // Speed is shown as five bars, filled up to 5 - speedLevel.
            int filled = 5 - speedLevel;
            int x = centerX - 42;
            if (row == 2)
            {
                for (int bar = 0; bar < 5; bar++)
                {
                    // Bars are spaced 14 px apart; icon 15 is a filled bar and 14 an empty one.
                    drawIcon(this.tempImages[1], x, top + 11, 14 + (bar < filled ? 1 : 0));
                    x += 14;
                }
            }
            drawIcon(this.tempImages[1], centerX + 46, top + 4, 6);
            drawIcon(this.tempImages[1], centerX + 46, top + 4, 7);
            if (row == 1)
            {
                drawIcon(this.tempImages[1], centerX - 42, top + 11, 14 + sound);
                drawIcon(this.tempImages[1], centerX - 27, top + 12, 8 + sound);
                drawIcon(this.tempImages[1], centerX, top + 11, 15 - sound);
                drawIcon(this.tempImages[1], centerX + 15, top + 12, 11 - sound);
                drawIcon(this.tempImages[1], centerX + 46, top + 4, 6);
                drawIcon(this.tempImages[1], centerX + 45 + (frameStep != 3 && sound != 0 ? frameStep : 1), top + 4, 7);
                if (sound == 1 && frameStep > 0)
                {
                    int step = 3 - frameStep;
                    drawIcon(this.tempImages[1], centerX + GameCanvas.resourceData[(step << 1) + 3630], top + GameCanvas.resourceData[(step << 1) + 3631], 21 - step);
                }
            }
            else if (row == 2 && frameStep > 0)
            {
                // Icon 18 is drawn on frame 2 and icon 17 on frames 1 and 3.
                drawIcon(this.tempImages[1], centerX + 52, top + 6, frameStep == 2 ? 18 : 17);
            }
        }
    }

    /**
     * Draws icon {@code icon} of the shared icon table at ({@code x}, {@code y}).
     */
    public static final void drawIcon(Image image, int x, int y, int icon)
    {
        // Four table bytes per icon from 3502: source x, y, width and height. Icon 2 uses
        // 3510-3513, and icon 21, the highest used here, uses 3586-3589.
        int base = (icon << 2) + 3502;
        GameCanvas3.drawSprite(image, x, y, GameCanvas.resourceData[base], GameCanvas.resourceData[base + 1], GameCanvas.resourceData[base + 2], GameCanvas.resourceData[base + 3]);
    }

    /**
     * Draws the settings panel, if any.
     */
    public final void paintExtra()
    {
        if (this.progressBar == null)
        {
            return;
        }

        this.progressBar.draw();
    }

    public final void onUpdate()
    {
        this.busy = false;
    }

    /**
     * Handles key input.
     * <p>{@code -7} leaves the screen (saving the speed in mode 2). While
     * the opening animation runs, any other key skips it. Otherwise
     * fire keys open the selected entry, left/right change the selected
     * setting in mode 2, and up/down move the selection. Ends with a
     * repaint unless the screen was left.
     */
    public final void onKeyEvent(int key)
    {
        // -7 leaves even during the opening animation; in mode 2 the speed's tick delay is stored
        // first.
        if (key == -7)
        {
            if (this.mode == 2)
            {
                this.saveLevel();
            }
            this.popScreen();
            return;
        }
        // Input only acts when idle or just after a selection change. Any other key during the
        // opening animation skips it (else branch).
        if (this.state == 0 || this.state == 3)
        {
            switch (key)
            {
                case -6:
                case -5:
                case 53:
                {
                    if (this.mode == 0)
                    {
                        if (this.selected == 0)
                        {
                            // Main menu: entry 0 closes; entries 1 and 2 open a nested screen
                            // whose mode equals the entry (help, settings); entry 3 sets the
                            // parent's cursor, then closes.
                            this.popScreen();
                            return;
                        }
                        if (this.selected == 1 || this.selected == 2)
                        {
                            // busy is set before the push so this screen stops drawing its own
                            // content; onUpdate clears it.
                            this.busy = true;
                            this.pushScreen(new OptionsScreen(this, this.selected));
                            return;
                        }
                        if (this.selected == 3)
                        {
                            super.parent.cursor = 104;
                            this.popScreen();
                            return;
                        }
                    }
                    else
                    {
                        if (this.mode == 2)
                        {
                            this.saveLevel();
                            this.popScreen();
                            return;
                        }
                        if (this.mode == 1)
                        {
                            this.busy = true;
                            this.pushScreen(new HelpScreen(this, this.selected));
                        }
                    }
                    return;
                }
                case -4:
                case 54:
                {
                    if (this.mode == 2)
                    {
                        if (this.selected == 0)
                        {
                            OptionsScreen.vibrate ^= 1;
                        }
                        else if (this.selected == 1)
                        {
                            OptionsScreen.sound ^= 1;
                            // SoundPlayer follows the flag; it is set before the click is played.
                            SoundPlayer.enabled = OptionsScreen.sound == 1;
                            GameCanvas3.resources.triggerEvent(41, false);
                        }
                        else if (this.selected == 2)
                        {
                            // The count of 5 matches speed levels 0-4. The left key passes true
                            // and the right key false.
                            OptionsScreen.speedLevel = super.cycleIndex(OptionsScreen.speedLevel, 5, false);
                        }
                        this.applyChange();
                    }
                    break;
                }
                case -3:
                case 52:
                {
                    if (this.mode == 2)
                    {
                        if (this.selected == 0)
                        {
                            OptionsScreen.vibrate ^= 1;
                        }
                        else if (this.selected == 1)
                        {
                            OptionsScreen.sound ^= 1;
                            SoundPlayer.enabled = OptionsScreen.sound == 1;
                            GameCanvas3.resources.triggerEvent(41, false);
                        }
                        else if (this.selected == 2)
                        {
                            OptionsScreen.speedLevel = super.cycleIndex(OptionsScreen.speedLevel, 5, true);
                        }
                        this.applyChange();
                    }
                    break;
                }
                case -2:
                case 56:
                {
                    if (this.mode == 0 || this.mode == 1 || this.mode == 2)
                    {
                        if (this.mode == 1)
                        {
                            // The help menu cycles over 4 entries (three rows plus the "tempItem"
                            // row), even though itemCount is 3.
                            this.selected = super.cycleIndex(this.selected, 4, true);
                        }
                        else
                        {
                            this.selected = super.cycleIndex(this.selected, this.itemCount, true);
                        }
                    }
                    if (this.mode == 2)
                    {
                        this.animate(true);
                    }
                    GameCanvas3.resources.triggerEvent(41, false);
                    break;
                }
                case -1:
                case 50:
                {
                    if (this.mode == 0 || this.mode == 1 || this.mode == 2)
                    {
                        if (this.mode == 1)
                        {
                            this.selected = super.cycleIndex(this.selected, 4, false);
                        }
                        else
                        {
                            this.selected = super.cycleIndex(this.selected, this.itemCount, false);
                        }
                    }
                    if (this.mode == 2)
                    {
                        this.animate(true);
                    }
                    GameCanvas3.resources.triggerEvent(41, false);
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            if (this.button != null)
            {
                // Skipping the opening: the widgets are moved to their end phase, and the screen
                // goes idle with anim 2.
                this.button.setState(3);
            }
            if (this.progressBar != null)
            {
                this.progressBar.setPhase(2);
            }
            this.state = 0;
            this.anim = 2;
        }
        // A repaint follows every handled key unless the screen was left above.
        this.onExit();
    }

    /**
     * Draws the two selection arrows of the help menu, one on each side
     * of the center, animated by {@code step}.
     *
     * @param image source image
     * @param step animation step; only the low three bits are used
     * @param y row y
     * @param offset distance from the center
     */
    public static final void drawPair(Image image, int step, int y, int offset)
    {
        int frame = step & 7;
        // Two table bytes per frame from 3602: source x, then width. Frame 2 uses 3606/3607 for
        // the right arrow, and its mirror, frame 5, uses 3612/3613 for the left.
        int base = (frame << 1) + 3602;
        GameCanvas3.drawSprite(
            image,
            centerX + 16 + offset - (GameCanvas.resourceData[base + 1] >> 1),
            y,
            GameCanvas.resourceData[base],
            0,
            GameCanvas.resourceData[base + 1],
            21
        );
        int mirrored = 7 - frame;
        int mirroredBase = (mirrored << 1) + 3602;
        GameCanvas3.drawSprite(
            image,
            centerX - 17 - offset - (GameCanvas.resourceData[mirroredBase + 1] >> 1),
            y,
            GameCanvas.resourceData[mirroredBase],
            0,
            GameCanvas.resourceData[mirroredBase + 1],
            21
        );
    }

    /**
     * Draws the two arrows around a selected item, animated by
     * {@code step}.
     *
     * @param image source image
     * @param step animation step; only the low two bits are used
     * @param y row y
     * @param offset distance from the center
     * @param center center x
     */
    public static final void drawArrows(Image image, int step, int y, int offset, int center)
    {
        // Source x is read at 3636-3639 and the width 4 entries later, at 3640-3643.
        int base = (step & 3) + 3636;
        GameCanvas3.drawSprite(
            image,
            center + 24 + offset - (GameCanvas.resourceData[base + 4] >> 1),
            y,
            GameCanvas.resourceData[base],
            0,
            GameCanvas.resourceData[base + 4],
            22
        );
        // The left arrow uses the mirrored frame for odd entries.
        int leftBase = (base & 1) == 0 ? base : base ^ 2;
        GameCanvas3.drawSprite(
            image,
            center - 24 - offset - (GameCanvas.resourceData[leftBase + 4] >> 1),
            y,
            GameCanvas.resourceData[leftBase],
            0,
            GameCanvas.resourceData[leftBase + 4],
            22
        );
    }

    /**
     * Applies a settings change: updates the tick delay, vibrates for
     * 100 ms when vibration was just turned on, and restarts the
     * animation.
     */
    public final void applyChange()
    {
        // Level 0 gives 40 and level 4 gives 120; level 2 gives 80.
        GameCanvas.timeLimit = 40 + 20 * OptionsScreen.speedLevel;
        super.setFrameDelay(GameCanvas.timeLimit);
        // Vibrates only when the vibration row was the one changed and the setting is now on.
        if (this.selected == 0 && OptionsScreen.vibrate == 1)
        {
            GameCanvas3.resources.soundPlayer.vibrate(100);
        }
        this.animate(false);
    }

    /**
     * Stores the tick delay for the chosen speed level.
     */
    public final void saveLevel()
    {
        // Same formula as applyChange, so leaving the screen keeps the chosen speed.
        GameCanvas.timeLimit = 40 + 20 * OptionsScreen.speedLevel;
    }
}
