package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.torretia.framework.GameModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Profiles and settings kept in the record store across a restart of the MIDlet: each start runs
 * in a phone (a JVM) of its own, with the store in files under a fresh home directory.
 */
public class ProfileStoreTest {
	/** The phone of one start: "fresh" reports the stored defaults, "write" makes a profile, "read" reports it. */
	public static void main(String[] args) {
		try {
			phone(args[0]);
		} catch (Throwable failure) {
			failure.printStackTrace();
			System.exit(1);
		}

		System.exit(0);
	}

	private static void phone(String mode) {
		startToProfiles("--rms", "file");
		System.out.println("names=" + String.join(",", GameSession.playerNames));

		if (mode.equals("write")) {
			newProfile(52, 55);
			// options: vibration off, then back saves
			press(DOWN, DOWN, DOWN, SELECT, DOWN, SELECT, RIGHT_SOFT);
		} else {
			press(SELECT);
		}

		System.out.println("settings=" + GameModel.effectsEnabled + "," + GameSession.tutorialsEnabled + ","
				+ GameSession.controlLayout + ",demo " + GameSession.demoTimeLeft);

		if (mode.equals("write")) {
			// the cheats win every event on the map (after the map's tip) and add 40000 heat points;
			// leaving the game saves them
			press(50, 52, 55, 52, UP, SELECT, SELECT, 49, 51, 51, 51, 51, RIGHT_SOFT);
			javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			press(UP, UP, SELECT, SELECT, SELECT);
			waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
		} else {
			System.out.println("settings=medals " + GameSession.eventMedals[0][4] + GameSession.eventMedals[1][4]
					+ ", heat " + GameSession.heatPoints);
		}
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

		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return report.toString();
	}

	@Test
	public void profileAndSettingsSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// a fresh store gets free slots, default settings and the whole demo time of the descriptor
		assertEquals("names=- Empty -,- Empty -,- Empty -,Exit\nsettings=false,true,0,demo 600000\n", phone(home, "write"));
		assertEquals("names=GP,- Empty -,- Empty -,Exit\nsettings=false,true,0,demo 600000\nsettings=medals 33, heat 40000\n",
				phone(home, "read"));
	}
}
