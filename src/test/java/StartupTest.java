/*
 * Starts the game without a server and walks the splash, the sound question, the title intro and
 * the title menu in one test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: start-up, the sound question, the title intro and the title menu. */
public class StartupTest {
	@BeforeClass
	public static void start() throws Exception {
		GameRun.start(false);
	}

	@Test
	public void startUpAsksForSoundThenTitleMenuCycles() throws Exception {
		SplashScreen splash = (SplashScreen) GameRun.top();
		GameRun.press(GameRun.SOFT_LEFT);
		assertSame("keys are ignored while the logos show", splash, GameRun.top());
		GameRun.waitFor("the sound question", () -> splash.soundPrompt);
		// Once the question shows, SOFT_LEFT answers it and turns sound on.
		GameRun.press(GameRun.SOFT_LEFT);
		assertEquals(1, OptionsScreen.sound);
		assertTrue(SoundPlayer.enabled);
		GameRun.waitFor("the title intro", () -> GameRun.top() instanceof SummerEventScreen);
		SummerEventScreen title = (SummerEventScreen) GameRun.top();
		assertEquals(0, title.state);
		// FIRE is pressed only after frame 14 of the intro, and menu keys wait for frame 48.
		GameRun.waitFor("the intro to play", () -> title.frame > 14);
		GameRun.press(GameRun.FIRE);
		assertEquals(1, title.state);
		GameRun.waitFor("the menu to show", () -> title.frame >= 48);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		assertEquals(2, title.selectedItem);
		// Three UPs from item 2 go to 1, then 0, then wrap to 4, the last of five items.
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		assertEquals("up wraps from the first item to the last", 4, title.selectedItem);
		GameRun.press(GameRun.SOFT_RIGHT);
		assertEquals("back to the intro", 0, title.state);
	}
}
