/**
 * Tile ids of the levels. Level L reads classicTileIds from (L - 1) * 3 to (L - 1) * 3 + 3; its
 * own tile is at (L - 1) * 3 and the entries in between are -1.
 */
public class LevelData {
	public static int[] classicTileIds = {
		10, -1, -1, // level 1
		11, -1, -1, // level 2
		12, -1, -1, // level 3
		13, -1, -1, // level 4
		10, -1, -1, // level 5
		11, -1, -1, // level 6
		12, -1, -1, // level 7
		13, -1, -1, // level 8
		10, -1, -1, // level 9
		11, -1, -1, // level 10
		12, -1, -1, // level 11
		13, -1, -1, // level 12
		10, -1, -1, // level 13
		11, -1, -1, // level 14
		12, -1, -1, // level 15
		13 // level 16
	};

	/** One tile per difficulty, 0 to 3. */
	public static int[] zoomTileIds = { 10, 11, 12, 13 };
}
