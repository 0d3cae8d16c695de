import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the real MIDlet once in MicroEmulator's headless mode, in-process, stops its frame
 * loop once it runs, seeds the random items, and lets the tests drive the screen manager's
 * frames and keys with chosen times.
 */
public class Emulator {
	public static ScreenManager manager;

	public static CalendarGameView view;

	/** The screens entered from the start up to the main menu. */
	public static String startScreens = "";

	public static synchronized ScreenManager start() throws Exception {
		if (manager == null) {
			java.io.File jad = java.io.File.createTempFile("path", ".jad");
			java.io.FileWriter out = new java.io.FileWriter(jad);
			out.write("MIDlet-Name: Path\nProperty-16: 1\n");
			out.close();
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"PathMIDlet", "--propertiesjad", jad.getPath() });
			for (int i = 0; i < 200 && (ScreenManager.getInstance() == null
					|| get(ScreenManager.getInstance(), "loop") == null); i++) {
				Thread.sleep(20);
			}
			manager = ScreenManager.getInstance();
			manager.stop();
			Thread.sleep(300);
			view = (CalendarGameView) get(manager, "listener");
			Field random = RandomUtil.class.getDeclaredField("random");
			random.setAccessible(true);
			random.set(null, new java.util.Random(1));
			for (int i = 0, last = -1; i < 400 && last != 0; i++) {
				if (manager.getScreen() != last && manager.getScreen() != -1) {
					last = manager.getScreen();
					startScreens += last + " ";
				}
				manager.frame(75);
			}
		}
		return manager;
	}

	/** A new game view on the same manager, as the MIDlet builds one at start. */
	public static CalendarGameView restart() throws Exception {
		TextStyle style = new TextStyle(null, null, javax.microedition.lcdui.Font.getDefaultFont(), 0, -1);
		return new CalendarGameView(manager, style, style, style);
	}

	public static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	public static GameScreen game() throws Exception {
		return (GameScreen) get(view, "gameScreen");
	}

	public static void frames(int count, int elapsed) {
		for (int i = 0; i < count; i++) {
			manager.frame(elapsed);
		}
	}

	/** Runs frames until the screen is entered; fails after a few hundred. */
	public static void until(int screen) {
		for (int i = 0; i < 400 && manager.getScreen() != screen; i++) {
			manager.frame(75);
		}
		if (manager.getScreen() != screen) {
			throw new AssertionError("screen " + screen + " not reached, at " + manager.getScreen());
		}
	}

	public static void press(int key) {
		manager.key(key, 0);
		manager.key(key, 1);
	}

	/** Goes to the main menu from wherever the last test left off. */
	public static void mainMenu() throws Exception {
		start();
		for (int i = 0; i < 20 && manager.getScreen() != 0; i++) {
			int screen = manager.getScreen();
			if (screen == 26) {
				closePopup();
				manager.command(9);
				until(8);
				selectItem(5);
			} else if (screen == 18 || screen == 19) {
				press(Canvas.KEY_NUM5);
			} else if (screen != -1) {
				manager.command(5);
			}
			frames(30, 75);
		}
		until(0);
	}

	/** Lets a game popup open in full (a second), then closes it with select. */
	public static void closePopup() {
		frames(15, 75);
		press(Canvas.KEY_NUM5);
		frames(2, 75);
	}

	/** Moves the menu selection to this item and selects it. */
	public static void selectItem(int item) {
		for (int i = 0; i < 20 && manager.getMenu().getSelectedIndex() != item; i++) {
			press(manager.getMenu().getSelectedIndex() < item ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		}
		press(Canvas.KEY_NUM5);
	}
}
