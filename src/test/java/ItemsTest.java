import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: the items in play, `*` clock, `0` hint and `#` bomb, with their counts and toasts. */
public class ItemsTest {
	@BeforeClass
	public static void start() throws Exception {
		Stages.start(false);
	}

	@Test
	public void job13ClockHintAndBomb() throws Exception {
		PuzzleLevelScreen p = Stages.enter(1);
		SessionState s = GameCanvas3.levelData;
		assertEquals("a new stage gives one of each item", 1, s.clocks[1]);
		assertEquals(1, s.hints[1]);
		assertEquals(1, s.bombs[1]);

		GameRun.press(42);
		assertTrue("the clock waits for the last 10 s", p.toastVisible && p.toastId == 6);
		assertEquals(1, s.clocks[1]);

		GameRun.press(48);
		GameRun.waitFor("the hint glow", () -> p.highlightOn);
		assertEquals(0, s.hints[1]);
		Stages.idle();
		GameRun.waitFor("the glow and toast to go", () -> !p.highlightOn && !p.toastVisible);
		GameRun.press(48);
		assertTrue("none left", p.toastVisible && p.toastId >= 2 && p.toastId <= 3);
		assertEquals(0, s.hints[1]);

		GameRun.waitFor("20 s left", () -> p.timeRemaining <= 20);
		GameRun.waitFor("10 s left", () -> p.timeRemaining <= 10);
		GameRun.press(42);
		GameRun.waitFor("the clock to refill half the time", () -> p.timeRemaining >= p.timeLimit / 2 - 1);
		assertEquals(0, s.clocks[1]);

		Stages.idle();
		int score = p.score;
		GameRun.press(35);
		assertEquals("the bomb counts down 3 s first", 1, s.bombs[1]);
		GameRun.waitFor("the bomb", () -> s.bombs[1] == 0);
		// The centre 3x3 pattern: 9 tiles at a flat 10 points each.
		GameRun.waitFor("the bomb's points", () -> p.score >= score + 90);
		Stages.idle();
		s.bombs[1] = 0; // a heart tile in the bomb's cascade may have paid one back
		GameRun.press(35);
		assertTrue("none left", p.toastVisible && p.toastId >= 4 && p.toastId <= 5);
	}

	@Test
	public void hintNamesEachStagesOneMoveAndNoMoveEndsInTheNoMovesSequence() throws Exception {
		// The boards of PlayStagesTest: a swap up, a pick, a row shift across the edge, a turn.
		int[][][] xs = {{{3, 0}, {3, 1}, {2, 2}}, {{3, 0}, {3, 1}, {2, 2}}, {{3, 0}, {3, 1}, {3, 6}}, {{3, 0}, {3, 2}, {2, 2}}};
		for (int n = 2; n <= 5; n++) {
			PuzzleLevelScreen p = Stages.enter(n);
			Stages.board(xs[n - 2]);
			assertFalse("stage " + n, p.hasNoMoves());
			GameRun.press(48);
			GameRun.waitFor("the hint glow", () -> p.highlightOn);
			for (int i = 0; i < 3; i++) {
				assertEquals("stage " + n + " hint " + i, Stages.colour(5), Stages.at(p.candidateRows[i], p.candidateCols[i]));
				assertNotEquals(p.candidateRows[i] * 7 + p.candidateCols[i], p.candidateRows[(i + 1) % 3] * 7 + p.candidateCols[(i + 1) % 3]);
			}
			Stages.idle();
			GameRun.waitFor("the glow to go", () -> !p.highlightOn);
			Stages.board();
			assertEquals("stage " + n + " (stage 3 never reports it)", n != 3, p.hasNoMoves());
			GameRun.press(48);
			assertEquals("stage " + n + " no moves", 9, PuzzleLevelScreen.phase);
		}
	}

	@Test
	public void aBoardBombComesWithARefillAndTakesNoSelect() throws Exception {
		PuzzleLevelScreen p = Stages.enter(2);
		Stages.board(new int[] {3, 0}, new int[] {3, 1}, new int[] {2, 2});
		p.spawnTimerMs = 0; // the round has run 30 s
		Stages.cursorTo(3, 2);
		GameRun.press(GameRun.FIRE);
		GameRun.press(GameRun.UP);
		GameRun.waitFor("a bomb in the refill", () -> p.bombsOnBoard == 1);
		Stages.idle();
		int r = 0, c = 0;
		while (GameCanvas3.menu.cells[r][c].kind != 20) if (++c == 7) { c = 0; r++; }
		Stages.cursorTo(r, c);
		GameRun.press(GameRun.FIRE);
		assertFalse("select does nothing on a bomb", p.placingMode);

		// A bomb that falls into line with two others pays the big bonus, and its bar is drawn.
		Stages.idle();
		Stages.board(new int[] {5, 2}, new int[] {6, 2}, new int[] {4, 3});
		for (int[] x : new int[][] {{6, 0}, {6, 1}, {3, 2}}) GameCanvas3.menu.cells[x[0]][x[1]] = GameCanvas3.menu.createCell(x[0], x[1], 20);
		int score = p.score;
		Stages.cursorTo(4, 3);
		GameRun.press(GameRun.FIRE);
		GameRun.press(GameRun.LEFT);
		GameRun.waitFor("the big bonus", () -> p.score >= score + 100000);
		Stages.idle();
	}
}
