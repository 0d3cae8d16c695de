/**
 * A zone list entry; type 0 holds a zone.
 */
public class ZoneEntry {
	private int type;
	private Zone zone;

	public ZoneEntry(int type, Zone zone) {
		this.type = type;
		this.zone = zone;
	}

	public int getType() {
		return type;
	}

	public Zone getZone() {
		return zone;
	}
}
