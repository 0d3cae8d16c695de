/*
 * Stand-in for the maker's framework (not the game's code): the device facade. Screen size and
 * keys come from the screen manager's Canvas, texts from a table per language
 * (/lang/<code>.txt, lines "id text"), records from javax.microedition.rms, application
 * properties from the MIDlet ("Property-<id>"), vibration from Display.vibrate. Sound is a
 * device: its calls are only remembered.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DeviceApi {
	private static final String[][] LANGUAGES = { { "English", "en" }, { "Deutsch", "de" } };

	private static final int SOFT_KEY_HEIGHT = 20;

	private static MIDlet midlet;

	private static Canvas canvas;

	private static ScreenGraphics screenGraphics = new ScreenGraphics();

	private static KeyMapper keyMapper = new KeyMapper();

	private static String[] texts = new String[0];

	private static int[] softKeys = { -1, -1 };

	private static int volume = 3;

	public static int music = -1;

	public static int lastSound = -1;

	public static int lastVibration;

	public static void init(MIDlet owner, Canvas screen) {
		midlet = owner;
		canvas = screen;
	}

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	public static int getScreenWidth() {
		return getWidth();
	}

	public static int getScreenHeight() {
		return getHeight();
	}

	public static int getSoftKeyHeight() {
		return SOFT_KEY_HEIGHT;
	}

	public static int getBarHeight() {
		return SOFT_KEY_HEIGHT;
	}

	public static ScreenGraphics getScreenGraphics() {
		return screenGraphics;
	}

	public static KeyMapper getKeyMapper() {
		return keyMapper;
	}

	public static String getProperty(int id) {
		return midlet.getAppProperty("Property-" + id);
	}

	public static String[][] getLanguages() {
		return LANGUAGES;
	}

	/** The language of the device locale, or the first one. */
	public static int getDefaultLanguage() {
		String locale = System.getProperty("microedition.locale");
		for (int i = 0; locale != null && i < LANGUAGES.length; i++) {
			if (locale.startsWith(LANGUAGES[i][1])) {
				return i;
			}
		}
		return 0;
	}

	public static void setLanguage(int index) {
		previewLanguage(0, LANGUAGES[index][1]);
	}

	/** Loads the text table of the language with this code. */
	public static void previewLanguage(int unused, String code) {
		try {
			String[] lines = TextData.lines(DeviceApi.class.getResourceAsStream("/lang/" + code + ".txt"));
			String[] table = new String[100];
			for (int i = 0; i < lines.length; i++) {
				int space = lines[i].indexOf(' ');
				int id = Integer.parseInt(lines[i].substring(0, space));
				if (id >= table.length) {
					String[] larger = new String[id + 1];
					System.arraycopy(table, 0, larger, 0, table.length);
					table = larger;
				}
				table[id] = lines[i].substring(space + 1).replace('|', '\n');
			}
			texts = table;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getText(int id) {
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	/** Maps a Canvas key code to the number key it stands for: arrows to 2/4/6/8, fire to 5. */
	public static int mapKey(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode;
		}
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		}
		return keyCode;
	}

	public static int getKeyChar(int keyCode) {
		return mapKey(keyCode);
	}

	/** The Canvas game action of a key code; 0 for a code that is no key. */
	public static int getGameAction(int keyCode) {
		try {
			return canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public static void setSoftKey(int command, int position) {
		softKeys[position] = command;
	}

	public static void clearSoftKeys() {
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	/** The command on the soft key at this position, or -1. */
	public static int getSoftKey(int position) {
		return softKeys[position];
	}

	public static void vibrate(int millis) {
		lastVibration = millis;
		Display.getDisplay(midlet).vibrate(millis);
	}

	public static void playSound(int id, int priority) {
		lastSound = id;
	}

	public static void playFeedback(int id, int priority) {
		lastSound = id;
	}

	public static void stopSounds() {
		lastSound = -1;
	}

	public static void playMusic(int id, int loops) {
		music = volume == 0 ? -1 : id;
	}

	public static void stopMusic() {
		music = -1;
	}

	public static int getVolume() {
		return volume;
	}

	public static void setVolume(int level) {
		volume = level;
	}

	/** Stores the record under this name; null deletes it. */
	public static void saveRecord(String name, RecordData data, int unused) {
		try {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreException e) {
			}
			if (data != null) {
				RecordStore store = RecordStore.openRecordStore(name, true);
				byte[] bytes = data.toByteArray();
				store.addRecord(bytes, 0, bytes.length);
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/** The record stored under this name, or null when there is none. */
	public static RecordData loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(store.getNextRecordID() - 1) : null;
			store.closeRecordStore();
			return bytes == null ? null : new RecordData(bytes);
		} catch (RecordStoreException e) {
			return null;
		}
	}
}
