/*
 * Plain stand-in for the maker's soft-key service (not the game's code): no such service runs
 * here, so its screens never finish on their own and draw nothing.
 */
import javax.microedition.lcdui.Graphics;

public class SoftKeyHandler {
	public static int update(int dt) {
		return 0;
	}

	public static void reset() {
	}

	public static void handleKey(int key, int action) {
	}

	public static void paint(Graphics g) {
	}
}
