/*
 * Runs a frame-counted event title screen that moves through numbered states. State 0 plays an
 * intro: a centred backdrop, wave strips, a bobbing banner and a blinking prompt strip. A key
 * press moves to state 1, where the banner slides to a corner and a five-entry menu is drawn.
 * Choosing entry 1 or 2 enters state 2, which pushes an OptionsScreen and sets sequence 3.
 * onUpdate later consumes that to enter state 3, which replays the banner slide and returns to the
 * menu. frame advances once per onFocusChanged call, and the drawing methods all read it.
 */
import javax.microedition.lcdui.Image;

public final class SummerEventScreen extends GameCanvas3 {

    public int state;
    public int x, y;

    public int selectedItem, itemCount;
    public int frame;

    public Image[] images;

    /**
     * Vertical offsets from centerY, one per wave strip, so at most 24 strips can be drawn.
     */
    public static final short[] waveOffsets = {
        -51, -20, -26, -115, -87, -40, 23, 49, 75, 49, 13, -86, -149, -139, -155,
        -135, -83, 77, 112, 109, 129, 135, 110, 84
    };
    /**
     * Pairs of source x and width in images[6], used for menu entries 0, 3 and 4.
     */
    public static final short[] itemSizes = {
        0, 67, 67, 67, 134, 67
    };

    public SummerEventScreen(int defaultItem) {
        this.state = defaultItem;
    }

    public final void onEnter() {
        setState(this.state);
        this.paused = true;
    }

    public final void setState(int defaultItem) {
        this.state = defaultItem;
        // The base images load only once, but every entry into state 1 reloads the three menu
        // images into slots 5 to 7.
        loadImages();

        switch (this.state) {
            case 0:
                // Starting x at the screen width lets drawBanner slide the banner in from the
                // right.
                this.x = screenWidth;
                this.y = GameCanvas3.centerY - 133;
                this.frame = 0;
                break;
            case 1:
                this.x = screenWidth;
                this.y = GameCanvas3.centerY - 133;
                this.frame = 40;
                this.itemCount = 5;
                for (int i = 0; i < 3; i++) {
                    this.images[5 + i] = loadImage(new StringBuffer().append(63 + i).toString());
                }
                break;
            case 2:
                this.frame = 60;
                break;
            case 3:
                this.frame = 90;
                this.x = screenWidth;
                break;
        }
    }

    public final void loadImages() {
        if (this.images == null) {
            this.images = null;
            this.images = new Image[8];
            // Slots 0 to 4 hold the backdrop, banner, subtitle, wave and prompt images drawn by
            // the intro, named "50" to "54".
            for (int i = 0; i < 5; i++) {
                this.images[i] = loadImage(new StringBuffer().append(50 + i).toString());
            }
        }
    }

    public final void onExit() {
        onFocusChanged(false);
        repaintAll();
    }

    public final void onFocusChanged(boolean hasFocus) {
        // Draws one frame for the current state, then advances the frame counter; onExit runs it
        // with false and then repaints.
        if (this.state == 0) {
            updateIntro();
        } else {
            drawMenu(hasFocus);
        }
        this.frame++;
    }

    public final void updateIntro() {
        if (this.frame == 0) {
            resources.triggerEvent(40, false);
        }
        // From frame 36 the intro loops back to 27, so frames 27 to 35 repeat until a key is
        // pressed.
        if (this.frame > 35) {
            this.frame = 27;
        }
        drawIntro();
    }

    public final void drawIntro() {
        drawImageAt(this.images[0], GameCanvas3.centerX - (this.images[0].getWidth() >> 1), GameCanvas3.centerY - (this.images[0].getHeight() >> 1));

        drawWaves();
        drawBanner();
        drawSubtitle();

        // The prompt strip appears after frame 13 and switches between its two 13-pixel rows every
        // two frames: frame 14 shows row 0, frame 16 shows row 13.
        if (this.images[4] != null && this.state == 0 && this.frame > 13 && this.state == 0) {
            int x = GameCanvas3.centerX - 42;
            int y = screenHeight - 34;
            int height = 13;
            int u = 0;
            int v = (this.frame >> 1 & 1) == 1 ? 0 : height;
            int w = 84;
            int h = height;
            drawSprite(this.images[4], x, y, u, v, w, h);
        }
    }

