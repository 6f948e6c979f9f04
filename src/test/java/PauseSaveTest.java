/*
 * Pauses a stage 4 round with the right soft key and checks that the clock and cursor stay still
 * until that key resumes. It resumes once more from the in-game options, then quits and reads the
 * save back from the record store. The static fields carry the board, colours, time, score and
 * round into the second test, so the fixed name order with job14 first is needed. The second test
 * reloads the save as a restart does, resumes the round and compares it, then pauses through
 * hideNotify and checks the black resume screen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14: pause (-7 / -7) and the in-game options (-6), quit to menu saving the round. Job 15:
 * after a restart, game menu page 1 brings that round back; hideNotify / showNotify.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSaveTest {
	/**
	 * Snapshot by row and column of the cell frames at quit, with -1 for an empty cell as
	 * Stages.at reports it.
	 */
	static int[][] board = new int[7][7];
	static byte[] colours;
	static int time, score, round;

	@BeforeClass
	public static void start() throws Exception {
		Stages.start(false);
	}

	@Test
	public void job14PauseOptionsAndQuitSaves() throws Exception {
		PuzzleLevelScreen p = Stages.enter(4);
		GameRun.press(GameRun.SOFT_RIGHT);
		assertTrue(PuzzleLevelScreen.paused);
		int t = p.timeRemaining, x = GameCanvas3.menu.cursorX;
		GameRun.press(GameRun.RIGHT);
		// The wait gives a running clock time to tick, so an unchanged time shows that the clock
		// stopped.
		GameRun.sleep(1500);
		assertEquals("the clock stops", t, p.timeRemaining);
		assertEquals("keys wait", x, GameCanvas3.menu.cursorX);
		GameRun.press(GameRun.SOFT_RIGHT);
		assertFalse(PuzzleLevelScreen.paused);
		GameRun.waitFor("the clock again", () -> p.timeRemaining < t);

		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitFor("in-game options", () -> GameRun.top() instanceof OptionsScreen && ((OptionsScreen) GameRun.top()).state == 0);
		GameRun.press(GameRun.FIRE); // item 0: resume
		assertSame(p, GameRun.top());
		Stages.idle();

		for (int r = 0; r < 7; r++)
			for (int c = 0; c < 7; c++)
				board[r][c] = Stages.at(r, c);
		colours = GameCanvas3.menu.shuffleOrder.clone();
		Stages.quit();
		time = p.timeRemaining;
		score = p.score;
		round = p.roundLevel;
		// Passing false means the store must already exist, so a missing save fails here instead
		// of being created empty.
		RecordStore rs = RecordStore.openRecordStore("fk5", false);
		SessionState saved = new SessionState();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		in.skipBytes(12); // speed, vibration, frame delay
		saved.readState(in);
		rs.closeRecordStore();
		assertEquals(4, saved.lastStage);
		// Shift binds tighter than &, so this tests the mask against 16; the mask is keyed by
		// stage number, while the arrays below use stage - 1, index 3.
		assertTrue("stage 4 has a saved round", (saved.savedMask & 1 << 4) != 0);
		assertEquals(time, saved.savedTime[3]);
		assertTrue(Arrays.deepEquals(board, toInts(saved.boards[3])));
	}

	/**
	 * Widens a saved byte board so Arrays.deepEquals can compare it with the int snapshot; an
	 * int[][] and a byte[][] never compare equal, and sign extension keeps -1 as -1.
	 */
	static int[][] toInts(byte[][] b) {
		int[][] r = new int[7][7];
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++)
				r[i][j] = b[i][j];
		return r;
	}

	@Test
	public void job15ContinueAfterRestartAndAppPause() throws Exception {
		// A restart reads the save as the start-up does.
		GameCanvas3.levelData = new SessionState();
		GameCanvas3.resources.loadSettings();
		GiftScreen menu = (GiftScreen) GameRun.top();
		// Page 1 of the game menu continues the saved round, and one RIGHT reaches it from page 0.
		if (menu.level != 1) GameRun.press(GameRun.RIGHT);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the saved stage", () -> GameRun.top() instanceof PuzzleScreen);
		PuzzleLevelScreen p = Stages.play();
		Stages.idle();
		assertEquals(round, p.roundLevel);
		assertEquals(score, p.score);
		assertTrue(time - p.timeRemaining <= 1);
		assertArrayEquals(colours, GameCanvas3.menu.shuffleOrder);
		for (int r = 0; r < 7; r++)
			for (int c = 0; c < 7; c++)
				assertEquals(board[r][c], Stages.at(r, c));

		GameCanvas3.game.hideNotify();
		assertTrue("the game pauses with the app", PuzzleLevelScreen.paused);
		GameCanvas3.game.showNotify();
		// Paints one frame off screen so its pixels can be sampled: the row two pixels above
		// centerY, and the textHeight rows from centerY down.
		Image img = Image.createImage(GameCanvas3.screenWidth, GameCanvas3.screenHeight);
		GameCanvas3.game.paint(img.getGraphics());
		int w = GameCanvas3.screenWidth, y0 = GameCanvas3.centerY;
		int[] above = new int[w], text = new int[w * GameCanvas3.textHeight];
		img.getRGB(above, 0, w, 0, y0 - 2, w, 1);
		img.getRGB(text, 0, w, 0, y0, w, GameCanvas3.textHeight);
		// The mask drops alpha, so only pure black RGB passes; the text check counts any pixel
		// with a blue channel above 0xc0.
		assertTrue("a black screen", Arrays.stream(above).allMatch(px -> (px & 0xffffff) == 0));
		assertTrue("按任意键继续 is shown", Arrays.stream(text).anyMatch(px -> (px & 0xff) > 0xc0));
		GameRun.press(GameRun.FIRE);
		assertFalse(GameCanvas3.game.suspended);
		assertTrue("still paused until -7", PuzzleLevelScreen.paused);
		GameRun.press(GameRun.SOFT_RIGHT);
		assertFalse(PuzzleLevelScreen.paused);
	}
}
