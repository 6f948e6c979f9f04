import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * Start-up screen: shows three logos one after another, then asks whether
 * sound should be enabled.
 */
public final class SplashScreen extends GameCanvas3
{
    /** Logo images, loaded from {@code logo0..logo2}. */
    public Image[] logos = new Image[3];

    /**
     * Paint counter; each logo is shown for 20 paints.
     */
    public int frame;

    /**
     * Intro stage; stage 0 shows the logo sequence.
     */
    public int stage;

    /**
     * Whether the sound question ("是否开启声音?") is shown.
     */
    public boolean soundPrompt;

    static {
        // Builds a table that is never stored.
        byte[] table = new byte[6];
        table[0] = -1;
        table[1] = 17;
        table[2] = 35;
        table[4] = 15;
        table[5] = 30;
    }

    /**
     * Loads all three logo images into {@link #logos}.
     */
    public final void loadLogos() {
        // Names are built as "logo" plus the index, so the array length decides which resources
        // are loaded: with 3 slots that is logo0, logo1 and logo2.
        for (int i = 0; i < logos.length; ++i) {
            logos[i] = super.loadImage(new StringBuffer().append("logo").append(i).toString());
        }
    }

    /**
     * Switches to the given intro stage and resets the frame counter.
     * Stage 0 also loads the logos.
     */
    public final void setStage(int value) {
        // The counter is reset on every stage change, so each stage starts from its first frame.
        frame = 0;
        stage = value;
        if (stage != 0) {
            return;
        }
        this.loadLogos();
    }

    /**
     * Starts the logo sequence from the beginning.
     */
    public final void onEnter() {
        this.setStage(0);
    }

    /**
     * Shows the sound question once all logos have been shown, then
     * repaints.
     */
    public final void onExit() {
        if (stage == 0) {
            // 3 logos x 20 paints = 60; once the counter reaches 60 the last logo has had its full
            // 20 paints.
            if (frame >= logos.length * 20) {
                soundPrompt = true;
                // Clamping to 60 keeps frame / 20 at 3, which matches no case below, so no logo is
                // drawn under the prompt; it also stops the counter from growing on each pass.
                frame = logos.length * 20;
            }
        }
        // The buffer is painted before repaintAll so the repaint shows this frame.
        this.onFocusChanged(false);
        super.repaintAll();
    }

    public final void onUpdate() {}

    /**
     * Draws one frame: the current logo during stage 0, and the sound
     * question on black once {@link #soundPrompt} is set.
     */
    public final void onFocusChanged(boolean fromParent) {
        // Clear the buffer to white.
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        System.out.println(new StringBuffer().append("LW:").append(screenWidth).toString());

        if (stage == 0) {
            // One logo per 20 paints; nothing is drawn after the third.
            switch (frame / 20) {
            case 0: {
                // An empty slot is loaded here as well, so a paint that comes before setStage(0)
                // still has an image to draw.
                if (logos[0] == null) {
                    logos[0] = super.loadImage("logo0");
                }
                // Anchor 3 is HCENTER | VCENTER, so the logo is centered on (centerX, centerY).
                this.bufferGraphics.drawImage(this.logos[0], centerX, centerY, 3);
                break;
            }
            case 1: {
                if (this.logos[1] == null) {
                    this.logos[1] = super.loadImage("logo1");
                }
                this.bufferGraphics.drawImage(this.logos[1], centerX, centerY, 3);
                break;
            }
            case 2: {
                // Third logo is drawn on a black background.
                if (this.logos[2] == null) {
                    this.logos[2] = super.loadImage("logo2");
                }
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                this.bufferGraphics.drawImage(this.logos[2], centerX, centerY, 3);
                break;
            }
            }
        }

        // Counts every paint, including those after the prompt appears; onExit pulls it back to
        // 60.
        ++frame;

        if (!soundPrompt) {
            return;
        }
        // Sound question: black background, question centered, yes/no on the soft keys.
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

        this.bufferGraphics.setColor(14982963);
        // The shift binds looser than the minus, so x is (screenWidth - textWidth) / 2 and y is
        // (screenHeight - textHeight) / 2; anchor 0 is TOP | LEFT.
        this.bufferGraphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", screenWidth - this.font.stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3?") >> 1, screenHeight - textHeight >> 1, 0);
        // The two answer labels sit in the bottom corners, at the same height as the soft keys
        // that answer in onKeyEvent.
        this.bufferGraphics.drawString("\u662f", 0, screenHeight - textHeight, 0);
        this.bufferGraphics.drawString("\u5426", screenWidth - charWidth, screenHeight - textHeight, 0);
    }

    /**
     * Answers the sound question: {@code -6} turns sound on, {@code -7}
     * turns it off; both then leave the screen. Other keys are ignored.
     */
    public final void onKeyEvent(int key) {
        // Keys are ignored until the prompt is showing, so the logos cannot be skipped.
        if (!soundPrompt) {
            return;
        }
        if (key == -6) {
            // Both flags are set together so the options screen and the player agree.
            OptionsScreen.sound = 1;
            SoundPlayer.enabled = true;
            this.finish();
            return;
        }
        if (key != -7) {
            return;
        }
        OptionsScreen.sound = 0;
        SoundPlayer.enabled = false;
        this.finish();
    }

    /**
     * Ends the intro and replaces the splash with the next screen.
     * The date fields are read but not used.
     */
    public final void finish() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.get(1);
        calendar.get(2);
        calendar.get(5);
        super.sequence = 5;
        super.replaceScreen(new SummerEventScreen(0));
    }
}
