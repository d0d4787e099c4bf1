package unnamed;

import com.torretia.framework.GameModel;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * The game itself: creates the view and the session, and drives every state through the three
 * hooks that GameModel.run calls each frame.
 */
public class BikeTrickGame extends GameModel {
	// states that the code does not name
	public static final int SOUND_PROMPT = 31;

	public static GameSession menu;
	public GameScreen view;
	public static byte[] landedTricks;

	// the loaded trick set: names, key entries 0..3, category (column 4), special (column 5)
	public static String[] trickNames;
	public static short[][] trickTable;
	public static byte[] trickCategories;
	// goals per sport and mode, read from /global.gdt
	public static byte[][][] trickGoals;
	public static byte[][] goalCounts;
	public static int[] goalProgress;

	public static boolean purchasePending;
	public static int purchaseCost;
	public static byte purchaseItem;

	public static long splashTime;
	public static int playerScore;
	public static int runScore;
	public static byte runIndex;
	public static byte runCount;
	public static byte gameMode;
	public static int timeLimit;
	public static int loadedSport = -1;
	// 0 bails, 1 tricks landed, 20 frames on the time-up screen
	public static int[] runStats = new int[21];
	public static byte[] places = new byte[4];
	public static String[] rankNames = new String[4];
	public static int[][] rivalScores = new int[3][1];
	public static String timeText = "";
	public static boolean tutorialBlocked;
	public static byte airCount;
	public static byte easyTrickCount;
	public static byte mediumTrickCount;
	public static byte hardTrickCount;
	public static byte targetCount;
	public static byte sbaTrickCount;

	// the rider: height above the ramp, vertical speed, the keys of the combo being entered
	public static int riderY;
	public static int riderSpeed;
	public static int timeLeft;
	public static int currentTrick = -1;
	public static int trickTimer;
	public static int bailTimer;
	public static int targetTrick;
	public static int frameCount;
	private static byte[] comboKeys = new byte[4];
	public static int comboLength;
	private static int comboTimer;
	private static int[] airTricks = new int[8];
	private static int airTrickCount;
	private static int tutorialPause;
	public static int resultPage;
	private static final int[] trickPoints = { 0, 25, 50, 100 };
	private static final Random randomizer = new Random();

	public BikeTrickGame(MIDlet midlet) {
		super(midlet);
		// a frame every 66 ms, about 15 frames a second
		delay = 66;
		imgCount = 1;
		spriteCount = 2;
		createArr();
		view = new GameScreen(this);
		canvas = view;
		menu = new GameSession(this);
	}

	public static int random(int range) {
		return range > 0 ? (randomizer.nextInt() & 0x7fffffff) % range : 0;
	}

	/**
	 * 2 min 5 s gives "2:05".
	 */
	public static void formatTime(int minutes, int seconds) {
		timeText = minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}

	/**
	 * Sets the clock running or stopped, and shows the whole time limit of the chosen event.
	 */
	public final void updateTimer(boolean run) {
		if (run)
			startTimer();
		else
			stopTimer();

		formatTime(timeLimit / 60, timeLimit % 60);
	}

	public static boolean isSpecialTrick(int trick) {
		return trickTable[trick][5] != 0;
	}

	/**
	 * Loads "/<name>.txt" (the trick names) and "/<name>.gdt" (a row per trick: four key entries,
	 * the category and the special flag).
	 */
	public final void loadTrickSet(String name) {
		trickNames = readLines("/" + name + ".txt");
		readTileMap("/" + name + ".gdt");
		trickTable = mapList;
		trickCategories = new byte[trickTable.length];

		for (int trick = 0; trick < trickTable.length; trick++)
			trickCategories[trick] = (byte) trickTable[trick][4];
	}

	// rows 1 and 2 of /global.gdt hold the second goal of each mode, rows 3 to 12 the trick goals
	private void readGoalTables() {
		readTileMap("/global.gdt");
		goalCounts = new byte[2][5];
		trickGoals = new byte[2][5][3];

		for (int sport = 0; sport < 2; sport++) {
			for (int mode = 0; mode < 5; mode++) {
				goalCounts[sport][mode] = (byte) mapList[1 + sport][mode];

				for (int category = 0; category < 3; category++)
					trickGoals[sport][mode][category] = (byte) mapList[3 + sport * 5 + mode][category];
			}
		}
	}

	/**
	 * BMX mode 4 is met at ten targets, every other mode when each category count reaches its goal.
	 */
	public final boolean firstGoalMet() {
		if (gameMode == 4 && GameSession.activeTab == 0)
			return targetCount >= 10;

		byte[] goals = trickGoals[GameSession.activeTab][gameMode];
		return easyTrickCount >= goals[0] && mediumTrickCount >= goals[1] && hardTrickCount >= goals[2];
	}

