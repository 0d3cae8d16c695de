/**
 * A tile trigger: a type and the location it refers to. Type 2 gives the map size as x, y.
 */
public class Trigger {
	private int type;
	private Vector location;

	public Trigger(int type, Vector location) {
		this.type = type;
		this.location = location;
	}

	public int getType() {
		return type;
	}

	public Vector getLocation() {
		return location;
	}
}
