import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Network jobs: the game menu's network pages (GiftScreen modes 3..6), the text entry, the dialogs
 * and a second player who talks to the stand-in directly.
 */
final class NetRun {
	private NetRun() {
	}

	/** Start-up with the stand-in, to the game menu (title item 0). */
	static void start() throws Exception {
		GameRun.start(true);
		GameRun.toTitleMenu();
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the game menu", () -> GameRun.top() instanceof GiftScreen);
	}

	/**
	 * On the game menu: the network page of list mode `mode` (3..6), then its option `item`. The
	 * menu shows only its two game pages on purpose (the result dialog and the rankings lead to the
	 * network pages, see GameOverTest); OK on a page beyond them opens it through the menu's own
	 * key handler.
	 */
	static void open(int mode, int item) throws Exception {
		GameRun.waitFor("the game menu", () -> GameRun.top() instanceof GiftScreen);
		GiftScreen g = (GiftScreen) GameRun.top();
		if (g.mode != 0) GameRun.press(GameRun.SOFT_RIGHT);
		// OK is given on the hidden page from the run loop's own thread, by a step that pops
		// itself, so that no frame draws that page.
		g.pushScreen(new GameCanvas3() {
			public void onEnter() {
				popScreen();
				int page = g.level;
				g.level = mode - 1;
				g.onKeyEvent(GameRun.FIRE);
				g.level = page; // back on the menu, its own page shows again
			}
		});
		GameRun.waitFor("the page", () -> GameRun.top() == g && g.mode == mode);
		GameRun.sleep(300);
		for (int i = 0; i < item; i++) GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE);
	}

	/** Waits for the dialog showing message `code` (msg code+93), or any dialog for code -99. */
	static SocialScreen dialog(int code) throws Exception {
		try {
			GameRun.waitFor("message " + code, () -> GameRun.dialogReady() && GameRun.top().active
					&& (code == -99 || ((SocialScreen) GameRun.top()).codeId == code + 93));
		} catch (AssertionError e) {
			GameCanvas3 t = GameRun.top();
			throw new AssertionError(e.getMessage() + (t instanceof SocialScreen ? ", showing message "
					+ (((SocialScreen) t).codeId - 93) + " " + ((SocialScreen) t).text : ""));
		}
		GameRun.sleep(300);
		return (SocialScreen) GameRun.top();
	}

	/** Answers the dialog showing message `code` with `key`. */
	static void answer(int code, int key) throws Exception {
		dialog(code);
		GameRun.press(key);
	}

	/** Types into the text entry and presses its OK; returns the entry's title. */
	static String type(String text) throws Exception {
		GameRun.waitFor("the text entry", () -> FkFk5.instance.display.getCurrent() instanceof TextEntry);
		TextEntry e = (TextEntry) FkFk5.instance.display.getCurrent();
		e.setString(text);
		e.commandAction(TextEntry.OK, e);
		GameRun.sleep(300);
		return e.getTitle();
	}

	/** Accepts the "connect? (call charges)" question of a first network action. */
	static void connect() throws Exception {
		answer(10, GameRun.FIRE);
	}

	/** The first connection of a new player: the intro, the alias, gender / SMS / lover questions. */
	static void register(String alias) throws Exception {
		connect();
		answer(21, GameRun.FIRE);
		type(alias);
		for (int code = 23; code <= 26; code++) answer(code, GameRun.FIRE);
	}

	/**
	 * A second player on the stand-in: one request of `type` from `id`; body items are written as a
	 * 12-byte name (String), a byte (Byte), an int (Integer) or raw bytes. Returns the reply payload.
	 */
	static byte[] peer(String id, int type, Object... body) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(Arrays.copyOf(id.getBytes(), 12));
		for (Object x : body)
			if (x instanceof String) d.write(Arrays.copyOf(((String) x).getBytes(), 12));
			else if (x instanceof Byte) d.writeByte((Byte) x);
			else if (x instanceof Integer) d.writeInt((Integer) x);
			else d.write((byte[]) x);
		try (Socket s = new Socket("127.0.0.1", GameRun.server.getPort())) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(b.size() + 8);
			out.writeShort(0xFFFF);
			out.writeShort(type);
			out.write(b.toByteArray());
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] r = new byte[in.readInt() - 8];
			in.readInt();
			in.readFully(r);
			return r;
		}
	}

	/** Registers a second player with an alias. */
	static void player(String id, String alias) throws Exception {
		peer(id, 122, alias);
	}

	/** The alias in ranking/list row `row` of the list screen. */
	static String rowAlias(SocialScreen s, int row) {
		return SocketClient.readString(s.data, 20 + 61 * row + 25, 12);
	}

	static int rowRank(SocialScreen s, int row) {
		return SocketClient.readInt(s.data, 20 + 61 * row + 53);
	}
}