	public static boolean secondGoalMet() {
		byte goal = goalCounts[GameSession.activeTab][gameMode];
		return (GameSession.activeTab == 0 ? airCount : sbaTrickCount) >= goal;
	}

	/**
	 * Ranks the player (0) and the rivals (1 to 3) by score into places. The player goes first on a
	 * tie.
	 */
	public final void rankRiders() {
		int[] scores = { playerScore, rivalScores[0][0], rivalScores[1][0], rivalScores[2][0] };

		for (byte rider = 0; rider < 4; rider++) {
			int place = 0;

			for (byte other = 0; other < 4; other++) {
				if (scores[other] > scores[rider] || scores[other] == scores[rider] && other < rider)
					place++;
			}

			places[place] = rider;
		}
	}

	// each level of an item costs 1000 heat points more than the one before, three levels at most
	public final void selectShopItem(byte item) {
		int level = GameSession.bonusLevels[item];

		if (level >= 3) {
			GameSession.showMessageDefault(textStrings[73]);
			return;
		}

		purchaseItem = item;
		purchaseCost = (level + 1) * 1000;

		if (GameSession.heatPoints < purchaseCost) {
			GameSession.showMessageDefault(textStrings[74]);
			return;
		}

		purchasePending = true;
	}

	public static void applyPurchase(byte item) {
		GameSession.bonusLevels[item]++;
	}

	public static void clearLevel() {
		spriteImages = null;
		spriteActions = null;
		spriteFrameData = null;
		spriteTiles = null;
		GameSession.imgMenuIcons = null;
		landedTricks = null;
		currentTrick = -1;
		riderY = 0;
		riderSpeed = 0;
		bailTimer = 0;
	}

	// the tutorial moves on; no other tutorial shows for the next three seconds
	public final void nextTutorialStep() {
		tutorialBlocked = true;
		tutorialPause = 45;
	}

	public final void performTutorialAction() {
		menu.enterState(1);
		jump();
	}

	public final void performTutorialMove(boolean high) {
		menu.enterState(1);
		jump();

		if (high)
			riderSpeed += 3;
	}

	// shows the first trick of the set from a jump
	public final void performTutorialTrick() {
		menu.enterState(1);

		if (riderY == 0)
			jump();

		startTrick(0);
	}

	public final void performTutorialFinish() {
		for (byte index = 0; index < GameSession.bmxTutorialSeen.length; index++)
			GameSession.bmxTutorialSeen[index] = 1;

		nextTutorialStep();
	}

	/**
	 * The run's level: the rider of the sport, the HUD, the trick set and the sport's music.
	 */
	private void loadLevel() {
		byte sport = GameSession.activeTab;
		String rider = sport == 0 ? "/bmx" : "/sba";
		createSpriteArr();
		loadSpriteSimple(0, rider + ".cpf", rider + ".spr");
		GameSession.imgMenuIcons = loadImages("/HUD.cpf");
		loadTrickSet(sport == 0 ? "bmxtricks" : "sbatricks");
		menu.unlockTricks((byte) trickTable.length);
		GameSession.clearNotices();
		menu.resetGoals();
		rankNames[0] = GameSession.playerNames[GameSession.activeProfile];

		for (int rival = 1; rival < 4; rival++)
			rankNames[rival] = textStrings[16 + rival];

		rivalScores = new int[3][runCount];
		loadedSport = sport;

		if (soundEnabled)
			playSound(-1, (byte) (sport + 1));
	}

	private void startRun() {
		runScore = 0;
		timeLeft = timeLimit * 1000;
		landedTricks = new byte[trickTable.length];
		riderY = 0;
		riderSpeed = 0;
		currentTrick = -1;
		comboLength = 0;
		airTrickCount = 0;
		bailTimer = 0;
		newTarget();

		for (int stat = 0; stat < runStats.length; stat++)
			runStats[stat] = 0;

		formatTime(timeLimit / 60, timeLimit % 60);
	}

	// BMX mode 4 asks for one unlocked trick after another
	private static void newTarget() {
		do {
			targetTrick = random(trickTable.length);
		} while ((GameSession.activeTab == 0 ? GameSession.bmxTrickFlags : GameSession.sbaTrickFlags)[targetTrick] == 0);
	}

	// the shop's first two items raise the jumps of each sport
	private void jump() {
		riderSpeed = 8 + GameSession.bonusLevels[GameSession.activeTab];
		riderY = 1;
		comboLength = 0;
		airTrickCount = 0;
	}

