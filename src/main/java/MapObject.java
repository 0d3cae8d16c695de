/**
 * An object of a tile (types 0 to 6) on one cell (col, row), with its values.
 */
public class MapObject {
	private int type;
	private byte[] position;
	private int param;
	private int arg;
	private int flags;
	private boolean disabled;
	private boolean trigger;

	public MapObject(int type, byte[] position, int param, int arg, int flags,
			boolean disabled, boolean trigger) {
		this.type = type;
		this.position = position;
		this.param = param;
		this.arg = arg;
		this.flags = flags;
		this.disabled = disabled;
		this.trigger = trigger;
	}

	public int getType() {
		return type;
	}

	/** Returns col, row. */
	public byte[] getPosition() {
		return position;
	}

	public int getParam() {
		return param;
	}

	public int getArg() {
		return arg;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean hasTrigger() {
		return trigger;
	}
}
