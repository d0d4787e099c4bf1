package unnamed;

import com.torretia.framework.GameModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, headless, and presses its keys by key code.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			CLEAR = -8;

	private Phone() {
	}

	/**
	 * Starts fenverio.Fenverio with the shipped descriptor and waits for the loading to end. Extra
	 * arguments go to the emulator first (a --rms there replaces the in-memory store).
	 */
	public static void start(String... extra) {
		startWith("src/main/resources/fenverio.jad", extra);
	}

	public static void startWith(String jad, String... extra) {
		List<String> args = new ArrayList<>(Arrays.asList(extra));
		args.addAll(Arrays.asList("--appclassloader", "system", "fenverio.Fenverio", "--propertiesjad", jad));
		Headless.main(args.toArray(new String[0]));
		waitFor(() -> GameModel.loadState == 1 && GameModel.stage != 0);
	}

	/** Starts the game and goes through the sound prompt (select: music on) and the splashes to the profiles. */
	public static void startToProfiles(String... extra) {
		start(extra);
		press(SELECT);
		press(SELECT, SELECT, SELECT, SELECT);
		waitFor(() -> GameModel.stage == 16);
	}

	/** From the profile list: makes a new profile of the first free slot named by the keys, then the main menu. */
	public static void newProfile(int... keys) {
		while (!GameSession.playerNames[GameSession.profileCursor].equals(GameModel.textStrings[2]))
			press(DOWN);
		press(SELECT);

		for (int key : keys) {
			press(key);
			waitFor(() -> GameSession.lastKeyIndex == -1);
		}

		press(LEFT_SOFT);
		waitFor(() -> GameModel.stage == 2);
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;

		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in stage " + GameModel.stage + " screen " + GameModel.screenId);
			pause(10);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	// waits until the game has run the given number of frames
	public static void frames(int count) {
		int target = BikeTrickGame.frameCount + count;
		long end = System.currentTimeMillis() + 5000;

		while (BikeTrickGame.frameCount < target && System.currentTimeMillis() < end && GameModel.running)
			pause(5);
	}

	/**
	 * Presses and releases each key. The game sees a key in its next frame; two more frames run
	 * before the next key.
	 */
	public static void press(int... keys) {
		for (int key : keys) {
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			display.keyPressed(key);
			frames(3);
			display.keyReleased(key);
		}
	}
}
