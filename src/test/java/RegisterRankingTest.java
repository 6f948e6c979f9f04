/*
 * Seeds the stub server with eleven players, then opens the world ranking, which makes the app
 * register a new player first. The alias P3 is taken, so the prompt comes back, and Mimi is
 * registered instead. The second test starts from the list the first one left, pages through it,
 * and searches it by alias and by rank.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17 and 18: the first network action connects and registers a new player, then the world ranking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterRankingTest {
	@BeforeClass
	public static void start() throws Exception {
		NetRun.start();
		// Eleven players, P0 to P10, are seeded, so the newly registered player ranks twelfth.
		for (int i = 0; i <= 10; i++) NetRun.player("0190000000" + (char) ('A' + i), "P" + i);
	}

	@Test
	public void a_firstNetworkActionRegistersTheAliasAndAnswers() throws Exception {
		NetRun.open(3, 1); // ranking page, world ranking
		NetRun.connect();
		NetRun.answer(21, GameRun.FIRE);
		assertEquals("[请输入别名~", NetRun.type("P3"));
		NetRun.answer(89, GameRun.FIRE); // alias in use: asked again
		NetRun.type("Mimi");
		NetRun.answer(23, GameRun.RIGHT); // gender: the second button
		GameRun.press(GameRun.FIRE);
		for (int code = 24; code <= 26; code++) NetRun.answer(code, GameRun.FIRE);
		GameRun.waitFor("the world ranking", () -> ((SocialScreen) GameRun.top()).screenType == 9);
		SocialScreen list = (SocialScreen) GameRun.top();
		assertEquals("Mimi", GameCanvas3.levelData.playerNick);
		assertEquals(1, GameCanvas3.levelData.playerFlags & 1);
		assertEquals(12, SocketClient.readInt(list.data, 11));
		assertEquals("own rank, registered last", 12, SocketClient.readInt(list.data, 3));
	}

	@Test
	public void b_rankingPagesByTenAndSearchesByAlias() throws Exception {
		SocialScreen list = (SocialScreen) GameRun.top();
		assertEquals(11, list.rowCount);
		assertEquals("P0", NetRun.rowAlias(list, 0));
		// Eleven DOWNs move past the last row of page 1, which loads page 2 starting at rank 11,
		// with Mimi second at rank 12.
		for (int i = 0; i < 11; i++) GameRun.press(GameRun.DOWN);
		GameRun.waitFor("page 2", () -> list.data != null && NetRun.rowRank(list, 0) == 11);
		assertEquals("Mimi", NetRun.rowAlias(list, 1));
		// UP on the first row of page 2 goes back to page 1.
		GameRun.press(GameRun.UP);
		GameRun.waitFor("page 1 again", () -> list.data != null && NetRun.rowRank(list, 0) == 1);
		GameRun.press(35); // '#': search
		GameRun.waitFor("by alias / by rank", () -> GameRun.top() instanceof MenuDialog);
		GameRun.press(GameRun.FIRE);
		NetRun.type("P7");
		// P7 is the eighth player seeded, so its page starts at rank 8.
		GameRun.waitFor("the page of P7", () -> GameRun.top() == list && list.data != null && NetRun.rowRank(list, 0) == 8);
		assertEquals("P7", NetRun.rowAlias(list, 0));
		GameRun.press(35);
		GameRun.waitFor("by alias / by rank", () -> GameRun.top() instanceof MenuDialog);
		// DOWN picks the second search item, the search by rank.
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE);
		NetRun.type("");
		assertTrue("OK on an empty rank waits for one", FkFk5.instance.display.getCurrent() instanceof TextEntry);
		NetRun.type("3");
		GameRun.waitFor("the page of rank 3", () -> GameRun.top() == list && list.data != null && NetRun.rowRank(list, 0) == 3);
	}
}
