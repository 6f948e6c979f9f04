/*
 * Presses keys from the title menu through the help menu's pages and then the credits, checking
 * each HelpScreen's type, title, page index and scroll. open() presses FIRE on the highlighted row
 * and waits for the page's opening to end (animating back to 0) before returning it. Closing a
 * page returns to the same OptionsScreen, and closing the menu returns to the same title screen,
 * both checked by identity.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the help menu (title item 1) and the credits (title item 3). */
public class HelpTest {
	@BeforeClass
	public static void start() throws Exception {
		GameRun.start(false);
		GameRun.toTitleMenu();
	}

	static HelpScreen open() throws Exception {
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("a help page", () -> GameRun.top() instanceof HelpScreen);
		HelpScreen h = (HelpScreen) GameRun.top();
		GameRun.waitFor("the opening", () -> h.animating == 0);
		return h;
	}

	@Test
	public void helpPagesTurnScrollAndClose() throws Exception {
		SummerEventScreen title = (SummerEventScreen) GameRun.top();
		// DOWN moves the title cursor from item 0 to item 1, the help menu.
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the help menu", () -> GameRun.top() instanceof OptionsScreen);
		OptionsScreen menu = (OptionsScreen) GameRun.top();
		assertEquals(1, menu.mode);
		GameRun.waitFor("the opening", () -> menu.state == 0);
		// Row 1 is chosen, giving the characters page.
		GameRun.press(GameRun.DOWN);
		HelpScreen h = open();
		assertEquals("row 1 is the characters", 1, h.type);
		assertEquals(8, h.pageCount);
		assertEquals("开启人物", h.title);
		GameRun.press(GameRun.RIGHT);
		assertEquals(1, h.topicIndex);
		assertEquals(SocialScreen.menuLabels[0], h.title);
		assertEquals("a locked character's page is private", GameCanvas3.resources.getMessageLines(79, false, 180)[0], h.lines[0]);
		GameRun.press(GameRun.LEFT);
		GameRun.press(GameRun.LEFT);
		// Eight pages, 0 to 7: RIGHT reached page 1, and two LEFTs step 1 → 0 → 7.
		assertEquals("left wraps to the last page", 7, h.topicIndex);
		assertEquals("隐藏角色", h.title);
		GameRun.press(GameRun.SOFT_RIGHT);
		assertSame(menu, GameRun.top());
		// Two more DOWNs move from row 1 to row 3, the last row.
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		h = open();
		assertEquals("the last row shows two pictures", 3, h.type);
		GameRun.press(GameRun.RIGHT);
		assertEquals(1, h.carIndex);
		GameRun.press(GameRun.FIRE);
		assertSame(menu, GameRun.top());
		GameRun.press(GameRun.SOFT_RIGHT);
		assertSame(title, GameRun.top());

		// The title must be back in its menu state before it takes keys; its cursor is still on
		// item 1, so two DOWNs reach item 3.
		GameRun.waitFor("the menu", () -> title.state == 1 && title.frame >= 48);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		h = open();
		assertEquals("credits", 7, h.type);
		assertTrue(h.itemCount > h.visibleCount);
		GameRun.press(GameRun.DOWN);
		// One DOWN scrolls by a whole page, visibleCount rows, not by one line.
		assertEquals("down scrolls a page", h.visibleCount, h.scrollOffset);
		GameRun.press(GameRun.UP);
		assertEquals(0, h.scrollOffset);
		GameRun.press(GameRun.FIRE);
		assertSame(title, GameRun.top());
	}
}