    public final void drawBanner() {
        int ty;
        int targetX = GameCanvas3.centerX - 56;
        // Folds frame % 9 into 0,1,2,3,4,4,3,2,1, giving a bob of up to four pixels.
        int off = this.frame % 9;
        if (off >= 5) {
            off = 9 - off;
        }

        // Before frame 5 the banner halves its remaining distance to targetX each frame.
        if (this.frame < 5) {
            int dx = this.x - targetX;
            this.x -= dx >> 1;
            ty = this.y;
        } else if (this.frame > 40) {
            if (this.frame > 100) {
                return;
            }

            if (this.frame > 90) {
                this.x -= GameCanvas3.centerX >> this.frame - 90;
                this.y = screenHeight - 247;
                if (this.frame > 95) {
                    setState(1);
                    return;
                }
                ty = this.y;
            } else if (this.frame > 60) {
                this.x += GameCanvas3.centerX >> this.frame - 60;
                this.y = screenHeight - 247;
                if (this.frame > 64) {
                    return;
                }
                ty = this.y;
            } else if (this.frame < 45) {
                this.x += (screenWidth - 140) - this.x >> 1;
                this.y += (screenHeight - 247) - this.y >> 1;
                ty = this.y;
            } else {
                this.x = screenWidth - 140;
                this.y = screenHeight - 247;
                ty = this.y + off;
            }
        } else {
            // Frames 5 to 40 hold the banner at targetX with the bob.
            this.x = targetX;
            ty = this.y + off;
        }

        // The banner is assembled from four regions of images[1], placed relative to x and ty.
        drawSprite(this.images[1], this.x + 57, ty, 29, 0, 101, 31);
        drawSprite(this.images[1], this.x + 28, ty + 31, 0, 31, 150, 102);
        drawSprite(this.images[1], this.x, ty + 133, 0, 133, 150, 126);
        drawSprite(this.images[1], this.x + 150, ty + 147, 0, 0, 21, 31);
    }

    public final void drawSubtitle() {
        if (this.frame >= 6 && this.frame < 40) {
            int dstX = 0;
            int dstY = 0;

            dstX = 0;
            dstY = GameCanvas3.centerY - 13;

            // The subtitle shows only for frames 6 to 39, centred horizontally at centerY + 30.
            drawImageAt(this.images[2], (screenWidth - this.images[2].getWidth()) >> 1, dstY + 43);
        }
    }

    public final void drawWaves() {
        if (this.images[3] == null || this.frame < 10) {
            return;
        }

        if (this.frame > 45) {
            return;
        }

        // off ramps from 0 to 2 over frames 10 to 12, stays at 2 until 42, then falls back to 0 by
        // 45; it selects the strip count in resourceData.
        int off = 0;
        if (this.frame > 12) {
            off = 2;
            if (this.frame > 42) {
                off = 45 - this.frame;
            }
        } else {
            off = this.frame - 10;
        }
        int srcY = off;
        int srcX = 0;

        int n = GameCanvas.resourceData[275 + srcY];
        // The strips are consecutive slices of images[3]: each width comes from resourceData and
        // srcX adds them up. Screen x comes from another resourceData run and y from waveOffsets.
        for (int i = 0; i < n; i++) {
            drawSprite(this.images[3], GameCanvas3.centerX + GameCanvas.resourceData[i + 2160], GameCanvas3.centerY + waveOffsets[i], srcX, 0, GameCanvas.resourceData[i + 3714], 35);

            srcX += GameCanvas.resourceData[i + 3714];
        }
    }

