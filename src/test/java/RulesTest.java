import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play jobs rest on: the move budget ends a round, time turns into score, caps. */
public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Stages.start(false);
	}

	@Test
	public void spentBudgetEndsTheRoundAndLeftTimeScores() throws Exception {
		PuzzleLevelScreen p = Stages.enter(4);
		assertEquals(0, p.roundLevel);
		assertEquals("round 0 clears 10 tiles", 10, p.dropCounter);
		// Row 3 shifts right: its X at columns 1 and 3 move under and over the X pairs of columns
		// 2 and 4, two runs of 5 at once.
		Stages.board(new int[] {1, 2}, new int[] {2, 2}, new int[] {4, 2}, new int[] {5, 2}, new int[] {1, 4},
				new int[] {2, 4}, new int[] {4, 4}, new int[] {5, 4}, new int[] {3, 1}, new int[] {3, 3});
		GameRun.press(53);
		GameRun.press(GameRun.RIGHT);
		// 8 tiles past two at 30 each, doubled for more than 7 tiles.
		GameRun.waitFor("the 10 tiles' points", () -> p.score >= 480);
		GameRun.waitFor("the time bonus", () -> PuzzleLevelScreen.phase == 6);
		// Each second left is worth 30 points in round 0: score + 30 * time stays the same.
		int total = p.score + 30 * p.timeRemaining;
		GameRun.waitFor("the next round", () -> GameCanvas3.levelData.bestRound[4] == 2); // best round, 1-based
		assertEquals(1, p.roundLevel);
		assertEquals(total, p.score);
		assertEquals(10, p.dropCounter);
		assertEquals("a round opens with half the time", p.timeLimit / 2, p.timeRemaining);
	}

	@Test
	public void scoreOfOneClearIsCapped() throws Exception {
		PuzzleLevelScreen p = Stages.enter(2);
		GameRun.press(GameRun.SOFT_LEFT); // the options hold the game
		GameRun.waitFor("in-game options", () -> GameRun.top() instanceof OptionsScreen);
		p.clearedCount = 49;
		p.combo = 30; // 47 * 30 * 30, doubled: 84600
		p.computeScore();
		assertEquals(10000, p.scoreDisplay);
		p.boostPending = true;
		p.computeScore();
		assertEquals(20000, p.scoreDisplay);
		p.hardMode = true;
		p.computeScore();
		assertEquals(50000, p.scoreDisplay);
		p.combo = 1;
		p.clearedCount = 5; // 90 * 3 (hard) * 2 (boost)
		p.computeScore();
		assertEquals(540, p.scoreDisplay);
		p.hardMode = p.boostPending = false;
		GameRun.press(GameRun.SOFT_RIGHT);
	}
}
