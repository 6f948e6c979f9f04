/*
 * Runs the lover page through NetRun in name order on one session: a_ accepts Pal's application,
 * b_ applies to Kit and so breaks up with Pal first, and c_ flips the gender setting. Each test
 * depends on the state and screen the previous one left. Pal's and Kit's requests go straight to
 * the server through NetRun.peer.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 21: the lover (Puan) page: received applications, accepting, applying, breaking up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoverTest {
	static final String ME = "01112345678", PAL = "01900000001", KIT = "01900000002";

	@BeforeClass
	public static void start() throws Exception {
		NetRun.start();
		NetRun.player(PAL, "Pal");
		NetRun.player(KIT, "Kit");
		NetRun.open(5, 0);
		NetRun.register("Mimi");
		GameRun.press(GameRun.SOFT_RIGHT);
	}

	@Test
	public void a_receivedApplicationIsAccepted() throws Exception {
		// Pal applies to ME with the lover name "Cats" before the list is fetched, so exactly one
		// row shows.
		NetRun.peer(PAL, 118, ME, "Cats");
		NetRun.open(6, 2);
		NetRun.connect();
		GameRun.waitFor("the applications", () -> ((SocialScreen) GameRun.top()).screenType == 12);
		SocialScreen list = (SocialScreen) GameRun.top();
		assertEquals(1, list.rowCount);
		assertEquals("Pal", NetRun.rowAlias(list, 0));
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the action menu", () -> GameRun.top() instanceof MenuDialog);
		GameRun.press(GameRun.FIRE); // accept
		NetRun.answer(-24, GameRun.FIRE);
		assertEquals(1, GameCanvas3.levelData.status);
		assertEquals(PAL, GameCanvas3.levelData.note);
		// Accepting sets status 1, stores the partner's id in note, and keeps the lover name Pal
		// sent.
		assertEquals("Cats", GameCanvas3.levelData.loverName);
	}

	@Test
	public void b_applyingWhilePairedBreaksUpFirst() throws Exception {
		// a_ leaves the application list on screen, so the empty-list message comes first.
		NetRun.answer(36, GameRun.FIRE); // the list is empty now
		NetRun.open(6, 1);
		// The partner is entered by number.
		NetRun.type(KIT);
		NetRun.connect();
		NetRun.answer(32, GameRun.FIRE); // already paired: break up?
		NetRun.answer(33, GameRun.FIRE); // broken up
		assertEquals("", GameCanvas3.levelData.note);
		NetRun.type("Dogs");
		NetRun.answer(71, GameRun.FIRE);
		NetRun.answer(41, GameRun.FIRE); // applied
		// Status stays 0 because an application does not make a pair.
		assertEquals(0, GameCanvas3.levelData.status);
	}

	@Test
	public void c_settingsAreSaved() throws Exception {
		// The old flags are read so the check can show that only bit 0 changed.
		int old = GameCanvas3.levelData.playerFlags;
		NetRun.open(6, 3);
		GameRun.waitFor("the settings", () -> ((SocialScreen) GameRun.top()).screenType == 6);
		GameRun.press(GameRun.RIGHT); // flip the gender
		// From the first row, which RIGHT flipped, three DOWNs reach the save row.
		for (int i = 0; i < 3; i++) GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE); // save
		NetRun.connect();
		NetRun.answer(43, GameRun.FIRE);
		assertEquals(old ^ 1, GameCanvas3.levelData.playerFlags);
	}
}