	private void startTrick(int trick) {
		currentTrick = trick;
		trickTimer = 3 + 2 * trickCategories[trick];
	}

	// 1 up, 2 down, 3 left, 4 right and 5 the action key, in the chosen control layout
	private static byte keyId(int key) {
		if (key == GameSession.upKey || key == GameView.keyUp)
			return 1;
		if (key == GameSession.downKey || key == GameView.keyDown)
			return 2;
		if (key == GameSession.leftKey || key == GameView.keyLeft)
			return 3;
		if (key == GameSession.rightKey || key == GameView.keyRight)
			return 4;
		if (key == 53 || key == GameView.keyFire)
			return 5;
		return 0;
	}

	/**
	 * The keys entered in the air make a trick once no key follows for six frames, or at four
	 * keys: the unlocked trick whose entries are exactly those keys.
	 */
	private void matchCombo() {
		byte[] flags = GameSession.activeTab == 0 ? GameSession.bmxTrickFlags : GameSession.sbaTrickFlags;

		for (int trick = 0; trick < trickTable.length; trick++) {
			boolean same = flags[trick] == 1;

			for (int entry = 0; entry < 4 && same; entry++)
				same = trickTable[trick][entry] == (entry < comboLength ? comboKeys[entry] : 0);

			if (same) {
				startTrick(trick);
				break;
			}
		}

		comboLength = 0;
	}

	/**
	 * Tricks finished in the air score at the landing, by category (special tricks count double, the
	 * third shop item adds a tenth a level). A trick still going at the landing is a bail.
	 */
	private void land() {
		riderY = 0;
		riderSpeed = 0;

		if (currentTrick >= 0) {
			currentTrick = -1;
			bailTimer = 20;
			runStats[0]++;
			menu.vibrate(300);
			GameSession.showMessageDefault(textStrings[63]);
			if (GameSession.activeTab == 0)
				menu.checkBmxTutorial((byte) 3);
			else
				menu.checkSbaTutorial((byte) 3);
			return;
		}

		if (GameSession.activeTab == 0)
			airCount++;

		int points = 0;

		for (int index = 0; index < airTrickCount; index++) {
			int trick = airTricks[index];
			int score = trickPoints[trickCategories[trick]] * (isSpecialTrick(trick) ? 2 : 1);
			score += score * GameSession.bonusLevels[2] / 10;
			points += score;
			landedTricks[trick] = 1;
			runStats[1]++;

			if (trickCategories[trick] == 1)
				easyTrickCount++;
			else if (trickCategories[trick] == 2)
				mediumTrickCount++;
			else
				hardTrickCount++;

			if (GameSession.activeTab == 1)
				sbaTrickCount++;

			if (gameMode == 4 && GameSession.activeTab == 0 && trick == targetTrick) {
				targetCount++;
				newTarget();
			}
		}

		if (airTrickCount > 0) {
			runScore += points;
			GameSession.showMessageDefault(trickNames[airTricks[airTrickCount - 1]] + " " + points);
			if (GameSession.activeTab == 0)
				menu.checkBmxTutorial((byte) 2);
			else
				menu.checkSbaTutorial((byte) 2);
		}

		airTrickCount = 0;
		menu.checkGoal((byte) 0);
		menu.checkGoal((byte) 1);

		if (GameSession.goalFlags[0] + GameSession.goalFlags[1] > 0) {
			if (GameSession.activeTab == 0)
				menu.checkBmxTutorial((byte) 5);
			else
				menu.checkSbaTutorial((byte) 4);
		}
	}

	// one frame of the ride
	private void ride() {
		if (tutorialPause > 0 && --tutorialPause == 0)
			tutorialBlocked = false;

		if (riderY == 0 && bailTimer == 0) {
			if (GameSession.activeTab == 0) {
				menu.checkBmxTutorial((byte) 0);
				if (runIndex > 0)
					menu.checkBmxTutorial((byte) 6);
				if (timeLeft < timeLimit * 500)
					menu.checkBmxTutorial((byte) 4);
				if (timeLeft < 20000)
					menu.checkBmxTutorial((byte) 7);
			} else {
				menu.checkSbaTutorial((byte) 0);
			}

			if (GameModel.screenId != 1)
				return;
		}

		timeLeft -= delay;
		formatTime(Math.max(timeLeft, 0) / 60000, Math.max(timeLeft, 0) / 1000 % 60);

		if (bailTimer > 0)
			bailTimer--;

		if (riderY > 0) {
			if (riderSpeed == 0) {
				if (GameSession.activeTab == 0)
					menu.checkBmxTutorial((byte) 1);
				else
					menu.checkSbaTutorial((byte) 1);
			}

			// the rider slows by one every other frame: about two and a half seconds in the air
			riderY += riderSpeed;
			if (frameCount % 2 == 0)
				riderSpeed--;

			if (comboLength > 0 && (++comboTimer >= 6 || comboLength == 4))
				matchCombo();

			if (currentTrick >= 0 && --trickTimer <= 0) {
				if (airTrickCount < airTricks.length)
					airTricks[airTrickCount++] = currentTrick;

				currentTrick = -1;
			}

			if (riderY <= 0)
				land();
		}

		if (timeLeft <= 0 && riderY == 0) {
			currentTrick = -1;
			menu.enterState(4);
		}
	}

