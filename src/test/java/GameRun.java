import java.util.concurrent.Callable;

/**
 * Starts FkFk5 in the headless MicroEmulator, as the emulator starts it, and presses keys on
 * the game canvas as a phone user does. One MIDlet per JVM (surefire forks per test class).
 */
public final class GameRun {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static StandInServer server;

	private GameRun() {
	}

	/** Starts the MIDlet (and the stand-in server first, on a free port, when asked) and waits for the splash. */
	public static void start(boolean withServer) throws Exception {
		if (withServer) {
			server = new StandInServer(0).start();
			System.setProperty("fk5.server", "127.0.0.1:" + server.getPort());
		}
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FkFk5"});
		waitFor("the splash", () -> GameCanvas3.game != null && GameCanvas3.game.parent instanceof SplashScreen);
	}

	/** Start-up through the splash (sound off) to the title menu. */
	public static void toTitleMenu() throws Exception {
		waitFor("the sound question", () -> top() instanceof SplashScreen && ((SplashScreen) top()).soundPrompt);
		press(SOFT_RIGHT);
		waitFor("the title intro", () -> top() instanceof SummerEventScreen);
		sleep(1500);
		press(FIRE);
		sleep(1500);
	}

	/** A message or prompt is on top, ready for keys (it drops them until it is drawn). */
	public static boolean dialogReady() {
		return top() instanceof SocialScreen && !((SocialScreen) top()).updating;
	}

	/** Waits for a message or prompt on top, ready for keys, and returns it. */
	public static SocialScreen dialog() throws Exception {
		waitFor("a dialog", GameRun::dialogReady);
		return (SocialScreen) top();
	}

	/** OK on the message or prompt (yes) that the last key opened. */
	public static void ok() throws Exception {
		dialog();
		press(FIRE);
	}

	public static GameCanvas3 top() {
		return GameCanvas3.game.parent;
	}

	/** A press and a release, with a few frames between, as a user's key. */
	public static void press(int key) throws Exception {
		GameCanvas3.game.keyPressed(key);
		sleep(150);
		GameCanvas3.game.keyReleased(key);
		sleep(250);
	}

	public static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// A minute: a long chain of cascades (stage 1 and the tutorial match diagonals too) may
		// run for half of one, as each clear that fills the clock shows its banner.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Boolean ok;
			try {
				ok = cond.call();
			} catch (RuntimeException e) {
				ok = Boolean.FALSE;
			}
			if (ok.booleanValue()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + "; top screen: "
				+ (GameCanvas3.game == null ? null : top()));
	}
}
