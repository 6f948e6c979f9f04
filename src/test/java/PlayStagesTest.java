import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8-12: stages 1..5 entered from LevelScreen. The cursor moves with the arrows, 5 picks and
 * a direction moves (each mode its own way), a run of 3 clears and scores, a move that makes no
 * run is undone, the round clock runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayStagesTest {
	@BeforeClass
	public static void start() throws Exception {
		Stages.start(false);
	}

	static int[][] snapshot() {
		int[][] s = new int[7][7];
		for (int r = 0; r < 7; r++)
			for (int c = 0; c < 7; c++)
				s[r][c] = Stages.at(r, c);
		return s;
	}

	/** Enters stage n, checks the clock runs, lays the board, moves to (3,2) and plays keys. */
	static PuzzleLevelScreen playRun(int n, Class<?> screen, int[][] xs, int... keys) throws Exception {
		PuzzleLevelScreen p = Stages.enter(n);
		assertSame(screen, p.getClass());
		assertEquals(n, GameCanvas3.levelData.stage);
		int t0 = p.timeRemaining;
		GameRun.waitFor("the round clock", () -> p.timeRemaining < t0);
		Stages.board(xs);
		Stages.cursorTo(3, 2);
		assertEquals(3, GameCanvas3.menu.cursorY);
		assertEquals(2, GameCanvas3.menu.cursorX);
		assertEquals(0, p.score);
		for (int k : keys) GameRun.press(k);
		GameRun.waitFor("the run to clear and score", () -> p.score >= 30);
		assertTrue("cleared tiles are spent from the round's budget", p.dropCounter < 10);
		Stages.idle();
		return p;
	}

	/** At (5,5) keys that make no run: once the move ends the board is as it was. */
	static void undone(int... keys) throws Exception {
		PuzzleLevelScreen p = Stages.play();
		Stages.board();
		int[][] before = snapshot();
		int score = p.score;
		Stages.cursorTo(5, 5);
		for (int k : keys) GameRun.press(k);
		Stages.idle();
		GameRun.sleep(300);
		assertTrue("the move is undone", Arrays.deepEquals(before, snapshot()));
		assertEquals(score, p.score);
	}

	@Test
	public void job08Stage1RotatesTheBlock() throws Exception {
		// 5 turns the 2x2 block: (3,2) and (2,1) change places, lining up row 3.
		playRun(1, PuzzleScreen2.class, new int[][] {{3, 0}, {3, 1}, {2, 1}}, 53);
		// A turn with no run stays while the cursor is on it, and goes back when the cursor leaves.
		undone(53, GameRun.DOWN);
	}

	@Test
	public void job08Stage1TipOverTheBonusLeavesNoHeldMove() throws Exception {
		// A new player's first heart bonus shows a tip. The 5 that closes it, held a moment, must
		// not start a turn in the game while the bonus tile's clear leaves a hole.
		GameCanvas3.levelData.tipsShown &= ~(1 << 5);
		PuzzleLevelScreen p = Stages.enter(1);
		Stages.board(new int[][] {{3, 0}, {3, 1}, {2, 1}});
		p.loadBonusImages();
		GameCanvas3.menu.cells[4][0] = GameCanvas3.menu.createCell(4, 0, 21);
		p.rewardType = 101;
		p.bonusRow = 4;
		p.bonusCol = 0;
		int hearts = GameCanvas3.levelData.hearts;
		Stages.cursorTo(3, 2);
		GameRun.press(53);
		GameRun.press(GameRun.RIGHT); // the last key the game saw is a direction
		GameRun.dialog();
		GameCanvas3.game.keyPressed(GameRun.FIRE);
		GameRun.sleep(600);
		GameCanvas3.game.keyReleased(GameRun.FIRE);
		Stages.idle();
		assertEquals(hearts + 1, GameCanvas3.levelData.hearts);
		for (int[] row : snapshot()) for (int c : row) assertTrue("no hole is left", c >= 0);
	}

	@Test
	public void job09Stage2SwapsWithANeighbour() throws Exception {
		playRun(2, BoardScene.class, new int[][] {{3, 0}, {3, 1}, {2, 2}}, GameRun.FIRE, GameRun.UP);
		undone(GameRun.FIRE, GameRun.RIGHT);
	}

	@Test
	public void job10Stage3PicksATileOut() throws Exception {
		// 5 takes (3,2) out for a life; (2,2) falls into its place and completes row 3.
		PuzzleStage p = (PuzzleStage) playRun(3, PuzzleStage.class, new int[][] {{3, 0}, {3, 1}, {2, 2}}, 53);
		assertEquals("a round opens with 30 lives", 29, p.lives);
	}

	@Test
	public void job11Stage4ShiftsARow() throws Exception {
		// The row moves right and wraps: X X . . . . X becomes X X X . . . .
		playRun(4, PuzzleScreen.class, new int[][] {{3, 0}, {3, 1}, {3, 6}}, 53, GameRun.RIGHT);
		undone(53, GameRun.RIGHT);
	}

	@Test
	public void job12Stage5TurnsFourTiles() throws Exception {
		// The four tiles of (2..3, 1..2) turn: (3,2) goes left, (2,2) comes down.
		playRun(5, GameScreen.class, new int[][] {{3, 0}, {3, 2}, {2, 2}}, 53);
		undone(53, GameRun.DOWN);
	}
}
