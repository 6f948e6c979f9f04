import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 16: the clock runs out, the result dialog shows the score, revive asks the server (138,
 * billing: the stand-in answers unpaid, so no revive), '*' leads to the friends ranking, and the
 * best scores are kept per stage.
 */
public class GameOverTest {
	@BeforeClass
	public static void start() throws Exception {
		Stages.start(true);
	}

	static SocialScreen dialog(int type, int code) throws Exception {
		GameRun.waitFor("dialog " + type + "/" + code, () -> GameRun.dialogReady()
				&& ((SocialScreen) GameRun.top()).screenType == type && ((SocialScreen) GameRun.top()).codeId == code);
		return (SocialScreen) GameRun.top();
	}

	@Test
	public void job16TimeRunsOutResultAndNoRevive() throws Exception {
		SessionState s = GameCanvas3.levelData;
		s.highScores[2] = new int[] {1000000, 500000, 20}; // stage 1's top 3 from earlier games
		PuzzleLevelScreen p = Stages.enter(1);
		Stages.board(new int[] {3, 0}, new int[] {3, 1}, new int[] {2, 1});
		Stages.cursorTo(3, 2);
		GameRun.press(53);
		GameRun.waitFor("a score", () -> p.score >= 30);
		Stages.idle();
		int score = p.score;
		assertTrue(score < 500000);
		GameRun.waitFor("25 s left", () -> p.timeRemaining <= 25);
		GameRun.waitFor("10 s left", () -> p.timeRemaining <= 10);
		GameRun.waitFor("the time to run out", () -> PuzzleLevelScreen.phase == 4);
		assertEquals(0, p.timeRemaining);
		GameRun.waitFor("the game-over banner", () -> GameCanvas3.animFrame > 5);
		GameRun.press(GameRun.FIRE);
		SocialScreen result = dialog(7, -1);
		assertEquals(1, result.menuId);
		assertEquals(score, s.savedScore[1]);

		GameRun.press(GameRun.FIRE); // revive
		dialog(1, 9 + 93);
		GameRun.press(GameRun.FIRE); // yes
		dialog(1, 10 + 93); // go online?
		GameRun.press(GameRun.FIRE);
		dialog(0, 11 + 93); // failed: the stand-in answers 138 with status 0 (unpaid)
		GameRun.press(GameRun.FIRE);
		assertNotSame(result, dialog(7, -1));
		assertEquals("no revive", 0, s.continues[0]);
		assertEquals(0, p.timeRemaining);

		GameRun.sleep(500);
		GameRun.press('*'); // the friends ranking: "leave the game?", then the way there
		dialog(1, 113 + 93);
		GameRun.press(GameRun.SOFT_RIGHT);
		dialog(7, -1);
		GameRun.press('*');
		dialog(1, 113 + 93);
		GameRun.press(GameRun.FIRE);
		dialog(0, 46 + 93);
		GameRun.press(GameRun.FIRE);
		NetRun.dialog(10); // the friends ranking asks to go online
		final GiftScreen menu = (GiftScreen) GameCanvas3.game.stack.firstElement();
		assertEquals(5, menu.mode);
		GameRun.press(GameRun.SOFT_RIGHT); // no: the friends page
		GameRun.press(GameRun.SOFT_RIGHT); // back to the game menu
		GameRun.waitFor("the game menu", () -> GameRun.top() == menu && menu.mode == 0);
		assertEquals(score, s.savedScore[1]);
		Stages.enter(1);
		assertArrayEquals("the top 3 of stage 1", new int[] {1000000, 500000, score}, s.highScores[2]);
		assertArrayEquals(new int[3], s.highScores[3]);
		assertEquals(0, s.savedScore[1]);
	}
}
