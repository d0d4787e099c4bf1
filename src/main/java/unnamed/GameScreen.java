/*
 * Paints the screen for each stage of the game from the static fields of GameSession and
 * BikeTrickGame; it keeps no game rules of its own. paintContent branches on GameModel.stage, and
 * for the run stage (15) paintRun draws the ramp, rider and HUD, then branches again on
 * GameModel.screenId for the run's sub-screens. BikeTrickGame.OnStateChange calls setStageTitle
 * and resetScreen on every state change, so title and the menu area are set before the next paint.
 * The three message timers are counted down once a frame by BikeTrickGame.OnCurrentStage, and
 * paintMessages draws each text while its timer is above zero.
 */
package unnamed;

import com.torretia.framework.GameModel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints every state from the fields of GameSession and BikeTrickGame.
 */
public class GameScreen extends GameView {
	/**
	 * The menu area that list, panel, wrapped, rows and switcher lay out against; resetScreen sets
	 * all four.
	 */
	public static short menuX, menuY, menuWidth, menuHeight;
	/**
	 * cellStep is the horizontal step of a magazine cover per cycleAdvance; mapHeight is the top y
	 * of the map viewport.
	 */
	public static int panelWidth, cellWidth, cellStep, mapHeight;
	public static short mapViewWidth, mapViewHeight;
	/**
	 * When set, list centres its rows on the screen and ignores its top argument.
	 */
	public static boolean centerVertically, selectHeld, backHeld;
	public static String message = "", speechText = "", noticeText = "";
	/**
	 * Each timer counts frames left to show its text; messageOffsetX shifts the message sideways
	 * from the centre.
	 */
	public static int messageOffsetX, messageTimer, speechTimer, noticeTimer;
	/**
	 * The header text of the current stage, set by setStageTitle and read by header.
	 */
	public static String title = "";

	private static final int TOP = Graphics.TOP | Graphics.LEFT;
	private static final int CENTER = Graphics.TOP | Graphics.HCENTER;

	public GameScreen(GameModel model) {
		super(model);
	}

	// the default menu area, 80% of the screen wide, below the header
	public static void resetScreen() {
		// With a 176 x 208 screen this gives a menu 140 wide and 148 high at x 18, y 30, leaving
		// 30 px above and below.
		menuWidth = (short) (screenWidth * 4 / 5);
		menuHeight = (short) (screenHeight - 60);
		menuX = (short) ((screenWidth - menuWidth) >> 1);
		menuY = 30;
		centerVertically = true;
	}

	// the centre line of the panels that the results and standings stand on
	public static int getPanelCenterY() {
		return halfHeight;
	}

	/**
	 * Wraps a text into rows no wider than width. A line break in the text starts a new row.
	 */
	public static String[] buildOptionList(String text, int width) {
		// Each word is built character by character and is only added to a row once a space,
		// carriage return or line break ends it.
		Vector rows = new Vector();
		String row = "";
		String word = "";

		// The loop runs one step past the end and treats that step as a line break, so the last
		// word and row are flushed without special code.
		for (int index = 0; index <= text.length(); index++) {
			char ch = index < text.length() ? text.charAt(index) : '\n';

			if (ch != ' ' && ch != '\n' && ch != '\r') {
				word += ch;
				continue;
			}

			if (word.length() > 0) {
				// A word that would overflow starts a new row, but a word is never split: one
				// wider than width stands alone on its row.
				if (row.length() > 0 && measureTextWidth(row + " " + word) > width) {
					rows.addElement(row);
					row = word;
				} else {
					row = row.length() > 0 ? row + " " + word : word;
				}
				word = "";
			}

			// A real line break always ends a row, so "\n\n" gives a blank row; the added break at
			// the end only adds a non-empty row, so empty text gives no rows and a trailing "\n"
			// adds no blank one. Tracing "a b\nc" with room to spare gives "a b" then "c".
			if (ch == '\n' && (index < text.length() || row.length() > 0)) {
				rows.addElement(row);
				row = "";
			}
		}

		String[] list = new String[rows.size()];
		rows.copyInto(list);
		return list;
	}