    public final void drawMenu(boolean transparent) {
        int py, width;
        drawIntro();

        // With the flag set, a frame below 65 jumps to 100 and no menu entries are drawn. After
        // the increment in onFocusChanged the frame exceeds 100, where drawBanner returns without
        // drawing.
        if (transparent) {
            if (this.frame < 65) {
                this.frame = 100;
            }
        } else if (this.frame > 46) {
            int top = GameCanvas3.centerY - 86;
            // Entries sit 28 pixels apart from centerY - 86, centred on centerX - 53. The selected
            // entry uses the source row 20 pixels down.
            for (int i = 0; i < itemCount; i++) {
                boolean cur = this.selectedItem == i;

                // the selected entry is drawn one pixel higher
                py = top + 28 * i + (cur ? -1 : 0);
                if (i >= 1 && i <= 2) {
                    width = OptionsScreen.itemSources[i * 2 + 1];

                    drawSprite(this.images[7], GameCanvas3.centerX - 53 - (OptionsScreen.itemSources[i * 2 + 1] >> 1), py, OptionsScreen.itemSources[i * 2], cur ? 20 : 0, width, 20);
                } else {
                    // Entries 0, 3 and 4 map to itemSizes pairs 0, 1 and 2; entry 4, for example,
                    // uses source x 134 and width 67.
                    int idx = i >= 3 ? i - 2 : i;
                    width = itemSizes[idx * 2 + 1];
                    drawSprite(this.images[6], GameCanvas3.centerX - 53 - (itemSizes[idx * 2 + 1] >> 1), py, itemSizes[idx * 2], cur ? 20 : 0, width, 20);
                }

                if (cur) {
                    OptionsScreen.drawArrows(this.images[5], GameCanvas3.animFrame, py, (width >> 1) - 3, GameCanvas3.centerX - 53);
                }
            }
            // In state 1, frames 47 to 55 loop, keeping the banner in its bobbing range.
            if (this.state == 1) {
                if (this.frame > 55) {
                    this.frame = 47;
                }
            } else if (this.state == 2) {
                // Setting sequence 3 lets onUpdate switch to state 3 the next time it runs.
                this.sequence = 3;
                pushScreen(new OptionsScreen(this, this.selectedItem));
            } else if (this.state == 3 && this.frame > 91) {
                setState(1);
                this.frame = 47;
            }
        }
    }

    public final void releaseImages() {
        // Afterwards loadImages reloads everything, because it checks only for a null array.
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
            this.images = null;
        }
        popScreen();
        collectGarbage();
    }

    public final void onKeyEvent(int keyCode) {
        // Keys are ignored in states 2 and 3 while their transitions run.
        if (this.state >= 2) {
            return;
        }

        if (this.state == 0) {
            // Keys before frame 15 are ignored; after that the menu opens at frame 40. When paused
            // and the event prompt has not been shown yet, the prompt appears instead, and
            // sequence 4 lets onUpdate record it in tipsShown.
            if (!GameCanvas.paused || (GameCanvas3.levelData.tipsShown & 65536) != 0) {
                if (this.frame > 14) {
                    setState(1);
                    this.frame = 40;
                    this.selectedItem = 0;
                }
                return;
            }

            this.sequence = 4;
            showNamedPrompt("\u5927\u6d3b\u52a8", "[COOL~ \u4e50 Summer~!]|PS3,PMP,MP3,\u63a5\u53d7\u6f14\u5531\u4f1a\u7968\uff01|\uff08\u9700\u8981\u901a\u8bdd\u8d39\uff09", 10, 11);
            return;
        }
        // Menu keys wait until frame 48, after the banner has moved into place.
        if (this.frame < 48) {
            return;
        }
        // The two groups of navigation codes move the selection in opposite directions through
        // cycleIndex, each also triggering event 41.
        switch (keyCode) {
            case -1:
            case 50:
                this.selectedItem = cycleIndex(this.selectedItem, this.itemCount, false);
                resources.triggerEvent(41, false);
                break;
            case -5:
            case -6:
            case 53:
                // Entry 0 frees the images before replacing this screen, 1 and 2 enter state 2, 3
                // pushes help, and 4 ends the application.
                if (this.state == 1) {
                    if (this.selectedItem == 0) {
                        releaseImages();
                        replaceScreen(new GiftScreen(0, 0));
                    } else if (this.selectedItem != 1 && this.selectedItem != 2) {
                        if (this.selectedItem == 3) {
                            pushScreen(new HelpScreen(this, 7));
                        } else if (this.selectedItem == 4) {
                            GameCanvas3.game.midlet.destroyApp(true);
                        }
                    } else {
                        setState(2);
                    }
                }
                break;
            case -7:
                // Returns from the menu to the intro, starting again from its first frame.
                if (this.state == 1) {
                    setState(0);
                    this.frame = 0;
                }
                break;
            case -2:
            case 56:
                this.selectedItem = cycleIndex(this.selectedItem, this.itemCount, true);
                resources.triggerEvent(41, false);
                break;
            default:
                break;
        }
    }

    public final void onUpdate() {
        // sequence is cleared before acting, so each request is handled only once.
        int seq = this.sequence;
        this.sequence = 0;
        switch (seq) {
            case 3:
                setState(3);
                return;
            case 4:
                GameCanvas3.levelData.tipsShown |= 65536;
                break;
        }
    }
}
