/*
 * Tests the level-select rules, saved progress and settings records, and zoom scores on the one
 * running game view and game that Emulator starts. The tests reach private fields with
 * Emulator.get and Emulator.set by name, and call private methods through reflection. They send
 * key and command events the way the screen manager would. Every test first snapshots the fields,
 * statics and record-store bytes it will touch (keep, raw). Its finally block writes them back
 * (restore, put), so tests sharing the live emulator do not leak state into each other.
 */
import java.io.EOFException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Level select, saved progress and zoom scores, on the running view. Each test puts back the
 * fields and records it changes.
 */
public class ProgressRulesTest {
	/**
	 * View fields the level-select test changes. keep and restore pair values with names by index,
	 * so the two must use the same array.
	 */
	private static final String[] SELECT = { "currentLevel", "maxUnlockedLevel", "finalLevelFinished",
			"levelAdvancePending", "levelStartRequested", "slidingLeft", "slidingRight", "slideTimer",
			"soundRestartPending", "hintMenu" };

	/**
	 * The order matters: the finally block of recordsRoundTripAndBadOnesFallBack reads
	 * languageIndex back as kept[5].
	 */
	private static final String[] DATA = { "freshProgress", "finalLevelFinished", "difficulty",
			"maxUnlockedLevel", "currentLevel", "languageIndex", "musicOff" };

