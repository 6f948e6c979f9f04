/*
 * Runs the social screens against NetRun's stub server, which knows one other player, PAL;
 * start-up registers as Mimi and ends on the friends ranking. The tests then add PAL as a friend
 * by alias and end that friendship from the profile. They also view PAL's profile, write, read and
 * cancel a note, set the player's own one-liner, and take a note from PAL. Each test starts on the
 * screen the one before it left, so the a_ to e_ name order is required.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 19, 20 and 22: profiles, friends, notes and the one-liner, through the profile's action menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileFriendNoteTest {
	/**
	 * PAL is the other player's id, and ME is the id that test e names when PAL sends a note.
	 */
	static final String PAL = "01900000001", ME = "01112345678";

	@BeforeClass
	public static void start() throws Exception {
		NetRun.start();
		NetRun.player(PAL, "Pal");
		// The "hi" given to PAL here is what test b expects as the first line of Pal's profile.
		NetRun.peer(PAL, 140, (byte) 2, "hi".getBytes());
		NetRun.open(5, 0); // friends ranking
		NetRun.register("Mimi");
		GameRun.waitFor("the friends ranking", () -> ((SocialScreen) GameRun.top()).screenType == 9);
	}

	static SocialScreen list() throws Exception {
		// Screen type 9 is a ranking list, 10 a profile and 5 a note page; the list is also waited
		// on until it is active.
		GameRun.waitFor("a ranking", () -> GameRun.top() instanceof SocialScreen && ((SocialScreen) GameRun.top()).screenType == 9 && GameRun.top().active);
		return (SocialScreen) GameRun.top();
	}

	static SocialScreen profile() throws Exception {
		GameRun.waitFor("a profile", () -> GameRun.top() instanceof SocialScreen && ((SocialScreen) GameRun.top()).screenType == 10);
		GameRun.sleep(300);
		return (SocialScreen) GameRun.top();
	}

	/** The profile's "确定:MENU" action menu, row `row`. */
	static void action(int row) throws Exception {
		// The tests use row 0 to write a note or the one-liner, row 1 to read a note or, on the
		// note page, to cancel it, and row 3 to end a friendship.
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the action menu", () -> GameRun.top() instanceof MenuDialog);
		for (int i = 0; i < row; i++) GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE);
	}

	@Test
	public void a_friendIsAddedByIdAndRemovedFromTheProfile() throws Exception {
		// With no friends the list counts 2 rows, and adding Pal makes it 3.
		assertEquals("only oneself", 2, list().rowCount);
		GameRun.press(GameRun.SOFT_RIGHT);
		NetRun.open(5, 1);
		NetRun.type("Pal");
		NetRun.answer(52, GameRun.FIRE);
		NetRun.connect();
		NetRun.answer(56, GameRun.FIRE); // became friends
		NetRun.open(5, 0);
		NetRun.connect();
		SocialScreen list = list();
		assertEquals(3, list.rowCount);
		assertEquals("Pal", NetRun.rowAlias(list, 0));
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE);
		SocialScreen p = profile();
		assertEquals("Pal", new String(p.partner.text));
		action(3); // cancel the friendship
		NetRun.answer(47, GameRun.FIRE);
		NetRun.answer(51, GameRun.FIRE);
		// The same list object is refreshed in place, so identity, fresh data and a count back at
		// 2 together show the removal.
		GameRun.waitFor("the refreshed list", () -> GameRun.top() == list && list.data != null && list.rowCount == 2);
	}

	@Test
	public void b_profileShowsAliasOneLinerVisitsAndScores() throws Exception {
		GameRun.press(GameRun.SOFT_RIGHT);
		NetRun.open(3, 1);
		NetRun.connect();
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE);
		SocialScreen p = profile();
		assertEquals("Pal", new String(p.partner.text));
		assertEquals("hi", p.lines[0]);
		// Pal's profile was opened once in test a and once more here.
		assertEquals("visits, this one the second", 2, p.partner.visitCount);
		GameRun.press(GameRun.RIGHT);
		assertEquals("the scores page", 1, p.currentOption);
		assertNull(p.lines);
	}

	@Test
	public void c_noteIsWrittenReadAndCancelled() throws Exception {
		action(0);
		NetRun.type("hello");
		NetRun.answer(95, GameRun.FIRE);
		SocialScreen p = profile();
		action(1);
		GameRun.waitFor("the note page", () -> GameRun.top() instanceof SocialScreen && ((SocialScreen) GameRun.top()).screenType == 5);
		assertEquals("hello", ((SocialScreen) GameRun.top()).text);
		action(1);
		NetRun.answer(72, GameRun.FIRE);
		NetRun.answer(91, GameRun.FIRE); // no notes left
	}

	@Test
	public void d_oneLinerIsSetOnOwnProfile() throws Exception {
		GameRun.press(GameRun.SOFT_RIGHT);
		SocialScreen list = list();
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.FIRE);
		assertEquals("Mimi", new String(profile().partner.text));
		action(0);
		NetRun.type("yo");
		NetRun.answer(94, GameRun.FIRE);
		GameRun.waitFor("the new one-liner", () -> "yo".equals(((SocialScreen) GameRun.top()).lines[0]));
		// The name marker is replaced; a lone '*', also one near the end, stays as typed.
		action(0);
		NetRun.type("**** is a *star*");
		NetRun.answer(94, GameRun.FIRE);
		// The expected text is built from the screen's own name field, and the lines are joined so
		// the check holds however the text is split.
		GameRun.waitFor("the starred one-liner", () -> (((SocialScreen) GameRun.top()).name + " is a *star*").equals(String.join("", ((SocialScreen) GameRun.top()).lines)));
	}

	@Test
	public void e_aNoteFromAnotherPlayerIsToldOnce() throws Exception {
		SocialScreen own = profile();
		NetRun.peer(PAL, 130, ME, (byte) 0, (byte) 5, "hello".getBytes()); // the next poll's flag 16
		NetRun.answer(110, GameRun.FIRE);
		GameRun.waitFor("the profile again", () -> GameRun.top() == own && GameRun.dialogReady() && own.active);
	}
}