	// keys while riding: the soft keys pause, the action key jumps, keys in the air make the combo
	private void rideKeys() {
		if (pressedKey == GameView.softKeyLeft || pressedKey == GameView.softKeyRight || pressedKey == -8
				|| pressedKey == -11) {
			menu.enterState(2);
			return;
		}

		byte key = keyId(pressedKey);

		if (key == 0)
			return;

		if (riderY == 0) {
			if (key == 5 && bailTimer == 0)
				jump();
		} else if (comboLength < 4) {
			comboKeys[comboLength++] = key;
			comboTimer = 0;
		}
	}

	// rivals score more in the later events; each rival a little more than the one before
	private static int rivalScore(int rival) {
		int base = 150 + 100 * gameMode + 50 * rival;
		return base + random(base);
	}

	/**
	 * After the time-up screen: the rivals' scores, the run's feats and counts, then the standings.
	 */
	private void endRun() {
		playerScore = Math.max(playerScore, runScore);

		for (int rival = 0; rival < 3; rival++)
			rivalScores[rival][runIndex] = rivalScore(rival);

		menu.finishRun();
		menu.countSession();
		menu.enterState(6);
	}

	// after the last standings: the event's medal and unlocks in X mode, then the results
	private void endEvent() {
		GameSession.victory = places[0] == 0;

		if (!GameSession.quickGame)
			menu.finishEvent();

		resultPage = 0;
		menu.enterState(5);

		if (soundEnabled)
			playSound(1, (byte) 3);
	}

	private void endDemo() {
		GameSession.demoExpired = false;
		menu.leaveRun();
		menu.showMessageScreen(textStrings[146] + " \n", 2, true);
	}

	private void runKeys() {
		switch (GameModel.screenId) {
		case 0:
			if (pressedKey != 0)
				menu.enterState(1);
			break;

		case 1:
			rideKeys();
			break;

		case 2:
			menu.handlePause();
			break;

		case 3:
			menu.handleTutorial();
			break;

		case 4:
			if (pressedKey != 0 || runStats[20] > 30)
				endRun();
			break;

		case 5:
			// the results, then each notice that has something to say, then back to the menus
			if (pressedKey == 0)
				break;

			while (++resultPage <= 3 && GameSession.noticeTexts[resultPage - 1] == "") {
			}

			if (resultPage > 3)
				menu.leaveRun();
			break;

		case 6:
			if (pressedKey == 0)
				break;

			if (runIndex + 1 < runCount) {
				runIndex++;
				startRun();
				menu.enterState(0);
			} else {
				endEvent();
			}
			break;

		case 7:
		case 12:
			if (GameSession.isSelectPressed()) {
				if (GameModel.screenId == 7) {
					menu.leaveRun();
				} else {
					startRun();
					menu.enterState(0);

					if (soundEnabled)
						playSound(-1, (byte) (GameSession.activeTab + 1));
				}
			} else if (GameSession.isBackPressed()) {
				menu.enterState(2);
			}
			break;

		case 8:
			menu.handleSettings();
			break;

		case 9:
			menu.scrollPage((byte) GameSession.titleScreenOptions.length, (byte) 0);
			break;

		case 10:
			menu.handleHelp((byte) GameSession.titleScreenOptions.length);
			break;

		case 11:
			if (GameSession.isBackPressed() || GameSession.isSelectPressed())
				menu.enterState(2);
			break;

		default:
			break;
		}
	}

