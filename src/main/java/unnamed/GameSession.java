/*
 * Holds the menu, profile, progress and saved-game state of a two-sport MIDP trick game, mostly in
 * static fields shared with GameScreen, GameView and BikeTrickGame. Each handle method reads one
 * key press from GameModel.pressedKey, moves a cursor through host.cycleIndex and picks the next
 * screen with host.switchState or enterState. The set and load methods fill the shared
 * titleScreenOptions, screenDetails and optionsFiles arrays that those screens draw. Progress,
 * scores, profile names and the remaining demo time are kept in RMS record stores through
 * writeRecord and readRecord. loadAll must run first, because later steps read the loaded text
 * table, images and progress arrays; finishRun, finishEvent and countSession then award medals,
 * feats and heat points and save the active profile's settings record.
 */
package unnamed;

import com.torretia.framework.GameModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The host builds one instance, but nearly all state is static, so a value set by one handler
 * stays visible to every other screen until a reset, clear or load method replaces it.
 */
public final class GameSession {
	/**
	 * Owner that supplies resource loading, sound, the view and state switching; every non-static
	 * method relies on it.
	 */
	public BikeTrickGame host;
	/**
	 * Entry labels of the menu now showing; each set or load method replaces the array, and the
	 * handlers pass it to host.cycleIndex together with their own cursor.
	 */
	public static String[] titleScreenOptions;
	public static String optionsTitle;
	/**
	 * Reused for different lists: help file paths on the help screen, sport labels in the trick
	 * menu, and the event names that the score screens page through with left and right.
	 */
	public static String[] optionsFiles;
	/**
	 * Detail text for each entry of titleScreenOptions, or the two column strings (names and
	 * scores) on the score and standings screens.
	 */
	public static String[] screenDetails;
	public static String[] resultLines;
	public static Image[] screenSprite = null;
	public static Image[] menuIcons = null;
	public static Image[] imgMenuIcons = null;
	public static Image fontTitle;
	public static Image[] imgFont = null;
	public static Image[] screenButtons = null;
	public static Image[] imgHUD = null;
	public static Image[] screenIcons = null;
	public static Image imgMenuBG;
	public static Image[] screenSelectors = null;
	public static Image[] imgCupIcons = null;
	public static Image[] menuSprites = null;
	public static Image[] menuCrowns = null;
	public static Image[] imgAchievements = null;
	public static Image[] bmxMedals = null;
	public static Image[] highlightFont = null;
	public static Image[] extraSprites = null;
	public static boolean demoMode = false;
	/**
	 * Time stamp of the last demo countdown step; updateDemoTimer subtracts the time since this
	 * value, and enterState and startDemoTimer move it to now so that earlier time is not charged.
	 */
	public long lastDemoSave;
	/**
	 * Set by updateDemoTimer once demoTimeLeft has run out in demo mode, and cleared on each call
	 * outside demo mode.
	 */
	public static boolean demoExpired;
	/**
	 * Demo time still available, in milliseconds; loaded from and saved to the X_Games_Demo
	 * record.
	 */
	public static long demoTimeLeft;
	/**
	 * Only set to true, by startDemoTimer; until then updateDemoTimer returns early in demo mode.
	 */
	public boolean demoTimerRunning;
	public static boolean tutorialsEnabled = true;
	public static boolean resetDone = false;
	public static boolean resetConfirm = false;
	/**
	 * Index of the music entry in the options list built by setOptionsMenu, or -1 when sound is
	 * unsupported; handleSettings matches optionCursor against this and the next five indices.
	 */
	public static byte musicCursor = 0;
	public static byte vibrateCursor = 0;
	public static byte layoutCursor = 0;
	public static byte controlsCursor = 0;
	public static byte tutorialsCursor = 0;
	public static byte resetCursor = 0;
	/**
	 * Key codes for the four directions under the chosen layout, set by applyControlLayout.
	 */
	public static int upKey;
	public static int downKey;
	public static int leftKey;
	public static int rightKey;
	/**
	 * 0 or 1; shown in the options list as the letter A or B (65 plus this value) and saved with
	 * the profile.
	 */
	public static byte controlLayout = 0;
	/**
	 * Open sub-screens of the settings screen; while either flag is set, handleSettings gives
	 * every key to that sub-screen only.
	 */
	public static boolean layoutMenuOpen = false;
	public static boolean controlsMenuOpen = false;
	/**
	 * Flag flipped from the controls entry and saved with the profile.
	 */
	public static boolean controlsFlag = false;
	public static byte mainMenuCursor = 0;
	public static byte gameTypeCursor = 0;
	public static byte eventCursor = 0;
	public static byte xModeCursor = 0;
	public static byte pauseCursor = 0;
	/**
	 * Cursor in the options list, compared against musicCursor and the other entry indices.
	 */
	public static byte optionCursor;
	/**
	 * Shared by several screens: the sport index of the trick list (0 or 1) and the help file
	 * index in handleHelp; the goal and magazine menus reset it to 0.
	 */
	public static byte trickCursor = 0;
	/**
	 * Index of the centred magazine in the sliding magazine view.
	 */
	public static byte magazineIndex = 0;
	/**
	 * Highlight position inside the visible window for scrollPage modes other than 0, from 0 to
	 * pageSize - 1.
	 */
	public static byte pageStepValue = 0;
	/**
	 * Index of the first visible line of a scrolling list or text.
	 */
	public static byte pageCount = 0;
	/**
	 * Number of lines visible at once; scrolling down stops when pageCount reaches lineCount -
	 * pageSize.
	 */
	public static byte pageSize = 2;
	/**
	 * Cursor value from before the current key was handled, used to detect a change and reload
	 * only then.
	 */
	public static byte previousSelection = 0;
	/**
	 * Sport index, 0 or 1, used to pick trick lists, tutorials, medals, score columns and session
	 * counters.
	 */
	public static byte activeTab = 0;
	/**
	 * Text and return state for the message screen opened by showMessageScreen.
	 */
	public static String messageText = "";
	public static int messageReturnState = 0;
	public static boolean demoExitShown;
	public static byte loadStep;
	public static String statusText;
	/**
	 * High score names and values indexed [sport][rank], five ranks per sport, for the score
	 * record now loaded; the score loaders allocate them before readScores fills them.
	 */
	public String[][] highScoreNames;
	public int[][] highScoreValues;
	/**
	 * Slot of the score record store to read or write; the record id is one higher.
	 */
	public static byte scoreSlot = 0;
	public static boolean scoreSaved;
	public static boolean victory;
	public static boolean medalsShown;
	public static boolean medalsPending;
	public static boolean rankShown;
	/**
	 * Optional per-kind point totals; addPoints adds to them only when the array exists.
	 */
	public static short[] pointTotals;
	public static boolean profileDeleted = false;
	public static byte profileCursor = 0;
	public static byte activeProfile = 0;
	/**
	 * Name being typed on the multi-tap keypad, at most maxNameLength characters.
	 */
	public static String nameInput = "";
	public static int maxNameLength = 0;
	public static String[] playerNames;
	public static String[] keypadLetters;
	/**
	 * Time after which the pending keypad letter is committed if no other key has come in.
	 */
	private long keyCommitTime;
	private boolean keyCommitted = true;
	/**
	 * Keypad entry index of the pending letter, or -1 when no letter is pending.
	 */
	public static int lastKeyIndex = -1;
	/**
	 * Position of the pending letter within keypadLetters[lastKeyIndex].
	 */
	public static int letterIndex;
	private int[] keypadCodes = null;
	/**
	 * Positions of the X-mode menu entries chosen by setXModeMenu; bonusEntry is -1 while that
	 * entry is hidden.
	 */
	public static byte shopEntry;
	public static byte featsEntry;
	public static byte magazinesEntry;
	public static byte bonusEntry;
	public static byte backEntry;
	/**
	 * Unlock flags, one byte per item, where 1 means unlocked; allocateProgress and resetProgress
	 * create them with sizes 6, 12, 10, 12 and 10. Only the magazine and feat flags are written to
	 * the settings record.
	 */
	public static byte[] magazineFlags;
	public static byte[] featFlags;
	public static byte[] goalFlags;
	public static byte[] bmxTrickFlags;
	public static byte[] sbaTrickFlags;
	/**
	 * Alias of the flag array that the current list shows; it is the same array, so later flag
	 * changes appear without copying.
	 */
	public static byte[] displayedFlags;
	public static int[] magazineThresholds;
	public static byte scoresCursor;
	public static boolean quickGame = false;
	/**
	 * Line count of each of the three notice texts, kept in step with noticeTexts by addNotice.
	 */
	public static byte[] noticeLineCounts;
	/**
	 * Map sub-screens: the event info panel and the start confirmation, both handled before map
	 * navigation.
	 */
	public static boolean eventInfoShown;
	public static boolean eventConfirmShown;
	public static String eventDescription;
	public static String medalRequirement = "";
	private long lastMedalSwitch;
	private byte medalIndex;
	public static byte mapCursor = 0;
	public static String[] confirmOptions;
	public static String[] eventNames;
	public static String[] noticeTexts;
	/**
	 * Rows of event data built by buildEventTable; row 0 is the hub entry with sport 2, and rows 1
	 * to 10 are the five events of both sports.
	 */
	public static short[][] raceTable;
	/**
	 * Map viewport offset in pixels, moved 6 at a time by scrollMap toward the map target.
	 */
	public static short mapScrollX;
	public static short mapScrollY;
	private static short mapTargetX;
	private static short mapTargetY;
	/**
	 * Scroll direction per axis, 1 or -1, chosen when the map cursor moves; leaving the map sets
	 * it to 0, which stops scrolling.
	 */
	private static byte mapDirX;
	private static byte mapDirY;
	/**
	 * Points earned by the profile, spent in the shop and capped at 99999 by addRunScore.
	 */
	public static int heatPoints = 0;
	public static byte[] bonusLevels;
	/**
	 * Session counters per sport; countSession wraps them to 0 above 2000 and awards a feat at 25.
	 */
	public static short[] sessionCounts;
	/**
	 * Medal state per [sport][event]: 0 is locked, -1 is open without a medal, and 1, 2 or 3 is
	 * the medal earned, where 3 pays 300 points in awardMedal.
	 */
	public static byte[][] eventMedals;
	/**
	 * raceTable row of the event being played, set by prepareEvent and read by finishEvent.
	 */
	public static byte selectedEvent;
	/**
	 * Tutorial line shown by enterState state 3, chosen by showTutorial.
	 */
	public static byte tutorialIndex = -1;
	/**
	 * Seen flags for eight and five tutorials of the two sports and for six tips; once all
	 * nineteen are set, tutorials are switched off.
	 */
	public static byte[] bmxTutorialSeen = new byte[8];
	public static byte[] sbaTutorialSeen = new byte[5];
	public static byte[] tipSeen = new byte[6];
	public static byte shopCursor = 0;
	public boolean autoCycle = false;
	/**
	 * -1 after a right key and 1 after a left key; decides which way magazineIndex steps when the
	 * slide ends.
	 */
	public static byte cycleAdvance = 1;
	public static boolean cheatsEnabled = false;
	/**
	 * Position reached in cheatKeys; completing the sequence toggles cheatsEnabled.
	 */
	public int cheatIndex = 0;
	public int[] cheatKeys = {50, 52, 55, 52};
	/**
	 * Positions and colours of 100 particles, built by buildRandomValues for the result screen
	 * after a victory.
	 */
	public static int[] rainX;
	public static int[] rainY;
	public static int[][] rainColor;
	/**
	 * Column 1 of the selected raceTable row, used to pick the event name on the info panel.
	 */
	public static byte eventType = 0;
	/**
	 * Two lines of goal text built by buildGoalText: the tricks still needed, then the sport's
	 * extra count.
	 */
	public static String[] goalTexts;
	/**
	 * When false, setXModeMenu leaves out the bonus entry.
	 */
	public boolean bonusEntryEnabled = true;
	/**
	 * Set once the shop cursor has moved; tips show only after that.
	 */
	public boolean shopCursorMoved = false;
	/**
	 * Key code that the current tutorial step waits for; 0 means no key is awaited.
	 */
	public static int tutorialWaitKey = 0;
	/**
	 * Set when another key was pressed while a tutorial key was awaited.
	 */
	public static boolean tutorialKeyMissed = false;
	/**
	 * True while the exit question is shown over the splash, sound prompt or profile screens.
	 */
	public static boolean exitPromptOpen = false;
	/**
	 * Number, counted from 1, of the last goal completed.
	 */
	public static byte lastGoal = 0;

	/**
	 * playerNames gets four slots, one per slot of the settings store, before readProfiles fills
	 * it; the demo time is read right away, so the host's midlet must already exist.
	 */
	public GameSession(BikeTrickGame host) {
		this.host = host;
		playerNames = new String[4];
		loadDemoTime();
	}

	/**
	 * Loads the game font through the host, the header font images, then the highlight font
	 * recoloured with the exit palette.
	 */
	private final void loadFonts() {
		host.loadGameFont(false);
		imgFont = host.loadImages("/font/headerfont.cpf");
		loadFont("/font/mainfont.cpf", "exitfont.pal");
	}

	/**
	 * highlightFont is sized from GameModel.fonts. The block count must not exceed that
	 * length, and the byte counter limits it to 127.
	 */
	public final void loadFont(String cpf, String palette) {
		// load cpf images
		byte[][] aByte = host.loadByteBlocks(cpf);

		// load palette
		byte[][] aPal = host.loadPalette("/font/" + palette);

		highlightFont = new Image[GameModel.fonts.length];

		for (byte i = (byte) (aByte.length - 1); i >= 0; i--) {
			// assign palette to the new images
			highlightFont[i] = host.createPalettedImage(aByte[i], aPal);
		}
	}

	/**
	 * Writes data as record slot + 1 of store id, creating the store if needed. When the store
	 * holds no records, it adds slotCount copies of data instead and ignores slot, so every id
	 * from 1 to slotCount exists before any setRecord. Example: the first settings save for
	 * profile 2 fills all four slots with profile 2's data, so the other profiles start from the
	 * same values. Record store errors are printed and dropped.
	 */
	private static void writeRecord(String id, byte[] data, int slot, int slotCount) {
		try {
			RecordStore store;
			store = RecordStore.openRecordStore(id, true);

			try {
				if (store.getNumRecords() <= 0) {
					for (byte filler = 0; filler < slotCount; filler++)
						store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(slot + 1, data, 0, data.length);
				}
			} finally {
				// Closing in finally matches the open even when adding or setting a record throws.
				store.closeRecordStore();
			}
		} catch (RecordStoreException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns a stream over a copy of record slot + 1, or null when the store has no records yet;
	 * callers take null as the cue to write defaults. Because the store is opened with create set,
	 * a missing store is made empty instead of failing.
	 */
	private static DataInputStream readRecord(String id, int slot) {
		DataInputStream input = null;

		try {
			RecordStore store;
			store = RecordStore.openRecordStore(id, true);

			if (store.getNumRecords() > 0) {
				input = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot + 1)));
			}

			store.closeRecordStore();
		} catch (RecordStoreException exception) {
			exception.printStackTrace();
		}

