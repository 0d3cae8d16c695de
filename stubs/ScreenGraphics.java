/*
 * Stand-in for the maker's framework (not the game's code): the drawing surface of the current
 * frame, wrapping the Canvas Graphics handed in by setGraphics.
 */
import javax.microedition.lcdui.Graphics;

public class ScreenGraphics {
	private Graphics graphics;

	private int mode;

	public void setGraphics(Graphics g) {
		graphics = g;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	/** Remembers the drawing mode; drawing itself is always plain. */
	public void setMode(int drawMode, boolean on) {
		mode = on ? drawMode : 0;
	}

	public void setColor(int rgb) {
		graphics.setColor(rgb & 0xFFFFFF);
	}

	public void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public int getClipX() {
		return graphics.getClipX();
	}

	public int getClipY() {
		return graphics.getClipY();
	}

	public int getClipWidth() {
		return graphics.getClipWidth();
	}

	public int getClipHeight() {
		return graphics.getClipHeight();
	}

	public void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}
}
