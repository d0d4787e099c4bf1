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
 * A quick game of BMX: the run, its tutorials, pause, results and the demo's end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunTest {
	@BeforeClass
	public static void startPhone() {
		startToProfiles();
		newProfile(52);
	}

	// waits for the rider to come down on the ramp
	private static void landing() {
		waitFor(() -> BikeTrickGame.riderY == 0);
	}

	@Test
	public void a_quickGameRefusesLockedEventsThenStarts() {
		press(SELECT);
		// the sport select's tip shows once, then the sport select
		assertEquals(32, GameModel.stage);
		press(SELECT, SELECT);
		assertEquals(27, GameModel.stage);
		press(DOWN, SELECT);
		assertEquals(32, GameModel.stage);
		assertEquals(GameModel.textStrings[105], GameSession.messageText);
		press(SELECT, UP, SELECT);
		assertEquals(15, GameModel.stage);
		assertEquals(0, GameModel.screenId);
		assertTrue(BikeTrickGame.menu.demoTimerRunning);
		assertEquals("2:00", BikeTrickGame.timeText);
		assertEquals(12, BikeTrickGame.trickTable.length);
	}

	@Test
	public void b_tutorialsWaitForTheirKeys() {
		press(LEFT);
		// the first tutorial shows at the start of the ride and its key jumps
		waitFor(() -> GameModel.screenId == 3);
		assertEquals(0, GameSession.tutorialIndex);
		press(53);
		assertEquals(1, GameModel.screenId);
		assertTrue(BikeTrickGame.riderY > 0);
		// at the top of the jump: 9, then 1
		waitFor(() -> GameModel.screenId == 3);
		assertEquals(1, GameSession.tutorialIndex);
		press(57);
		assertEquals(GameModel.textStrings[114], GameSession.optionsTitle);
		press(50);
		assertTrue(GameSession.tutorialKeyMissed);
		press(49);
		assertEquals(1, GameModel.screenId);
		landing();
		assertEquals(1, BikeTrickGame.airCount);
		assertEquals(1, GameSession.bmxTutorialSeen[1]);
	}

	@Test
	public void c_tutorialsOffFromThePause() {
		press(LEFT_SOFT);
		assertEquals(2, GameModel.screenId);
		press(DOWN, SELECT);
		assertEquals(8, GameModel.screenId);
		assertEquals(5, GameSession.titleScreenOptions.length);
		press(DOWN, DOWN, DOWN, DOWN, SELECT);
		assertFalse(GameSession.tutorialsEnabled);
		press(RIGHT_SOFT, UP, SELECT);
		assertEquals(1, GameModel.screenId);
	}

	@Test
	public void d_tricksScoreByCategoryAndBail() {
		int score = BikeTrickGame.runScore;
		press(53, UP);
		landing();
		assertEquals(score + 25, BikeTrickGame.runScore);
		assertEquals(1, BikeTrickGame.easyTrickCount);
		assertEquals(1, BikeTrickGame.landedTricks[0]);
		assertEquals("No Footer 25", GameScreen.message);

		// the keys of a locked trick make no trick
		press(53, UP, 53);
		landing();
		assertEquals(score + 25, BikeTrickGame.runScore);
		assertEquals(3, BikeTrickGame.airCount);

		// four keys make a hard special trick at once
		press(53, UP, LEFT, DOWN, 53);
		assertEquals(10, BikeTrickGame.currentTrick);
		landing();
		assertEquals(score + 225, BikeTrickGame.runScore);
		assertEquals(1, BikeTrickGame.hardTrickCount);

		// a trick begun on the way down is still going at the landing: a bail
		press(53);
		waitFor(() -> BikeTrickGame.riderSpeed <= -5);
		press(UP);
		landing();
		assertEquals(1, BikeTrickGame.runStats[0]);
		assertEquals(score + 225, BikeTrickGame.runScore);
		assertEquals(GameModel.textStrings[63], GameScreen.message);
		assertEquals(1, BikeTrickGame.easyTrickCount);
	}

	@Test
	public void e_pauseStopsTheClock() {
		press(RIGHT_SOFT);
		assertEquals(2, GameModel.screenId);
		int left = BikeTrickGame.timeLeft;
		// the goals entry is blank in a quick game and skipped
		press(DOWN, DOWN, DOWN);
		assertEquals(4, GameSession.pauseCursor);
		assertEquals("", GameSession.titleScreenOptions[3]);
		press(SELECT);
		assertEquals(10, GameModel.screenId);
		press(RIGHT_SOFT, UP, SELECT);
		assertEquals(9, GameModel.screenId);
		assertEquals(12, GameSession.titleScreenOptions.length);
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, SELECT);
		assertEquals(7, GameModel.screenId);
		press(RIGHT_SOFT);
		assertEquals(left, BikeTrickGame.timeLeft);
		// restart: the run begins again
		press(UP, SELECT, SELECT);
		assertEquals(0, GameModel.screenId);
		assertEquals(0, BikeTrickGame.runScore);
		press(LEFT);
		assertEquals(1, GameModel.screenId);
	}

	@Test
	public void f_timeUpStandingsResultsAndHighScore() {
		press(53, RIGHT);
		landing();
		assertEquals(25, BikeTrickGame.runScore);
		// a short run: the test takes the clock near its end, and a score above the table
		BikeTrickGame.runScore = 700;
		BikeTrickGame.timeLeft = 200;
		waitFor(() -> GameModel.screenId == 4);
		press(SELECT);
		assertEquals(6, GameModel.screenId);
		assertEquals(700, BikeTrickGame.playerScore);
		assertEquals(0, BikeTrickGame.places[0]);
		assertEquals(1, GameSession.sessionCounts[0]);
		press(SELECT);
		assertEquals(5, GameModel.screenId);
		assertTrue(GameSession.victory);
		assertEquals(700, BikeTrickGame.menu.highScoreValues[0][0]);
		assertEquals("G", BikeTrickGame.menu.highScoreNames[0][0]);
		assertEquals(500, BikeTrickGame.menu.highScoreValues[0][4]);
		press(SELECT);
		assertEquals(19, GameModel.stage);
		assertEquals(-1, BikeTrickGame.loadedSport);
	}

	@Test
	public void g_rankingPutsThePlayerFirstOnATie() {
		BikeTrickGame.playerScore = 300;
		BikeTrickGame.rivalScores = new int[][] { { 300 }, { 400 }, { 100 } };
		BikeTrickGame.menu.host.rankRiders();
		assertArrayEquals(new byte[] { 2, 0, 1, 3 }, BikeTrickGame.places);
	}

	@Test
	public void h_usedUpDemoEndsTheRun() {
		press(SELECT, SELECT, LEFT);
		assertEquals(1, GameModel.screenId);
		GameSession.demoTimeLeft = 300;
		waitFor(() -> GameModel.stage == 32);
		assertTrue(GameSession.messageText.indexOf(GameModel.textStrings[97] + ": \n0:00") > 0);
		press(SELECT);
		assertEquals(2, GameModel.stage);
		// no new run: it ends at once
		press(SELECT, SELECT, SELECT);
		waitFor(() -> GameModel.stage == 32);
	}
}
