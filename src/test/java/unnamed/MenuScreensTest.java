/*
 * Drives the options, help and trick-list screens of one game, started once before all tests with
 * a new profile, by pressing keys and reading the game's static fields. The tests run in name
 * order and share that state. Each one ends back on the main menu (stage 2), and its menu cursor
 * stays where the previous test left it: options on row 3, then help on row 2, then the trick list
 * on row 4.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.torretia.framework.GameModel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options, help and the trick list from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
	@BeforeClass
	public static void startPhone() {
		startToProfiles();
		newProfile(52);
	}

	/**
	 * Each screen refills this shared array with its own rows, so the result depends on the screen
	 * that is open.
	 */
	private static String entry(int index) {
		return GameSession.titleScreenOptions[index];
	}

	@Test
	public void a_options() {
		// From the first main-menu row, three downs reach the options screen, which has six rows
		// when sound is supported.
		press(DOWN, DOWN, DOWN, SELECT);
		assertEquals(3, GameModel.stage);
		assertEquals(6, GameSession.titleScreenOptions.length);
		// The first row flips sound; its text joins label 43 with value 46 while it is off.
		press(SELECT);
		assertFalse(GameModel.soundEnabled);
		assertEquals(GameModel.textStrings[43] + ": " + GameModel.textStrings[46], entry(0));
		// Turning sound on again also resets the current sound to 0.
		press(SELECT);
		assertTrue(GameModel.soundEnabled);
		assertEquals(0, GameModel.curSound);

		// On the effects row, both select and right flip the setting.
		press(DOWN, SELECT);
		assertFalse(GameModel.effectsEnabled);
		press(RIGHT);
		assertTrue(GameModel.effectsEnabled);

		// the layout screen: right toggles, select keeps and sets the keys
		press(DOWN, SELECT);
		assertTrue(GameSession.layoutMenuOpen);
		// Right switches to layout 1 and select closes the screen, storing its up, down, left and
		// right key codes in that order.
		press(RIGHT, SELECT);
		assertFalse(GameSession.layoutMenuOpen);
		assertEquals(1, GameSession.controlLayout);
		assertArrayEquals(new int[] { 51, 55, 49, 57 },
				new int[] { GameSession.upKey, GameSession.downKey, GameSession.leftKey, GameSession.rightKey });
		assertEquals(GameModel.textStrings[20] + ": B", entry(2));

		// Left on the controls screen sets its flag; select closes the screen.
		press(DOWN, SELECT, LEFT);
		assertTrue(GameSession.controlsMenuOpen);
		assertTrue(GameSession.controlsFlag);
		press(SELECT);
		assertFalse(GameSession.controlsMenuOpen);

		// switching tutorials on again clears the seen flags
		GameSession.bmxTutorialSeen[0] = 1;
		// The seen flag is set to 1 just before this, so its reset to 0 shows that turning
		// tutorials on cleared it.
		press(DOWN, SELECT);
		assertFalse(GameSession.tutorialsEnabled);
		press(SELECT);
		assertTrue(GameSession.tutorialsEnabled);
		assertEquals(0, GameSession.bmxTutorialSeen[0]);

		// Heat points are set to 500 so that the reset is seen: the first select asks, the second
		// clears heat and layout, and a third dismisses the done notice.
		GameSession.heatPoints = 500;
		press(DOWN, SELECT);
		assertTrue(GameSession.resetConfirm);
		press(SELECT);
		assertTrue(GameSession.resetDone);
		assertEquals(0, GameSession.heatPoints);
		assertEquals(0, GameSession.controlLayout);
		press(SELECT);
		assertFalse(GameSession.resetDone);
		press(RIGHT_SOFT);
		assertEquals(2, GameModel.stage);
	}

	@Test
	public void b_helpPages() {
		// Up from the options row (3) lands on help (2), which opens stage 4.
		press(UP, SELECT);
		assertEquals(4, GameModel.stage);
		// No help row may be wider than the menu, so the text wraps to fit.
		for (String row : GameSession.titleScreenOptions)
			assertTrue(row, GameView.measureTextWidth(row) <= GameScreen.menuWidth);
		// the text's line break starts a row of its own
		assertTrue(entry(GameSession.titleScreenOptions.length - 2).startsWith("In a run"));
		assertTrue(entry(GameSession.titleScreenOptions.length - 3).endsWith("back."));

		// Right goes to help page 1, whose first row begins "Layout A".
		press(RIGHT);
		assertEquals(1, GameSession.trickCursor);
		assertTrue(entry(0).startsWith("Layout A"));
		press(DOWN);
		assertEquals(1, GameSession.pageCount);
		// Scrolling stops at offset 0. Left from page 1 goes to page 0 and then wraps to page 7.
		press(UP, UP);
		assertEquals(0, GameSession.pageCount);
		press(LEFT, LEFT);
		assertEquals(7, GameSession.trickCursor);
		press(RIGHT_SOFT);
		assertEquals(2, GameModel.stage);
	}

	@Test
	public void c_trickList() {
		// Two downs from help (2) reach row 4, the trick list.
		press(DOWN, DOWN, SELECT);
		assertEquals(6, GameModel.stage);
		assertEquals(12, GameSession.titleScreenOptions.length);
		assertEquals("Barspin", entry(4));
		// easy tricks are always open, the special BMX tricks too, the rest wait for events
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1 }, GameSession.displayedFlags);
		assertTrue(GameSession.screenDetails[10].startsWith(GameModel.textStrings[104]));

		// Right shows the next page of tricks, which has ten rows.
		press(RIGHT);
		assertEquals(10, GameSession.titleScreenOptions.length);
		assertEquals("Ollie", entry(0));
		press(UP);
		assertEquals(0, GameSession.pageCount);
		// Ten downs leave the scroll offset at 8, not 10, so it stops at its last position.
		for (int row = 0; row < 10; row++)
			press(DOWN);
		assertEquals(8, GameSession.pageCount);
		press(RIGHT_SOFT);
		assertEquals(2, GameModel.stage);
	}
}
