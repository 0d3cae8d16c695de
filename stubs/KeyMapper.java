/*
 * Plain stand-in for the maker's portal (not the game's code): no portal runs here, so it is
 * never enabled, has no label and never asks to leave its screen.
 */
import javax.microedition.lcdui.Graphics;

public class KeyMapper {
	public int getMode() {
		return 0;
	}

	public boolean isEnabled(int feature) {
		return false;
	}

	public String getLabel() {
		return null;
	}

	public void start() {
	}

	public int update(int dt) {
		return 0;
	}

	public void handleKey(int key, int action) {
	}

	public void paint(Graphics g) {
	}
}
