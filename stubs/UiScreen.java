/*
 * Stand-in for the maker's framework (not the game's code): a menu, table or popup of text rows
 * in a box. Number keys 2/8 (or up/down) move the selection; select or a soft-key command closes
 * a popup that has commands, and tick then reports {0, command} once.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiScreen {
	private static TextStyle plain;

	private int type;

	private String[] rows = new String[0];

	private TextStyle[] rowStyles = new TextStyle[0];

	private int[] values = new int[0];

	private String title;

	private String footer;

	private TextStyle style;

	private int selection;

	private int x, y, width, height;

	private int[] commands = { -1, -1 };

	private int closeCommand = -1;

	public UiScreen() {
		style = plainStyle();
	}

	private static TextStyle plainStyle() {
		if (plain == null) {
			try {
				plain = new TextStyle(null, null, Font.getDefaultFont(), 0, -1);
			} catch (IOException e) {
			}
		}
		return plain;
	}

	public void init(int screenType, int count, int align) {
		type = screenType;
		rows = new String[count];
		rowStyles = new TextStyle[count];
		values = new int[count];
	}

	public void setLayout(int screenType, int count, int align) {
		init(screenType, count, align);
	}

	public int getType() {
		return type;
	}

	public void setItem(int index, int kind, String text, Image[] images, int align) {
		rows[index] = text == null ? "" : text;
	}

	public void setItem(int index, int kind, String text, MenuButton button, int align) {
		setItem(index, kind, text, (Image[]) null, align);
	}

	public void setLine(int index, int kind, String text, Image[] images, int align) {
		setItem(index, kind, text, images, align);
	}

	public void setChoiceItem(int index, String text, Image[] images, String[] choices, Image[] images1, int align) {
		setItem(index, 0, text, images, align);
	}

	public void setChoiceItem(int index, String text, MenuButton button, String[] choices, MenuButton button1, int align) {
		setItem(index, 0, text, (Image[]) null, align);
	}

	public boolean hasItem(int index) {
		return index < rows.length && rows[index] != null;
	}

	public int getValue(int index) {
		return values[index];
	}

	public void setTitle(String text, MenuButton button, int align) {
		title = text;
	}

	public void setTitle(String text, Image image, int align) {
		title = text;
	}

	public void setFooter(String text, MenuButton button, int align) {
		footer = text;
	}

	public void setItemStyle(int index, TextStyle itemStyle) {
		rowStyles[index] = itemStyle;
	}

	public void setTextStyles(TextStyle unused, TextStyle itemStyle, TextStyle selectedStyle) {
		style = itemStyle;
	}

	public void setStyle(int unused) {
	}

	public void setTextVariant(int index, int variant) {
	}

	public void setBlinkPattern(int index, int[] pattern) {
	}

	public void setRowLayout(int[] layout) {
	}

	public void setRanks(int[] ranks) {
	}

	public void setPosition(int column, int row) {
	}

	public void setSelection(int index) {
		selection = index;
	}

	public void setSelectedIndex(int index) {
		setSelection(index);
	}

	public int getSelection() {
		return selection;
	}

	public int getSelectedIndex() {
		return selection;
	}

	public void setBounds(int left, int top, int w, int h) {
		x = left;
		y = top;
		width = w;
		height = h;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void layout() {
	}

	private String[] lines(int w) {
		StringBuffer all = new StringBuffer();
		if (title != null) {
			all.append(title).append('\n');
		}
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null) {
				all.append(rows[i]).append('\n');
			}
		}
		if (footer != null) {
			all.append(footer);
		}
		return wrapText(all.toString(), style, w - 8);
	}

	/** The height the rows need at this width, at most maxHeight. */
	public int measure(int w, int maxHeight) {
		return Math.min(maxHeight, lines(w).length * (style.getHeight() + 2) + 8);
	}

	public int measureWidth(int fullWidth) {
		return fullWidth * 9 / 10;
	}

	public int measureHeight(int w, int maxHeight) {
		return measure(w, maxHeight);
	}

	public void paint(Graphics g) {
		paintAt(g, x, y);
	}

	public void paintAt(Graphics g, int left, int top) {
		int lineHeight = style.getHeight() + 2;
		int line = top + 4;
		if (title != null) {
			style.drawString(g, title, left + width / 2, line, Graphics.TOP | Graphics.HCENTER);
			line += lineHeight * wrapText(title, style, width - 8).length;
		}
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == null) {
				continue;
			}
			String[] wrapped = wrapText(rows[i], style, width - 8);
			if (i == selection && type == 1 && commands[0] == -1) {
				g.setColor(0xFFD040);
				g.fillRect(left + 2, line - 1, width - 4, lineHeight * wrapped.length);
			}
			TextStyle rowStyle = rowStyles[i] != null ? rowStyles[i] : style;
			for (int j = 0; j < wrapped.length; j++, line += lineHeight) {
				rowStyle.drawString(g, wrapped[j], left + width / 2, line, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (footer != null) {
			style.drawString(g, footer, left + width / 2, line, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void setCommand(int command, int position) {
		commands[position] = command;
	}

	/** Puts this screen's commands on the soft keys. */
	public void showCommands() {
		DeviceApi.clearSoftKeys();
		for (int i = 0; i < commands.length; i++) {
			if (commands[i] != -1) {
				DeviceApi.setSoftKey(commands[i], i);
			}
		}
	}

	/** Type 0 is a press, type 3 a soft-key command. */
	public void keyEvent(int key, int eventType) {
		if (eventType == 3) {
			if (key == commands[0] || key == commands[1]) {
				closeCommand = key;
			}
			return;
		}
		if (eventType != 0) {
			return;
		}
		int mapped = DeviceApi.mapKey(key);
		if (mapped == '5' && commands[0] != -1) {
			closeCommand = commands[0];
		}
		int step = mapped == '2' ? -1 : mapped == '8' ? 1 : 0;
		for (int i = selection + step; step != 0 && i >= 0 && i < rows.length; i += step) {
			if (rows[i] != null) {
				selection = i;
				break;
			}
		}
	}

	public void handleKey(int key, int eventType) {
		keyEvent(key, eventType);
	}

	/** {0, command} once the screen was closed by a command, else null. */
	public int[] tick(int dt) {
		if (closeCommand == -1) {
			return null;
		}
		int[] closed = { 0, closeCommand };
		closeCommand = -1;
		return closed;
	}

	public void update(int dt) {
		tick(dt);
	}

	public void dispose() {
		rows = new String[0];
		commands[0] = -1;
		commands[1] = -1;
	}

	/** Splits the text at line breaks and between words so each line fits the width. */
	public static String[] wrapText(String text, TextStyle textStyle, int w) {
		java.util.Vector found = new java.util.Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			while (textStyle.stringWidth(line) > w && line.indexOf(' ') > 0) {
				int cut = line.lastIndexOf(' ');
				while (cut > 0 && textStyle.stringWidth(line.substring(0, cut)) > w) {
					cut = line.lastIndexOf(' ', cut - 1);
				}
				if (cut <= 0) {
					break;
				}
				found.addElement(line.substring(0, cut));
				line = line.substring(cut + 1);
			}
			if (line.length() > 0) {
				found.addElement(line);
			}
			start = end + 1;
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}
}
