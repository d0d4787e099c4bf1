/*
 * Walks one run of the game from loading, the sound prompt and the splashes to the profile list,
 * name entry, the main menu and finally exit. The setup only starts the game. Each test, in name
 * order, continues from the screen and cursor that the previous one left, so changing one test's
 * key presses can change where the later tests start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.torretia.framework.GameModel;

import fenverio.Fenverio;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The way from loading to the main menu and out, in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void startPhone() {
		start();
	}

	@Test
	public void a_loadingPromptSplashesTitleProfiles() {
		// Loading stops at the sound prompt after step 7, with 149 text strings and 4 sound paths
		// read.
		assertEquals(BikeTrickGame.SOUND_PROMPT, GameModel.stage);
		assertEquals(7, GameSession.loadStep);
		assertEquals(149, GameModel.textStrings.length);
		assertEquals(4, GameModel.soundPath.length);
		// Select answers the prompt with sound on and moves to the splashes.
		press(SELECT);
		assertTrue(GameModel.soundEnabled);
		assertEquals(28, GameModel.stage);
		// the splashes move on by themselves
		waitFor(() -> GameModel.stage == 1);
		// Left moves on from the title (stage 1) to the profile list (16).
		press(LEFT);
		assertEquals(16, GameModel.stage);
	}

	@Test
	public void b_clearKeyOpensTheExitPrompt() {
		// Clear opens an exit prompt over the list, and right soft closes it without leaving the
		// list.
		press(CLEAR);
		assertTrue(GameSession.exitPromptOpen);
		press(RIGHT_SOFT);
		assertFalse(GameSession.exitPromptOpen);
		assertEquals(16, GameModel.stage);
		// the list's last entry asks to exit; back returns to the list
		press(UP, SELECT);
		assertEquals(5, GameModel.stage);
		// Back closes the exit screen, and down wraps the cursor from the last entry to 0.
		press(RIGHT_SOFT, DOWN);
		assertEquals(16, GameModel.stage);
		assertEquals(0, GameSession.profileCursor);
	}

	@Test
	public void c_nameEntryMultiTap() {
		press(SELECT);
		assertEquals(17, GameModel.stage);
		// an empty name is not kept
		press(LEFT_SOFT);
		assertEquals(17, GameModel.stage);
		// Two taps of 52 stay pending, so the name is still empty until the tap timeout clears the
		// last key index and commits "H".
		press(52, 52);
		assertEquals("", GameSession.nameInput);
		waitFor(() -> GameSession.lastKeyIndex == -1);
		assertEquals("H", GameSession.nameInput);
		// another key commits the pending letter at once
		press(55, 56);
		assertEquals("HP", GameSession.nameInput);
		// back drops the pending letter, then the last one
		press(RIGHT_SOFT);
		assertEquals("HP", GameSession.nameInput);
		press(RIGHT_SOFT);
		assertEquals("H", GameSession.nameInput);
		// Left soft commits the pending letter from 54 before keeping "HM" in slot 0 and opening
		// the main menu.
		press(54);
		press(LEFT_SOFT);
		assertEquals(2, GameModel.stage);
		assertEquals("HM", GameSession.playerNames[0]);
	}

	@Test
	public void d_usedNameShowsItsMessage() {
		// Back from the main menu returns to the profile list.
		press(RIGHT_SOFT);
		assertEquals(16, GameModel.stage);
		// Typing the same "HM" into slot 1 is refused with message 117 on stage 32.
		press(DOWN, SELECT, 52, 52);
		waitFor(() -> GameSession.lastKeyIndex == -1);
		press(54, LEFT_SOFT);
		assertEquals(32, GameModel.stage);
		assertEquals(GameModel.textStrings[117], GameSession.messageText);
		press(SELECT);
		assertEquals(17, GameModel.stage);
		// a key on the message screen returns to the name entry; clear the slot again
		press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
		assertEquals(16, GameModel.stage);
		// Slot 1 still holds the free-slot label (text 2), so nothing was kept.
		assertEquals(GameModel.textStrings[2], GameSession.playerNames[1]);
	}

	@Test
	public void e_deleteProfile() {
		// a free slot ignores back; the used one asks to delete
		press(RIGHT_SOFT);
		assertEquals(16, GameModel.stage);
		// Up selects slot 0 ("HM"), where back opens the delete prompt (stage 18).
		press(UP, RIGHT_SOFT);
		assertEquals(18, GameModel.stage);
		press(SELECT);
		assertTrue(GameSession.profileDeleted);
		assertEquals(GameModel.textStrings[2], GameSession.playerNames[0]);
		press(SELECT);
		assertEquals(16, GameModel.stage);
		// Slot 0 is now the first free slot, so newProfile makes "JT" there and it becomes the
		// active profile.
		newProfile(53, 56);
		assertEquals("JT", GameSession.playerNames[GameSession.activeProfile]);
	}

	@Test
	public void f_mainMenuCursorWrapsAndSelects() {
		assertEquals(0, GameSession.mainMenuCursor);
		// Up from row 0 wraps to the last row, 5.
		press(UP);
		assertEquals(5, GameSession.mainMenuCursor);
		// Each press of 56 moves down, so two presses go 5, 0, 1.
		press(56, 56);
		assertEquals(1, GameSession.mainMenuCursor);
		// 50 moves up to row 0, and three downs reach options; back returns to the main menu, back
		// again to the profiles, and select to the main menu.
		press(50, DOWN, DOWN, DOWN, SELECT);
		assertEquals(3, GameModel.stage);
		press(RIGHT_SOFT);
		assertEquals(2, GameModel.stage);
		press(RIGHT_SOFT);
		assertEquals(16, GameModel.stage);
		press(SELECT);
		assertEquals(2, GameModel.stage);
	}

	@Test
	public void g_cheatSequenceToggles() {
		boolean before = GameSession.cheatsEnabled;
		// Entering 50, 52, 55, 52 on the main menu flips the cheats.
		press(50, 52, 55, 52);
		assertEquals(!before, GameSession.cheatsEnabled);
		// a wrong key starts the sequence again
		press(50, 52, 54, 55, 52);
		assertEquals(!before, GameSession.cheatsEnabled);
		// The same sequence flips them back.
		press(50, 52, 55, 52);
		assertEquals(before, GameSession.cheatsEnabled);
	}

	@Test
	public void h_interruptionKeepsOneGame() throws Exception {
		// A pause and resume through the emulator must keep the same game object and its running
		// thread, and keys must still work.
		Fenverio midlet = (Fenverio) MIDletBridge.getCurrentMIDlet();
		BikeTrickGame game = midlet.game;
		Thread thread = game.thread;
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(game, midlet.game);
		assertSame(thread, game.thread);
		assertTrue(thread.isAlive());
		press(DOWN);
		assertEquals(2, GameModel.stage);
	}

	@Test
	public void i_exitConfirmShowsDemoTimeThenExits() {
		// The last row (5) opens the exit prompt, and back cancels it.
		while (GameSession.mainMenuCursor != 5)
			press(DOWN);
		press(SELECT);
		assertEquals(5, GameModel.stage);
		press(RIGHT_SOFT);
		assertEquals(2, GameModel.stage);
		// The demo time shown comes from the descriptor's 600000 ms, which displays as 10:00.
		press(SELECT, SELECT);
		assertEquals(32, GameModel.stage);
		assertTrue(GameSession.messageText.indexOf(GameModel.textStrings[97] + ": \n10:00") > 0);
		javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Select closes the MIDlet: its context goes away and the game stops running.
		press(SELECT);
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
		assertFalse(GameModel.running);
	}
}
