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
 * X mode: the event map, a run's medal and unlocks, the X mode menu and its screens, the cheats.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XModeTest {
	private static final int[] KEYS = { 0, UP, DOWN, LEFT, RIGHT, 53 };

	@BeforeClass
	public static void startPhone() {
		startToProfiles();
		newProfile(52);
		// tutorials and tips off
		press(DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, DOWN, SELECT, RIGHT_SOFT, UP, UP, SELECT);
		assertEquals(20, GameModel.stage);
	}

	// a jump with the keys of the trick; waits for the landing
	private static void land(int trick) {
		press(53);
		for (int entry = 0; entry < 4; entry++) {
			if (BikeTrickGame.trickTable[trick][entry] != 0)
				press(KEYS[BikeTrickGame.trickTable[trick][entry]]);
		}
		waitFor(() -> BikeTrickGame.riderY == 0);
	}

	// ends the run with a score the test chooses, through the time-up screen to the results
	private static void finish(int score) {
		BikeTrickGame.runScore = score;
		BikeTrickGame.timeLeft = 100;
		waitFor(() -> GameModel.screenId == 4);
		press(SELECT, SELECT);
		assertEquals(5, GameModel.screenId);
	}

	// from an open event on the map: its info, its goals, then the run
	private static void startEvent() {
		press(SELECT, SELECT, SELECT, LEFT);
		assertEquals(1, GameModel.screenId);
	}

	@Test
	public void a_mapCursorOnlyMovesToOpenEvents() {
		assertEquals(0, GameSession.mapCursor);
		press(UP, DOWN);
		assertEquals(0, GameSession.mapCursor);
		press(RIGHT);
		assertEquals(1, GameSession.mapCursor);
		// Round 1 above is still locked
		press(UP);
		assertEquals(1, GameSession.mapCursor);
		waitFor(() -> GameSession.mapScrollX > 0);
	}

	@Test
	public void b_eventInfoThenGoalsThenBack() {
		press(SELECT);
		assertTrue(GameSession.eventInfoShown);
		assertTrue(GameSession.eventDescription.indexOf(GameModel.textStrings[52] + ":2:00") > 0);
		assertEquals(GameModel.textStrings[56] + ": \n300" + GameModel.textStrings[112], GameSession.medalRequirement);
		waitFor(() -> GameSession.medalRequirement.startsWith(GameModel.textStrings[55]));
		press(SELECT);
		assertTrue(GameSession.eventConfirmShown);
		assertEquals(" Land 3 Easy tricks", GameSession.goalTexts[0]);
		assertEquals("  Get 3 big airs in a run", GameSession.goalTexts[1]);
		press(RIGHT_SOFT);
		assertTrue(GameSession.eventInfoShown);
		press(RIGHT_SOFT);
		assertFalse(GameSession.eventInfoShown);
		assertEquals(20, GameModel.stage);
	}

	@Test
	public void c_goalsMetAndFirstPlaceWinGoldAndOpenTheNextEvent() {
		startEvent();
		land(0);
		land(1);
		assertEquals(0, GameSession.goalFlags[0]);
		land(2);
		assertArrayEquals(new byte[] { 1, 1 }, new byte[] { GameSession.goalFlags[0], GameSession.goalFlags[1] });
		finish(1000);
		assertEquals(3, GameSession.eventMedals[0][0]);
		// only the next event of the sport opens
		assertEquals(-1, GameSession.eventMedals[0][1]);
		assertEquals(0, GameSession.eventMedals[0][2]);
		assertEquals(1, GameSession.featFlags[8]);
		// the run's points, the feat's 150 and the gold's 300
		assertEquals(1450, GameSession.heatPoints);
		assertTrue(GameSession.noticeTexts[0].indexOf("BMX Round 1") > 0);
		// the results, then a page for each kind of notice: the new event, the feat
		press(SELECT, SELECT);
		assertEquals(15, GameModel.stage);
		press(SELECT);
		assertEquals(20, GameModel.stage);
	}

	@Test
	public void d_shopPaysForALevel() {
		press(LEFT, SELECT);
		assertEquals(21, GameModel.stage);
		press(SELECT);
		assertEquals(22, GameModel.stage);
		press(SELECT);
		assertTrue(BikeTrickGame.purchasePending);
		assertEquals(1000, BikeTrickGame.purchaseCost);
		press(RIGHT_SOFT);
		assertFalse(BikeTrickGame.purchasePending);
		assertEquals(1450, GameSession.heatPoints);
		press(SELECT, SELECT);
		assertEquals(450, GameSession.heatPoints);
		assertEquals(1, GameSession.bonusLevels[0]);
		// the next level costs more than is left
		press(SELECT);
		assertFalse(BikeTrickGame.purchasePending);
		assertEquals(GameModel.textStrings[74], GameScreen.message);
		press(RIGHT_SOFT, RIGHT_SOFT);
		assertEquals(20, GameModel.stage);
	}

	@Test
	public void e_sameMedalAgainGivesNoPointsAndBonusLevelsCountForMagazines() {
		press(RIGHT);
		startEvent();
		land(0);
		land(1);
		land(2);
		finish(1600);
		// 450 + 1600 with the bike's level worth 1000 passes the first magazine's 3000
		assertEquals(2050, GameSession.heatPoints);
		assertEquals(1, GameSession.magazineFlags[0]);
		assertEquals(0, GameSession.magazineFlags[1]);
		press(SELECT, SELECT);
		assertEquals(20, GameModel.stage);
	}

	@Test
	public void f_featsMagazinesBonusAndHighScores() {
		press(LEFT, SELECT, DOWN, SELECT);
		assertEquals(23, GameModel.stage);
		assertEquals(12, GameSession.titleScreenOptions.length);
		assertEquals(1, GameSession.displayedFlags[8]);
		// the highlight moves through a page before the page moves, and stops at the last row
		press(UP);
		assertEquals(0, GameSession.pageCount + GameSession.pageStepValue);
		for (int row = 0; row < 13; row++)
			press(DOWN);
		assertEquals(10, GameSession.pageCount);
		assertEquals(1, GameSession.pageStepValue);
		press(RIGHT_SOFT, DOWN, SELECT);
		assertEquals(24, GameModel.stage);
		assertEquals("3000 " + GameModel.textStrings[62], GameSession.titleScreenOptions[0]);
		assertEquals(1, GameSession.displayedFlags[0]);
		press(RIGHT);
		waitFor(() -> GameSession.magazineIndex == 1);
		press(LEFT);
		waitFor(() -> GameSession.magazineIndex == 0);
		press(LEFT);
		waitFor(() -> GameSession.magazineIndex == 5);
		press(RIGHT_SOFT, DOWN, SELECT);
		assertEquals(33, GameModel.stage);
		assertEquals("Bike", GameSession.titleScreenOptions[0]);
		press(RIGHT_SOFT, DOWN, SELECT);
		assertEquals(14, GameModel.stage);
		press(DOWN, SELECT);
		assertEquals(36, GameModel.stage);
		// the X mode table of the first event holds the two runs of this profile
		assertTrue(GameSession.screenDetails[1].startsWith(GameModel.textStrings[50] + " \n1600 \n1000 \n500"));
		press(SELECT);
		assertEquals(1, GameSession.gameTypeCursor);
		assertTrue(GameSession.screenDetails[1].startsWith(GameModel.textStrings[50] + " \n500"));
		press(RIGHT);
		assertEquals(1, GameSession.scoreSlot);
		press(RIGHT_SOFT, UP, SELECT);
		assertEquals(35, GameModel.stage);
		assertEquals(GameModel.textStrings[51], BikeTrickGame.menu.highScoreNames[0][0]);
		press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
		assertEquals(20, GameModel.stage);
	}

	@Test
	public void g_cheatKeysOnTheMap() {
		press(RIGHT_SOFT);
		assertEquals(2, GameModel.stage);
		press(50, 52, 55, 52);
		assertTrue(GameSession.cheatsEnabled);
		press(DOWN, SELECT);
		assertEquals(20, GameModel.stage);
		press(49);
		for (byte[] sport : GameSession.eventMedals)
			assertArrayEquals(new byte[] { 3, 3, 3, 3, 3 }, sport);
		press(51);
		assertEquals(12050, GameSession.heatPoints);
		press(55);
		assertEquals(1, GameSession.featFlags[3]);
		assertEquals(1, GameSession.magazineFlags[5]);
		press(57);
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, GameSession.bmxTrickFlags);
	}

	@Test
	public void h_skateGoalsCountTricks() {
		press(LEFT);
		assertEquals(3, GameSession.mapCursor);
		startEvent();
		assertEquals(1, GameSession.activeTab);
		land(0);
		land(1);
		assertEquals(0, GameSession.goalFlags[1]);
		land(2);
		assertEquals(3, BikeTrickGame.sbaTrickCount);
		assertEquals(0, BikeTrickGame.airCount);
		assertArrayEquals(new byte[] { 1, 1 }, new byte[] { GameSession.goalFlags[0], GameSession.goalFlags[1] });
		// a skate run's options have no layout entry
		press(LEFT_SOFT, DOWN, SELECT);
		assertEquals(8, GameModel.screenId);
		assertEquals(4, GameSession.titleScreenOptions.length);
		assertEquals(-1, GameSession.layoutCursor);
		// the goals entry of an X mode run, then quit
		press(RIGHT_SOFT, DOWN, DOWN, SELECT);
		assertEquals(11, GameModel.screenId);
		assertTrue(GameSession.goalTexts[0].startsWith(" " + GameModel.textStrings[135]));
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, SELECT, SELECT);
		assertEquals(20, GameModel.stage);
	}

	@Test
	public void i_bmxFinalCountsTargets() {
		press(RIGHT, RIGHT, UP, LEFT, UP, UP);
		assertEquals(9, GameSession.mapCursor);
		startEvent();
		assertEquals(4, BikeTrickGame.gameMode);
		// the test starts the count at nine
		BikeTrickGame.targetCount = 9;
		int target = BikeTrickGame.targetTrick;
		land(target);
		assertEquals(10, BikeTrickGame.targetCount);
		assertEquals(1, GameSession.goalFlags[0]);
		assertEquals(1, BikeTrickGame.landedTricks[target]);
	}
}
