/**
 * Test support for the play jobs (8-16): reaches a stage through the program's own screens and
 * keys, and lays out boards. Not a test.
 */
final class Stages {
	private Stages() {
	}

	static PuzzleLevelScreen play() {
		return (PuzzleLevelScreen) GameRun.top();
	}

	/** Start-up to the title menu; the SessionState a returning player's save holds. */
	static void start(boolean withServer) throws Exception {
		GameRun.start(withServer);
		GameRun.toTitleMenu();
		GameCanvas3.levelData.mode |= 0x3e; // stages 1..5 bought
		GameCanvas3.levelData.tipsShown |= 0xffff; // one-time tips and messages already seen
	}

	/** Title menu item 0 or GiftScreen page 0 (or a game, quit first) -> LevelScreen -> stage n, until the round is idle. */
	static PuzzleLevelScreen enter(int n) throws Exception {
		if (GameRun.top() instanceof PuzzleLevelScreen) quit();
		if (!(GameRun.top() instanceof LevelScreen)) {
			if (!(GameRun.top() instanceof GiftScreen)) {
				GameRun.press(GameRun.FIRE);
				GameRun.waitFor("the game menu", () -> GameRun.top() instanceof GiftScreen);
			}
			GameRun.sleep(300);
			if (((GiftScreen) GameRun.top()).level != 0) GameRun.press(GameRun.LEFT); // page 1 is "continue"
			GameRun.press(GameRun.FIRE);
		}
		GameRun.waitFor("stage select", () -> GameRun.top() instanceof LevelScreen && !((LevelScreen) GameRun.top()).dirty);
		while (LevelScreen.stage != n) {
			GameRun.press(GameRun.RIGHT);
			GameRun.waitFor("the stage art", () -> !((LevelScreen) GameRun.top()).dirty);
		}
		GameRun.press(GameRun.FIRE);
		for (int i = 0; i < 4 && GameRun.top() instanceof SocialScreen; i++) {
			GameRun.press(GameRun.RIGHT); // "continue the saved round?": no, a new round
			GameRun.press(GameRun.FIRE);
		}
		GameRun.waitFor("stage " + n, () -> GameRun.top() instanceof PuzzleLevelScreen);
		idle();
		return play();
	}

	static void idle() throws Exception {
		GameRun.waitFor("an idle board", () -> PuzzleLevelScreen.phase == 0 && PuzzleLevelScreen.canAct);
	}

	/** -6, options item 3 (quit to menu), then a key past the exit slide: GiftScreen(0,0). */
	static void quit() throws Exception {
		idle();
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitFor("in-game options", () -> GameRun.top() instanceof OptionsScreen && ((OptionsScreen) GameRun.top()).state == 0);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the exit slide", () -> PuzzleLevelScreen.phase == -3 && GameCanvas3.animFrame >= 3);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the game menu", () -> GameRun.top() instanceof GiftScreen);
	}

	/** Colour k of the round (k < colorCount). */
	static int colour(int k) {
		return GameCanvas3.menu.shuffleOrder[k];
	}

	/**
	 * Writes a board with no run and no move in any stage (colour (row + 2 col) mod 5: no row,
	 * column or diagonal repeats, also across the edges), then colour 5 (X) at the given
	 * {row, col} cells.
	 */
	static void board(int[]... xs) {
		PuzzleBoard b = GameCanvas3.menu;
		for (int r = 0; r < 7; r++) {
			for (int c = 0; c < 7; c++) {
				b.cells[r][c] = b.createCell(r, c, colour((r + 2 * c) % 5));
			}
		}
		for (int[] x : xs) {
			b.cells[x[0]][x[1]] = b.createCell(x[0], x[1], colour(5));
		}
	}

	static int at(int r, int c) {
		Sprite s = GameCanvas3.menu.cells[r][c];
		return s == null ? -1 : s.frame;
	}

	/** Moves the cursor with the arrow keys to (row, col). */
	static void cursorTo(int row, int col) throws Exception {
		while (GameCanvas3.menu.cursorX > col) GameRun.press(GameRun.LEFT);
		while (GameCanvas3.menu.cursorX < col) GameRun.press(GameRun.RIGHT);
		while (GameCanvas3.menu.cursorY > row) GameRun.press(GameRun.UP);
		while (GameCanvas3.menu.cursorY < row) GameRun.press(GameRun.DOWN);
	}
}
