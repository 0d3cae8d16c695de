/**
 * An item of a tile: its kind, its cell (col, row), and whether it is only a template for random
 * spawning.
 */
public class ItemDef {
	private int kind;
	private byte[] position;
	private boolean randomSpawn;

	public ItemDef(int kind, byte[] position, boolean randomSpawn) {
		this.kind = kind;
		this.position = position;
		this.randomSpawn = randomSpawn;
	}

	public int getKind() {
		return kind;
	}

	/** Returns col, row. */
	public byte[] getPosition() {
		return position;
	}

	public boolean isRandomSpawn() {
		return randomSpawn;
	}
}
