/*
 * Changes vibration, sound and speed from the title menu's settings and checks each value as it
 * changes. It then plays stage 1 and quits, which writes the first record to the save. Last, it
 * overwrites the values in memory and reloads the settings to show that the record restores them.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: settings from the title menu; the speed is the game's frame delay and the save keeps it. */
public class SettingsTest {
	@BeforeClass
	public static void start() throws Exception {
		GameRun.start(false);
		GameRun.toTitleMenu();
	}

	@Test
	public void settingsChangeTakeEffectAndTheSaveCarriesTheDelay() throws Exception {
		SummerEventScreen title = (SummerEventScreen) GameRun.top();
		// Two DOWNs from item 0 reach item 2, the settings screen, which opens with mode 2.
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the settings", () -> GameRun.top() instanceof OptionsScreen);
		OptionsScreen s = (OptionsScreen) GameRun.top();
		assertEquals(2, s.mode);
		assertEquals("the constructor resets the speed", 3, OptionsScreen.speedLevel);
		assertEquals("and the vibration", 1, OptionsScreen.vibrate);
		GameRun.waitFor("the opening", () -> s.state == 0);
		// The rows run vibration, sound, speed; RIGHT turns vibration from 1 to 0.
		GameRun.press(GameRun.RIGHT);
		assertEquals(0, OptionsScreen.vibrate);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.LEFT);
		assertEquals("sound was answered off at start", 1, OptionsScreen.sound);
		assertTrue(SoundPlayer.enabled);
		GameRun.press(GameRun.DOWN);
		// On the speed row RIGHT lowers the level and LEFT raises it, each wrapping between 0 and
		// 4; the asserted delays are 40 at level 0, 80 at 2 and 120 at 4.
		GameRun.press(GameRun.RIGHT);
		assertEquals(2, OptionsScreen.speedLevel);
		assertEquals("the delay applies at once", 80, GameCanvas3.game.frameDelay);
		GameRun.press(GameRun.LEFT);
		GameRun.press(GameRun.LEFT);
		GameRun.press(GameRun.LEFT);
		assertEquals("left wraps from the slowest to the fastest", 0, OptionsScreen.speedLevel);
		assertEquals(40, GameCanvas.timeLimit);
		GameRun.press(GameRun.RIGHT);
		assertEquals("right wraps from the fastest to the slowest", 4, OptionsScreen.speedLevel);
		assertEquals(120, GameCanvas3.game.frameDelay);
		GameRun.press(GameRun.SOFT_RIGHT);
		assertSame(title, GameRun.top());
		// Once the settings close, the chosen delay of 120 is also in GameCanvas.timeLimit.
		assertEquals(120, GameCanvas.timeLimit);

		// Stage 1 (free) from the game menu: the round runs at the chosen delay, and quitting saves.
		GameRun.waitFor("the menu", () -> title.state == 1 && title.frame >= 48);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the game menu", () -> GameRun.top() instanceof GiftScreen);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the stages", () -> GameRun.top() instanceof LevelScreen);
		LevelScreen stages = (LevelScreen) GameRun.top();
		// RIGHT moves from stage 0 to stage 1 before the picks and confirmations that lead into
		// the round.
		GameRun.press(GameRun.RIGHT);
		GameRun.press(GameRun.FIRE);
		GameRun.ok();
		GameRun.waitFor("the unlock animation", () -> !stages.dirty);
		GameRun.press(GameRun.FIRE);
		GameRun.ok();
		GameRun.ok();
		GameRun.waitFor("stage 1", () -> GameRun.top() instanceof PuzzleScreen2);
		GameRun.waitFor("play", () -> PuzzleLevelScreen.phase == 0 && PuzzleLevelScreen.pendingState == 20);
		assertEquals(120, GameCanvas3.game.frameDelay);
		// The store is opened with create set to true so its record count can be read before any
		// save exists.
		assertEquals("nothing saved yet", 0, RecordStore.openRecordStore("fk5", true).getNumRecords());
		GameRun.press(GameRun.SOFT_LEFT);
		OptionsScreen pause = (OptionsScreen) GameRun.top();
		GameRun.waitFor("the pause menu", () -> pause.state == 0);
		// UP from the first option reaches the quit item, as Stages.quit does.
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor("the save", () -> RecordStore.openRecordStore("fk5", true).getNumRecords() == 1);
		// Values in memory are overwritten first, so the asserts below can only pass by reading
		// the record.
		OptionsScreen.speedLevel = 0;
		OptionsScreen.vibrate = 1;
		GameCanvas.timeLimit = 40;
		GameCanvas3.resources.loadSettings(); // as the next start-up reads the save
		assertEquals(4, OptionsScreen.speedLevel);
		assertEquals(0, OptionsScreen.vibrate);
		assertEquals("the saved frame delay", 120, GameCanvas.timeLimit);
	}
}
