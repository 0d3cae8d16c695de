/**
 * An entry of a tile: type 0 holds an item, type 1 an object. The other one is null.
 */
public class MapEntry {
	private int type;
	private ItemDef item;
	private MapObject object;

	public MapEntry(int type, ItemDef item, MapObject object) {
		this.type = type;
		this.item = item;
		this.object = object;
	}

	public int getType() {
		return type;
	}

	public ItemDef getItem() {
		return item;
	}

	public MapObject getObject() {
		return object;
	}
}
