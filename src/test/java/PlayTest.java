/*
 * Plays the real MIDlet, started once by Emulator, through whole games and menus, driving it with
 * key presses, soft-key commands and 75 ms frames and reading private state by reflection. Screens
 * are named by the ids in PathMIDlet's tables, for example 0 main menu, 13 difficulty, 26 game and
 * 35 level select. The MIDlet and its records live on between tests, so the tests that change the
 * language, unlocks or the quit flag put them back at their end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The game played through the real MIDlet in MicroEmulator, driven by frames and keys.
 */
public class PlayTest {
	@Before
	public void toMainMenu() throws Exception {
		Emulator.mainMenu();
		// Command 12 is the one options item 6 carries. The reset test shows it clears levels,
		// difficulty, scores and the gamedata record, so each test starts from fresh progress.
		Emulator.view.handleCommand(0, 12);
	}

	private static GameScreen game() throws Exception {
		return Emulator.game();
	}

	private static LevelMap board() throws Exception {
		return (LevelMap) Emulator.get(game(), "board");
	}

	private static int score() throws Exception {
		return ((Integer) Emulator.get(game(), "score")).intValue();
	}

	/**
	 * syncBoard is private on GameScreen and is called by reflection after a test edits the board
	 * directly.
	 */
	private static void syncBoard() throws Exception {
		Method sync = GameScreen.class.getDeclaredMethod("syncBoard", new Class[0]);
		sync.setAccessible(true);
		sync.invoke(game(), new Object[0]);
	}


	/** Starts a zoom game at this difficulty and takes away the title popup and random items. */
	private static PathGame startZoom(int difficulty) throws Exception {
		// Main menu item 4 leads to screen 13, and each difficulty item 0 to 3 there leads to game
		// screen 26.
		Emulator.selectItem(4);
		Emulator.until(13);
		Emulator.selectItem(difficulty);
		closeTitlePopup();
		assertEquals(0, GameScreen.getState());
		// The game is in state 0 once the popup is closed. The board's occupants are cleared here
		// so that spawned items cannot meet the path.
		board().resetOccupants();
		syncBoard();
		return game().game;
	}

	/** Waits for the zoom game to show its title popup, then closes it. */
	private static void closeTitlePopup() {
		Emulator.until(26);
		// Two frames let the game reach state 1, the state its title popup holds.
		Emulator.frames(2, 75);
		assertEquals(1, GameScreen.getState());
		Emulator.closePopup();
	}

	/**
	 * Gives up after 400 frames of 75 ms, which is 30 s of game time.
	 */
	private static void runUntil(PathGame path, int col, int row, int dir) {
		for (int i = 0; i < 400; i++) {
			Cell head = path.getHead();
			if (head.col == col && head.row == row && head.dir == dir) {
				return;
			}
			Emulator.manager.frame(75);
		}
		throw new AssertionError("head never reached " + col + "," + row);
	}

	@Test
	public void startShowsSplashIntroAndMainMenu() throws Exception {
		// Emulator recorded each new screen from the start: splash 18, intro 19, then main menu 0.
		assertEquals("18 19 0 ", Emulator.startScreens);
		UiScreen menu = Emulator.manager.getMenu();
		// Item 0 needs a portal label and 10 is not a main menu item. Items 3, 6, 9 and 12 are
		// shown, and 3 is selected first.
		assertFalse(menu.hasItem(0));
		assertFalse(menu.hasItem(10));
		for (int item = 3; item <= 12; item += 3) {
			assertTrue("item " + item, menu.hasItem(item));
		}
		assertEquals(3, menu.getSelectedIndex());
	}

	@Test
	public void zoomGameScoresCollidesDiesAndKeepsTheBest() throws Exception {
		PathGame path = startZoom(2);
		Cell head = path.getHead();
		assertEquals(3, head.dir);
		int row = head.row;
		int col = head.col;
		LevelMap board = board();
		// A kind 3 item is placed two cells ahead of the head, which moves left (dir 3). Reaching
		// it gives 40 points, as collectItemAt gives for kind 3, and records a vibration of 200.
		board.placeSmallItem(0, board.findSecondaryItem(0, 3), col - 2 + row * 12);
		syncBoard();
		runUntil(path, col - 2, row, 3);
		Emulator.frames(2, 75);
		assertEquals(40, score());
		assertEquals(200, DeviceApi.lastVibration);
		// Key 8 turns the path down, and it runs to the bottom row 13.
		Emulator.press(Canvas.KEY_NUM8);
		runUntil(path, col - 3, 13, 1);
		for (int i = 0; i < 200 && path.isHintActive(); i++) {
			Emulator.manager.frame(75);
		}
		assertEquals(2, path.getState());
		assertEquals(13, path.getHead().row);
		int x = path.getHead().col;
		// After key 4 the head reaches (x - 2, 13). There the activated cell ahead (x - 3, 13),
		// the activated cell above (x - 2, 12) and the bottom edge box it in, so the path dies on
		// that column.
		board.tryActivateCell(x - 2, 12);
		board.tryActivateCell(x - 3, 13);
		syncBoard();
		Emulator.press(Canvas.KEY_NUM4);
		for (int i = 0; i < 200 && GameScreen.getState() != 2; i++) {
			Emulator.manager.frame(75);
		}
		assertTrue(path.isFinished());
		assertEquals(x - 2, path.getHead().col);
		assertEquals(120, score());
		// The final 120 becomes the best score of difficulty 2, index 2 of getHighScores.
		assertEquals(120, game().getHighScores()[2]);
		Emulator.closePopup();
		Emulator.until(0);
	}

