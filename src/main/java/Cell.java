/**
 * One cell of a path: its column, row and the direction it was entered in.
 */
public class Cell {
	public int col;

	public int row;

	public int dir;

	public Cell(PathGame game) {
	}
}
