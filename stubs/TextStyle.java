/*
 * Stand-in for the maker's framework (not the game's code): a text style drawn with a system
 * font in one colour; the bitmap-font arguments are not used.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextStyle {
	private Font font;

	private int color;

	public TextStyle(Image glyphs, String charMap, Font font, int color, int outline) throws IOException {
		if (font == null) {
			throw new IOException("no font");
		}
		this.font = font;
		this.color = color;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
