/*
 * Starts the game with a temporary copy of the descriptor in which sound and vibration support
 * read OFF. It checks that loading skips the sound prompt and goes straight to the splashes (stage
 * 28) with sound off. It also checks that options then has four rows, starting with the layout
 * row, with no music or vibration cursor (-1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.torretia.framework.GameModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * A phone whose descriptor turns sound and vibration off: no sound prompt, no such options.
 */
public class NoSoundTest {
	@Test
	public void noPromptAndNoSoundOrVibrationOptions() throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/fenverio.jad")), "UTF-8")
				.replace("Sound-Support: ON", "Sound-Support: OFF").replace("Vibrate-Support: ON", "Vibrate-Support: OFF");
		File file = File.createTempFile("nosound", ".jad");
		Files.write(file.toPath(), jad.getBytes("UTF-8"));
		startWith(file.getPath());
		assertEquals(28, GameModel.stage);
		assertFalse(GameModel.soundEnabled);

		// These four selects pass the splashes to the profile list.
		press(SELECT, SELECT, SELECT, SELECT);
		newProfile(52);
		// Three ups wrap from the first main-menu row (0) to 5, 4 and then options at 3.
		press(UP, UP, UP, SELECT);
		assertEquals(3, GameModel.stage);
		assertEquals(4, GameSession.titleScreenOptions.length);
		assertTrue(GameSession.titleScreenOptions[0].startsWith(GameModel.textStrings[20]));
		assertEquals(-1, GameSession.musicCursor);
		assertEquals(-1, GameSession.vibrateCursor);
	}
}
