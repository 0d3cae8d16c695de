import java.io.IOException;

import game.engine.resource.loader.ResourceLoader;

/**
 * One board layout, read from a text resource of one line per value, keyword first:
 * <pre>
 * kind K
 * rect X Y W H          (W columns, H rows)
 * time T
 * start COL ROW DIR     (DIR 0 up, 1 down, 2 right, 3 left)
 * trigger TYPE X Y ID
 * cells                 (then H lines of W digits, each a cell type)
 * item KIND COL ROW R   (R 1 random spawn, 0 fixed)
 * object TYPE COL ROW PARAM ARG FLAGS DISABLED TRIGGER
 * zone SPAWN SAFE BLOCK X Y W H
 * </pre>
 * rect must come before cells.
 */
public class Tile {
	private int kind;
	private int x;
	private int y;
	private int width;
	private int height;
	private int timeLimit;
	private byte[] startPosition = new byte[2];
	private int startDirection;
	private Trigger[] triggers;
	private MapCell[] cells = new MapCell[0];
	private MapEntry[] entries;
	private ZoneEntry[] zones;

	/** Reads resource id through the loader. The stage is not used. */
	public Tile(int id, ResourceLoader loader, Stage stage) throws IOException {
		String[] lines = TextData.lines(loader.open(id));
		int triggerCount = 0;
		int entryCount = 0;
		int zoneCount = 0;
		for (int i = 0; i < lines.length; i++) {
			String key = keyword(lines[i]);
			if (key.equals("trigger")) {
				triggerCount++;
			} else if (key.equals("item") || key.equals("object")) {
				entryCount++;
			} else if (key.equals("zone")) {
				zoneCount++;
			}
		}
		triggers = new Trigger[triggerCount];
		entries = new MapEntry[entryCount];
		zones = new ZoneEntry[zoneCount];
		triggerCount = 0;
		entryCount = 0;
		zoneCount = 0;
		int i = 0;
		while (i < lines.length) {
			String line = lines[i];
			String key = keyword(line);
			i++;
			if (key.equals("cells")) {
				readCells(lines, i);
				i += height;
			} else if (key.equals("kind")) {
				kind = values(line)[0];
			} else if (key.equals("rect")) {
				int[] v = values(line);
				x = v[0];
				y = v[1];
				width = v[2];
				height = v[3];
			} else if (key.equals("time")) {
				timeLimit = values(line)[0];
			} else if (key.equals("start")) {
				int[] v = values(line);
				startPosition = cell(v[0], v[1]);
				startDirection = v[2];
			} else if (key.equals("trigger")) {
				int[] v = values(line);
				triggers[triggerCount] = new Trigger(v[0], new Vector(v[1], v[2], v[3]));
				triggerCount++;
			} else if (key.equals("item")) {
				int[] v = values(line);
				ItemDef item = new ItemDef(v[0], cell(v[1], v[2]), v[3] != 0);
				entries[entryCount] = new MapEntry(0, item, null);
				entryCount++;
			} else if (key.equals("object")) {
				int[] v = values(line);
				MapObject object = new MapObject(v[0], cell(v[1], v[2]), v[3], v[4], v[5],
						v[6] != 0, v[7] != 0);
				entries[entryCount] = new MapEntry(1, null, object);
				entryCount++;
			} else if (key.equals("zone")) {
				int[] v = values(line);
				byte[] rect = { (byte) v[3], (byte) v[4], (byte) v[5], (byte) v[6] };
				zones[zoneCount] = new ZoneEntry(0, new Zone(v[0] != 0, v[1] != 0, v[2] != 0, rect));
				zoneCount++;
			}
		}
	}

	/** Reads height lines of width digits, starting at lines[first]. */
	private void readCells(String[] lines, int first) {
		cells = new MapCell[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				cells[col + row * width] = new MapCell(lines[first + row].charAt(col) - '0');
			}
		}
	}

	private static String keyword(String line) {
		int space = line.indexOf(' ');
		if (space < 0) {
			return line;
		}
		return line.substring(0, space);
	}

	/** Returns the numbers after the keyword. */
	private static int[] values(String line) {
		return TextData.ints(line.substring(keyword(line).length()));
	}

	private static byte[] cell(int col, int row) {
		byte[] position = { (byte) col, (byte) row };
		return position;
	}

	public int getKind() {
		return kind;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public Trigger[] getTriggers() {
		return triggers;
	}

	/** Returns col, row. */
	public byte[] getStartPosition() {
		return startPosition;
	}

	/** Returns 0 up, 1 down, 2 right or 3 left. */
	public int getStartDirection() {
		return startDirection;
	}

	/** Returns one cell per board cell, index col + row * width. */
	public MapCell[] getCells() {
		return cells;
	}

	/** Returns the items (type 0) and objects (type 1) in file order. */
	public MapEntry[] getEntries() {
		return entries;
	}

	public ZoneEntry[] getZones() {
		return zones;
	}
}