	@Test
	public void classicLevelSelectRefusesLockedLevelsAndUnlocksTheNext() throws Exception {
		// A finger holds select: the release comes frames after the press and must not start a level.
		Emulator.manager.key(Canvas.KEY_NUM5, 0);
		// The main menu starts on item 3, which leads to screen 35, so the release lands on the
		// level select.
		Emulator.until(35);
		Emulator.manager.key(Canvas.KEY_NUM5, 1);
		Emulator.frames(5, 75);
		assertEquals(35, Emulator.manager.getScreen());
		// Key 6 moves to the locked level 2, where neither select nor command 0 leaves screen 35.
		// Key 4 goes back to level 1, which starts.
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.manager.command(0);
		Emulator.frames(5, 75);
		assertEquals(35, Emulator.manager.getScreen());
		Emulator.press(Canvas.KEY_NUM4);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.until(26);
		assertEquals(1, GameScreen.currentLevel);
		// Level 1 uses tile 10, where (0,2) reads 0. Level 2 uses tile 11, where it reads 4.
		assertEquals(0, board().getCellKind(0, 0, 2));
		// With no input the game reaches state 5 and the path is finished. Afterwards level 2 is
		// unlocked and selected, so a single select starts it.
		for (int i = 0; i < 400 && GameScreen.getState() != 5; i++) {
			Emulator.manager.frame(75);
		}
		assertTrue(game().game.isFinished());
		Emulator.closePopup();
		Emulator.until(35);
		assertEquals(2, ((Integer) Emulator.get(Emulator.view, "maxUnlockedLevel")).intValue());
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.until(26);
		assertEquals(2, GameScreen.currentLevel);
		assertEquals(4, board().getCellKind(0, 0, 2));
	}

	@Test
	public void gameMenuResumesRestartsAndLeaves() throws Exception {
		PathGame path = startZoom(0);
		Emulator.frames(20, 75);
		// Command 9 opens game menu 8, and items 0 and 1 each return to game screen 26 with the
		// title popup. The head on row 9 afterwards shows the path was reset to its start.
		for (int item = 0; item < 2; item++) {
			Emulator.manager.command(9);
			Emulator.until(8);
			Emulator.selectItem(item);
			closeTitlePopup();
		}
		assertEquals(9, path.getHead().row);
		Emulator.manager.command(9);
		Emulator.until(8);
		Emulator.selectItem(5);
		Emulator.until(0);
		// Item 5 leads to main menu 0 and leaves no running path.
		assertNull(game().game);
	}

	@Test
	public void trailInABlockZoneUsesAHint() throws Exception {
		PathGame path = startZoom(0);
		path.grow(2);
		// The grown path runs up column 5 through the block zone at rows 1 to 2.
		runUntil(path, 5, 0, 0);
		for (int i = 0; i < 200 && path.isHintActive(); i++) {
			Emulator.manager.frame(75);
		}
		assertFalse(path.isHintActive());
		// With the score at 1500, turning left at the top ends the lives. The hint comes back on
		// and costs 1000, leaving 500.
		Emulator.set(game(), "score", new Integer(1500));
		Emulator.press(Canvas.KEY_NUM4);
		for (int i = 0; i < 100 && path.getLives() > 0; i++) {
			Emulator.manager.frame(75);
		}
		assertEquals(0, path.getLives());
		assertTrue(path.isHintActive());
		assertEquals(500, score());
		// 130 frames are 9750 ms and 140 frames are 10500 ms, which brackets the ten seconds the
		// hint lasts.
		Emulator.frames(130, 75);
		assertTrue(path.isHintActive());
		Emulator.frames(10, 75);
		assertFalse(path.isHintActive());
	}

