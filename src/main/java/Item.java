/**
 * An item in play on the board. It stands on its first cell and covers the cells of its list,
 * whose used part ends at -1.
 */
public class Item {
	private int[] cells;

	private boolean active;

	private boolean taken;

	private boolean hidden;

	private boolean passable;

	public Item(int[] cells, boolean active, boolean taken, boolean hidden, boolean passable) {
		this.cells = cells;
		this.active = active;
		this.taken = taken;
		this.hidden = hidden;
		this.passable = passable;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isTaken() {
		return taken;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isPassable() {
		return passable;
	}

	public int getCellIndex() {
		return cells[0];
	}

	public int[] getCells() {
		return cells;
	}
}
