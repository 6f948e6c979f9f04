import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: stage 0 opens the tutorial; its lessons run through DialogBox texts, scripted moves and the items. */
public class TutorialTest {
	@BeforeClass
	public static void start() throws Exception {
		GameRun.start(false);
		GameRun.toTitleMenu();
	}

	/** Checks the lesson text on show, then reads it with OK, two lines a page (or skips it with '*'). */
	static void read(PuzzleLevel t, int message, boolean skip) throws Exception {
		GameRun.waitFor("the lesson text " + message, () -> GameRun.top() instanceof DialogBox);
		DialogBox d = (DialogBox) GameRun.top();
		assertArrayEquals(GameCanvas3.resources.getMessageLines(message, false, d.boxX - 50), d.lines);
		for (int page = 0; page < d.lineCount && !skip; page += 2) GameRun.press(GameRun.FIRE);
		if (skip) GameRun.press('*');
		assertSame(t, GameRun.top());
		assertEquals("read through, or skipped", skip ? -1 : 100, t.cursor);
	}

	@Test
	public void firstLessonsPlayThrough() throws Exception {
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the game menu", () -> GameRun.top() instanceof GiftScreen);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the stages", () -> GameRun.top() instanceof LevelScreen);
		LevelScreen stages = (LevelScreen) GameRun.top();
		GameRun.press(GameRun.FIRE);
		GameRun.ok();
		GameRun.waitFor("the unlock animation", () -> !stages.dirty);
		GameRun.press(GameRun.FIRE);
		GameRun.ok();
		GameRun.waitFor("the tutorial", () -> GameRun.top() instanceof PuzzleLevel);
		PuzzleLevel t = (PuzzleLevel) GameRun.top();
		int[] text = {30, 33, 36};
		for (int lesson = 0; lesson < 3; lesson++) {
			final int l = lesson;
			GameRun.waitFor("lesson " + lesson, () -> t.roundLevel == l);
			read(t, text[lesson], lesson == 1);
			GameRun.waitFor("the pointer", () -> GameRun.top() == t && t.state == 0);
			GameRun.press(GameRun.FIRE);
			assertEquals("only the arrows move now: no pick", 0, PuzzleLevelScreen.phase);
			while (GameCanvas3.menu.cursorX < t.targetX) GameRun.press(GameRun.RIGHT);
			while (GameCanvas3.menu.cursorY < t.targetY) GameRun.press(GameRun.DOWN);
			read(t, text[lesson] + 1, false);
			GameRun.waitFor("the select step", () -> GameRun.top() == t && t.state == 1);
			GameRun.press(GameRun.LEFT);
			assertEquals("only select moves now", t.targetX, GameCanvas3.menu.cursorX);
			GameRun.press(GameRun.FIRE);
		}

		// Lesson 3: a run beside the heart tile at (1,4) brings the clock, then the clock is used.
		GameRun.waitFor("lesson 3", () -> t.roundLevel == 3);
		read(t, 39, false);
		GameRun.waitFor("play", () -> GameRun.top() == t && PuzzleLevelScreen.phase == 0 && PuzzleLevelScreen.pendingState == 20);
		int x = GameCanvas3.menu.shuffleOrder[5]; // a colour the random tiles never take
		for (int[] c : new int[][] {{1, 2}, {2, 4}, {2, 5}}) GameCanvas3.menu.cells[c[0]][c[1]].frame = x;
		Stages.cursorTo(2, 3);
		GameRun.press(GameRun.FIRE); // (2,3) and (1,2) change places: row 2 lines up under the heart
		read(t, 40, false);
		read(t, 41, false); // 3 s later: the clock is nearly out, use '*'
		GameRun.waitFor("the clock's turn", () -> t.state == 5);
		GameRun.press('*');
		read(t, 42, false);
		assertEquals("the clock is used", 0, GameCanvas3.levelData.clocks[0]);

		// Lesson 4: its fixed board has no move, so the bomb is offered and used with '#'.
		GameRun.waitFor("lesson 4", () -> t.roundLevel == 4);
		read(t, 43, false);
		GameRun.waitFor("the bomb's turn", () -> t.state == 6);
		GameRun.press('#');
		read(t, 44, false);
		GameRun.waitFor("lesson 5", () -> t.roundLevel == 5);
	}
}
