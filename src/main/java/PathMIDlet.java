import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the screen manager, the three text styles and the game view, and runs the
 * frame loop from the splash screen on.
 */
public class PathMIDlet extends MIDlet {
	/**
	 * Screens: id, 1 for a menu, the screen -2 leads to, the screen -3 leads to, the soft-key
	 * commands (0 select, 5 back), then the load kinds.
	 */
	private static final int[][] SCREENS = {
			{ 18, 0, 19, -1, -1, -1, 4 }, // splash
			{ 19, 0, 0, 0, -1, -1, 4 }, // intro and help text
			{ 0, 1, -1, -1, 0, -1, 0 }, // main menu
			{ 35, 0, 26, 0, 0, 5, 7 }, // classic level select
			{ 13, 1, -1, 0, 0, 5 }, // zoom difficulty
			{ 26, 0, -1, -1, -1, -1, 3, 2 }, // game
			{ 8, 1, -1, 26, 0, -1, 3, 2 }, // game menu, over the loaded game
			{ 36, 0, -1, 0, -1, 5, 8 }, // stats
			{ 2, 1, -1, 0, 0, 5 }, // options
			{ 7, 1, -1, 2, 0, 5 }, // language list
			{ 32, 0, -1, -1, -1, -1 } }; // exit

	/**
	 * Menu items: screen, item id, text id, the screen it leads to, then its commands. Main menu
	 * item 0 is the portal's, shown only when the portal gives it a label.
	 */
	private static final int[][] ITEMS = {
			{ 0, 0, 0, -1 }, { 0, 3, 1, 35 }, { 0, 4, 2, 13 }, { 0, 6, 3, 36 }, { 0, 9, 4, 2 },
			{ 0, 12, 6, 32 },
			{ 13, 0, 20, 26, 18, 24 }, { 13, 1, 21, 26, 19, 24 }, { 13, 2, 22, 26, 20, 24 },
			{ 13, 3, 23, 26, 21, 24 },
			{ 8, 0, 13, 26, 10 }, { 8, 1, 14, 26, 22 }, { 8, 5, 15, 0 },
			{ 2, 0, 7, -1, 35 }, { 2, 5, 10, -1, 36 }, { 2, 4, 11, 7 }, { 2, 6, 12, -1, 12 },
			{ 7, -1, 0, 2, 37 } };

	private ScreenManager manager;

	protected void startApp() {
		if (manager != null) {
			manager.unpause();
			return;
		}
		manager = new ScreenManager(this, SCREENS, ITEMS);
		try {
			TextStyle small = new TextStyle(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
			TextStyle medium = new TextStyle(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, -1);
			TextStyle plain = new TextStyle(null, null, Font.getDefaultFont(), 0xFFFFFF, -1);
			manager.start(new CalendarGameView(manager, small, medium, plain), 18);
			Display.getDisplay(this).setCurrent(manager);
		} catch (IOException e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	protected void pauseApp() {
		manager.pause();
	}

	protected void destroyApp(boolean unconditional) {
		manager.stop();
	}
}
