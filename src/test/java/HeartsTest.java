/*
 * Walks the heart-paid network pages through NetRun against the local server, while a second
 * player's requests go straight to the server through NetRun.peer. The tests run in name order on
 * one session, so "b_" runs before "bb_" ('_' is 95, 'b' is 98). Each test starts from the hearts
 * the previous one left: 0, then 600, 1000, 900, 700, 600 and 500. ME is the id these requests
 * name as the phone's own player. The stored gifts and pairing are read on the phone's next
 * connection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 23 to 26, all paid in hearts: gifts, the decoration shop, charm charge and the heart event, buying hearts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeartsTest {
	/**
	 * Each id is written by peer as a 12-byte name.
	 */
	static final String ME = "01112345678", PAL = "01900000001", ZED = "01900000002";

	@BeforeClass
	public static void start() throws Exception {
		NetRun.start();
		NetRun.player(PAL, "Pal");
		NetRun.open(3, 1);
		NetRun.register("Mimi");
		GameRun.press(GameRun.SOFT_RIGHT);
	}

	/**
	 * A SocialScreen with screenType 2 or more is taken as a picker, and OK takes its highlighted
	 * entry after a 300 ms pause.
	 */
	static void pick() throws Exception {
		GameRun.waitFor("the picker", () -> GameRun.top() instanceof SocialScreen && ((SocialScreen) GameRun.top()).screenType >= 2);
		GameRun.sleep(300);
		GameRun.press(GameRun.FIRE);
	}

	@Test
	public void a_buyingHeartsIsNotPaidSoNoneAreAdded() throws Exception {
		NetRun.open(4, 3);
		pick();
		NetRun.answer(-22, GameRun.FIRE); // 500 hearts for 500 yuan?
		NetRun.connect();
		NetRun.answer(107, GameRun.FIRE); // limit exceeded
		// The purchase was refused, so hearts stay at the 0 the session began with.
		assertEquals(0, GameCanvas3.levelData.hearts);
	}

	@Test
	public void b_receivedHeartsAreAddedOnTheNextSession() throws Exception {
		// The byte picks what the gift carries, hearts here and tickets in bb_, and the int is the
		// amount.
		NetRun.peer(PAL, 134, ME, "", (byte) 1, 600);
		NetRun.open(3, 1);
		NetRun.connect();
		SocialScreen gift = NetRun.dialog(29);
		assertEquals("Pal", gift.name);
		String text = "从Pal先生那得到了心600个礼物。";
		assertEquals(text, String.join("", gift.lines));
		// Wrapped so that the closing "。" starts a line of its own, the text still ends in it.
		int width = 5;
		for (int i = 0; i < text.length() - 1; i++) width += GameCanvas3.resources.font.charWidth(text.charAt(i));
		assertEquals(text, String.join("", GameCanvas3.resources.wrapText(text, width)));
		assertEquals(600, GameCanvas3.levelData.hearts);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the ranking", () -> ((SocialScreen) GameRun.top()).screenType == 9);
		// A second gift of 400 arrives while the ranking is open: 600 + 400 = 1000.
		NetRun.peer(PAL, 134, ME, "", (byte) 1, 400); // now the 900 poll tells
		NetRun.answer(29, GameRun.FIRE);
		assertEquals(1000, GameCanvas3.levelData.hearts);
		GameRun.press(GameRun.SOFT_RIGHT);
	}

	@Test
	public void bb_aPollWithAFriendAndAGiftShowsBoth() throws Exception {
		// Tickets are read first so the check is relative to whatever earlier tests left.
		int tickets = GameCanvas3.levelData.tickets;
		NetRun.player(ZED, "Zed");
		NetRun.open(3, 1);
		NetRun.connect();
		GameRun.waitFor("the ranking", () -> GameRun.top() instanceof SocialScreen && ((SocialScreen) GameRun.top()).screenType == 9);
		NetRun.peer(ZED, 144, "Mimi"); // flag 2
		NetRun.peer(PAL, 134, ME, "", (byte) 2, 3); // flag 4, in the same poll: 3 tickets
		// Both notices from the one poll are shown one after the other, message 58 before 29.
		NetRun.answer(58, GameRun.FIRE); // the friend notice, then the gift
		assertEquals("从Pal先生那得到了心3个礼物。", String.join("", NetRun.dialog(29).lines));
		assertEquals(tickets + 3, GameCanvas3.levelData.tickets);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the ranking", () -> GameRun.top() instanceof SocialScreen && ((SocialScreen) GameRun.top()).screenType == 9);
		GameRun.press(GameRun.SOFT_RIGHT);
	}

	@Test
	public void c_giftTooLargeIsAskedAgainAndEmptyAliasIsNoUser() throws Exception {
		NetRun.open(4, 2);
		GameRun.waitFor("by alias / by number", () -> GameRun.top() instanceof MenuDialog);
		GameRun.press(GameRun.FIRE);
		// The empty alias is accepted; 5000 then exceeds the 1000 owned and is asked for again,
		// while 100 passes and the server finds no such user, so hearts stay at 1000.
		NetRun.type("");
		NetRun.type("5000");
		NetRun.answer(17, GameRun.FIRE); // more than owned
		NetRun.type("100");
		NetRun.answer(87, GameRun.FIRE);
		NetRun.connect();
		NetRun.answer(45, GameRun.FIRE); // no such user
		assertEquals(1000, GameCanvas3.levelData.hearts);
		NetRun.open(4, 2);
		GameRun.waitFor("by alias / by number", () -> GameRun.top() instanceof MenuDialog);
		GameRun.press(GameRun.FIRE);
		NetRun.type("Pal");
		NetRun.type("100");
		NetRun.answer(87, GameRun.FIRE);
		NetRun.connect();
		NetRun.answer(50, GameRun.FIRE); // sent
		// Sending 100 to Pal leaves 1000 - 100 = 900.
		assertEquals(900, GameCanvas3.levelData.hearts);
	}

	@Test
	public void d_shopWearsAnItemForHeartsAndTakesItOff() throws Exception {
		NetRun.peer(PAL, 118, ME, "Cats");
		// Pal applies to ME and ME accepts, so the pair exists before the shop loads.
		NetRun.peer(ME, 114, PAL); // paired: the baby cats are on sale too
		NetRun.open(4, 0);
		NetRun.connect();
		GameRun.waitFor("the shop", () -> GameRun.top() instanceof ShopScreen && ((ShopScreen) GameRun.top()).visible);
		ShopScreen shop = (ShopScreen) GameRun.top();
		assertEquals(19, shop.itemCount);
		GameRun.press(GameRun.LEFT); // wraps to the last item: a background, 200 hearts
		assertEquals(200, shop.cost);
		GameRun.press(GameRun.FIRE);
		NetRun.answer(42, GameRun.FIRE);
		NetRun.answer(104, GameRun.FIRE);
		// 900 - 200 = 700, and the background slot, appearance[3], now holds item 5.
		assertEquals(700, GameCanvas3.levelData.hearts);
		assertEquals(5, GameCanvas3.levelData.appearance[3]);
		GameRun.press(GameRun.FIRE); // the worn item: take it off
		NetRun.answer(102, GameRun.FIRE);
		NetRun.answer(103, GameRun.FIRE);
		assertEquals(0, GameCanvas3.levelData.appearance[3]);
		// Taking the item off refunds nothing.
		assertEquals(700, GameCanvas3.levelData.hearts);
		GameRun.press(GameRun.SOFT_RIGHT);
		// The clone keeps the look before the failed visit, since appearance itself may change.
		byte[] look = GameCanvas3.levelData.appearance.clone();
		NetRun.open(4, 0);
		NetRun.answer(10, GameRun.SOFT_RIGHT); // no connection: the shop closes, the look stays
		GameRun.waitFor("the game menu", () -> GameRun.top() instanceof GiftScreen);
		assertArrayEquals(look, GameCanvas3.levelData.appearance);
	}

	@Test
	public void e_charmChargeAndHeartEventSpendHearts() throws Exception {
		int charm = GameCanvas3.levelData.charm;
		NetRun.open(5, 2);
		pick(); // 100 hearts
		NetRun.connect();
		NetRun.answer(13, GameRun.FIRE);
		// The charm rises only when the save sync lands, so it is waited for rather than asserted
		// at once.
		GameRun.waitFor("the save sync", () -> GameCanvas3.levelData.charm == charm + 100);
		assertEquals(600, GameCanvas3.levelData.hearts);
		NetRun.open(4, 4);
		NetRun.connect();
		NetRun.dialog(-99);
		GameRun.press(GameRun.FIRE); // the event's text
		NetRun.answer(-27, GameRun.FIRE); // take part for 100 hearts?
		NetRun.answer(-26, GameRun.FIRE);
		// Taking part costs 100: 600 - 100 = 500.
		assertEquals(500, GameCanvas3.levelData.hearts);
	}
}
