/**
 * A point on the board with an id, as carried by a tile trigger.
 */
public class Vector {
	private int x;
	private int y;
	private int id;

	public Vector(int x, int y, int id) {
		this.x = x;
		this.y = y;
		this.id = id;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getId() {
		return id;
	}
}
