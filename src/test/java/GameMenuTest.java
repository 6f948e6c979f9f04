/*
 * Drives the title menu into the game menu and then stage select by pressing keys through GameRun,
 * and checks screen fields, the static stage and SessionState after each press. All tests share
 * one MIDlet started once, and they run in name order, so job5 runs before job6Stages, which runs
 * before job6z because 'S' (83) sorts before 'z' (122). job5 leaves LevelScreen on top for job6 to
 * cast. job6 leaves 700 hearts and stage 2 owned, which job6z then overwrites.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 6: the game menu (no save yet), then stage select and buying a stage with hearts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
	/**
	 * GameRun.toTitleMenu ends with the title cursor on item 0, so the first FIRE below opens the
	 * game menu.
	 */
	@BeforeClass
	public static void start() throws Exception {
		GameRun.start(false);
		GameRun.toTitleMenu();
	}

	@Test
	public void job5ContinueWithoutSaveShowsAMessageAndNewGameOpensTheStages() throws Exception {
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the game menu", () -> GameRun.top() instanceof GiftScreen);
		GiftScreen menu = (GiftScreen) GameRun.top();
		assertEquals("no save: the menu opens on new game", 0, menu.level);
		GameRun.press(GameRun.RIGHT);
		assertEquals(1, menu.level);
		GameRun.press(GameRun.FIRE);
		SocialScreen m = GameRun.dialog();
		assertEquals("message 38/1: no saved game", 38, m.menuId);
		// Compares against the game's own wrapping of message index 1 + 93 at width 150, not a
		// literal, so this check does not depend on the message text.
		assertEquals(GameCanvas3.resources.getMessageLines(1 + 93, true, 150)[0], m.lines[0]);
		GameRun.press(GameRun.FIRE);
		// Dismissing the message must return to the same GiftScreen instance, not to a fresh menu.
		assertSame(menu, GameRun.top());
		GameRun.press(GameRun.LEFT);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the stages", () -> GameRun.top() instanceof LevelScreen);
	}

	@Test
	public void job6StagesCycleAndALockedStageIsBoughtWithHearts() throws Exception {
		// Only works after job5, which leaves LevelScreen on top; run alone, this cast fails.
		LevelScreen ls = (LevelScreen) GameRun.top();
		assertEquals(0, LevelScreen.stage);
		GameRun.press(GameRun.LEFT);
		assertEquals("left wraps to stage 6", 6, LevelScreen.stage);
		// From 6, three RIGHTs step 6 → 0 → 1 → 2.
		GameRun.press(GameRun.RIGHT);
		GameRun.press(GameRun.RIGHT);
		GameRun.press(GameRun.RIGHT);
		assertEquals(2, LevelScreen.stage);
		// 1200 covers the 500 price, and 1200 - 500 gives the 700 checked after the yes.
		GameCanvas3.levelData.hearts = 1200;
		GameRun.press(GameRun.FIRE);
		SocialScreen prompt = GameRun.dialog();
		assertEquals("a yes/no prompt", 1, prompt.screenType);
		assertTrue("it names the price", String.join("", prompt.lines).contains("500"));
		GameRun.press(GameRun.FIRE);
		assertSame(ls, GameRun.top());
		assertEquals("hearts deducted", 700, GameCanvas3.levelData.hearts);
		assertTrue("stage 2 is owned", GameCanvas3.resources.isHiddenUnlocked(2));
		assertTrue("the unlock animation plays", ls.dirty);
		// Waits for the animation to clear before the next key is sent.
		GameRun.waitFor("the unlock animation to end", () -> !ls.dirty);
		GameRun.press(GameRun.RIGHT);
		GameRun.press(GameRun.FIRE);
		SocialScreen m = GameRun.dialog();
		// Owning stage 2 doubles stage 3's price to 1000, which is more than the 700 held.
		assertEquals("stage 3 now costs 1000: not enough hearts", 19 + 93, m.codeId);
		GameRun.press(GameRun.FIRE);
		assertSame(ls, GameRun.top());
		assertEquals(700, GameCanvas3.levelData.hearts);
		assertFalse(GameCanvas3.resources.isHiddenUnlocked(3));
		assertEquals("a failed purchase forgets the price", -1, ls.cost);
		// Stage 3's demo picks a tile out again and again (a life each); the loop runs on.
		PuzzleStage demo = (PuzzleStage) ls.gameState;
		// Lives are read once, so the wait passes only after six more picks, which shows the demo
		// keeps running after the failed purchase.
		int lives = demo.lives;
		GameRun.waitFor("six demo picks", () -> demo.lives <= lives - 6);
	}

	@Test
	public void job6zStagePricesDoubleWithEachStageOwned() throws Exception {
		LevelScreen ls = (LevelScreen) GameRun.top();
		SessionState s = GameCanvas3.levelData;
		// Bit n of mode marks stage n as owned.
		s.mode = 1 << 0 | 1 << 1 | 1 << 6;
		assertEquals("owning stages 0, 1 and 6 costs nothing", 500, ls.costFor(2));
		assertEquals(0, ls.costFor(0) + ls.costFor(1) + ls.costFor(6));
		s.mode |= 1 << 5;
		assertEquals(1000, ls.costFor(2));
		s.mode |= 1 << 3;
		assertEquals(2000, ls.costFor(4));
		s.mode |= 1 << 4;
		// Per these numbers, 500 doubles once for each owned stage among 2 to 5 other than the one
		// priced: owning 3, 4 and 5 gives 500 × 2³ = 4000, and owning 2 itself adds nothing.
		assertEquals(4000, ls.costFor(2));
		s.mode |= 1 << 2;
		assertEquals(4000, ls.costFor(2));
		s.mode = 0;
		// With nothing owned, isUnlocked turns true once hearts reach the 500 price: 499 fails and
		// 500 passes.
		s.hearts = 499;
		assertFalse(ls.isUnlocked(2));
		s.hearts = 500;
		assertTrue(ls.isUnlocked(5));
		assertTrue(ls.isUnlocked(1));
		assertFalse("stage 6 follows registration", ls.isUnlocked(6));
	}
}