	public void OnKeyChange() {
		switch (stage) {
		case SOUND_PROMPT:
			menu.handleSoundPrompt();
			break;

		case 28:
		case 29:
		case 30:
			// a splash moves on at a key or after two seconds, but not while the exit prompt is open
			if (pressedKey != 0 || !GameSession.exitPromptOpen && System.currentTimeMillis() - splashTime > 2000L)
				menu.handleSplash();
			break;

		case 1:
			if (pressedKey != 0)
				switchState(16);
			break;

		case 2:
			menu.handleMainMenu();
			break;

		case 3:
			menu.handleSettings();
			break;

		case 4:
			menu.handleHelp((byte) GameSession.titleScreenOptions.length);
			break;

		case 5:
			menu.handleExitConfirm();
			break;

		case 6: {
			byte sport = GameSession.trickCursor;
			GameSession.trickCursor = cycleIndex(GameSession.optionsFiles, sport, (byte) 1);

			if (sport != GameSession.trickCursor) {
				menu.setTrickMenu();
				menu.unlockTricks((byte) trickTable.length);
			}

			menu.scrollPage((byte) GameSession.titleScreenOptions.length, (byte) 0);
			break;
		}

		case 14:
			menu.handleScoresMenu();
			break;

		case 15:
			runKeys();
			break;

		case 16:
		case 17:
		case 18:
			menu.handleProfiles();
			break;

		case 19:
			menu.showTip((byte) 2, (byte) 19);
			menu.handleSportSelect();
			break;

		case 20:
			menu.showTip((byte) 0, (byte) 20);
			menu.handleMap();
			break;

		case 21:
			menu.showTip((byte) 1, (byte) 21);
			menu.handleXModeMenu();
			break;

		case 22:
			menu.handleShop();
			break;

		case 23:
			menu.scrollPage((byte) GameSession.titleScreenOptions.length, (byte) 1);
			break;

		case 24:
			menu.handleMagazines();
			break;

		case 27:
			menu.handleEventSelect();
			break;

		case 32:
			if (pressedKey == 0)
				break;

			if (GameSession.demoExitShown)
				menu.exitGame();
			else
				switchState(GameSession.messageReturnState);
			break;

		case 33:
			GameSession.trickCursor = cycleIndex(GameSession.titleScreenOptions, GameSession.trickCursor, (byte) 0);

			if (GameSession.isBackPressed())
				switchState(21);
			break;

		case 35:
			menu.handleScores(3, "X_Quick_Game_Scores");
			break;

		case 36:
			menu.handleScores(5, "X_Mode_Scores");
			break;

		default:
			break;
		}
	}

	public void OnCurrentStage() {
		frameCount++;

		if (GameScreen.messageTimer > 0)
			GameScreen.messageTimer--;
		if (GameScreen.speechTimer > 0)
			GameScreen.speechTimer--;
		if (GameScreen.noticeTimer > 0)
			GameScreen.noticeTimer--;

		switch (stage) {
		case 0:
			menu.setMusicTracks();
			menu.loadAll();
			readGoalTables();

			if (soundSupported) {
				switchState(SOUND_PROMPT);
			} else {
				soundEnabled = false;
				switchState(28);
			}
			break;

		case 15:
			menu.updateDemoTimer();

			if (GameSession.demoExpired) {
				endDemo();
				break;
			}

			if (GameModel.screenId == 1)
				ride();
			else if (GameModel.screenId == 4)
				runStats[20]++;
			break;

		default:
			break;
		}
	}

	public void OnStateChange(int state) {
		view.setStageTitle(state);
		GameScreen.resetScreen();

		switch (state) {
		case 28:
			splashTime = System.currentTimeMillis();
			break;

		case 2:
			menu.setMainMenu();
			break;

		case 3:
			menu.setOptionsMenu();
			menu.loadStars();
			break;

		case 4:
			menu.setHelpMenu();
			break;

		case 6:
			GameSession.trickCursor = 0;
			menu.setTrickMenu();
			menu.unlockTricks((byte) trickTable.length);
			break;

		case 14:
			menu.setScoresMenu();
			break;

		case 15:
			if (loadedSport != GameSession.activeTab)
				loadLevel();

			startRun();
			break;

		case 19:
			menu.setSportMenu();
			break;

		case 20:
			menu.setMapMenu();
			loadImage(0, "map");
			menu.loadStars();
			break;

		case 21:
			menu.setXModeMenu();
			break;

		case 22:
			menu.setUpgradeMenu();
			break;

		case 23:
			GameSession.pageCount = 0;
			GameSession.pageStepValue = 0;
			menu.loadFeats();
			break;

		case 24:
			menu.loadMagazines();
			menu.setMagazineMenu();
			break;

		case 27:
			menu.setEventMenu();
			break;

		case 33:
			menu.setGoalMenu();
			menu.loadStars();
			break;

		case 35:
			menu.loadQuickScores();
			break;

		case 36:
			menu.loadXModeScores();
			break;

		default:
			break;
		}
	}
}