	public void setStageTitle(int stage) {
		// An index into GameModel.textStrings; a stage not listed keeps -1 and gets an empty
		// title.
		int text = -1;

		switch (stage) {
		case 2:
			text = 3;
			break;

		case 15:
			// Screen 9 takes the trick list title (8), 10 the help title (6), 11 text 27, and
			// every other run screen text 71.
			if (GameModel.screenId != 8) {
				text = GameModel.screenId == 9 ? 8 : GameModel.screenId == 10 ? 6 : GameModel.screenId == 11 ? 27 : 71;
				break;
			}
			// the options of a run have the titles of the options screen

		case 3:
			// The same order of checks as paintOptions: layout first, then key hints, then the
			// reset screens, else the plain options title.
			text = GameSession.layoutMenuOpen ? 20 : GameSession.controlsMenuOpen ? 13
					: GameSession.resetConfirm || GameSession.resetDone ? 22 : 7;
			break;

		case 4:
			text = 6;
			break;

		case 5:
			text = 9;
			break;

		case 6:
			text = 8;
			break;

		case 14:
		case 35:
		case 36:
			text = 29;
			break;

		case 16:
		case 18:
			text = 1;
			break;

		case 19:
		case 27:
			text = 4;
			break;

		case 20:
		case 21:
			text = 5;
			break;

		case 22:
			text = 24;
			break;

		case 23:
			text = 25;
			break;

		case 24:
			text = 26;
			break;

		case 33:
			text = 28;
			break;

		default:
			break;
		}

		title = text < 0 ? "" : GameModel.textStrings[text];
	}

	/**
	 * Back from an interruption: the menu music plays again where it was on.
	 */
	public void showNotify() {
		// Only after loading, with sound on and outside the run stage; in a run the music stays
		// stopped here.
		if (GameModel.loadState == 1 && GameModel.soundEnabled && GameModel.stage != 15 && GameModel.curSound >= 0)
			model.playSound(-1, (byte) GameModel.curSound);
	}

	// an interruption stops the music and pauses a run
	public void hideNotify() {
		GameModel.stopSound();

		// Only riding (screen 1) is switched to the pause screen; OnCurrentStage only calls ride
		// on screen 1, so the clock stops while paused.
		if (GameModel.stage == 15 && GameModel.screenId == 1)
			BikeTrickGame.menu.enterState(2);
	}

	private void header(Graphics g, String text) {
		// The header image is optional; the title is drawn with imgFont whether it is loaded or
		// not.
		if (GameSession.imgHUD != null)
			g.drawImage(GameSession.imgHUD[0], 0, 0, TOP);
		drawTextImages(g, GameSession.imgFont, text, halfWidth, 2, 0, CENTER);
	}

	private void background(Graphics g) {
		// A flat dark fill stands in while the menu background image is not loaded.
		if (GameSession.imgMenuBG != null)
			g.drawImage(GameSession.imgMenuBG, 0, 0, TOP);
		else
			fillBackground(g, 0x101830);
	}

