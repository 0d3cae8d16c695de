/**
 * A rectangle of cells (x, y, w, h) in any of three categories. It covers columns x to x + w and
 * rows y to y + h, both ends included.
 */
public class Zone {
	private boolean spawnZone;
	private boolean safeZone;
	private boolean blockZone;
	private byte[] rect;

	public Zone(boolean spawnZone, boolean safeZone, boolean blockZone, byte[] rect) {
		this.spawnZone = spawnZone;
		this.safeZone = safeZone;
		this.blockZone = blockZone;
		this.rect = rect;
	}

	public boolean isSpawnZone() {
		return spawnZone;
	}

	public boolean isSafeZone() {
		return safeZone;
	}

	public boolean isBlockZone() {
		return blockZone;
	}

	/** Returns x, y, w, h. */
	public byte[] getRect() {
		return rect;
	}
}