		return input;
	}

	/**
	 * Reads the saved remaining demo time. On first run it takes the Demo-Time application
	 * property as minutes, so 5 becomes 300000 ms, and saves it at once so later launches continue
	 * the countdown instead of restarting it. Without that property the value is left as it was.
	 */
	private void loadDemoTime() {
		DataInputStream input = readRecord("X_Games_Demo", 0);

		if (input != null) {
			try {
				demoTimeLeft = input.readLong();
				input.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		} else {
			if (host.midlet.getAppProperty("Demo-Time") != null)
				demoTimeLeft = Integer.parseInt(host.midlet.getAppProperty("Demo-Time")) * 60000;

			saveDemoTime();
		}
	}

	/**
	 * Stores demoTimeLeft as an 8-byte long in the single slot of X_Games_Demo.
	 */
	private void saveDemoTime() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);
			output.writeLong(demoTimeLeft);
			writeRecord("X_Games_Demo", byteStream.toByteArray(), 0, 1);
			byteStream.close();
			output.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The field order and counts here must match readSettingsRecord exactly: 3 booleans and 1
	 * byte, 6 magazine, 12 feat and 3 bonus bytes, 2 shorts, 2x5 medal bytes, an int for
	 * heatPoints, then 8, 5 and 6 tutorial bytes. That is 62 bytes in total. The store holds 4
	 * slots, one per playerNames entry.
	 */
	private void writeSettingsRecord(int slot) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);
			output.writeBoolean(GameModel.effectsEnabled);
			output.writeBoolean(tutorialsEnabled);
			output.writeByte(controlLayout);
			output.writeBoolean(controlsFlag);

			byte counter;

			for (counter = 0; counter < 6; counter++)
				output.writeByte(magazineFlags[counter]);

			for (counter = 0; counter < 12; counter++)
				output.writeByte(featFlags[counter]);

			for (counter = 0; counter < 3; counter++)
				output.writeByte(bonusLevels[counter]);

			for (counter = 0; counter < 2; counter++)
				output.writeShort(sessionCounts[counter]);

			for (counter = 0; counter < 2; counter++) {
				for (byte loop = 0; loop < 5; loop++)
					output.writeByte(eventMedals[counter][loop]);
			}

			output.writeInt(heatPoints);

			for (counter = 0; counter < 8; counter++)
				output.writeByte(bmxTutorialSeen[counter]);

			for (counter = 0; counter < 5; counter++)
				output.writeByte(sbaTutorialSeen[counter]);

			for (counter = 0; counter < 6; counter++)
				output.writeByte(tipSeen[counter]);

			writeRecord("X_Games_Settings", byteStream.toByteArray(), slot, 4);
			byteStream.close();
			output.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Loads the active profile's slot in the exact order writeSettingsRecord writes it. The flag
	 * arrays are filled in place, so allocateProgress or resetProgress must have created them.
	 * When the store is still empty, the current values are written instead, and through
	 * writeRecord that seeds all four profile slots.
	 */
	private void readSettingsRecord() {
		DataInputStream input = readRecord("X_Games_Settings", activeProfile);

		if (input != null) {
			try {
				byte counter;

				GameModel.effectsEnabled = input.readBoolean();
				tutorialsEnabled = input.readBoolean();
				controlLayout = input.readByte();
				controlsFlag = input.readBoolean();

				for (counter = 0; counter < 6; counter++)
					magazineFlags[counter] = input.readByte();

				for (counter = 0; counter < 12; counter++)
					featFlags[counter] = input.readByte();

				for (counter = 0; counter < 3; counter++)
					bonusLevels[counter] = input.readByte();

				for (counter = 0; counter < 2; counter++)
					sessionCounts[counter] = input.readShort();

				for (counter = 0; counter < 2; counter++) {
					for (byte loop = 0; loop < 5; loop++)
						eventMedals[counter][loop] = input.readByte();
				}

				heatPoints = input.readInt();

				for (counter = 0; counter < 8; counter++)
					bmxTutorialSeen[counter] = input.readByte();

				for (counter = 0; counter < 5; counter++)
					sbaTutorialSeen[counter] = input.readByte();

				for (counter = 0; counter < 6; counter++)
					tipSeen[counter] = input.readByte();

				input.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		} else {
			writeSettingsRecord(activeProfile);
		}
	}

	// numeric high scores
	private final void readScores(int slotCount, String scoreKey) {
		// Reads slot scoreSlot, which holds both sports' five (name, score) pairs. When the store
		// is empty it fills and writes the defaults, with slotCount telling writeRecord how many
		// slots to create: 3 for quick games, 5 for map events. highScoreNames and highScoreValues
		// must already be [2][5].
		DataInputStream input = readRecord(scoreKey, scoreSlot);

		if (input != null) {
			screenDetails = new String[2];

			try {
				for (byte counter = 0; counter < 2; counter++) {
					for (byte loop = 0; loop < 5; loop++) {
						highScoreNames[counter][loop] = input.readUTF();
						highScoreValues[counter][loop] = input.readInt();
					}
				}

				writeNormalScoreText();
				input.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		} else {
			setDefaultScores();
			writeScores(scoreSlot, slotCount, scoreKey);
		}
	}

	/**
	 * Builds two column strings for the sport in gameTypeCursor: a heading followed by five names,
	 * and a heading followed by five scores, one line each.
	 */
	private final void writeNormalScoreText() {
		screenDetails[0] = GameModel.textStrings[49];
		screenDetails[1] = GameModel.textStrings[50];

		for (byte counter = 0; counter < 5; counter++) {
			screenDetails[0] = screenDetails[0] + " \n" + highScoreNames[gameTypeCursor][counter];
			screenDetails[1] = screenDetails[1] + " \n" + Integer.toString(highScoreValues[gameTypeCursor][counter]);
		}
	}

	/**
	 * Fills both sports with five entries of the default name (text 51) and score 500, then
	 * refreshes the column text.
	 */
	private final void setDefaultScores() {
		screenDetails = new String[2];

		for (byte counter = 1; counter >= 0; counter--) {
			for (byte loop = 4; loop >= 0; loop--) {
				highScoreNames[counter][loop] = GameModel.textStrings[51];
				highScoreValues[counter][loop] = 500;
			}
		}

		writeNormalScoreText();
	}

	/**
	 * Serialises the score tables in the same name-then-int order that readScores expects.
	 */
	private final void writeScores(int slot, int slotCount, String scoreKey) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);

			for (byte counter = 0; counter < 2; counter++) {
				for (byte loop = 0; loop < 5; loop++) {
					output.writeUTF(highScoreNames[counter][loop]);
					output.writeInt(highScoreValues[counter][loop]);
				}
			}

			writeRecord(scoreKey, byteStream.toByteArray(), slot, slotCount);
			byteStream.close();
			output.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Writes all player names, in array order, into the single slot of X_Games_Profiles;
	 * readProfiles reads them back in that order, so the array length has to match between the
	 * two.
	 */
	private final void writeProfiles() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);

			for (byte counter = 0; counter < playerNames.length; counter++)
				output.writeUTF(playerNames[counter]);

			writeRecord("X_Games_Profiles", byteStream.toByteArray(), 0, 1);
			byteStream.close();
			output.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * When the store is missing, the default names are created and written so that the next read
	 * finds them.
	 */
	private final void readProfiles() {
		DataInputStream input = readRecord("X_Games_Profiles", 0);

		if (input != null) {
			try {
				for (byte counter = 0; counter < playerNames.length; counter++)
					playerNames[counter] = input.readUTF();

				input.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		} else {
			initProfileNames();
			writeProfiles();
		}
	}

	/**
	 * Each call in demo mode charges the wall-clock time since lastDemoSave. The time is saved
	 * when the remainder modulo 30000 lies in 1..200, about once per 30 seconds if calls come more
	 * often than every 200 ms; for example, 90150 ms left has remainder 150 and is saved. In demo
	 * mode demoExpired becomes true only after the time has run out; outside demo mode it is set
	 * to false.
	 */
	public final void updateDemoTimer() {
		boolean expired;

		if (demoMode) {
			if (!demoTimerRunning)
				return;

			if (demoTimeLeft > 0L) {
				demoTimeLeft -= System.currentTimeMillis() - lastDemoSave;
				lastDemoSave = System.currentTimeMillis();

				// save the remaining time about every 30 seconds
				if (demoTimeLeft % 30000L > 0L && demoTimeLeft % 30000L <= 200L)
					saveDemoTime();

				// While time remains, demoExpired is left unchanged.
				return;
			}

			expired = true;
		} else {
			expired = false;
		}

		demoExpired = expired;
	}

	/**
	 * Starting from now keeps time spent before the event from being charged.
	 */
	private void startDemoTimer() {
		demoTimerRunning = true;
		lastDemoSave = System.currentTimeMillis();
	}

	/**
	 * Stops sound, saves the active profile's settings and the demo time, and only then releases
	 * images and ends the MIDlet, so the saves run while all data is still in memory.
	 */
	public final void exitGame() {
		if (GameModel.soundEnabled)
			GameModel.stopSound();

		writeSettingsRecord(activeProfile);
		saveDemoTime();
		GameModel.running = false;
		releaseAll();
		host.midlet.notifyDestroyed();
	}

	/**
	 * Demo mode is on only when the Demo-Mode property equals ON; without the property, demoMode
	 * keeps its value.
	 */
	private void readDemoMode() {
		if (host.midlet.getAppProperty("Demo-Mode") != null)
			demoMode = host.midlet.getAppProperty("Demo-Mode").equals("ON");
	}

	/**
	 * Reads the global data file through the host; its first map row supplies the maximum name
	 * length and GameScreen.mapHeight, each cut to a byte.
	 */
	private void loadGlobals() {
		host.readTileMap("/global.gdt");
		maxNameLength = (byte) GameModel.mapList[0][0];
		GameScreen.mapHeight = (byte) GameModel.mapList[0][1];
	}

	private void loadSoftkeys() {
		screenButtons = host.loadImages("/softkeys.cpf");
	}

	private static void clearSoftkeys() {
		screenButtons = null;
	}

	public final void loadStars() {
		screenIcons = host.loadImages("/stars.cpf");
	}

	private static void clearStars() {
		screenIcons = null;
	}

	/**
	 * Releases loaded images first, then loads the softkeys, the UI strip, the background and the
	 * selector images. GameScreen.panelWidth becomes half the width of UI image 3, and enterState
	 * state 9 reads imgHUD[3] as well. A missing background image is printed and leaves imgMenuBG
	 * null.
	 */
	public final void loadUi() {
		releaseImages();
		loadSoftkeys();
		imgHUD = host.loadImages("/UI.cpf");

		try {
			imgMenuBG = Image.createImage("/bg.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		imgHUD[6].getWidth();
		GameScreen.panelWidth = (imgHUD[3].getWidth() >> 1);
		screenSelectors = host.loadImages("/selector.cpf");
	}

	private static void clearUi() {
		imgHUD = null;
		imgMenuBG = null;
	}

	/**
	 * Drops the list data of the previous screen; enterState calls it on every state change.
	 */
	public static void clearMenuData() {
		titleScreenOptions = null;
		optionsTitle = null;
		screenDetails = null;
		resultLines = null;
		displayedFlags = null;
		magazineThresholds = null;
		confirmOptions = null;
		eventNames = null;
	}

	/**
	 * Six entries whose positions are the cases of handleMainMenu; clearMissionData first drops
	 * the map data and the map image.
	 */
	public final void setMainMenu() {
		clearMissionData();
		titleScreenOptions = new String[6];
		titleScreenOptions[0] = GameModel.textStrings[4];
		titleScreenOptions[1] = GameModel.textStrings[5];
		titleScreenOptions[2] = GameModel.textStrings[6];
		titleScreenOptions[3] = GameModel.textStrings[7];
		titleScreenOptions[4] = GameModel.textStrings[8];
		titleScreenOptions[5] = GameModel.textStrings[9];
	}

	/**
	 * Two sport entries that match cases 0 and 1 of handleSportSelect.
	 */
	public static void setSportMenu() {
		titleScreenOptions = new String[2];
		titleScreenOptions[0] = GameModel.textStrings[11];
		titleScreenOptions[1] = GameModel.textStrings[12];
	}

	/**
	 * The entry indices are stored so handleXModeMenu can match them. bonusEntry is -1 when
	 * hidden so it never matches, and back is always the last entry.
	 */
	public final void setXModeMenu() {
		clearMissionData();
		int count = 5;

		// Without the bonus entry the menu has four entries, and back moves to index 3.
		if (!bonusEntryEnabled)
			count--;

		titleScreenOptions = new String[count];
		shopEntry = 0;
		titleScreenOptions[0] = GameModel.textStrings[24];
		featsEntry = 1;
		titleScreenOptions[1] = GameModel.textStrings[25];
		magazinesEntry = 2;
		int lastIndex = 3;
		titleScreenOptions[2] = GameModel.textStrings[26];

		if (bonusEntryEnabled) {
			bonusEntry = 3;
			lastIndex = 4;
			titleScreenOptions[3] = GameModel.textStrings[28];
		} else {
			bonusEntry = -1;
		}

		backEntry = (byte) lastIndex;
		titleScreenOptions[lastIndex] = GameModel.textStrings[29];
	}

	/**
	 * Three event entries; prepareEvent maps eventCursor 0, 1 and 2 to game modes.
	 */
	public static void setEventMenu() {
		titleScreenOptions = new String[3];
		titleScreenOptions[0] = GameModel.textStrings[14];
		titleScreenOptions[1] = GameModel.textStrings[15];
		titleScreenOptions[2] = GameModel.textStrings[16];
	}

	/**
	 * Seven entries that handlePause matches by position; entry 3 is blank in a quick game, and
	 * handlePause skips over it. At stage 15, sound is stopped while the menu is up.
	 */
	private void setPauseMenu() {
		titleScreenOptions = new String[7];
		titleScreenOptions[0] = GameModel.textStrings[42];
		titleScreenOptions[1] = GameModel.textStrings[7];
		titleScreenOptions[2] = GameModel.textStrings[25];
		titleScreenOptions[3] = !quickGame ? GameModel.textStrings[27] : "";
		titleScreenOptions[4] = GameModel.textStrings[6];
		titleScreenOptions[5] = GameModel.textStrings[82];
		titleScreenOptions[6] = GameModel.textStrings[143];

		if (GameModel.stage == 15 && GameModel.soundEnabled)
			GameModel.stopSound();
	}

	public final void setMusicTracks() {
		GameModel.soundPath = new String[] { "/0.mid", "/1.mid", "/2.mid", "/3.mid" };
	}

	/**
	 * Eight help files, in the same order as the headings that setHelpMenu puts in screenDetails.
	 */
	private static void setHelpFiles() {
		optionsFiles = new String[8];
		optionsFiles[0] = "/controls.txt";
		optionsFiles[1] = "/bmxcontrols.txt";
		optionsFiles[2] = "/sbacontrols.txt";
		optionsFiles[3] = "/xmode.txt";
		optionsFiles[4] = "/quickgame.txt";
		optionsFiles[5] = "/profiles.txt";
		optionsFiles[6] = "/scoring.txt";
		optionsFiles[7] = "/goals.txt";
	}

	/**
	 * True for the left soft key, fire or key code 53; the result is also stored in
	 * GameScreen.selectHeld, so every call refreshes that flag.
	 */
	public static boolean isSelectPressed() {
		return GameScreen.selectHeld = GameModel.pressedKey == GameView.softKeyLeft
				|| GameModel.pressedKey == GameView.keyFire
				|| GameModel.pressedKey == 53;
	}

	/**
	 * True for the right soft key or codes -8 and -11; the result is also stored in
	 * GameScreen.backHeld.
	 */
	public static boolean isBackPressed() {
		return GameScreen.backHeld = GameModel.pressedKey == GameView.softKeyRight
				|| GameModel.pressedKey == -8
				|| GameModel.pressedKey == -11;
	}

	public final void showIntMessage(int value) {
		showMessage(Integer.toString(value));
	}

	/**
	 * Shows speech text with a timer of 35.
	 */
	public static void showMessage(String text) {
		GameScreen.speechText = text;
		GameScreen.speechTimer = 35;
	}

	public static void showMessageDefault(String text) {
		showMessageAt(text, (byte) 0);
	}

	/**
	 * Shows a message at a horizontal offset with a timer of 35 and zeroes the speech timer, so
	 * the message replaces any speech text.
	 */
	public static final void showMessageAt(String text, byte offset) {
		GameScreen.message = text;
		GameScreen.messageOffsetX = offset;
		GameScreen.messageTimer = 35;
		GameScreen.speechTimer = 0;
	}

	private static void showNotice(String text) {
		GameScreen.noticeText = text;
		GameScreen.noticeTimer = 35;
	}

	/**
	 * Returns false without vibrating when vibration is unsupported, when effects are off, or when
	 * the platform call throws; otherwise returns what Display.vibrate reports.
	 */
	public final boolean vibrate(int duration) {
		if (!GameModel.vibrateSupported)
			return false;
		if (!GameModel.effectsEnabled)
			return false;

		try {
			return Display.getDisplay(host.midlet).vibrate(duration);
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Loads feat names and descriptions; displayedFlags shares featFlags, so the list shows the
	 * current unlocks.
	 */
	public final void loadFeats() {
		titleScreenOptions = host.readLines("/feats_names.txt");
		screenDetails = host.readLines("/feats_desc.txt");
		displayedFlags = featFlags;
	}

	/**
	 * Three upgrade entries, plus the upgrade sprites and HUD icons drawn beside them.
	 */
	public final void setUpgradeMenu() {
		titleScreenOptions = new String[3];
		titleScreenOptions[0] = GameModel.textStrings[36];
		titleScreenOptions[1] = GameModel.textStrings[79];
		titleScreenOptions[2] = GameModel.textStrings[37];
		menuSprites = host.loadNamedImages("upgrade");
		imgMenuIcons = host.loadImages("/HUD.cpf");
	}

	/**
	 * trickCursor 0 picks the first trick list and its flags, 1 the second. At screen 15 the names
	 * already in BikeTrickGame.trickNames are reused; elsewhere the list is read and the trick set
	 * loaded. Any other cursor keeps the current titleScreenOptions.
	 */
	public final void setTrickMenu() {
		optionsFiles = new String[] {
				GameModel.textStrings[11],
				GameModel.textStrings[12] };

		switch (trickCursor) {
		case 0:
			pageStepValue = 0;
			pageCount = 0;
			titleScreenOptions = GameModel.screenId == 15 ? BikeTrickGame.trickNames : host.readLines("/bmxtricks.txt");
			displayedFlags = bmxTrickFlags;
			if (GameModel.screenId != 15)
				host.loadTrickSet("bmxtricks");
			break;

		case 1:
			pageStepValue = 0;
			pageCount = 0;
			titleScreenOptions = GameModel.screenId == 15 ? BikeTrickGame.trickNames : host.readLines("/sbatricks.txt");
			displayedFlags = sbaTrickFlags;
			if (GameModel.screenId != 15)
				host.loadTrickSet("sbatricks");
			break;

		default:
			break;
		}

		// Each detail row gets a space for each non-zero trickTable cell, plus an extra space when
		// the next cell is also non-zero. Example: cells {3, 5, 0, 0} give three spaces, two for
		// the first cell and one for the second. Rows past 1 that isSpecialTrick reports also
		// start with text 104.
		screenDetails = new String[titleScreenOptions.length];

		for (byte trickRow = 0; trickRow < screenDetails.length; trickRow++) {
			screenDetails[trickRow] = "";

			if (trickRow > 1 && BikeTrickGame.isSpecialTrick(trickRow))
				screenDetails[trickRow] = screenDetails[trickRow] + GameModel.textStrings[104];

			for (byte trickIndex = 0; trickIndex < 4; trickIndex++) {
				if (BikeTrickGame.trickTable[trickRow][trickIndex] != 0) {
					screenDetails[trickRow] = screenDetails[trickRow] + " ";

					if (trickIndex < 3 && BikeTrickGame.trickTable[trickRow][trickIndex + 1] != 0)
						screenDetails[trickRow] = screenDetails[trickRow] + " ";
				}
			}
		}
	}

	/**
	 * Goal names, descriptions and two sport labels; trickCursor restarts at 0.
	 */
	public final void setGoalMenu() {
		trickCursor = 0;
		titleScreenOptions = host.readLines("/goals_names.txt");
		screenDetails = host.readLines("/goals_desc.txt");
		confirmOptions = new String[] { GameModel.textStrings[11], GameModel.textStrings[12] };
	}

	/**
	 * Labels each magazine with its unlock threshold, for example 3000 followed by text 62; the
	 * thresholds match those in checkMagazines and are dropped again after use.
	 */
	public final void setMagazineMenu() {
		trickCursor = 0;
		magazineThresholds = new int[] { 3000, 6000, 9000, 12000, 15000, 18000 };
		titleScreenOptions = new String[magazineThresholds.length];

		for (byte index = (byte) (titleScreenOptions.length - 1); index >= 0; index--) {
			titleScreenOptions[index] = magazineThresholds[index] + " " + GameModel.textStrings[62];
		}

		displayedFlags = magazineFlags;
		magazineThresholds = null;
	}

	/**
	 * cellWidth, taken from the first magazine image, is the distance handleMagazines slides
	 * before changing magazineIndex.
	 */
	public final void loadMagazines() {
		menuIcons = host.loadImages("/magazines.cpf");
		GameScreen.cellWidth = menuIcons[0].getWidth();
	}

	/**
	 * Starts from six entries and removes one when sound is unsupported, one when vibration is
	 * unsupported, one for reset at stage 15, and one more for layout at stage 15 with activeTab
	 * 1. Each cursor records where its entry landed, or -1. Example: sound yes, vibration no,
	 * stage 15 and tab 0 give four entries: music 0, layout 1, controls 2 and tutorials 3, with
	 * vibrateCursor -1.
	 */
	public final void setOptionsMenu() {
		int entryCount = 6;

		if (!GameModel.soundSupported)
			entryCount--;

		if (!GameModel.vibrateSupported)
			entryCount--;

		if (GameModel.stage == 15) {
			entryCount--;

			if (activeTab == 1) {
				entryCount--;
			}
		}

		byte counter = 0;
		titleScreenOptions = new String[entryCount];

		if (GameModel.soundSupported) {
			musicCursor = 0;
			counter = 1;
			titleScreenOptions[0] = GameModel.textStrings[43] + ": " +
				(GameModel.soundEnabled ? GameModel.textStrings[45] : GameModel.textStrings[46]);
		} else {
			musicCursor = -1;
		}

		if (GameModel.vibrateSupported) {
			vibrateCursor = counter;
			titleScreenOptions[counter++] = GameModel.textStrings[47] + ": " +
			(GameModel.effectsEnabled ? GameModel.textStrings[45] : GameModel.textStrings[46]);
		} else {
			vibrateCursor = -1;
		}

		// The layout entry is left out only at stage 15 with activeTab 1.
		if (GameModel.stage == 15 && activeTab != 1 || GameModel.stage != 15) {
			layoutCursor = counter;
			char layout = (char) (65 + controlLayout);
			titleScreenOptions[counter++] = GameModel.textStrings[20] + ": " + layout;
		} else {
			layoutCursor = -1;
		}

		controlsCursor = counter;
		titleScreenOptions[counter++] = GameModel.textStrings[13] + ":";
		tutorialsCursor = counter;
		titleScreenOptions[counter++] = GameModel.textStrings[44] + ": " + (tutorialsEnabled ? GameModel.textStrings[45] : GameModel.textStrings[46]);

		if (GameModel.stage != 15) {
			resetCursor = counter;
			titleScreenOptions[counter] = GameModel.textStrings[22];
		}
	}

	/**
	 * Wraps the file's text into lines at menuWidth and scrolls back to the top.
	 */
	private void loadHelpText(String filePath) {
		String text = host.readTextFile(filePath);
		titleScreenOptions = GameScreen.buildOptionList(text, GameScreen.menuWidth);
		pageCount = 0;
	}

	/**
	 * Mode 0 moves the window by one line. Other modes move a highlight (pageStepValue) inside the
	 * window and jump the window by pageSize when the highlight passes an edge, clamping the jump
	 * at the end. Example: pageSize 2, lineCount 7, pageCount 4, highlight 1: down shifts by only
	 * 1 to pageCount 5, the last window, and the highlight becomes 1. Up from pageCount 5 with
	 * highlight 0 moves the window to 3 with highlight 1. Back returns to prevState, or opens the
	 * pause menu at stage 15.
	 */
	public final void scrollPage(byte lineCount, byte mode) {
		if (GameModel.pressedKey != 50 && GameModel.pressedKey != GameView.keyUp) {
			if (GameModel.pressedKey != 56 && GameModel.pressedKey != GameView.keyDown) {
				if (isBackPressed()) {
					if (GameModel.stage != 15) {
						host.switchState(GameModel.prevState);
						return;
					}

					enterState(2);
				}
			} else if (mode == 0) {
				if (pageCount < lineCount - pageSize) {
					pageCount++;
				}
			} else if (pageCount < lineCount - pageSize) {
				// Post-increment: the jump happens on the press that would move the highlight past
				// the last visible row.
				if (pageStepValue++ == pageSize - 1) {
					byte shift = pageSize;

					if (pageCount + shift > lineCount - pageSize) {
						shift = (byte) (lineCount - pageSize - pageCount);
					}

					pageCount += shift;
					pageStepValue = pageCount == lineCount - pageSize ? (byte) (pageSize - shift) : (byte) 0;
				}
			} else if (pageStepValue < pageSize - 1) {
				pageStepValue++;
			}
		} else if (mode == 0) {
			if (pageCount > 0) {
				pageCount--;
			}
		} else if (pageCount > 0) {
			// Post-decrement: the jump happens when the highlight is already on the first visible
			// row; it then lands on the bottom row of the new window.
			if (pageStepValue-- == 0) {
				byte shift = pageSize;

				if (pageCount - shift < 0) {
					shift = pageCount;
				}

				pageCount -= shift;
				pageStepValue = (byte) (shift - 1);
			}
		} else if (pageCount == 0 && pageStepValue > 0) {
			pageStepValue--;
		}
	}

	/**
	 * The tip for the item (3 + shopCursor) is shown only once the cursor settles after a move.
	 */
	public final void handleShop() {
		// The old cursor is kept so that a move can be told apart from a press made after the
		// cursor has settled.
		byte prevSelection = shopCursor;
		shopCursor = host.cycleIndex(titleScreenOptions, shopCursor, (byte) 0);

		if (prevSelection != shopCursor)
			shopCursorMoved = true;

		if (prevSelection == shopCursor && shopCursorMoved)
			showTip((byte) (3 + shopCursor), (byte) 22);

		// While a purchase waits for confirmation, select subtracts purchaseCost from heatPoints,
		// applies the item and saves the profile, and back cancels it.
		if (BikeTrickGame.purchasePending) {
			if (isSelectPressed()) {
				heatPoints -= BikeTrickGame.purchaseCost;
				BikeTrickGame.applyPurchase(BikeTrickGame.purchaseItem);
				BikeTrickGame.purchasePending = false;
				writeSettingsRecord(activeProfile);
				return;
			}

			if (isBackPressed()) {
				BikeTrickGame.purchasePending = false;
			}
		} else {
			// Otherwise select passes the item to host.selectShopItem, and back leaves for state
			// 21.
			if (isSelectPressed()) {
				host.selectShopItem(shopCursor);
				return;
			}

			if (isBackPressed())
				host.switchState(21);
		}
	}

	/**
	 * Checks its layers in a fixed order: the reset notice, the reset confirmation, the layout
	 * sub-screen, the controls sub-screen, then the options list. Each layer returns, so one key
	 * press reaches only the topmost open layer. In the list, select or a left or right key acts
	 * on the entry under the cursor, and back saves the profile's settings and leaves.
	 */
	public final void handleSettings() {
		if (resetDone) {
			if (isSelectPressed()) {
				resetDone = false;
				GameScreen.resetScreen();
				host.view.setStageTitle(GameModel.stage);
			}

			return;
		}

		if (resetConfirm) {
			if (isSelectPressed()) {
				// Resetting wipes and saves the profile's progress, then the list is rebuilt so
				// its labels show the default values.
				resetProgress();
				setOptionsMenu();
				resetDone = true;
				resetConfirm = false;
				GameScreen.resetScreen();
			} else if (isBackPressed()) {
				resetConfirm = false;
				GameScreen.resetScreen();
				host.view.setStageTitle(GameModel.stage);
			}

			return;
		}

		if (layoutMenuOpen) {
			if (GameModel.pressedKey == 52 || GameModel.pressedKey == GameView.keyLeft) {
				controlLayout = controlLayout == 0 ? (byte) 1 : (byte) 0;
				applyControlLayout();
			} else if (GameModel.pressedKey == 54 || GameModel.pressedKey == GameView.keyRight) {
				controlLayout = controlLayout == 0 ? (byte) 1 : (byte) 0;
			} else if (isSelectPressed()) {
				layoutMenuOpen = false;
				GameScreen.resetScreen();
				host.view.setStageTitle(GameModel.stage);
				char layout = (char) (65 + controlLayout);
				titleScreenOptions[layoutCursor] =
					GameModel.textStrings[20] + ": " + layout;
				applyControlLayout();
			} else if (GameModel.pressedKey == -8 || GameModel.pressedKey == -11) {
				layoutMenuOpen = false;
				GameScreen.resetScreen();
				host.view.setStageTitle(GameModel.stage);
			}

			return;
		}

		if (controlsMenuOpen) {
			if (GameModel.pressedKey == 52 || GameModel.pressedKey == GameView.keyLeft
					|| GameModel.pressedKey == GameView.keyRight || GameModel.pressedKey == 54) {
				controlsFlag = !controlsFlag;
			} else if (isSelectPressed() || GameModel.pressedKey == -8
					|| GameModel.pressedKey == -11) {
				controlsMenuOpen = false;
				GameScreen.resetScreen();
				host.view.setStageTitle(GameModel.stage);
			}

			return;
		}

		optionCursor = host.cycleIndex(titleScreenOptions, optionCursor, (byte) 0);

		if (isSelectPressed() || GameModel.pressedKey == 52 || GameModel.pressedKey == GameView.keyLeft
				|| GameModel.pressedKey == GameView.keyRight || GameModel.pressedKey == 54) {
			if (optionCursor == musicCursor) {
				GameModel.soundEnabled = !GameModel.soundEnabled;

				// Outside stage 15, music starts or stops right away; at stage 15 only the flag
				// changes here.
				if (GameModel.stage != 15) {
					if (GameModel.soundEnabled)
						host.playSound(-1, (byte) 0);
					else
						GameModel.stopSound();
				}

				titleScreenOptions[musicCursor] = GameModel.textStrings[43] + ": " +
				(GameModel.soundEnabled ? GameModel.textStrings[45] : GameModel.textStrings[46]);
			} else if (optionCursor == vibrateCursor) {
				// The assignment inside the test flips effectsEnabled only when vibration is
				// supported, and gives a 500 ms buzz when effects have just been turned on.
				if (GameModel.vibrateSupported && (GameModel.effectsEnabled = !GameModel.effectsEnabled)) {
					vibrate(500);
				}

				titleScreenOptions[vibrateCursor] = GameModel.textStrings[47] + ": " +
				 (GameModel.effectsEnabled ? GameModel.textStrings[45] : GameModel.textStrings[46]);
			} else if (optionCursor == layoutCursor) {
				// Select opens the layout sub-screen; left or right flips between A and B in
				// place.
				if (isSelectPressed()) {
					layoutMenuOpen = true;
					GameScreen.resetScreen();
					host.view.setStageTitle(GameModel.stage);
				} else {
					controlLayout = controlLayout == 0 ? (byte) 1 : (byte) 0;
					layoutMenuOpen = false;
					char layout = (char) (65 + controlLayout);
					titleScreenOptions[layoutCursor] = GameModel.textStrings[20] + ": " + layout;
					applyControlLayout();
				}
			} else if (optionCursor == controlsCursor) {
				if (isSelectPressed()) {
					controlsMenuOpen = true;
					GameScreen.resetScreen();
					host.view.setStageTitle(GameModel.stage);
				} else {
					controlsFlag = !controlsFlag;
					controlsMenuOpen = false;
				}
			} else if (optionCursor == tutorialsCursor) {
				tutorialsEnabled = !tutorialsEnabled;

				// Turning tutorials back on clears every seen flag and saves, so all tutorials and
				// tips show again.
				if (tutorialsEnabled)
					resetTutorials();

				titleScreenOptions[tutorialsCursor] = GameModel.textStrings[44] + ": " +
				 (tutorialsEnabled ? GameModel.textStrings[45] : GameModel.textStrings[46]);
			} else if (optionCursor == resetCursor && isSelectPressed()) {
				resetConfirm = true;
				GameScreen.resetScreen();
				host.view.setStageTitle(GameModel.stage);
			}
		} else if (isBackPressed()) {
			// Leaving saves the settings record, then switches to state 2 outside stage 15 or
			// opens the pause menu at stage 15.
			writeSettingsRecord(activeProfile);
			if (GameModel.stage != 15)
				host.switchState(2);
			else
				enterState(2);
		}
	}

	/**
	 * A left or right key starts a slide. cellStep grows by 20 per call until it reaches
	 * cellWidth, then magazineIndex moves on by one and wraps around. The right key (cycleAdvance -1)
	 * increases magazineIndex.
	 */
	public final void handleMagazines() {
		if (autoCycle) {
			if (GameScreen.cellStep >= GameScreen.cellWidth) {
				autoCycle = false;
				GameScreen.cellStep = 0;

				if (cycleAdvance == -1) {
					// The test uses the value from before the increment: with six magazines, index
					// 5 becomes 6 and is reset to 0.
					if (magazineIndex++ >= titleScreenOptions.length - 1) {
						magazineIndex = 0;
					}
				} else if (magazineIndex-- <= 0) {
					magazineIndex = (byte) (titleScreenOptions.length - 1);
				}
			} else {
				// Each call slides 20 pixels; with a cellWidth of 60, the index changes on the
				// fourth call after the key press.
				GameScreen.cellStep += 20;
			}
		} else {
			if (GameModel.pressedKey == 54 || GameModel.pressedKey == GameView.keyRight) {
				autoCycle = true;
				cycleAdvance = -1;
				GameScreen.cellStep = 0;
			} else if (GameModel.pressedKey == 52 || GameModel.pressedKey == GameView.keyLeft) {
				autoCycle = true;
				cycleAdvance = 1;
				GameScreen.cellStep = 0;
			}
		}

		// Back is checked even in the middle of a slide.
		if (isBackPressed())
			host.switchState(21);
	}

	/**
	 * Left and right step through the help files (cycleIndex mode 1) and reload the text only when
	 * the file changes; up and down scroll one line within lineCount - pageSize; back behaves as
	 * in scrollPage.
	 */
	public final void handleHelp(byte lineCount) {
		previousSelection = trickCursor;
		trickCursor = host.cycleIndex(optionsFiles, trickCursor, (byte) 1);

		if (previousSelection != trickCursor)
			loadHelpText(optionsFiles[trickCursor]);

		if (GameModel.pressedKey == 50 || GameModel.pressedKey == GameView.keyUp) {
			if (pageCount > 0)
				pageCount--;
		} else if (GameModel.pressedKey == 56 || GameModel.pressedKey == GameView.keyDown) {
			if (pageCount < lineCount - pageSize)
				pageCount++;
		} else if (isBackPressed()) {
			if (GameModel.stage != 15) {
				host.switchState(GameModel.prevState);
				return;
			}

			enterState(2);
		}
	}

	/**
	 * Keys only count toward the sequence on a new press. Any other key starts the
	 * sequence again.
	 */
	public final void handleMainMenu() {
		// a fixed key sequence toggles the cheat mode
		if (GameModel.pressedKey == cheatKeys[cheatIndex] && GameModel.newKeyPress) {
			cheatIndex++;

			if (cheatIndex == cheatKeys.length) {
				cheatsEnabled = !cheatsEnabled;
				cheatIndex = 0;
			}
		} else if (GameModel.pressedKey != 0) {
			cheatIndex = 0;
		}

		mainMenuCursor = host.cycleIndex(titleScreenOptions, mainMenuCursor, (byte) 0);

		if (isSelectPressed()) {
			int nextState;

			// The cases follow setMainMenu's entry order; entry 0 starts a quick game with the
			// first sport preselected, entry 1 the non-quick mode.
			switch (mainMenuCursor) {
			case 0:
				quickGame = true;
				gameTypeCursor = 0;
				nextState = 19;
				break;

			case 1:
				quickGame = false;
				nextState = 20;
				break;

			case 2:
				nextState = 4;
				break;

			case 3:
				optionCursor = 0;
				nextState = 3;
				break;

			case 4:
				nextState = 6;
				break;

			case 5:
				nextState = 5;
				break;

			default:
				return;
			}

			host.switchState(nextState);
		} else if (isBackPressed()) {
			host.switchState(16);
		}
	}

	/**
	 * While the exit prompt is open, select exits the game and back closes the prompt. Otherwise
	 * the stage moves on, and after 30 it returns to state 1.
	 */
	public final void handleSplash() {
		if (exitPromptOpen) {
			if (isSelectPressed()) {
				exitGame();
				return;
			}

			if (!isBackPressed())
				return;

			GameScreen.resetScreen();
			exitPromptOpen = false;
		} else {
			if (GameModel.pressedKey == -8 || GameModel.pressedKey == -11) {
				GameScreen.resetScreen();
				exitPromptOpen = true;
				return;
			}

			if (GameModel.stage == 30) {
				host.switchState(1);
			} else {
				GameModel.stage++;
				host.switchState(GameModel.stage);
			}
		}

		// The splash time is restamped after the prompt closes or the state changes, but not after
		// the prompt opens or the game exits.
		BikeTrickGame.splashTime = System.currentTimeMillis();
	}

	public final void handleEventSelect() {
		eventCursor = host.cycleIndex(titleScreenOptions, eventCursor, (byte) 0);

		if (isSelectPressed()) {
			prepareEvent();

			// Quick game entries 1 and 2 stay blocked while event 2 or event 4 of that sport is
			// still locked (medal value 0). prepareEvent has already run by this point.
			if (eventCursor == 1) {
				if (eventMedals[activeTab][2] == 0) {
					showTimedMessage(GameModel.textStrings[105], 27);
					return;
				}
			} else if (eventCursor == 2 && eventMedals[activeTab][4] == 0) {
				showTimedMessage(GameModel.textStrings[106], 27);
				return;
			}

			startEvent(activeTab);
		} else if (isBackPressed()) {
			host.switchState(19);
		}
	}

	/**
	 * A quick game maps eventCursor 0, 1 and 2 to game modes 0, 3 and 4 and to raceTable rows 1, 7
	 * and 9; for activeTab 1, mode 0 adds 2 and the others add 1, giving rows 3, 8 and 10, the
	 * same events for the other sport. In map mode the row is mapCursor and the mode comes from
	 * its column 1. Runs and time limit come from columns 2 and 3, and the row is kept in
	 * selectedEvent for finishEvent.
	 */
	public final void prepareEvent() {
		buildEventTable();
		int modeIndex = 0;
		// Score and run index restart for the new event.
		BikeTrickGame.playerScore = 0;
		BikeTrickGame.runIndex = 0;
		byte event;

		if (quickGame) {
			switch (eventCursor) {
			case 0:
				BikeTrickGame.gameMode = 0;
				modeIndex = 1;
				break;

			case 1:
				BikeTrickGame.gameMode = 3;
				modeIndex = 7;
				break;

			case 2:
				BikeTrickGame.gameMode = 4;
				modeIndex = 9;
				break;

			default:
				break;
			}

			if (activeTab == 1) {
				if (BikeTrickGame.gameMode == 0) {
					modeIndex++;
				}

				modeIndex++;
			}

			BikeTrickGame.runCount = (byte) raceTable[modeIndex][2];
			BikeTrickGame.timeLimit = raceTable[modeIndex][3];
			event = (byte) modeIndex;
		} else {
			BikeTrickGame.gameMode = (byte) raceTable[mapCursor][1];
			BikeTrickGame.runCount = (byte) raceTable[mapCursor][2];
			BikeTrickGame.timeLimit = raceTable[mapCursor][3];
			event = mapCursor;
		}

		selectedEvent = event;
		host.updateTimer(false);
	}

	/**
	 * Compares the cursor with the stored entry indices instead of fixed numbers, so the same code
	 * works with or without the bonus entry.
	 */
	public final void handleXModeMenu() {
		xModeCursor = host.cycleIndex(titleScreenOptions, xModeCursor, (byte) 0);
		int nextState;

		if (isSelectPressed()) {
			if (xModeCursor == shopEntry) {
				shopCursor = 0;
				shopCursorMoved = false;
				nextState = 22;
			} else if (xModeCursor == featsEntry) {
				nextState = 23;
			} else if (xModeCursor == magazinesEntry) {
				nextState = 24;
			} else if (xModeCursor == bonusEntry) {
				nextState = 33;
			} else {
				if (xModeCursor != backEntry)
					return;

				nextState = 14;
			}
		} else {
			if (!isBackPressed())
				return;

			nextState = 20;
		}

		host.switchState(nextState);
	}

	/**
	 * The tab is set first, enterState(0) applies only the common reset, the host switches to
	 * state 15, then the demo clock starts and the profile is saved.
	 */
	private void startEvent(byte tab) {
		activeTab = tab;
		enterState(0);
		host.switchState(15);
		startDemoTimer();
		writeSettingsRecord(activeProfile);
		host.view.refreshScreen();
	}

	/**
	 * Clears the loaded sport and level and releases images. It returns to state 19 after a quick
	 * game, or to state 20 otherwise, where it also closes the map panels. When sound is on, it
	 * restarts music track 0.
	 */
	public final void leaveRun() {
		BikeTrickGame.loadedSport = -1;
		GameModel.resetTimer();
		BikeTrickGame.clearLevel();
		releaseImages();

		if (quickGame) {
			host.switchState(19);
		} else {
			host.switchState(20);
			eventInfoShown = false;
			eventConfirmShown = false;
		}

		if (GameModel.soundSupported && GameModel.soundEnabled)
			host.playSound(-1, (byte) 0);
	}

	/**
	 * Three notice kinds, 0 to 2, used by addNotice; each starts with no lines.
	 */
	public static void clearNotices() {
		noticeLineCounts = new byte[3];
		noticeTexts = new String[3];

		for (byte index = 0; index < 3; index++) {
			noticeLineCounts[index] = 0;
			noticeTexts[index] = "";
		}
	}

	/**
	 * Built only once until clearRandom: 100 points with x inside the screen width and y up to one
	 * screen height above the top, so they start off screen, plus three colour values each from
	 * BikeTrickGame.random(255).
	 */
	private final void buildRandomValues() {
		if (rainX == null || rainY == null || rainColor == null) {
			rainX = new int[100];
			rainY = new int[100];
			rainColor = new int[100][3];

			for (byte index = 0; index < 100; index++) {
				rainX[index] = BikeTrickGame.random(GameView.screenWidth);
				rainY[index] = 0 - BikeTrickGame.random(GameView.screenHeight);

				rainColor[index][0] = BikeTrickGame.random(255);
				rainColor[index][1] = BikeTrickGame.random(255);
				rainColor[index][2] = BikeTrickGame.random(255);
			}
		}
	}

	public static void clearRandom() {
		rainX = null;
		rainY = null;
		rainColor = null;
	}

	private final void loadMedals() {
		bmxMedals = host.loadImages("/medals.cpf");
	}

	public static void clearMedals() {
		bmxMedals = null;
	}

	/**
	 * Every state first gets the same reset: menu data, screen, message and notice timers, the
	 * tutorial key wait and the stars are cleared, and menuWidth becomes four fifths of the screen
	 * width, for example 192 for 240. The switch then builds the state's content; states without a
	 * case get only the reset. screenId is set last.
	 */
	public final void enterState(int state) {
		lastDemoSave = System.currentTimeMillis();
		host.resetTimer();
		clearMenuData();
		GameScreen.resetScreen();
		GameScreen.menuWidth = (short) (GameView.screenWidth * 4 / 5);
		tutorialWaitKey = 0;
		tutorialKeyMissed = false;
		GameScreen.messageTimer = 0;
		GameScreen.noticeTimer = 0;
		optionsTitle = null;
		clearStars();

		switch (state) {
		case 1:
			// State 1 restarts the host's timer.
			host.startTimer();
			break;

		case 2:
			setPauseMenu();
			break;

		case 3: {
			GameScreen.menuHeight = (short) (GameModel.fontHeight * 4);
			pageCount = 0;
			String[] lines;

			if (activeTab == 0)
				lines = host.readLines("/bmxtutorials.txt");
			else
				lines = host.readLines("/sbatutorials.txt");

			// tutorialIndex must already be set, as showTutorial does, to pick the line from the
			// sport's tutorial file.
			optionsTitle = lines[tutorialIndex];
			break;
		}

		case 4:
			BikeTrickGame.runStats[20] = 0;
			break;

		case 5: {
			// Result screen: map games rebuild the full goal text, the riders are ranked, and the
			// run score is recorded unless the player (rider 0) finished fourth.
			if (!quickGame)
				buildGoalText(true);

			host.rankRiders();

			if (BikeTrickGame.places[3] != 0)
				recordRunScore();

			resultLines = new String[3];
			resultLines[0] = "";
			resultLines[1] = "";
			resultLines[2] = "";

			// A victory adds its line, the particle data and the victory sprite.
			if (victory) {
				buildRandomValues();
				resultLines[2] = resultLines[2] + GameModel.textStrings[107];
				host.loadSpriteSimple(1, "/victory.cpf", "/victory.spr");
			}

			loadMedals();
			medalsShown = true;
			rankShown = true;

			if (quickGame)
				rankShown = false;

			if (!quickGame)
				scoreSaved = true;

			// Column 0 alternates medal labels 56, 55 and 54, the labels the map pairs with 300,
			// 200 and 100 points, with the names of the first three riders. Column 1 holds their
			// scores, using the player's own score when the rider index is 0.
			resultLines[0] = resultLines[0] + GameModel.textStrings[56];
			resultLines[0] = resultLines[0] + " \n" + BikeTrickGame.rankNames[BikeTrickGame.places[0]];
			resultLines[0] = resultLines[0] + " \n" + GameModel.textStrings[55];
			resultLines[0] = resultLines[0] + " \n" + BikeTrickGame.rankNames[BikeTrickGame.places[1]];
			resultLines[0] = resultLines[0] + " \n" + GameModel.textStrings[54];
			resultLines[0] = resultLines[0] + " \n" + BikeTrickGame.rankNames[BikeTrickGame.places[2]];

			for (byte counter = 0; counter < 3; counter++) {
				int score;

				if (BikeTrickGame.places[counter] == 0) {
					score = BikeTrickGame.playerScore;
				} else {
					score = BikeTrickGame.rivalScores[BikeTrickGame.places[counter] - 1][0];
				}

				resultLines[1] = resultLines[1] + " \n" + Integer.toString(score) + " \n";
			}

			GameScreen.menuHeight = (short) (GameModel.fontHeight * 6);
			GameScreen.menuY = (short) (GameScreen.getPanelCenterY() - GameModel.fontHeight * 4);
			GameScreen.menuWidth = (short) (GameView.screenWidth * 84 / 100);
			break;
		}

		case 6: {
			// Standings screen: before ranking, column 0 of each rival's scores is replaced by
			// that rival's best over runs 0 to runIndex. Example: runs {120, 340, 200} with
			// runIndex 2 leave 340 in column 0.
			screenDetails = new String[2];
			screenDetails[0] = GameModel.textStrings[108];
			screenDetails[1] = GameModel.textStrings[50];

			// keep each rival's best run score
			for (byte counter = 1; counter < 4; counter++) {
				int finalScore = BikeTrickGame.rivalScores[counter - 1][BikeTrickGame.runIndex];

				for (int scoreIndex = 0; scoreIndex < BikeTrickGame.runIndex; scoreIndex++) {
					finalScore = Math.max(finalScore, BikeTrickGame.rivalScores[counter - 1][scoreIndex]);
				}

				BikeTrickGame.rivalScores[counter - 1][0] = finalScore;
			}

			host.rankRiders();

			for (byte counter = 0; counter < 3; counter++) {
				screenDetails[0] = screenDetails[0] + " \n" + BikeTrickGame.rankNames[BikeTrickGame.places[counter]];
				int score;

				// Rider index 0 is the player, whose score is in playerScore and not in
				// rivalScores.
				if (BikeTrickGame.places[counter] - 1 < 0) {
					score = BikeTrickGame.playerScore;
				} else {
					score = BikeTrickGame.rivalScores[BikeTrickGame.places[counter] - 1][0];
				}

				screenDetails[1] = screenDetails[1] + " \n" + Integer.toString(score);
			}

			GameScreen.menuHeight = (short) (GameModel.fontHeight * 4);
			GameScreen.menuY = (short) (GameScreen.getPanelCenterY() - (GameScreen.menuHeight >> 1));
			GameScreen.menuWidth = (short) (GameView.screenWidth * 84 / 100);
			break;
		}

		case 8:
			setOptionsMenu();
			loadStars();
			break;

		case 9:
			// Trick list for the active sport, placed below the HUD strip; imgHUD must have been
			// loaded by loadUi.
			trickCursor = activeTab;
			setTrickMenu();
			GameScreen.menuHeight = (short) (GameModel.fontHeight * 8);
			GameScreen.menuWidth = (short) (GameView.screenWidth * 84 / 100);
			GameScreen.menuY = (short) (imgHUD[3].getWidth()
					+ (GameModel.fontHeight << 1) + (GameScreen.panelWidth >> 2));
			GameScreen.menuX = (short) (GameView.halfWidth - (GameScreen.menuWidth >> 1));
			break;

		case 10:
			// Help screen at 80% by 45% of the screen, centred horizontally and shifted one font
			// height below the panel centre.
			setHelpMenu();
			GameScreen.menuWidth = (short) (GameView.screenWidth * 80 / 100);
			GameScreen.menuHeight = (short) (GameView.screenHeight * 45 / 100);
			GameScreen.menuY = (short) (GameScreen.getPanelCenterY()
					- (GameScreen.menuHeight >> 1) + GameModel.fontHeight);
			GameScreen.centerVertically = false;
			GameScreen.menuX = (short) (GameView.halfWidth - (GameScreen.menuWidth >> 1));
			break;

		case 11:
			setRaceMenu();
			break;

		default:
			break;
		}

		GameModel.screenId = state;
	}

	/**
	 * Picks the score slot: in map mode the game mode itself (one of five slots), in a quick game
	 * modes 0, 3 and 4 become slots 0, 1 and 2. After that slot is read, the player's score goes
	 * in front of the first entry it equals or beats, lower entries move down, and the last one
	 * drops off. Example: {900, 700, 500, 500, 500} with 700 gives {900, 700 (player), 700, 500,
	 * 500}. A score below all five changes nothing, but the table is still written back.
	 */
	private void recordRunScore() {
		highScoreNames = new String[2][5];
		highScoreValues = new int[2][5];
		byte table = BikeTrickGame.gameMode;

		// quick games store their scores in three tables
		if (quickGame) {
			if (BikeTrickGame.gameMode == 0) {
				table = 0;
			} else if (BikeTrickGame.gameMode == 3) {
				table = 1;
			} else if (BikeTrickGame.gameMode == 4) {
				table = 2;
			}
		}

		scoreSlot = table;

		if (quickGame)
			readScores(3, "X_Quick_Game_Scores");
		else
			readScores(5, "X_Mode_Scores");

		int position = 0;

		while (position < highScoreValues[activeTab].length) {
			if (BikeTrickGame.playerScore < highScoreValues[activeTab][position]) {
				position++;
				continue;
			}

			for (int index = highScoreValues[activeTab].length - 1; index > position; index--) {
				highScoreNames[activeTab][index] = highScoreNames[activeTab][index - 1];
				highScoreValues[activeTab][index] = highScoreValues[activeTab][index - 1];
			}

			highScoreNames[activeTab][position] = playerNames[activeProfile];
			highScoreValues[activeTab][position] = BikeTrickGame.playerScore;
			break;
		}

		storeScores(table, quickGame, highScoreNames, highScoreValues);
	}

	/**
	 * Resets to the first help file and sets the eight headings in the same order as the file
	 * list.
	 */
	public final void setHelpMenu() {
		previousSelection = 0;
		trickCursor = 0;
		setHelpFiles();
		loadHelpText(optionsFiles[trickCursor]);
		screenDetails = new String[] { GameModel.textStrings[109], GameModel.textStrings[20].toUpperCase(),
				GameModel.textStrings[70].toUpperCase(), GameModel.textStrings[5].toUpperCase(),
				GameModel.textStrings[4].toUpperCase(), GameModel.textStrings[1].toUpperCase(),
				GameModel.textStrings[110], GameModel.textStrings[27].toUpperCase() };
	}

	/**
	 * Select on either sport sets activeTab to it, restarts eventCursor and goes to state 27; back
	 * goes to state 2.
	 */
	public final void handleSportSelect() {
		gameTypeCursor = host.cycleIndex(titleScreenOptions, gameTypeCursor, (byte) 0);
		int nextState;

		if (isSelectPressed()) {
			switch (gameTypeCursor) {
			case 0:
				activeTab = 0;
				eventCursor = 0;
				nextState = 27;
				break;

			case 1:
				activeTab = 1;
				eventCursor = 0;
				nextState = 27;
				break;

			default:
				return;
			}
		} else {
			if (!isBackPressed())
				return;

			nextState = 2;
		}

		host.switchState(nextState);
	}

	/**
	 * Builds the map's labels and event table, sizes the viewport to 80% by 45% of the screen and
	 * scrolls to the top left.
	 */
	public final void setMapMenu() {
		confirmOptions = new String[] { GameModel.textStrings[11], GameModel.textStrings[12], GameModel.textStrings[23] };
		String[] medalNames = { GameModel.textStrings[54], GameModel.textStrings[55], GameModel.textStrings[56] };
		eventNames = new String[] { GameModel.textStrings[57], GameModel.textStrings[58], GameModel.textStrings[59],
				GameModel.textStrings[60], GameModel.textStrings[61] };
		buildEventTable();
		GameScreen.mapViewWidth = (short) (GameView.screenWidth * 80 / 100);
		GameScreen.mapViewHeight = (short) (GameView.screenHeight * 45 / 100);
		mapScrollY = 0;
		mapScrollX = 0;
	}

	// columns: sport, event, runs, time limit, map x, map y, medal
	private static void buildEventTable() {
		// The first event of each sport is open from the start: a 0 there is turned into -1 so the
		// map can reach it. The check reads only the first sport's entry.
		if (eventMedals[0][0] == 0) {
			eventMedals[0][0] = -1;
			eventMedals[1][0] = -1;
		}

		// Column 6 copies the medal values at the time of the call, so the table is rebuilt
		// whenever medals may have changed, as the cheat key and unlockTricks do.
		raceTable = new short[][] { { 2, -1, -1, -1, 93, 132, -1 }, { 0, 0, 1, 120, 144, 123, (short) eventMedals[0][0] },
				{ 0, 1, 1, 120, 171, 76, (short) eventMedals[0][1] }, { 1, 0, 1, 300, 43, 127, (short) eventMedals[1][0] },
				{ 1, 1, 1, 300, 65, 87, (short) eventMedals[1][1] }, { 0, 2, 1, 130, 110, 84, (short) eventMedals[0][2] },
				{ 1, 2, 1, 300, 25, 53, (short) eventMedals[1][2] }, { 0, 3, 1, 130, 146, 42, (short) eventMedals[0][3] },
				{ 1, 3, 1, 300, 64, 16, (short) eventMedals[1][3] }, { 0, 4, 1, 150, 121, 11, (short) eventMedals[0][4] },
				{ 1, 4, 1, 300, 112, 16, (short) eventMedals[1][4] } };
	}

	/**
	 * Drops the map data and GameModel.images[0], the image that scrollMap measures.
	 */
	private void clearMissionData() {
		confirmOptions = null;
		eventNames = null;
		raceTable = null;
		GameModel.images[0] = null;
	}

	/**
	 * Each call moves the viewport 6 pixels per axis toward the target, but only while the target
	 * lies past the view's centre in that direction and the view stays inside the map image.
	 * Example: view width 192, scroll 0 and target x 144 give steps 0, 6, ..., 48, stopping when
	 * 144 - 48 is no longer above 96.
	 */
	private final void scrollMap() {
		int width = GameModel.images[0].getWidth();
		int height = GameModel.images[0].getHeight();

		if (mapDirX == 1) {
			if (mapScrollX + 6 + GameScreen.mapViewWidth <= width && mapTargetX - mapScrollX > GameScreen.mapViewWidth >> 1)
				mapScrollX = (short) (mapScrollX + 6);
		} else if (mapDirX == -1 && mapScrollX - 6 >= 0 && mapTargetX - mapScrollX < GameScreen.mapViewWidth >> 1) {
			mapScrollX = (short) (mapScrollX - 6);
		}

		if (mapDirY == 1) {
			if (mapScrollY + 6 + GameScreen.mapViewHeight <= height && mapTargetY - mapScrollY > GameScreen.mapViewHeight >> 1)
				mapScrollY = (short) (mapScrollY + 6);
		} else if (mapDirY == -1 && mapScrollY - 6 >= 0 && mapTargetY - mapScrollY < GameScreen.mapViewHeight >> 1) {
			mapScrollY = (short) (mapScrollY - 6);
		}
	}

	/**
	 * Loads the sport's trick set so that trickCategories describe it, then unlocks every trick of
	 * the given category; sport must be 0 or 1.
	 */
	private final void unlockTrickCategory(byte sport, byte category) {
		String[] trickSets = { "bmxtricks", "sbatricks" };
		host.loadTrickSet(trickSets[sport]);
		byte[] flags = null;

		if (sport == 0) {
			flags = bmxTrickFlags;
		} else if (sport == 1) {
			flags = sbaTrickFlags;
		}

		for (byte index = 0; index < flags.length; index++) {
			if (BikeTrickGame.trickCategories[index] == category)
				flags[index] = 1;
		}
	}

	/**
	 * Handles three layers in order: the event info panel, the start confirmation, then cheats,
	 * cursor movement, scrolling and selection on the map itself.
	 */
	public final void handleMap() {
		if (eventInfoShown) {
			if (isSelectPressed()) {
				eventInfoShown = false;
				// Accepting the info panel prepares the event, switches the tab to the row's
				// sport, clears the goal flags and progress, and builds the goal text for the
				// confirmation.
				prepareEvent();
				activeTab = (byte) raceTable[mapCursor][0];
				eventConfirmShown = true;
				resetGoals(true);
				setRaceMenu();
			} else if (isBackPressed()) {
				eventInfoShown = false;
				medalIndex = 0;
				lastMedalSwitch = System.currentTimeMillis();
			}

			// cycle through the medal requirements every two seconds
			if (System.currentTimeMillis() - lastMedalSwitch > 2000L) {
				lastMedalSwitch = System.currentTimeMillis();
				medalIndex++;

				if (medalIndex >= 3)
					medalIndex = 0;
			}

			String medalName;
			int points;

			// medalIndex 0, 1 and 2 show the 300, 200 and 100 point requirements in turn.
			switch (medalIndex) {
			case 0:
				medalName = GameModel.textStrings[56];
				points = 300;
				break;

			case 1:
				medalName = GameModel.textStrings[55];
				points = 200;
				break;

			case 2:
				medalName = GameModel.textStrings[54];
				points = 100;
				break;

			default:
				return;
			}

			medalRequirement = medalName + ": \n" + points + GameModel.textStrings[112];
			return;
		}

		if (eventConfirmShown) {
			// Confirming starts the event for the row's sport; back returns to the info panel with
			// the medal cycle restarted.
			if (isSelectPressed()) {
				eventConfirmShown = false;
				startEvent((byte) raceTable[mapCursor][0]);
				medalIndex = 0;
				lastMedalSwitch = System.currentTimeMillis();
			}

			if (isBackPressed()) {
				eventInfoShown = true;
				eventConfirmShown = false;
				medalIndex = 0;
				lastMedalSwitch = System.currentTimeMillis();
			}

			return;
		}

		if (cheatsEnabled) {
			// With cheats on, these keys give every event the top medal, add 10000 heat points,
			// unlock all feats and magazines, or unlock trick categories 2 and 3 of both sports.
			if (GameModel.pressedKey == 49) {
				for (byte sport = 0; sport < 2; sport++) {
					for (byte event = 0; event < 5; event++)
						eventMedals[sport][event] = 3;
				}

				buildEventTable();
				showMessageDefault("All Events Won");
				victory = true;
			} else if (GameModel.pressedKey == 51) {
				heatPoints += 10000;
				showMessageDefault("+10000 Heat Points");
			} else if (GameModel.pressedKey == 55) {
				for (byte index = 0; index < featFlags.length; index++)
					featFlags[index] = 1;

				for (byte index = 0; index < magazineFlags.length; index++)
					magazineFlags[index] = 1;

				showMessageDefault("Feats/Mags Unlocked");
			} else if (GameModel.pressedKey == 57) {
				unlockTrickCategory((byte) 0, (byte) 2);
				unlockTrickCategory((byte) 1, (byte) 2);
				unlockTrickCategory((byte) 0, (byte) 3);
				unlockTrickCategory((byte) 1, (byte) 3);
				showMessageDefault("All tricks Unlocked");
			}
		}

		previousSelection = mapCursor;

		// Directions 0 to 3 are down, up, right and left in moveMapCursor's table.
		if (GameModel.pressedKey == GameView.keyDown || GameModel.pressedKey == 56) {
			mapCursor = moveMapCursor((byte) 0);
		} else if (GameModel.pressedKey == GameView.keyUp || GameModel.pressedKey == 50) {
			mapCursor = moveMapCursor((byte) 1);
		} else if (GameModel.pressedKey == GameView.keyRight || GameModel.pressedKey == 54) {
			mapCursor = moveMapCursor((byte) 2);
		} else if (GameModel.pressedKey == GameView.keyLeft || GameModel.pressedKey == 52) {
			mapCursor = moveMapCursor((byte) 3);
		}

		// A new target is set only when the cursor really moved; each axis scrolls forward if the
		// target lies beyond the view's centre, and back otherwise.
		if (GameModel.pressedKey != 0 && previousSelection != mapCursor) {
			mapTargetX = raceTable[mapCursor][4];
			mapTargetY = raceTable[mapCursor][5];
			mapDirX = mapTargetX - mapScrollX > GameScreen.mapViewWidth >> 1 ? (byte) 1 : (byte) -1;
			mapDirY = mapTargetY - mapScrollY > GameScreen.mapViewHeight >> 1 ? (byte) 1 : (byte) -1;
		}

		scrollMap();

		if (isSelectPressed()) {
			// Rows with sport 0 or 1 open the info panel; the sport-2 hub row goes to state 21
			// with the X-mode cursor at the top.
			if (raceTable[mapCursor][0] != 2) {
				eventInfoShown = true;
				medalIndex = 0;
				lastMedalSwitch = System.currentTimeMillis();
				short sport = raceTable[mapCursor][0];
				eventType = (byte) raceTable[mapCursor][1];
				short timeLimit = raceTable[mapCursor][3];
				eventDescription = eventNames[eventType].toUpperCase() + " \n";
				eventDescription = eventDescription + " \n \n";
				int minutes;
				int seconds;

				// Splits the limit into minutes and seconds, for example 130 into 2 and 10;
				// formatTime leaves the result in timeText, which only sport 0 shows.
				if (timeLimit < 60) {
					minutes = 0;
					seconds = timeLimit;
				} else {
					minutes = timeLimit / 60;
					seconds = timeLimit % 60;
				}

				BikeTrickGame.formatTime(minutes, seconds);

				if (sport == 0)
					eventDescription = eventDescription + GameModel.textStrings[52] + ":" + BikeTrickGame.timeText + " \n";

				eventDescription = eventDescription + GameModel.textStrings[113];
				return;
			}

			xModeCursor = 0;
			host.switchState(21);
			return;
		}

		// Back leaves the map and resets its cursor, scroll target, directions and offset.
		if (isBackPressed()) {
			host.switchState(2);
			trickCursor = 0;
			previousSelection = 0;
			mapCursor = 0;
			mapTargetY = 0;
			mapTargetX = 0;
			mapDirY = 0;
			mapDirX = 0;
			resetMapScroll();
		}
	}

	private static void resetMapScroll() {
		mapScrollY = 0;
		mapScrollX = 0;
	}

	public final void setScoresMenu() {
		titleScreenOptions = new String[2];
		titleScreenOptions[0] = GameModel.textStrings[4];
		titleScreenOptions[1] = GameModel.textStrings[5];
	}

	/**
	 * Select opens one of two score screens starting at slot 0; back goes to state 21.
	 */
	public final void handleScoresMenu() {
		scoresCursor = host.cycleIndex(titleScreenOptions, scoresCursor, (byte) 0);
		int nextState;

		if (isSelectPressed()) {
			previousSelection = 0;
			scoreSlot = 0;

			if (scoresCursor == 0)
				nextState = 35;
			else
				nextState = 36;
		} else {
			if (!isBackPressed())
				return;

			nextState = 21;
		}

		host.switchState(nextState);
	}

	/**
	 * Reads quick-game scores for scoreSlot and sets two sport labels plus the three quick-event
	 * names that handleScores pages through.
	 */
	public final void loadQuickScores() {
		highScoreNames = new String[2][5];
		highScoreValues = new int[2][5];
		readScores(3, "X_Quick_Game_Scores");
		titleScreenOptions = new String[] { GameModel.textStrings[11], GameModel.textStrings[12] };
		optionsFiles = new String[] { GameModel.textStrings[14], GameModel.textStrings[15], GameModel.textStrings[16] };
	}

	/**
	 * Stores the tables and writes them to the quick-game store (3 slots) or the map store (5
	 * slots).
	 */
	private final void storeScores(byte table, boolean quick, String[][] names, int[][] values) {
		this.highScoreNames = names;
		this.highScoreValues = values;

		if (quick)
			writeScores(table, 3, "X_Quick_Game_Scores");
		else
			writeScores(table, 5, "X_Mode_Scores");
	}

	/**
	 * Works like loadQuickScores, but for the five map events.
	 */
	public final void loadXModeScores() {
		highScoreNames = new String[2][5];
		highScoreValues = new int[2][5];
		readScores(5, "X_Mode_Scores");
		titleScreenOptions = new String[] { GameModel.textStrings[11], GameModel.textStrings[12] };
		optionsFiles = new String[] { GameModel.textStrings[57], GameModel.textStrings[58], GameModel.textStrings[59],
				GameModel.textStrings[60], GameModel.textStrings[61] };
	}

	/**
	 * Left and right page scoreSlot through optionsFiles and reread the scores only when it
	 * changed; select switches the shown sport column, wrapping by the number of sport labels.
	 */
	public final void handleScores(int slotCount, String scoreKey) {
		previousSelection = scoreSlot;
		scoreSlot = host.cycleIndex(optionsFiles, scoreSlot, (byte) 1);

		if (previousSelection != scoreSlot)
			readScores(slotCount, scoreKey);

		if (isSelectPressed()) {
			gameTypeCursor = (byte) ((gameTypeCursor + 1) % titleScreenOptions.length);
			writeNormalScoreText();
			return;
		}

		if (isBackPressed())
			host.switchState(14);
	}

	/**
	 * Cases 0 to 6 follow setPauseMenu's entries; resuming, through entry 0 or back, replays the
	 * sport's track activeTab + 1 at stage 15.
	 */
	public final void handlePause() {
		pauseCursor = host.cycleIndex(titleScreenOptions, pauseCursor, (byte) 0);

		// the empty entry of a quick game is skipped
		if (quickGame && pauseCursor == 3)
			pauseCursor = host.cycleIndex(titleScreenOptions, pauseCursor, (byte) 0);

		if (isSelectPressed()) {
			int nextState;

			switch (pauseCursor) {
			case 0:
				if (GameModel.soundEnabled && GameModel.stage == 15)
					host.playSound(-1, (byte) (activeTab + 1));

				nextState = 1;
				break;

			case 1:
				optionCursor = 0;
				nextState = 8;
				break;

			case 2:
				nextState = 9;
				break;

			case 3:
				nextState = 11;
				break;

			case 4:
				nextState = 10;
				break;

			case 5:
				nextState = 12;
				break;

			case 6:
				nextState = 7;
				break;

			default:
				return;
			}

			enterState(nextState);
			return;
		}

		if (isBackPressed()) {
			if (GameModel.soundEnabled && GameModel.stage == 15)
				host.playSound(-1, (byte) (activeTab + 1));

			enterState(1);
		}
	}

	// false for tutorials that wait for a particular key
	public static final boolean isPlainTutorial() {
		// Of the first sport only tutorial 3 is plain; of the second sport, tutorials 0, 2 and 4
		// are.
		if (activeTab == 0 && (tutorialIndex == 0 || tutorialIndex == 1 || tutorialIndex == 2 || tutorialIndex == 4
				|| tutorialIndex == 5 || tutorialIndex == 6 || tutorialIndex == 7))
			return false;

		if (activeTab == 1 && (tutorialIndex == 1 || tutorialIndex == 3))
			return false;

		return true;
	}

	/**
	 * A tutorial that awaits a key accepts only that key and marks any other key as missed.
	 * Otherwise each tutorial has its own key. Some perform a host action on fire or 53 and then
	 * resume; some switch to a second text and start waiting for a key. One resumes only on 48,
	 * and the rest resume on select.
	 */
	public final void handleTutorial() {
		if (tutorialWaitKey != 0) {
			if (GameModel.pressedKey == tutorialWaitKey) {
				enterState(1);
				host.nextTutorialStep();
				return;
			}

			if (GameModel.pressedKey != 0)
				tutorialKeyMissed = true;

			return;
		}

		if (activeTab == 0 && tutorialIndex == 1) {
			if (GameModel.pressedKey == 57) {
				optionsTitle = GameModel.textStrings[114];
				GameScreen.resetScreen();
				tutorialWaitKey = 49;
				host.nextTutorialStep();
			}

			return;
		}

		if (activeTab == 0 && tutorialIndex == 0) {
			if (GameModel.pressedKey != 53 && GameModel.pressedKey != GameView.keyFire)
				return;

			host.performTutorialAction();
		} else if (activeTab == 0 && tutorialIndex == 4) {
			if (GameModel.pressedKey != 53 && GameModel.pressedKey != GameView.keyFire)
				return;

			host.performTutorialMove(false);
		} else if (activeTab == 0 && tutorialIndex == 5) {
			if (GameModel.pressedKey == 51) {
				optionsTitle = GameModel.textStrings[115];
				GameScreen.resetScreen();
				tutorialWaitKey = 51;
				host.nextTutorialStep();
			}

			return;
		} else if (activeTab == 0 && tutorialIndex == 6) {
			if (GameModel.pressedKey != 53 && GameModel.pressedKey != GameView.keyFire)
				return;

			host.performTutorialTrick();
		} else if (activeTab == 0 && tutorialIndex == 2 || activeTab == 1 && tutorialIndex == 3) {
			if (GameModel.pressedKey != 53 && GameModel.pressedKey != GameView.keyFire)
				return;

			enterState(1);
			host.nextTutorialStep();
			return;
		} else if (activeTab == 1 && tutorialIndex == 1) {
			if (GameModel.pressedKey == 51) {
				optionsTitle = GameModel.textStrings[116];
				GameScreen.resetScreen();
				tutorialWaitKey = 56;
				host.nextTutorialStep();
			}

			return;
		} else if (activeTab == 0 && tutorialIndex == 7) {
			if (GameModel.pressedKey == 48) {
				enterState(1);
				host.performTutorialFinish();
			}

			return;
		} else if (!isSelectPressed()) {
			return;
		}

		enterState(1);
	}

	public final void showTimedMessage(String text, int returnState) {
		showMessageScreen(text, returnState, false);
	}

	/**
	 * Formats as minutes:seconds with the seconds padded to two digits, for example 125000 ms as
	 * 2:05. The padding is chosen before negative values are clamped, so -3000 ms gives 0:00.
	 */
	public static final String formatDemoTime() {
		int minutes = (int) (demoTimeLeft / 60000L);
		int seconds = (int) ((demoTimeLeft - minutes * 60000) / 1000L);
		String prefix = "";

		if (seconds < 10)
			prefix = prefix + "0";

		if (seconds < 0)
			seconds = 0;

		if (minutes < 0)
			minutes = 0;

		return Integer.toString(minutes) + ":" + prefix + Integer.toString(seconds);
	}

	/**
	 * With withDemoTime, the remaining time from formatDemoTime is added under a heading built
	 * from text 97. The text and return state are then stored, and state 32 shows them.
	 */
	public final void showMessageScreen(String text, int returnState, boolean withDemoTime) {
		if (withDemoTime) {
			if (text != "") {
				String heading = text + " " + GameModel.textStrings[97] + ": \n";
				text = heading + formatDemoTime() + " \n" + GameModel.textStrings[147] + " \n" + GameModel.textStrings[148];
			} else {
				String heading = " " + GameModel.textStrings[97] + ": \n";
				text = heading + formatDemoTime();
			}
		}

		messageText = text;
		messageReturnState = returnState;
		host.switchState(32);
	}

	/**
	 * In demo mode, select shows the remaining time and returns to the current stage instead of
	 * exiting, setting demoExitShown; back returns to prevState.
	 */
	public final void handleExitConfirm() {
		if (isSelectPressed()) {
			if (demoMode) {
				showMessageScreen(GameModel.textStrings[146] + " \n", GameModel.stage, true);
				demoExitShown = true;
				return;
			}

			exitGame();
			return;
		}

		if (isBackPressed())
			host.switchState(GameModel.prevState);
	}

	/**
	 * The exit prompt works here just as in handleSplash.
	 */
	public final void handleSoundPrompt() {
		if (exitPromptOpen) {
			if (isSelectPressed()) {
				exitGame();
				return;
			}

			if (isBackPressed()) {
				GameScreen.resetScreen();
				exitPromptOpen = false;
			}
		} else {
			if (GameModel.pressedKey == -8 || GameModel.pressedKey == -11) {
				GameScreen.resetScreen();
				exitPromptOpen = true;
				return;
			}

			// Select turns sound on, moves to state 28 and starts music track 0; back moves on
			// with sound off.
			if (isSelectPressed()) {
				GameModel.soundEnabled = true;
				host.switchState(28);
				host.playSound(-1, (byte) 0);
				return;
			}

			if (isBackPressed()) {
				GameModel.soundEnabled = false;
				host.switchState(28);
			}
		}
	}

	/**
	 * Every slot but the last gets text 2, which handleProfiles treats as an empty profile; the
	 * last slot gets text 9 and acts as a menu entry leading to state 5.
	 */
	private static void initProfileNames() {
		for (byte index = (byte) (playerNames.length - 2); index >= 0; index--)
			playerNames[index] = GameModel.textStrings[2];

		playerNames[playerNames.length - 1] = GameModel.textStrings[9];
	}

	/**
	 * Entry i lists the characters that repeated presses of the key with code keypadCodes[i] step
	 * through; codes 48 to 57 are the MIDP digit keys.
	 */
	private final void initKeypad() {
		keypadLetters = new String[] { "0", "1", "ABC\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00df\u00c72",
				"DEF\u00d0\u00c8\u00c9\u00ca\u00cb3", "GHI\u00cc\u00cd\u00ce\u00cf4", "JKL5",
				"MNO\u00d1\u00d2\u00d3\u00d4\u00d5\u00d66", "PQRS7", "TUV\u00d9\u00da\u00db\u00dc8", "WXY\u00ddZ9" };
		keypadCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
	}

	private void clearKeypad() {
		keypadLetters = null;
		keypadCodes = null;
	}

	/**
	 * Multi-tap name entry. A pending letter (lastKeyIndex, letterIndex) is added to nameInput
	 * when its key stays idle for a second, when a different digit key is pressed, or when the
	 * left soft key confirms. Pressing the same key again before that moves to the next character,
	 * wrapping to the first after the last; three quick presses of the key at index 2, for
	 * example, pick its third character.
	 */
	private final void handleNameEntry() {
		if (nameInput.length() < maxNameLength) {
			// commit the pending letter once the key has been idle for a second
			if (keyCommitTime < System.currentTimeMillis() && !keyCommitted && lastKeyIndex != -1
					&& nameInput.length() < maxNameLength - 1) {
				keyCommitted = true;
				nameInput = nameInput.length() < maxNameLength ? nameInput + keypadLetters[lastKeyIndex].charAt(letterIndex) : nameInput;
				playerNames[activeProfile] = nameInput;
				lastKeyIndex = -1;
			}

			for (byte key = 0; key < keypadCodes.length; key++) {
				if (GameModel.pressedKey == keypadCodes[key]) {
					keyCommitTime = System.currentTimeMillis() + 1000L;
					keyCommitted = false;
					int nextLetter;

					// Same key: step to the next character, unless already on the last one, in
					// which case the else branch restarts at 0.
					if (lastKeyIndex == key && letterIndex != keypadLetters[key].length() - 1) {
						nextLetter = letterIndex + 1;
					} else {
						// Different key: the previous key's letter is committed before the new one
						// starts.
						if (lastKeyIndex != key && lastKeyIndex != -1 && nameInput.length() < maxNameLength - 1) {
							nameInput = nameInput.length() < maxNameLength
									? nameInput + keypadLetters[lastKeyIndex].charAt(letterIndex) : nameInput;
							keyCommitTime = 0L;
							keyCommitted = true;
						}

						nextLetter = 0;
					}

					letterIndex = nextLetter;
					lastKeyIndex = key;
				}
			}

			playerNames[activeProfile] = nameInput;
		}

		// Back drops a pending letter if there is one, otherwise it deletes the last character; on
		// an empty name, the slot gets the default name back and the profile list (stage 16)
		// returns.
		if (isBackPressed()) {
			if (nameInput.length() > 0) {
				if (lastKeyIndex == -1) {
					nameInput = nameInput.substring(0, nameInput.length() - 1);
					lastKeyIndex = -1;
					return;
				}

				lastKeyIndex = -1;
				return;
			}

			playerNames[activeProfile] = GameModel.textStrings[2];
			GameModel.stage = 16;
			return;
		}

		// Confirming needs a name that is neither the default text nor empty. The pending letter
		// is committed first, and a name another profile already uses is rejected with a message.
		// Otherwise the new profile gets fresh progress, its settings and the name list are saved,
		// and the main menu state opens.
		if (GameModel.pressedKey == GameView.softKeyLeft && !playerNames[activeProfile].equals(GameModel.textStrings[2])
				&& !playerNames[activeProfile].equals("")) {
			activeProfile = profileCursor;

			if (lastKeyIndex != -1)
				nameInput = nameInput.length() < maxNameLength ? nameInput + keypadLetters[lastKeyIndex].charAt(letterIndex) : nameInput;

			lastKeyIndex = -1;
			keyCommitTime = 0L;
			keyCommitted = true;
			playerNames[activeProfile] = nameInput;

			if (isDuplicateName(nameInput)) {
				showTimedMessage(GameModel.textStrings[117], 17);
				return;
			}

			mainMenuCursor = 0;
			resetProgress();
			writeSettingsRecord(activeProfile);
			writeProfiles();
			readSettingsRecord();
			host.switchState(2);
		}
	}

	/**
	 * The name being checked is already stored in the active slot, so one match is that slot
	 * itself; only a second match means another profile uses it.
	 */
	private static boolean isDuplicateName(String name) {
		byte matches = 0;

		for (byte index = 0; index < playerNames.length; index++) {
			if (name.equals(playerNames[index]))
				matches++;
		}

		if (matches > 1)
			return true;

		return false;
	}

	/**
	 * Stage 16 is the profile list, stage 17 is name entry, and any other stage is the delete
	 * confirmation. An open exit prompt takes every key first.
	 */
	public final void handleProfiles() {
		if (exitPromptOpen) {
			if (isSelectPressed()) {
				exitGame();
				return;
			}

			if (isBackPressed()) {
				GameScreen.resetScreen();
				exitPromptOpen = false;
			}

			return;
		}

		int nextState;

		if (GameModel.stage == 16) {
			if (GameModel.pressedKey == -8 || GameModel.pressedKey == -11) {
				GameScreen.resetScreen();
				exitPromptOpen = true;
				return;
			}

			profileCursor = host.cycleIndex(playerNames, profileCursor, (byte) 0);

			// Choosing an empty slot starts name entry. Choosing a used slot clears progress in
			// memory without saving, loads that profile's settings and goes to state 2. The last
			// entry leads to state 5.
			if (isSelectPressed() && profileCursor != playerNames.length - 1) {
				activeProfile = profileCursor;

				if (playerNames[profileCursor].equals(GameModel.textStrings[2])) {
					nameInput = "";
					GameModel.stage = 17;
					initKeypad();
					return;
				}

				resetProgress(false);
				readSettingsRecord();
				applyControlLayout();
				mainMenuCursor = 0;
				nextState = 2;
			} else if (isSelectPressed() && profileCursor == playerNames.length - 1) {
				nextState = 5;
			} else {
				// Back on a used slot other than the last selects it and goes to state 18.
				if (!isBackPressed() || profileCursor == playerNames.length - 1
						|| playerNames[profileCursor].equals(GameModel.textStrings[2]))
					return;

				activeProfile = profileCursor;
				nextState = 18;
			}
		} else {
			if (GameModel.stage == 17) {
				handleNameEntry();
				return;
			}

			if (profileDeleted) {
				if (isSelectPressed()) {
					profileDeleted = false;
					host.switchState(16);
					clearKeypad();
				}

				return;
			}

			// Confirming a delete sets the name back to the default text, wipes and saves the
			// slot's progress, and saves the name list; the next select returns to the list.
			if (isSelectPressed()) {
				playerNames[profileCursor] = GameModel.textStrings[2];
				resetProgress();
				writeProfiles();
				clearKeypad();
				profileDeleted = true;
				return;
			}

			if (!isBackPressed())
				return;

			nextState = 16;
		}

		host.switchState(nextState);
	}

	private final void resetProgress() {
		resetProgress(true);
	}

	/**
	 * Gives every progress and settings value its default, replacing the arrays with fresh zeroed
	 * ones. An alias such as displayedFlags keeps the old array until its menu is built again.
	 * With save set, the result is written to the active profile's slot.
	 */
	private final void resetProgress(boolean save) {
		GameModel.effectsEnabled = true;
		controlsFlag = false;
		tutorialsEnabled = true;
		controlLayout = 0;
		featFlags = null;
		featFlags = new byte[12];
		magazineFlags = null;
		magazineFlags = new byte[6];
		bonusLevels = null;
		bonusLevels = new byte[3];
		eventMedals = null;
		eventMedals = new byte[2][5];
		goalFlags = null;
		goalFlags = new byte[10];
		bmxTrickFlags = null;
		bmxTrickFlags = new byte[12];
		sbaTrickFlags = null;
		sbaTrickFlags = new byte[10];
		heatPoints = 0;
		sessionCounts = null;
		sessionCounts = new short[2];
		bmxTutorialSeen = new byte[8];
		sbaTutorialSeen = new byte[5];
		tipSeen = new byte[6];

		if (save)
			writeSettingsRecord(activeProfile);
	}

	/**
	 * Stores the loading step and repaints so the loading screen can show progress.
	 */
	public final void setLoadStep(byte step, byte stepCount) {
		loadStep = step;
		host.view.refreshScreen();
	}

	/**
	 * Order matters. The text table comes first, because later steps such as the default profile
	 * names read it. playerNames must exist from the constructor before readProfiles runs. The
	 * progress arrays are allocated last, and readSettingsRecord fills them later, when a profile
	 * is chosen.
	 */
	public final void loadAll() {
		GameModel.textStrings = host.readLines("/gametext.txt");
		setLoadStep((byte) 0, (byte) 9);
		loadFonts();
		setLoadStep((byte) 0, (byte) 9);
		loadUi();
		setLoadStep((byte) 1, (byte) 9);
		loadSoftkeys();
		setLoadStep((byte) 2, (byte) 9);
		setHelpFiles();
		setLoadStep((byte) 3, (byte) 9);
		loadGlobals();
		readDemoMode();
		setLoadStep((byte) 4, (byte) 9);
		readProfiles();
		setLoadStep((byte) 5, (byte) 9);
		applyControlLayout();
		setLoadStep((byte) 6, (byte) 9);
		allocateProgress();
		setLoadStep((byte) 7, (byte) 9);
		GameModel.loadState = 1;
		resetMapScroll();
	}

	/**
	 * Zeroed progress arrays with the sizes writeSettingsRecord expects; they must exist before
	 * readSettingsRecord fills them.
	 */
	private static void allocateProgress() {
		magazineFlags = new byte[6];
		featFlags = new byte[12];
		goalFlags = new byte[10];
		bonusLevels = new byte[3];
		eventMedals = new byte[2][5];
		sessionCounts = new short[2];
		bmxTrickFlags = new byte[12];
		sbaTrickFlags = new byte[10];
	}

	// layout A uses the keys 2/8/4/6, layout B the keys 3/7/1/9
	private static void applyControlLayout() {
		switch (controlLayout) {
		case 0:
			upKey = 50;
			downKey = 56;
			leftKey = 52;
			rightKey = 54;
			break;

		case 1:
			upKey = 51;
			downKey = 55;
			leftKey = 49;
			rightKey = 57;
			break;

		// Other values leave the keys as they were.
		default:
			break;
		}
	}

	/**
	 * Releases level data, softkeys, images, menu data, UI and stars before the MIDlet ends.
	 */
	private void releaseAll() {
		BikeTrickGame.clearLevel();
		clearSoftkeys();
		releaseImages();
		clearMenuData();
		clearUi();
		clearStars();
	}

	/**
	 * Drops the screen image references and asks for garbage collection, so their memory can be
	 * reclaimed before new images load.
	 */
	private static void releaseImages() {
		screenSprite = null;
		menuIcons = null;
		imgAchievements = null;
		extraSprites = null;
		menuCrowns = null;
		imgMenuIcons = null;
		fontTitle = null;
		GameModel.spriteImages = null;
		GameModel.spriteActions = null;
		imgCupIcons = null;
		System.gc();
	}

	/**
	 * Opens the tutorial screen (state 3) on that line.
	 */
	private void showTutorial(byte index) {
		tutorialIndex = index;
		enterState(3);
	}

	/**
	 * Shows a first-sport tutorial once per profile while tutorials are on and the first sport is
	 * active, then marks it seen; when all nineteen flags are set, tutorials turn off. Nothing
	 * happens while BikeTrickGame.tutorialBlocked is set.
	 */
	public final void checkBmxTutorial(byte index) {
		if (BikeTrickGame.tutorialBlocked)
			return;

		if (tutorialsEnabled && bmxTutorialSeen[index] == 0 && activeTab == 0) {
			showTutorial(index);
			bmxTutorialSeen[index] = 1;
		}

		if (tutorialsEnabled && allTutorialsSeen())
			tutorialsEnabled = false;
	}

	/**
	 * Shows the given line of the tips file once, returning to returnState; the shop passes 3 +
	 * shopCursor, so its three entries use tips 3 to 5 of the six.
	 */
	public final void showTip(byte index, byte returnState) {
		if (tutorialsEnabled) {
			if (tipSeen[index] == 0) {
				showTimedMessage(host.readLines("/tutorials.txt")[index], returnState);
				tipSeen[index] = 1;
			}

			if (allTutorialsSeen())
				tutorialsEnabled = false;
		}
	}

	/**
	 * True only when every tutorial and tip flag of both sports is set.
	 */
	private static boolean allTutorialsSeen() {
		for (byte index = 0; index < bmxTutorialSeen.length; index++) {
			if (bmxTutorialSeen[index] == 0)
				return false;
		}

		for (byte index = 0; index < sbaTutorialSeen.length; index++) {
			if (sbaTutorialSeen[index] == 0)
				return false;
		}

		for (byte index = 0; index < tipSeen.length; index++) {
			if (tipSeen[index] == 0)
				return false;
		}

		return true;
	}

	/**
	 * Clears all seen flags and saves them.
	 */
	private void resetTutorials() {
		for (byte index = 0; index < bmxTutorialSeen.length; index++)
			bmxTutorialSeen[index] = 0;

		for (byte index = 0; index < sbaTutorialSeen.length; index++)
			sbaTutorialSeen[index] = 0;

		for (byte index = 0; index < tipSeen.length; index++)
			tipSeen[index] = 0;

		writeSettingsRecord(activeProfile);
	}

	public final void checkSbaTutorial(byte index) {
		if (BikeTrickGame.tutorialBlocked)
			return;

		if (tutorialsEnabled && sbaTutorialSeen[index] == 0 && activeTab == 1) {
			showTutorial(index);
			sbaTutorialSeen[index] = 1;
		}

		if (tutorialsEnabled && allTutorialsSeen())
			tutorialsEnabled = false;
	}

	/**
	 * Adds to heatPoints and, when the array exists, to the total for kind: call sites use 0 for
	 * run scores, 1 for medals and 2 for feats.
	 */
	private static void addPoints(int points, byte kind) {
		heatPoints += points;

		if (pointTotals != null)
			pointTotals[kind] += points;
	}

	/**
	 * Only upgrades a medal. First place gives 3 and 300 points, second gives 2 and 200, third
	 * gives 1 and 100; nothing is paid if the event already holds that medal or better, or for
	 * fourth place. Example: an event holding 2 that is won in first place becomes 3 and pays 300
	 * more.
	 */
	private void awardMedal(byte sport, byte event) {
		int points;

		if (BikeTrickGame.places[0] == 0) {
			if (3 <= eventMedals[sport][event])
				return;

			eventMedals[sport][event] = 3;
			points = 300;
		} else if (BikeTrickGame.places[1] == 0) {
			if (2 <= eventMedals[sport][event])
				return;

			eventMedals[sport][event] = 2;
			points = 200;
		} else {
			if (BikeTrickGame.places[2] != 0 || 1 <= eventMedals[sport][event])
				return;

			eventMedals[sport][event] = 1;
			points = 100;
		}

		addPoints(points, (byte) 1);
	}

	/**
	 * Reads sport and event from the table row of selectedEvent and awards a medal when both goals
	 * are met. It then tries to open the first still-locked event of that sport, only one per
	 * call. Afterwards it checks feats 0 to 5 against the medals of both sports, saves, and drops
	 * the map data.
	 */
	public final void finishEvent() {
		buildEventTable();
		byte sport = (byte) raceTable[selectedEvent][0];
		byte event = (byte) raceTable[selectedEvent][1];

		if (goalFlags[0] == 1 && goalFlags[1] == 1)
			awardMedal(sport, event);

		if (eventMedals[sport][1] == 0) {
			unlockEvent(sport, (byte) 1, GameModel.textStrings[141] + " 1");
		} else if (eventMedals[sport][2] == 0) {
			unlockEvent(sport, (byte) 2, GameModel.textStrings[141] + " 2");
		} else if (eventMedals[sport][3] == 0) {
			unlockEvent(sport, (byte) 3, GameModel.textStrings[60]);
		} else if (eventMedals[sport][4] == 0) {
			unlockEvent(sport, (byte) 4, GameModel.textStrings[61]);
		}

		// All ten events at the top medal also sets victory for the result screen.
		if (allEventsGold() && featFlags[0] == 0) {
			featFlags[0] = 1;
			addPoints(150, (byte) 2);
			addNotice(GameModel.textStrings[120], (byte) 1);
			victory = true;
		}

		if (featFlags[1] == 0 && allSportsReached((byte) 0, (byte) 1)) {
			featFlags[1] = 1;
			addPoints(150, (byte) 2);
			addNotice(GameModel.textStrings[121], (byte) 1);
		}

		if (featFlags[2] == 0 && allSportsReached((byte) 1, (byte) 1)) {
			featFlags[2] = 1;
			addPoints(150, (byte) 2);
			addNotice(GameModel.textStrings[122], (byte) 1);
		}

		if (featFlags[3] == 0 && allSportsReached((byte) 2, (byte) 1)) {
			featFlags[3] = 1;
			addPoints(150, (byte) 2);
			addNotice(GameModel.textStrings[123], (byte) 1);
		}

		if (featFlags[4] == 0 && allSportsReached((byte) 3, (byte) 1)) {
			featFlags[4] = 1;
			addPoints(150, (byte) 2);
			addNotice(GameModel.textStrings[124], (byte) 1);
		}

		if (featFlags[5] == 0 && allSportsReached((byte) 4, (byte) 2)) {
			featFlags[5] = 1;
			addPoints(150, (byte) 2);
			addNotice(GameModel.textStrings[125], (byte) 1);
		}

		writeSettingsRecord(activeProfile);
		clearMissionData();
	}

	/**
	 * Opens the event when the one before it holds a medal and both goals were met, marking it -1
	 * and adding notices; events 2 and 3 add two more lines about newly available tricks.
	 */
	private final void unlockEvent(byte sport, byte event, String eventLabel) {
		if (eventMedals[sport][event - 1] > 0 && goalFlags[0] == 1 && goalFlags[1] == 1) {
			eventMedals[sport][event] = -1;
			String sportName = GameModel.textStrings[sport == 0 ? 118 : 119];
			addNotice(sportName + " " + eventLabel, (byte) 0);
			String sportPrefix = GameModel.textStrings[sport == 0 ? 118 : 119] + " ";

			if (event == 2 || event == 3) {
				addNotice(" \n" + GameModel.textStrings[37].toUpperCase() + "S" + " UNLOCKED:", (byte) 0);
				addNotice(GameModel.textStrings[142] + " " + sportPrefix
						+ GameModel.textStrings[37].toUpperCase() + "S", (byte) 0);
			}
		}
	}

	private static boolean allEventsGold() {
		for (byte sport = 0; sport < 2; sport++) {
			for (byte event = 0; event < 5; event++) {
				if (eventMedals[sport][event] != 3)
					return false;
			}
		}

		return true;
	}

	/**
	 * True when both sports hold at least level for this event; an open event without a medal (-1)
	 * counts as below 1.
	 */
	private static boolean allSportsReached(byte event, byte level) {
		for (byte sport = 0; sport < 2; sport++) {
			if (eventMedals[sport][event] < level)
				return false;
		}

		return true;
	}

	/**
	 * A count of 10 selects the second sport's flags and shifts the table rows by one. Category 1
	 * tricks, and special tricks when the count is above 10, are always unlocked. Category 2
	 * tricks unlock once the row 5 (or 6) event is open, and category 3 tricks once the row 7 (or
	 * 8) event is open. It then saves and rebuilds the table.
	 */
	public final void unlockTricks(byte trickCount) {
		buildEventTable();
		byte[] flags = bmxTrickFlags;
		int sportOffset = 0;

		if (trickCount == 10) {
			flags = sbaTrickFlags;
			sportOffset = 1;
		}

		for (byte index = 0; index < trickCount; index++) {
			if (BikeTrickGame.trickCategories[index] != 1 && (!BikeTrickGame.isSpecialTrick(index) || trickCount <= 10)) {
				if (BikeTrickGame.trickCategories[index] == 2 ? raceTable[5 + sportOffset][6] != 0
						: BikeTrickGame.trickCategories[index] == 3 && raceTable[7 + sportOffset][6] != 0)
					flags[index] = 1;
			} else {
				flags[index] = 1;
			}
		}

		writeSettingsRecord(activeProfile);
		buildEventTable();
	}

	/**
	 * Counts a session for the active sport, wraps counters above 2000 to 0, and at 25 sessions
	 * awards feat 11 for the first sport or feat 10 for the second.
	 */
	public final void countSession() {
		sessionCounts[activeTab == 0 ? 0 : 1]++;

		for (byte index = 0; index < 2; index++) {
			if (sessionCounts[index] > 2000)
				sessionCounts[index] = 0;
		}

		if (sessionCounts[0] >= 25 && featFlags[11] == 0) {
			featFlags[11] = 1;
			addPoints(150, (byte) 2);
			addNotice(GameModel.textStrings[126], (byte) 1);
		}

		if (sessionCounts[1] >= 25 && featFlags[10] == 0) {
			featFlags[10] = 1;
			addPoints(150, (byte) 2);
			addNotice(GameModel.textStrings[127], (byte) 1);
		}

		writeSettingsRecord(activeProfile);
	}

	/**
	 * Map games only: adds the run score, then checks feats. Two landed category 3 tricks give
	 * feat 6 or 7; a run score of at least 1000 for the first sport gives feat 8, and at least 500
	 * for the second gives feat 9.
	 */
	public final void finishRun() {
		if (quickGame)
			return;

		addRunScore();

		if (activeTab == 0) {
			if (hasLandedTricks(3, 2) && featFlags[6] == 0) {
				featFlags[6] = 1;
				addPoints(150, (byte) 2);
				addNotice(GameModel.textStrings[128], (byte) 1);
			}

			if (BikeTrickGame.runScore >= 1000 && featFlags[8] == 0) {
				featFlags[8] = 1;
				addPoints(150, (byte) 2);
				addNotice(GameModel.textStrings[129], (byte) 1);
			}
		} else if (activeTab == 1) {
			if (hasLandedTricks(3, 2) && featFlags[7] == 0) {
				featFlags[7] = 1;
				addPoints(150, (byte) 2);
				addNotice(GameModel.textStrings[130], (byte) 1);
			}

			if (BikeTrickGame.runScore >= 500 && featFlags[9] == 0) {
				featFlags[9] = 1;
				addPoints(150, (byte) 2);
				addNotice(GameModel.textStrings[131], (byte) 1);
			}
		}

		writeSettingsRecord(activeProfile);
	}

	/**
	 * Counts down from required over the landed tricks of the category; with required 2 it returns
	 * true at the second match. Twelve tricks are checked for the first sport and ten for the
	 * second.
	 */
	private boolean hasLandedTricks(int category, int required) {
		byte trickCount = (byte) (activeTab == 0 ? 12 : 10);
		byte remaining = (byte) required;

		for (byte index = 0; index < trickCount; index++) {
			if (BikeTrickGame.trickCategories[index] == category && host.landedTricks[index] == 1) {
				if (--remaining <= 0)
					return true;
			}
		}

		return false;
	}

	/**
	 * A run that did not finish fourth and met both goals adds its score, capped at 99999, and may
	 * unlock magazines.
	 */
	private void addRunScore() {
		host.rankRiders();

		if (BikeTrickGame.places[3] != 0 && goalFlags[0] != 0 && goalFlags[1] != 0) {
			addPoints(BikeTrickGame.runScore, (byte) 0);

			if (heatPoints > 99999)
				heatPoints = 99999;

			checkMagazines();
		}
	}

	/**
	 * Unlocks the magazine once and lists its name from the magazines file in notice kind 2.
	 */
	private final void unlockMagazine(int index) {
		String[] magazineNames = host.readLines("/magazines.txt");

		if (magazineFlags[index] == 0) {
			magazineFlags[index] = 1;
			addNotice(magazineNames[index], (byte) 2);
		}
	}

	/**
	 * Bonus levels 1, 2 and 3 add 1000, 3000 and 6000 to the total. For example, 4000 heat points
	 * with bonus levels {1,2,0} gives 8000, which unlocks magazines 0 and 1. The thresholds must
	 * stay in step with setMagazineMenu.
	 */
	private final void checkMagazines() {
		// The thresholds match those shown by setMagazineMenu and are dropped again after the
		// check.
		magazineThresholds = new int[] { 3000, 6000, 9000, 12000, 15000, 18000 };
		int total = heatPoints;

		for (byte index = 0; index < 3; index++) {
			if (bonusLevels[index] == 1) {
				total += 1000;
			} else if (bonusLevels[index] == 2) {
				total += 3000;
			} else if (bonusLevels[index] == 3) {
				total += 6000;
			}
		}

		for (byte index = 0; index < magazineFlags.length; index++) {
			if (total >= magazineThresholds[index] && magazineFlags[index] == 0)
				unlockMagazine(index);
		}

		magazineThresholds = null;
		writeSettingsRecord(activeProfile);
	}

	/**
	 * The first text of each kind also writes a two-line header. The == "" test only matches the
	 * literal that clearNotices stores (literals are interned), so clearNotices must run
	 * before any notice is added.
	 */
	private static void addNotice(String text, byte kind) {
		if (noticeTexts[kind] == "") {
			switch (kind) {
			case 0:
				noticeTexts[kind] = noticeTexts[kind] + GameModel.textStrings[132] + ": \n";
				noticeLineCounts[kind] += 2;
				break;

			case 1:
				noticeTexts[kind] = noticeTexts[kind] + GameModel.textStrings[133] + " \n \n";
				noticeLineCounts[kind] += 2;
				break;

			case 2:
				noticeTexts[kind] = noticeTexts[kind] + GameModel.textStrings[134] + " \n \n";
				noticeLineCounts[kind] += 2;
				break;

			default:
				break;
			}
		}

		// Each text adds one line to the kind's count, after the two header lines counted above.
		noticeTexts[kind] = noticeTexts[kind] + text + " \n";
		noticeLineCounts[kind]++;
	}

	// neighbouring map points of each event for the four directions
	private static byte moveMapCursor(byte direction) {
		byte[][] neighbours = { { 0, 0, 1, 3 }, { 1, 2, 1, 0 }, { 1, 2, 2, 5 }, { 3, 4, 0, 3 }, { 3, 6, 5, 3 }, { 1, 7, 2, 4 },
				{ 4, 8, 4, 6 }, { 5, 9, 9, 5 }, { 6, 8, 10, 6 }, { 7, 9, 7, 10 }, { 8, 10, 9, 8 } };

		// Moves only onto a row whose medal column is not 0, so locked events cannot be reached.
		// Example: from row 0, direction 2 leads to row 1, whose medal buildEventTable keeps
		// non-zero.
		if (raceTable[neighbours[mapCursor][direction]][6] != 0)
			return neighbours[mapCursor][direction];

		return mapCursor;
	}

	/**
	 * Marks the goal done and shows a notice with its number counted from 1, or with text 27 in
	 * place of the number while an earlier notice is still on screen.
	 */
	private final void completeGoal(byte goal) {
		goalFlags[goal] = 1;
		lastGoal = (byte) (goal + 1);
		showNotice((GameScreen.noticeTimer > 0 ? GameModel.textStrings[27]
				: GameModel.textStrings[85] + " " + lastGoal) + " " + GameModel.textStrings[86]);
	}

	/**
	 * Map games only: the host tests goal 0 and BikeTrickGame tests goal 1; a goal completes only
	 * once, and the goal text is refreshed on every call.
	 */
	public final void checkGoal(byte goal) {
		if (quickGame)
			return;

		boolean reached = false;

		if (goal == 1) {
			reached = BikeTrickGame.secondGoalMet();
		} else if (goal == 0) {
			reached = host.firstGoalMet();
		}

		if (goalFlags[goal] == 0 && reached)
			completeGoal(goal);

		updateGoalText();
	}

	/**
	 * goalTexts must exist before updateGoalText writes to it; resetGoals skips the refresh while
	 * it is null.
	 */
	private void setRaceMenu() {
		goalTexts = new String[2];
		updateGoalText();
	}

	public final void resetGoals() {
		resetGoals(false);
	}

	/**
	 * Clears the per-run trick counters and refreshes the goal text; with clearFlags it also
	 * clears goals 0 and 1 and the goal progress.
	 */
	public final void resetGoals(boolean clearFlags) {
		BikeTrickGame.airCount = 0;
		BikeTrickGame.easyTrickCount = 0;
		BikeTrickGame.mediumTrickCount = 0;
		BikeTrickGame.hardTrickCount = 0;
		BikeTrickGame.targetCount = 0;
		BikeTrickGame.sbaTrickCount = 0;

		if (goalTexts != null)
			updateGoalText();

		if (clearFlags) {
			for (byte index = 0; index < 2; index++)
				goalFlags[index] = 0;

			if (BikeTrickGame.goalProgress != null) {
				for (byte index = 0; index < BikeTrickGame.goalProgress.length; index++)
					BikeTrickGame.goalProgress[index] = 0;
			}
		}
	}

	private final void updateGoalText() {
		buildGoalText(false);
	}

	/**
	 * The first line lists the tricks still needed per difficulty (labels 14, 15 and 16), and the
	 * second line the sport's extra count. When nothing remains, or fullGoals is set, the full
	 * targets are shown. Example: targets {2, 1, 0} with nothing done give two categories, and the
	 * last count of 1 or more decides the word, here singular. The first line becomes text 135,
	 * then 2 with text 14 and &, 1 with text 15, and the trick word.
	 */
	private final void buildGoalText(boolean fullGoals) {
		StringBuffer trickLine = new StringBuffer("");
		StringBuffer extraLine = new StringBuffer("");
		trickLine.append(" " + GameModel.textStrings[135]);
		int categories = 0;
		int plural = 0;
		int[] remaining = new int[3];

		if (BikeTrickGame.gameMode == 4 && activeTab == 0) {
			remaining[0] = 10 - BikeTrickGame.targetCount;

			if (remaining[0] > 0)
				categories++;

			if (remaining[0] > 1)
				plural = 1;

			// BMX mode 4 counts targets toward 10, and shows the full 10 when none of them remain.
			if (categories == 0 || fullGoals) {
				categories = 0;
				plural = 1;
			}
		} else {
			for (int index = 0; index < 3; index++) {
				byte done = BikeTrickGame.easyTrickCount;

				if (index == 1)
					done = BikeTrickGame.mediumTrickCount;

				if (index == 2)
					done = BikeTrickGame.hardTrickCount;

				remaining[index] = BikeTrickGame.trickGoals[activeTab][BikeTrickGame.gameMode][index] - done;

				if (remaining[index] > 0)
					categories++;

				if (remaining[index] > 1)
					plural = 1;

				if (remaining[index] == 1)
					plural = 0;
			}

			if (categories == 0 || fullGoals) {
				categories = 0;

				for (int index = 0; index < 3; index++) {
					remaining[index] = BikeTrickGame.trickGoals[activeTab][BikeTrickGame.gameMode][index];

					if (remaining[index] > 0)
						categories++;

					if (remaining[index] > 1)
						plural = 1;

					if (remaining[index] == 1)
						plural = 0;
				}
			}
		}

		String trickWord;

		if (plural == 0)
			trickWord = " " + GameModel.textStrings[37].toLowerCase();
		else
			trickWord = " " + GameModel.textStrings[37].toLowerCase() + "s";

		if (BikeTrickGame.gameMode == 4 && activeTab == 0) {
			if (categories > 0) {
				trickLine.append(" ");
				trickLine.append(remaining[0]);
				trickLine.append(" " + GameModel.textStrings[136]);
			} else {
				trickLine.append(" 10 " + GameModel.textStrings[136]);
			}
		} else {
			for (int index = 0; index < 3; index++) {
				if (remaining[index] > 0) {
					int textIndex = 14;

					if (index == 1)
						textIndex = 15;

					if (index == 2)
						textIndex = 16;

					trickLine.append(" ");
					trickLine.append(remaining[index]);
					trickLine.append(" ");
					trickLine.append(GameModel.textStrings[textIndex]);

					// Joiners: a comma after the first of three counts and & before the last
					// count, giving forms such as 1 A, 2 B & 3 C.
					if (index == 0 && categories == 3) {
						trickLine.append(",");
					} else if (index == 0 && categories == 2 || index == 1 && categories == 2 && remaining[0] <= 0
							|| index == 1 && categories == 3) {
						trickLine.append(" &");
					}
				}
			}
		}

		trickLine.append(trickWord);

		// First sport: the airs left out of goalCounts, shown only while the number is between 1
		// and the goal.
		if (activeTab == 0) {
			extraLine.append("  " + GameModel.textStrings[137] + " ");
			byte goal = BikeTrickGame.goalCounts[activeTab][BikeTrickGame.gameMode];
			byte left = (byte) (goal - BikeTrickGame.airCount);

			// A met goal, or fullGoals, shows the whole goal again instead of 0.
			if (goal <= BikeTrickGame.airCount || fullGoals)
				left = goal;

			if (left <= goal && left > 0) {
				extraLine.append(Integer.toString(left));
				extraLine.append(" " + GameModel.textStrings[138]);

				if (left > 1)
					extraLine.append("s");

				extraLine.append(" " + GameModel.textStrings[139]);
			}
		} else if (activeTab == 1) {
			// Second sport: the tricks left out of goalCounts; a goal of 0 blanks the line.
			extraLine.append("  " + GameModel.textStrings[140] + ": ");
			byte goal = BikeTrickGame.goalCounts[activeTab][BikeTrickGame.gameMode];
			byte left = (byte) (goal - BikeTrickGame.sbaTrickCount);

			if (goal <= BikeTrickGame.sbaTrickCount || fullGoals)
				left = goal;

			if (left <= goal && left > 0) {
				extraLine.append(Integer.toString(left));
				extraLine.append(" " + GameModel.textStrings[37]);

				if (left > 1)
					extraLine.append("s");
			}

			if (goal == 0)
				extraLine = new StringBuffer(" ");
		}

		goalTexts[0] = trickLine.toString();
		goalTexts[1] = extraLine.toString();
	}
}