	@Test
	public void bestScoresShowOnTheStatsScreenAndAreKept() throws Exception {
		game().getHighScores()[2] = 120;
		// Command 9 writes the gamedata record, as the reset test confirms, and main menu item 6
		// opens stats screen 36. The new view built by restart reads 120 back.
		Emulator.view.handleCommand(0, 9);
		Emulator.selectItem(6);
		Emulator.until(36);
		UiScreen stats = (UiScreen) Emulator.get(Emulator.view, "statsScreen");
		assertEquals("Hard: 120", ((String[]) Emulator.get(stats, "rows"))[2]);
		Emulator.manager.command(5);
		Emulator.until(0);
		CalendarGameView restarted = Emulator.restart();
		assertEquals(120, ((GameScreen) Emulator.get(restarted, "gameScreen")).getHighScores()[2]);
	}

	@Test
	public void soundAndLanguageAreKeptInTheSettingsRecord() throws Exception {
		Emulator.selectItem(9);
		Emulator.until(2);
		// Options item 5 sets the volume to 0 and item 0 sets it to 3. Item 4 opens language list
		// 7, where item 1 makes text 1 read Klassisch.
		Emulator.selectItem(5);
		assertEquals(0, DeviceApi.getVolume());
		Emulator.selectItem(0);
		assertEquals(3, DeviceApi.getVolume());
		Emulator.selectItem(4);
		Emulator.until(7);
		Emulator.selectItem(1);
		Emulator.until(2);
		assertEquals("Klassisch", DeviceApi.getText(1));
		Emulator.manager.command(5);
		Emulator.until(0);
		// Language 0 is set before restart, so Klassisch afterwards comes from the settings
		// record, whose first byte is 1.
		DeviceApi.setLanguage(0);
		Emulator.restart();
		assertEquals("Klassisch", DeviceApi.getText(1));
		assertEquals(1, DeviceApi.loadRecord("settings").readByte());
		// The settings record, languageIndex and language are put back for later tests.
		DeviceApi.saveRecord("settings", null, 0);
		Emulator.set(Emulator.view, "languageIndex", new Integer(0));
		DeviceApi.setLanguage(0);
	}

	@Test
	public void resetProgressClearsLevelsDifficultyAndScores() throws Exception {
		Emulator.view.isActionEnabled(48);
		// Command 21 is the one difficulty item 3 carries. After the reset, getDifficulty reads 1.
		Emulator.view.handleCommand(0, 21);
		game().getHighScores()[1] = 10;
		Emulator.view.handleCommand(0, 9);
		assertNotNull(DeviceApi.loadRecord("gamedata"));
		Emulator.selectItem(9);
		Emulator.until(2);
		// Options item 6 carries command 12, the reset.
		Emulator.selectItem(6);
		assertEquals(1, ((Integer) Emulator.get(Emulator.view, "maxUnlockedLevel")).intValue());
		assertEquals(1, CalendarGameView.getDifficulty());
		assertEquals(0, game().getHighScores()[1]);
		assertNull(DeviceApi.loadRecord("gamedata"));
	}

	@Test
	public void unlockCodeOpensEveryLevelWithoutSaving() throws Exception {
		int[] code = { '7', '8', '6', '3', '2', '2', '4', '3', '2', '8' };
		// These ten keys on the main menu open a dialog, and its item 3 leads to level select 35.
		for (int i = 0; i < code.length; i++) {
			Emulator.press(code[i]);
		}
		assertNotNull(Emulator.get(Emulator.view, "dialog"));
		Emulator.selectItem(3);
		Emulator.until(35);
		// After key 0, fifteen presses of key 6 reach level 16, which starts although it was never
		// earned.
		Emulator.press(Canvas.KEY_NUM0);
		for (int i = 1; i < 16; i++) {
			Emulator.press(Canvas.KEY_NUM6);
		}
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.until(26);
		assertEquals(16, GameScreen.currentLevel);
		Emulator.view.handleCommand(0, 9);
		// Command 9 leaves no gamedata record here, and the flag is cleared so later tests see
		// locked levels again.
		assertNull(DeviceApi.loadRecord("gamedata"));
		Emulator.set(Emulator.view, "secretCodeEntered", Boolean.FALSE);
	}

	@Test
	public void exitEndsTheSession() throws Exception {
		// Main menu item 12 leads to exit screen 32 and sets quitRequested.
		Emulator.selectItem(12);
		Emulator.manager.frame(75);
		assertEquals(32, Emulator.manager.getScreen());
		assertTrue(SessionState.getInstance().quitRequested);
		// The flag is cleared and the private go(0) returns to the main menu, so later tests'
		// mainMenu starts from there.
		SessionState.getInstance().quitRequested = false;
		Method go = ScreenManager.class.getDeclaredMethod("go", new Class[] { int.class });
		go.setAccessible(true);
		go.invoke(Emulator.manager, new Object[] { new Integer(0) });
		Emulator.until(0);
	}
}