	// the select key icon at the bottom left, the back key icon at the bottom right
	private void softKeys(Graphics g, boolean select, boolean back) {
		// Without the button images neither icon is drawn.
		if (GameSession.screenButtons == null)
			return;
		if (select)
			g.drawImage(GameSession.screenButtons[0], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (back)
			g.drawImage(GameSession.screenButtons[1], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void panel(Graphics g, int y, int height) {
		g.setColor(0x202840);
		// The frame reaches 4 px beyond the given area on every side, so with menuX 18 and
		// menuWidth 140 it spans x 14 to 162.
		g.fillRect(menuX - 4, y - 4, menuWidth + 8, height + 8);
		g.setColor(0xFFAA00);
		g.drawRect(menuX - 4, y - 4, menuWidth + 8, height + 8);
	}

	// a text with " \n" breaks, centred in the menu area
	private void wrapped(Graphics g, String text, int y, int height) {
		drawWrappedText(g, GameModel.fonts, text, 0, menuX, y, menuWidth, height, 0, 3, CENTER);
	}

	private int rowHeight() {
		// Every list and row layout steps by the font height plus 6 px.
		return GameModel.fontHeight + 6;
	}

	/**
	 * A list of entries with the cursor on one, centred on the screen when centerVertically is set.
	 */
	private void list(Graphics g, String[] items, int cursor, int top) {
		// Five entries at 18 px each on a 208 px screen start at (208 - 90) / 2 = 59.
		int y = centerVertically ? (screenHeight - items.length * rowHeight()) >> 1 : top;

		for (int index = 0; index < items.length; index++, y += rowHeight()) {
			if (GameSession.imgHUD != null)
				g.drawImage(GameSession.imgHUD[index == cursor ? 2 : 1], halfWidth, y - 2, CENTER);
			drawTextImages(g, index == cursor ? GameSession.highlightFont : GameModel.fonts, items[index], halfWidth, y, 0, CENTER);
		}
	}

	// rows of a long list from pageCount on, as many as the menu height holds
	private void rows(Graphics g, String[] rows, int y, int height) {
		// The rows left after pageCount, capped by what fits: 10 rows from page 6 in 138 px at 18
		// px a row gives min(4, 7) = 4. If pageCount passes the end the count goes negative and
		// nothing is drawn.
		int count = Math.min(rows.length - GameSession.pageCount, height / rowHeight());

		for (int index = 0; index < count; index++)
			drawText(g, rows[GameSession.pageCount + index], menuX, y + index * rowHeight(), TOP);
	}

	// a title between the left and right arrows that switch it
	private void switcher(Graphics g, String text, int y) {
		if (GameSession.imgHUD != null) {
			// imgHUD[4] and imgHUD[5] are the left and right arrows at the two edges of the menu
			// area.
			g.drawImage(GameSession.imgHUD[4], menuX, y, TOP);
			g.drawImage(GameSession.imgHUD[5], menuX + menuWidth, y, Graphics.TOP | Graphics.RIGHT);
		}
		drawText(g, text, halfWidth, y, CENTER);
	}

	private void prompt(Graphics g, String text) {
		// A 40 px panel centred on the screen's middle, with the text 8 px inside its top, always
		// with both soft key icons.
		panel(g, halfHeight - 20, 40);
		wrapped(g, text, halfHeight - 12, 36);
		softKeys(g, true, true);
	}

	public void paintContent(Graphics g) {
		// Nothing is painted until the model is running.
		if (!GameModel.running)
			return;

		int stage = GameModel.stage;

		// The loading bar fills in eighths: on a 176 px screen the bar is 136 wide, and loadStep 3
		// fills (3 + 1) / 8 of it, 68 px.
		if (stage == 0) {
			fillBackground(g, 0);
			g.setColor(0xFFAA00);
			g.drawRect(20, halfHeight - 4, screenWidth - 40, 8);
			g.fillRect(20, halfHeight - 4, (screenWidth - 40) * (GameSession.loadStep + 1) / 8, 8);
			return;
		}

		// Every stage but loading draws on the menu background first.
		background(g);

		switch (stage) {
		case BikeTrickGame.SOUND_PROMPT:
			prompt(g, GameModel.textStrings[21]);
			break;

		case 28:
		case 29:
		case 30:
			// The three splash stages 28, 29 and 30 show texts 30, 31 and 32.
			wrapped(g, GameModel.textStrings[2 + stage], halfHeight, 40);
			break;

		case 1:
			drawTextImages(g, GameSession.imgFont, GameModel.textStrings[0], halfWidth, halfHeight - 30, 0, CENTER);
			// The second line blinks, shown during every other 500 ms.
			if (System.currentTimeMillis() / 500 % 2 == 0)
				drawText(g, GameModel.textStrings[10], halfWidth, halfHeight + 20, CENTER);
			break;

		case 16:
			header(g, title);
			list(g, GameSession.playerNames, GameSession.profileCursor, 0);
			softKeys(g, true, true);
			break;

		case 17:
			paintNameEntry(g);
			break;

		case 18:
			header(g, title);
			// Text 38 once the profile is deleted, text 35 while asking, followed by the name
			// under the cursor.
			prompt(g, GameModel.textStrings[GameSession.profileDeleted ? 38 : 35] + " \n"
					+ GameSession.playerNames[GameSession.profileCursor]);
			break;

		case 2:
			paintMenu(g, GameSession.mainMenuCursor);
			break;

		case 3:
			paintOptions(g);
			break;

		case 4:
			paintHelp(g);
			break;

		case 5:
			header(g, title);
			// In demo mode the exit prompt adds the demo time left.
			prompt(g, GameModel.textStrings[39] + (GameSession.demoMode ? " \n" + GameModel.textStrings[97] + ": "
					+ GameSession.formatDemoTime() : ""));
			break;

		case 6:
			header(g, title);
			switcher(g, GameSession.optionsFiles[GameSession.trickCursor], menuY - 6);
			paintTricks(g);
			break;

		case 14:
			paintMenu(g, GameSession.scoresCursor);
			break;

		case 15:
			paintRun(g);
			break;

		case 19:
			paintMenu(g, GameSession.gameTypeCursor);
			break;

		case 20:
			paintMap(g);
			break;

		case 21:
			paintMenu(g, GameSession.xModeCursor);
			// The X mode menu shows the heat points that the shop spends.
			drawText(g, GameModel.textStrings[69] + ": " + GameSession.heatPoints, halfWidth, screenHeight - 30, CENTER);
			break;

		case 22:
			paintShop(g);
			break;

		case 23:
			paintFeats(g);
			break;

		case 24:
			paintMagazines(g);
			break;

		case 27:
			paintMenu(g, GameSession.eventCursor);
			break;

		case 32:
			// A free message on a full-height panel, with only the select icon.
			panel(g, menuY, menuHeight);
			wrapped(g, GameSession.messageText, menuY + 4, menuHeight);
			softKeys(g, true, false);
			break;

		case 33:
			paintBonus(g);
			break;

		case 35:
		case 36:
			paintScores(g);
			break;

		default:
			break;
		}

		// the exit prompt that the clear key opens on the first screens
		if (GameSession.exitPromptOpen && (stage == BikeTrickGame.SOUND_PROMPT || stage >= 28 && stage <= 30 || stage == 16))
			prompt(g, GameModel.textStrings[39]);

		// Drawn last so the timed messages lie on top of whatever the stage painted.
		paintMessages(g);
	}

	private void paintMessages(Graphics g) {
		// Each text has its own fixed row: the message at y 40, the speech below it at 52, the
		// notice 40 px above the bottom.
		if (messageTimer > 0)
			drawText(g, message, halfWidth + messageOffsetX, 40, CENTER);
		if (speechTimer > 0)
			drawText(g, speechText, halfWidth, 52, CENTER);
		if (noticeTimer > 0)
			drawText(g, noticeText, halfWidth, screenHeight - 40, CENTER);
	}

	private void paintMenu(Graphics g, int cursor) {
		header(g, title);
		list(g, GameSession.titleScreenOptions, cursor, menuY);
		softKeys(g, true, true);
	}

	private void paintNameEntry(Graphics g) {
		header(g, GameModel.textStrings[41]);
		String name = GameSession.nameInput;

		// While a key is being cycled its current letter is shown after the typed name, before it
		// is committed.
		if (GameSession.lastKeyIndex != -1)
			name += GameSession.keypadLetters[GameSession.lastKeyIndex].charAt(GameSession.letterIndex);

		panel(g, halfHeight - 10, 20);
		// The underscore cursor blinks every 400 ms.
		drawText(g, name + (System.currentTimeMillis() / 400 % 2 == 0 ? "_" : ""), menuX, halfHeight - 4, TOP);

		if (GameSession.lastKeyIndex != -1)
			drawText(g, GameSession.keypadLetters[GameSession.lastKeyIndex], halfWidth, halfHeight + 24, CENTER);

		softKeys(g, true, true);
	}

	// options, with the layout, key hints and reset screens that open from them
	private void paintOptions(Graphics g) {
		header(g, title);

		if (GameSession.layoutMenuOpen) {
			// The layout shows as a letter from 'A' (layout 0 is "A", 2 is "C"); key codes are
			// drawn as characters, as the MIDP keypad codes are those of '0' to '9'.
			switcher(g, GameModel.textStrings[20] + ": " + (char) (65 + GameSession.controlLayout), halfHeight - 20);
			drawText(g, (char) GameSession.upKey + " " + (char) GameSession.downKey + " " + (char) GameSession.leftKey
					+ " " + (char) GameSession.rightKey, halfWidth, halfHeight, CENTER);
		} else if (GameSession.controlsMenuOpen) {
			switcher(g, GameModel.textStrings[13] + ": " + GameModel.textStrings[GameSession.controlsFlag ? 45 : 46], halfHeight - 4);
		} else if (GameSession.resetConfirm || GameSession.resetDone) {
			// Returns early because prompt already draws both soft key icons.
			prompt(g, GameModel.textStrings[GameSession.resetDone ? 65 : 64]);
			return;
		} else {
			list(g, GameSession.titleScreenOptions, GameSession.optionCursor, menuY);
		}

		softKeys(g, true, true);
	}

	private void paintHelp(Graphics g) {
		header(g, title);
		switcher(g, GameSession.screenDetails[GameSession.trickCursor], menuY - 6);
		rows(g, GameSession.titleScreenOptions, menuY + 10, menuHeight - 10);
		softKeys(g, false, true);
	}

	// two tricks a page: the name, the keys of the chosen layout, and a lock while it is locked
	private void paintTricks(Graphics g) {
		int y = menuY + 14;
		// Indexed by a trick table entry with the numbering of BikeTrickGame.keyId: 1 up, 2 down,
		// 3 left, 4 right, 5 the 5 key (code 53); index 0 stands for an empty entry and is skipped
		// below.
		int[] keys = { 0, GameSession.upKey, GameSession.downKey, GameSession.leftKey, GameSession.rightKey, 53 };

		// Each trick takes three rows, and its position indexes both titleScreenOptions and the
		// loaded trickTable, so the two must list tricks in the same order.
		for (int row = GameSession.pageCount; row < GameSession.titleScreenOptions.length
				&& row < GameSession.pageCount + GameSession.pageSize; row++, y += 3 * rowHeight()) {
			drawTextImages(g, GameSession.highlightFont, GameSession.titleScreenOptions[row], menuX, y, 0, TOP);
			String combo = GameSession.screenDetails[row];

			for (int entry = 0; entry < 4; entry++) {
				// With upKey 50 and rightKey 54, entries {1, 4, 0, 0} append "2 6 ".
				if (BikeTrickGame.trickTable[row][entry] != 0)
					combo += (char) keys[BikeTrickGame.trickTable[row][entry]] + " ";
			}

			drawText(g, combo, menuX, y + rowHeight(), TOP);

			// imgHUD[6] marks a trick whose flag is still 0.
			if (GameSession.displayedFlags[row] == 0 && GameSession.imgHUD != null)
				g.drawImage(GameSession.imgHUD[6], menuX + menuWidth, y, Graphics.TOP | Graphics.RIGHT);
		}

		softKeys(g, false, true);
	}

	private void paintFeats(Graphics g) {
		header(g, title);
		// The highlighted feat; its description fills a panel below the shown rows.
		int cursor = GameSession.pageCount + GameSession.pageStepValue;
		int y = menuY;

		for (int row = GameSession.pageCount; row < GameSession.pageCount + GameSession.pageSize
				&& row < GameSession.titleScreenOptions.length; row++, y += rowHeight()) {
			drawTextImages(g, row == cursor ? GameSession.highlightFont : GameModel.fonts, GameSession.titleScreenOptions[row], menuX, y, 0, TOP);
			// Text 80 for a feat whose flag is 1, text 66 otherwise.
			drawText(g, GameModel.textStrings[GameSession.displayedFlags[row] == 1 ? 80 : 66], menuX + menuWidth, y, Graphics.TOP | Graphics.RIGHT);
		}

		// With menuY 30, menuHeight 148 and three 18 px rows, y ends at 84 and the panel is 148 -
		// 54 - 12 = 82 high.
		panel(g, y + 8, menuHeight - (y - menuY) - 12);
		drawWrappedText(g, GameModel.fonts, GameSession.screenDetails[cursor], 0, menuX, y + 8, menuWidth,
				menuHeight - (y - menuY) - 12, 0, 3, TOP);
		softKeys(g, false, true);
	}

	// the covers slide by cellStep toward the next one
	private void paintMagazines(Graphics g) {
		header(g, title);
		int index = GameSession.magazineIndex;
		// While autoCycle runs the cover is drawn shifted by cycleAdvance steps of cellStep.
		int x = halfWidth + (BikeTrickGame.menu.autoCycle ? GameSession.cycleAdvance * cellStep : 0);
		Image cover = GameSession.menuIcons[index];
		g.drawImage(cover, x, menuY + 10, CENTER);

		// The lock is centred on the cover of a magazine whose flag is 0.
		if (GameSession.displayedFlags[index] == 0 && GameSession.imgHUD != null)
			g.drawImage(GameSession.imgHUD[6], x, menuY + 10 + cover.getHeight() / 2, CENTER);

		switcher(g, GameSession.titleScreenOptions[index], menuY + cover.getHeight() + 20);
		// Text 67 for an unlocked magazine, text 66 otherwise.
		drawText(g, GameModel.textStrings[GameSession.displayedFlags[index] == 1 ? 67 : 66], halfWidth,
				menuY + cover.getHeight() + 36, CENTER);
		softKeys(g, false, true);
	}

	// the three bonuses of the shop with their levels; the first two belong to one sport each
	private void paintBonus(Graphics g) {
		header(g, title);
		int cursor = GameSession.trickCursor;
		list(g, GameSession.titleScreenOptions, cursor, menuY);

		for (int star = 0; star < 3 && GameSession.screenIcons != null; star++)
			g.drawImage(GameSession.screenIcons[star < GameSession.bonusLevels[cursor] ? 1 : 0], halfWidth - 14 + star * 10, menuY, TOP);

		// Items 0 and 1 are prefixed with a sport's name, matching jump, which reads bonusLevels
		// at the active sport's index.
		String sport = cursor < 2 ? GameSession.confirmOptions[cursor] + ": " : "";
		wrapped(g, sport + GameSession.screenDetails[cursor], screenHeight - 70, 50);
		softKeys(g, false, true);
	}

	private void paintScores(Graphics g) {
		header(g, title);
		// screenDetails 0 and 1 are drawn over the same area, left and right aligned, as two
		// columns.
		switcher(g, GameSession.optionsFiles[GameSession.scoreSlot], menuY - 6);
		drawText(g, GameSession.titleScreenOptions[GameSession.gameTypeCursor], halfWidth, menuY + 10, CENTER);
		drawWrappedText(g, GameModel.fonts, GameSession.screenDetails[0], 0, menuX, menuY + 26, menuWidth, menuHeight, 0, 3, TOP);
		drawWrappedText(g, GameModel.fonts, GameSession.screenDetails[1], 0, menuX, menuY + 26, menuWidth, menuHeight, 0, 3,
				Graphics.RIGHT | Graphics.TOP);
		softKeys(g, true, true);
	}

	private void paintShop(Graphics g) {
		header(g, title);
		int y = menuY;

		// Each item takes 44 px; the one under shopCursor stands on a 36 px panel.
		for (int item = 0; item < GameSession.titleScreenOptions.length; item++, y += 44) {
			if (item == GameSession.shopCursor)
				panel(g, y, 36);
			g.drawImage(GameSession.menuSprites[item], menuX, y + 2, TOP);
			drawText(g, GameSession.titleScreenOptions[item], menuX + 40, y + 4, TOP);
			// Levels are shown out of 3, the cap that BikeTrickGame.selectShopItem enforces.
			drawText(g, GameModel.textStrings[81] + " " + GameSession.bonusLevels[item] + "/3", menuX + 40, y + 20, TOP);
		}

		g.drawImage(GameSession.imgMenuIcons[2], menuX, y, TOP);
		drawText(g, Integer.toString(GameSession.heatPoints), menuX + 14, y, TOP);

		// The confirmation shows purchaseCost; prompt draws its own soft keys, hence the else.
		if (BikeTrickGame.purchasePending)
			prompt(g, GameModel.textStrings[68] + ": " + BikeTrickGame.purchaseCost + " \n" + GameModel.textStrings[78]);
		else
			softKeys(g, true, true);
	}

	private void paintMap(Graphics g) {
		header(g, title);
		int x = (screenWidth - mapViewWidth) >> 1;
		int y = mapHeight;
		short[][] table = GameSession.raceTable;

		// The map image comes from OnStateChange loading image 0 for state 20; without it or the
		// race table only the header is drawn.
		if (GameModel.images[0] == null || table == null)
			return;

		// Drawing is clipped to the viewport and the map image is shifted by the scroll, so only
		// the scrolled part shows.
		g.setClip(x, y, mapViewWidth, mapViewHeight);
		g.drawImage(GameModel.images[0], x - GameSession.mapScrollX, y - GameSession.mapScrollY, TOP);

		for (int point = 0; point < table.length; point++) {
			// Columns 4 and 5 place an event on the map image, column 6 counts its medal steps,
			// column 0 picks the colour and column 1 the event name.
			int px = x + table[point][4] - GameSession.mapScrollX;
			int py = y + table[point][5] - GameSession.mapScrollY;
			// Grey while column 6 is 0, otherwise blue, purple or white by column 0.
			g.setColor(table[point][6] == 0 ? 0x606060 : table[point][0] == 0 ? 0x3080FF : table[point][0] == 1 ? 0xC040FF : 0xFFFFFF);
			g.fillArc(px - 4, py - 4, 8, 8, 0, 360);

			// a star for each medal step: bronze one, silver two, gold three
			for (int star = 0; star < table[point][6] && GameSession.screenIcons != null; star++)
				g.drawImage(GameSession.screenIcons[1], px - 8 + star * 6, py - 6, Graphics.BOTTOM | Graphics.LEFT);

			if (point == GameSession.mapCursor)
				g.drawImage(GameSession.screenSelectors[1], px, py, Graphics.VCENTER | Graphics.HCENTER);
		}

		// The clip is reset so the text below is not cut to the viewport.
		g.setClip(0, 0, screenWidth, screenHeight);
		int info = y + mapViewHeight + 4;
		int event = GameSession.mapCursor;
		// Column 0 at 2 shows text 23; at 0 or 1 it picks a confirmOptions label followed by the
		// event's name.
		drawText(g, table[event][0] == 2 ? GameModel.textStrings[23] : GameSession.confirmOptions[table[event][0]] + " "
				+ GameSession.eventNames[table[event][1]], halfWidth, info, CENTER);
		drawText(g, GameModel.textStrings[69] + ": " + GameSession.heatPoints, halfWidth, info + rowHeight(), CENTER);

		// The description panel takes precedence over the goals panel when both flags are set.
		if (GameSession.eventInfoShown) {
			panel(g, menuY, menuHeight);
			wrapped(g, GameSession.eventDescription + " \n \n" + GameSession.medalRequirement, menuY + 4, menuHeight);
		} else if (GameSession.eventConfirmShown) {
			panel(g, menuY, menuHeight);
			wrapped(g, GameModel.textStrings[27] + ": \n" + GameSession.goalTexts[0] + " \n" + GameSession.goalTexts[1], menuY + 4, menuHeight);
		}

		softKeys(g, true, true);
	}

	// the ramp, the rider and the HUD, then the run's sub-screen on top
	private void paintRun(Graphics g) {
		// The ramp's surface lies 50 px above the bottom of the screen.
		int ground = screenHeight - 50;
		// the sub-screens change without a state change, so the title follows them here
		setStageTitle(15);
		fillBackground(g, 0x5080C0);
		g.setColor(0x604020);
		g.fillRect(0, ground, screenWidth, screenHeight - ground);

		if (GameModel.spriteImages != null && GameModel.spriteImages[0] != null) {
			// Bail is action 2, air without a trick 1, on the ramp 0, and each trick has its own
			// action from 3 on, so the rider sprite needs one action per trick after the first
			// three.
			int action = BikeTrickGame.bailTimer > 0 ? 2 : BikeTrickGame.currentTrick >= 0 ? 3 + BikeTrickGame.currentTrick
					: BikeTrickGame.riderY > 0 ? 1 : 0;
			int frames = GameModel.spriteActions[0][action].length;
			// Height is drawn at 3/2 scale: riderY 20 puts the rider 30 px above the ground.
			drawSprite(g, 0, action, BikeTrickGame.frameCount % frames, halfWidth, ground - BikeTrickGame.riderY * 3 / 2);
		}

		Image[] hud = GameSession.imgMenuIcons;

		if (hud != null) {
			g.drawImage(hud[0], 2, 2, TOP);
			g.drawImage(hud[1], screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}

		drawText(g, BikeTrickGame.timeText, 6, 4, TOP);
		drawText(g, Integer.toString(BikeTrickGame.runScore), screenWidth - 6, 4, Graphics.TOP | Graphics.RIGHT);
		// The run number over runCount, as "2/3" in the second of three runs.
		drawText(g, GameModel.textStrings[48] + " " + (BikeTrickGame.runIndex + 1) + "/" + BikeTrickGame.runCount, halfWidth, 4, CENTER);

		// Only BMX in mode 4 has a target trick and a count toward ten.
		if (BikeTrickGame.gameMode == 4 && GameSession.activeTab == 0)
			drawText(g, GameModel.textStrings[75] + ": " + BikeTrickGame.trickNames[BikeTrickGame.targetTrick] + " "
					+ BikeTrickGame.targetCount + "/10", halfWidth, 18, CENTER);

		// with key hints on, the keys entered in the air so far
		if (GameSession.controlsFlag && hud != null) {
			// One icon per key entered, 12 px apart; the icon does not show which key it was.
			for (int key = 0; key < BikeTrickGame.comboLength; key++)
				g.drawImage(hud[3], halfWidth - 20 + key * 12, ground + 8, TOP);
		}

		switch (GameModel.screenId) {
		case 0:
			// The intro screen before each run, which any key leaves in runKeys.
			prompt(g, GameModel.textStrings[48] + " " + (BikeTrickGame.runIndex + 1) + " \n" + GameModel.textStrings[10]);
			break;

		case 2:
			header(g, title);
			list(g, GameSession.titleScreenOptions, GameSession.pauseCursor, menuY);
			softKeys(g, true, true);
			break;

		case 3: {
			// The panel grows with the wrapped tutorial text plus one spare row: three rows at
			// font height 12 give 4 x 15 = 60 px.
			int height = (buildOptionList(GameSession.optionsTitle, menuWidth).length + 1) * (GameModel.fontHeight + 3);
			panel(g, menuY, height);
			wrapped(g, GameSession.optionsTitle, menuY + 2, height);
			// The select icon is only shown for tutorials where isPlainTutorial holds.
			if (GameSession.isPlainTutorial())
				softKeys(g, true, false);
			break;
		}

		case 4:
			panel(g, halfHeight - 24, 48);
			// The time-up screen: the run's score, tricks landed (runStats[1]) and bails
			// (runStats[0]).
			wrapped(g, GameModel.textStrings[53] + " \n" + BikeTrickGame.runScore + " \n" + GameModel.textStrings[83] + ": "
					+ BikeTrickGame.runStats[1] + " \n" + GameModel.textStrings[84] + ": " + BikeTrickGame.runStats[0], halfHeight - 22, 48);
			softKeys(g, true, false);
			break;

		case 5:
			paintResults(g);
			break;

		case 6:
			drawText(g, GameModel.textStrings[76], halfWidth, menuY - 16, CENTER);
			// The standings after a run in two columns.
			columns(g, GameSession.screenDetails[0], GameSession.screenDetails[1]);
			softKeys(g, true, false);
			break;

		case 7:
		case 12:
			header(g, title);
			// Screen 7 asks to quit and 12 to restart, matching runKeys, where 7 leaves the run
			// and 12 starts it again.
			prompt(g, GameModel.textStrings[GameModel.screenId == 7 ? 143 : 82] + "?");
			break;

		case 8:
			paintOptions(g);
			break;

		case 9:
			header(g, title);
			drawText(g, GameSession.optionsFiles[GameSession.trickCursor], halfWidth, menuY - 6, CENTER);
			paintTricks(g);
			break;

		case 10:
			paintHelp(g);
			break;

		case 11:
			header(g, title);
			panel(g, menuY, menuHeight);
			wrapped(g, GameSession.goalTexts[0] + " \n \n" + GameSession.goalTexts[1], menuY + 4, menuHeight);
			softKeys(g, false, true);
			break;

		default:
			break;
		}
	}

	// a table of two columns on a panel; menuHeight counts rows of the font's height
	private void columns(Graphics g, String left, String right) {
		// menuHeight is read as rows of the font's height, each drawn 3 px taller: menuHeight 148
		// with font height 12 gives 12 rows, 180 px, by integer division.
		int height = menuHeight / GameModel.fontHeight * (GameModel.fontHeight + 3);
		panel(g, menuY, height);
		drawWrappedText(g, GameModel.fonts, left, 0, menuX, menuY, menuWidth, height, 0, 3, TOP);
		drawWrappedText(g, GameModel.fonts, right, 0, menuX, menuY, menuWidth, height, 0, 3, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * The places and scores with the player's medal, the victory effect, and then each notice.
	 */
	private void paintResults(Graphics g) {
		// Page 0 is the standings; pages 1 to 3 show noticeTexts 0 to 2, the pages runKeys steps
		// through, skipping empty notices.
		int page = BikeTrickGame.resultPage;

		if (page > 0) {
			panel(g, menuY, menuHeight);
			wrapped(g, GameSession.noticeTexts[page - 1], menuY + 4, menuHeight);
			softKeys(g, true, false);
			return;
		}

		if (GameSession.victory && GameSession.rainX != null) {
			for (int drop = 0; drop < GameSession.rainX.length; drop++) {
				int[] color = GameSession.rainColor[drop];
				g.setColor(color[0], color[1], color[2]);
				// Each drop falls 4 px a frame and wraps to the top by the modulo of the screen
				// height.
				g.fillRect(GameSession.rainX[drop], (GameSession.rainY[drop] + BikeTrickGame.frameCount * 4) % screenHeight, 2, 3);
			}

			// Sprite 1 alternates between its first two frames.
			drawSprite(g, 1, 0, BikeTrickGame.frameCount % 2, halfWidth, menuY - 20);
		}

		drawText(g, GameModel.textStrings[72], halfWidth, menuY - 16, CENTER);
		columns(g, GameSession.resultLines[0], GameSession.resultLines[1]);
		drawText(g, GameSession.resultLines[2], halfWidth, menuY + menuHeight * 3 / 2 + 8, CENTER);

		for (int place = 0; place < 3 && GameSession.bmxMedals != null; place++) {
			// A medal is drawn beside the row where the player (rider 0) stands, within the first
			// three places: place 0 gets bmxMedals[2], place 2 bmxMedals[0].
			if (BikeTrickGame.places[place] == 0)
				g.drawImage(GameSession.bmxMedals[2 - place], menuX + menuWidth, menuY + place * 2 * (GameModel.fontHeight + 3),
						Graphics.TOP | Graphics.HCENTER);
		}

		softKeys(g, true, false);
	}
}