	private static final String[] SCORE = { "score", "bonusTotal", "comboCount", "pendingRestart", "gameMode" };

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	private static Object[] keep(Object owner, String[] names) throws Exception {
		Object[] values = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = Emulator.get(owner, names[i]);
		}
		return values;
	}

	private static void restore(Object owner, String[] names, Object[] values) throws Exception {
		for (int i = 0; i < names.length; i++) {
			Emulator.set(owner, names[i], values[i]);
		}
	}

	/**
	 * getDeclaredMethod finds only a no-argument method declared on the runtime class itself, not
	 * an inherited one. setAccessible lets private methods run. An exception thrown inside arrives
	 * wrapped in InvocationTargetException.
	 */
	private static Object call(Object owner, String name) throws Exception {
		Method method = owner.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(owner);
	}

	/** The stored bytes of a record, or null. */
	private static byte[] raw(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(store.getNextRecordID() - 1) : null;
			store.closeRecordStore();
			return bytes;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/**
	 * A null array passes null data to saveRecord, so whatever raw reported as absent is written
	 * back as absent rather than as an empty record.
	 */
	private static void put(String name, byte[] bytes) {
		RecordData data = null;
		if (bytes != null) {
			data = RecordData.create();
			for (int i = 0; i < bytes.length; i++) {
				data.writeByte(bytes[i]);
			}
		}
		DeviceApi.saveRecord(name, data, 0);
	}

	/**
	 * Every key goes to screen 35, the screen that handleKey is polled on below, with action 0,
	 * which the screen manager uses for a press.
	 */
	private static void key(char key) {
		Emulator.view.handleKeyEvent(35, key, 0);
	}

	@Test
	public void levelSelectRefusesLockedLevelsAndAdvanceUnlocksTheNext() throws Exception {
		CalendarGameView view = Emulator.view;
		GameScreen game = Emulator.game();
		Object[] kept = keep(view, SELECT);
		Object[] score = keep(game, SCORE);
		int level = GameScreen.currentLevel;
		byte[] record = raw("gamedata");
		try {
			Emulator.set(view, "currentLevel", 1);
			Emulator.set(view, "maxUnlockedLevel", 1);
			Emulator.set(view, "finalLevelFinished", false);
			Emulator.set(view, "hintMenu", new MenuButton());
			GameScreen.currentLevel = 1;
			// Twenty presses right from level 1 stop at 16: locked levels can be browsed, and the
			// cursor is clamped at the top.
			for (int i = 0; i < 20; i++) {
				key('6');
			}
			assertEquals(16, Emulator.get(view, "currentLevel"));
			key('5');
			// Selecting locked level 16 (only level 1 is unlocked) returns -1, so no screen change
			// is asked for.
			assertEquals(-1, view.handleKey(35, 75));
			for (int i = 0; i < 20; i++) {
				key('4');
			}
			assertEquals(1, Emulator.get(view, "currentLevel"));
			key('6');
			key('5');
			// Level 2 is still locked while maxUnlockedLevel is 1, so it is refused too.
			assertEquals(-1, view.handleKey(35, 75));
			key('4');
			key('5');
			// -2 is the code the screen manager turns into a move to the screen in its row's third
			// column. Selecting also sets game mode 1 and copies the level into
			// GameScreen.currentLevel.
			assertEquals(-2, view.handleKey(35, 75));
			assertEquals(1, GameScreen.getGameMode());
			assertEquals(1, GameScreen.currentLevel);
			// Each advance raises both the unlocked and the current level by one, capped at 16.
			// The first call gives 2 and 2, the fifteenth gives 16, and the sixteenth (next = 17)
			// leaves both at 16.
			for (int next = 2; next <= 17; next++) {
				assertTrue(view.isActionEnabled(48));
				assertEquals(Math.min(next, 16), Emulator.get(view, "maxUnlockedLevel"));
				assertEquals(Math.min(next, 16), Emulator.get(view, "currentLevel"));
			}
			// Level 16 finished the first time: back to level 1; the second time it stays.
			GameScreen.currentLevel = 16;
			view.isActionEnabled(48);
			assertEquals(1, Emulator.get(view, "currentLevel"));
			assertEquals(16, Emulator.get(view, "maxUnlockedLevel"));
			// The level is put back to 16 by hand, so the second call differs from the first only
			// in what the first call left behind.
			Emulator.set(view, "currentLevel", 16);
			view.isActionEnabled(48);
			assertEquals(16, Emulator.get(view, "currentLevel"));
		} finally {
			restore(view, SELECT, kept);
			restore(game, SCORE, score);
			GameScreen.currentLevel = level;
			put("gamedata", record);
		}
	}

	@Test
	public void recordsRoundTripAndBadOnesFallBack() throws Exception {
		CalendarGameView view = Emulator.view;
		GameScreen game = Emulator.game();
		// A separate instance with null collaborators, so writing and reading state never touch
		// the running game.
		GameScreen written = new GameScreen(view, null, null, null);
		int[] best = { 400, 300, 200, 100 };
		// The test fills the array getHighScores returns and expects writeState to see it, so it
		// relies on that getter giving the live array.
		System.arraycopy(best, 0, written.getHighScores(), 0, 4);
		Emulator.set(written, "bonusTotal", 77);
		byte[] bytes = written.writeState(RecordData.create()).toByteArray();
		GameScreen read = new GameScreen(view, null, null, null);
		read.readState(new RecordData(bytes));
		assertArrayEquals(best, read.getHighScores());
		assertEquals(77, Emulator.get(read, "bonusTotal"));
		try {
			// One byte short: the last read runs past the end and must raise EOFException rather
			// than leave a half-read state.
			read.readState(new RecordData(Arrays.copyOf(bytes, bytes.length - 1)));
			fail("short record read");
		} catch (EOFException expected) {
		}

		Object[] kept = keep(view, DATA);
		int[] scores = game.getHighScores().clone();
		Object bonus = Emulator.get(game, "bonusTotal");
		byte[] data = raw("gamedata");
		byte[] settings = raw("settings");
		try {
			Emulator.set(view, "freshProgress", false);
			Emulator.set(view, "finalLevelFinished", true);
			Emulator.set(view, "difficulty", 3);
			Emulator.set(view, "maxUnlockedLevel", 9);
			Emulator.set(view, "currentLevel", 7);
			System.arraycopy(best, 0, game.getHighScores(), 0, 4);
			// The values saved here all differ from the ones set before loading, so each assertion
			// proves a field came from the record.
			view.saveGameData();
			Emulator.set(view, "freshProgress", true);
			Emulator.set(view, "finalLevelFinished", false);
			Emulator.set(view, "difficulty", 0);
			Emulator.set(view, "maxUnlockedLevel", 2);
			Emulator.set(view, "currentLevel", 2);
			game.clearScores();
			call(view, "loadGameData");
			assertEquals(false, Emulator.get(view, "freshProgress"));
			assertEquals(true, Emulator.get(view, "finalLevelFinished"));
			assertEquals(3, CalendarGameView.getDifficulty());
			assertEquals(9, Emulator.get(view, "maxUnlockedLevel"));
			assertEquals(7, Emulator.get(view, "currentLevel"));
			assertArrayEquals(best, game.getHighScores());
			// A record cut short resets the progress.
			put("gamedata", new byte[] { 1, 0, 0 });
			call(view, "loadGameData");
			assertEquals(1, Emulator.get(view, "currentLevel"));
			assertEquals(1, Emulator.get(view, "maxUnlockedLevel"));
			assertEquals(1, CalendarGameView.getDifficulty());
			assertArrayEquals(new int[4], game.getHighScores());

			Emulator.set(view, "languageIndex", 1);
			Emulator.set(view, "musicOff", true);
			call(view, "saveSettings");
			Emulator.set(view, "languageIndex", 0);
			Emulator.set(view, "musicOff", false);
			call(view, "loadSettings");
			assertEquals(1, Emulator.get(view, "languageIndex"));
			assertEquals(true, Emulator.get(view, "musicOff"));
			// Two bytes are too few for the settings record, so loading falls back to language 0
			// with music on.
			put("settings", new byte[] { 2, 0 });
			call(view, "loadSettings");
			assertEquals(0, Emulator.get(view, "languageIndex"));
			assertEquals(false, Emulator.get(view, "musicOff"));
		} finally {
			restore(view, DATA, kept);
			System.arraycopy(scores, 0, game.getHighScores(), 0, 4);
			Emulator.set(game, "bonusTotal", bonus);
			put("gamedata", data);
			put("settings", settings);
			int language = (Integer) kept[5];
			// A negative kept languageIndex is replaced by the device's default language before
			// the restored settings are reloaded.
			DeviceApi.setLanguage(language < 0 ? DeviceApi.getDefaultLanguage() : language);
			call(view, "loadSettings");
		}
	}

	@Test
	public void zoomScoresAreMultipliedAndTheBestIsKeptPerDifficulty() throws Exception {
		CalendarGameView view = Emulator.view;
		GameScreen game = Emulator.game();
		Object[] kept = keep(game, SCORE);
		int difficulty = CalendarGameView.getDifficulty();
		int[] scores = game.getHighScores().clone();
		try {
			for (int d = 0; d < 4; d++) {
				// Commands 18 to 21 pick difficulty 0 to 3, and the multiplier is difficulty + 1.
				// For example, at difficulty 3, 150 becomes 600.
				view.handleCommand(0, 18 + d);
				assertEquals(d, CalendarGameView.getDifficulty());
				Emulator.set(game, "score", 150);
				call(game, "applyLevelMultiplier");
				assertEquals(150 * (d + 1), Emulator.get(game, "score"));
			}
			game.clearScores();
			// Mode 2 at difficulty 2: each score is kept in slot 2 only if it beats that slot. So
			// 500 is stored, 300 leaves 500, and 800 replaces it.
			game.setMode(2);
			view.handleCommand(0, 20);
			int[] scoresOf = { 500, 300, 800 };
			int[] bestOf = { 500, 500, 800 };
			for (int i = 0; i < scoresOf.length; i++) {
				Emulator.set(game, "score", scoresOf[i]);
				call(game, "recordHighScore");
				assertArrayEquals(new int[] { 0, 0, bestOf[i], 0 }, game.getHighScores());
			}
			game.setMode(1);
			// In mode 1 a higher score of 900 is not recorded, and slot 2 keeps 800.
			Emulator.set(game, "score", 900);
			call(game, "recordHighScore");
			assertArrayEquals(new int[] { 0, 0, 800, 0 }, game.getHighScores());
		} finally {
			restore(game, SCORE, kept);
			// handleCommand changed the difficulty, so the field is set back directly.
			Emulator.set(view, "difficulty", difficulty);
			System.arraycopy(scores, 0, game.getHighScores(), 0, 4);
		}
	}
}
