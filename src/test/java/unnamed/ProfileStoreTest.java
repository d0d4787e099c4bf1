package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import com.torretia.framework.GameModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Profiles and settings kept in the record store across a restart of the MIDlet: each start runs
 * in a phone (a JVM) of its own, with the store in files under a fresh home directory.
 */
public class ProfileStoreTest {
	/** The phone of one start: "fresh" reports the stored defaults, "write" makes a profile, "read" reports it. */
	public static void main(String[] args) {
		startToProfiles("--rms", "file");
		System.out.println("names=" + String.join(",", GameSession.playerNames));

		if (args[0].equals("write")) {
			newProfile(52, 55);
			// options: vibration off, then back saves
			press(DOWN, DOWN, DOWN, SELECT, DOWN, SELECT, RIGHT_SOFT);
		} else {
			press(SELECT);
		}

		System.out.println("settings=" + GameModel.effectsEnabled + "," + GameSession.tutorialsEnabled + ","
				+ GameSession.controlLayout + ",demo " + GameSession.demoTimeLeft);

		if (args[0].equals("write")) {
			javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			press(DOWN, DOWN, SELECT, SELECT, SELECT);
			waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
		}

		System.exit(0);
	}

	private static String phone(File home, String mode) throws Exception {
		Process process = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), ProfileStoreTest.class.getName(), mode)
				.redirectErrorStream(true).start();
		StringBuilder report = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

		for (String line; (line = reader.readLine()) != null;) {
			if (line.startsWith("names=") || line.startsWith("settings="))
				report.append(line).append('\n');
		}

		assertEquals(0, process.waitFor());
		return report.toString();
	}

	@Test
	public void profileAndSettingsSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// a fresh store gets free slots, default settings and the whole demo time of the descriptor
		assertEquals("names=- Empty -,- Empty -,- Empty -,Exit\nsettings=false,true,0,demo 600000\n", phone(home, "write"));
		assertEquals("names=GP,- Empty -,- Empty -,Exit\nsettings=false,true,0,demo 600000\n", phone(home, "read"));
	}
}
