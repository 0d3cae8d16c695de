/**
 * One board cell: 0 no cell, 1 to 3 floor, 4 and 5 trigger defaults, 6 crate.
 */
public class MapCell {
	private int type;

	public MapCell(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
