/*
 * Checks the rules of layer 0 of a LevelMap that the board helper builds from a tile resource,
 * with PathGame instances standing for the path that some board calls consult. The emulator is
 * started once before the class, so the MIDlet is running before any board is built. GameScreen's
 * static stepIndex and hasBonus are saved, pinned to 1 and false for each test and put back
 * afterwards. The tests assert cell kinds, return values and counts for removing, collecting,
 * placing and spawning items, for activating cells and for zones.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The board's rules on layer 0, fed from tile 10 (12 x 14, walls at (3,3) and (8,10), a kind 1
 * item at (2,5) and a kind 3 item at (9,7), block zone cols 4-5 rows 1-2, spawn zone cols 4-6
 * rows 8-11) and tile 13.
 */
public class BoardRulesTest {
	private int stepIndex;

	private boolean hasBonus;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/**
	 * stepIndex and hasBonus are static and shared with the running MIDlet, so a value set here
	 * would leak into later test classes without restore.
	 */
	@Before
	public void firstLayer() {
		stepIndex = GameScreen.stepIndex;
		hasBonus = GameScreen.hasBonus;
		GameScreen.stepIndex = 1;
		GameScreen.hasBonus = false;
	}

	@After
	public void restore() {
		GameScreen.stepIndex = stepIndex;
		GameScreen.hasBonus = hasBonus;
	}

	/** Feeds tile id into layer 0 the way GameScreen.applyTileSprites does. */
	private static LevelMap board(int id) throws Exception {
		// The Tile constructor ignores its stage, so null is enough here.
		Tile tile = new Tile(id, new MapLoader(), null);
		LevelMap map = new LevelMap();
		// A 12 x 14 grid of 18-pixel cells; count and the index arithmetic in the tests (col + row
		// * 12) assume these 12 columns.
		map.setMapSize(12, 14);
		map.setCellSize(18, 18);
		map.loadBaseSprites(11, 8);
		for (int phase = 23; phase <= 28; phase++) {
			map.loadOverlaySprites(phase, 23);
		}
		map.allocateLayers();
		map.allocateSpriteSlots();
		// Every build call below targets layer 0, the only layer the tests read.
		map.applyItemKinds(0, tile.getCells());
		map.applyTriggerDefaults(0, tile.getCells());
		map.buildZoneRects(tile.getZones(), 0);
		map.buildObjects(tile.getEntries(), 0);
		map.buildItemSprites(tile.getEntries(), 0);
		map.buildItemLists(tile.getEntries(), 0);
		map.initCellSprites(0);
		return map;
	}

	/**
	 * A path starting at (col, row) facing up at speed level 0. The spawn test shows that its
	 * cells are kept free of items.
	 */
	private static PathGame path(int col, int row) {
		PathGame game = new PathGame(12, 14, 18, 18);
		game.loadSprites(0);
		game.setSpeedLevel(0);
		game.setStart((byte) col, (byte) row, (byte) PathGame.UP);
		game.resetPath();
		return game;
	}

	/**
	 * Walks all 168 indices as column i % 12 and row i / 12, so i = 29 is cell (5, 2), and counts
	 * the cells whose layer 0 kind equals kind.
	 */
	private static int count(LevelMap map, int kind) {
		int n = 0;
		for (int i = 0; i < 12 * 14; i++) {
			if (map.getCellKind(0, i % 12, i / 12) == kind) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void itemsAreRemovedCollectedAndPlacedByTheirRules() throws Exception {
		LevelMap map = board(10);
		PathGame game = path(2, 9);
		// Removing the kind 1 item at (2,5) returns 1 and clears the cell, while (9,7), which
		// holds the kind 3 item, returns 0. Afterwards no cell reads kind 5.
		assertEquals(1, map.removeItemAt(null, game, 2, 5));
		assertEquals(0, map.getCellKind(0, 2, 5));
		assertEquals(0, map.removeItemAt(null, game, 9, 7));
		assertEquals(0, count(map, 5));
		// A placed item is replaced elsewhere when removed.
		map.placeItem(0, map.findPrimaryItem(0, 2), 6 + 2 * 12);
		// The kind 2 primary item goes to index 6 + 2 * 12 = 30, which is (6,2). Removing it
		// returns 3, and exactly one kind 5 cell then appears elsewhere.
		assertEquals(3, map.removeItemAt(null, game, 6, 2));
		assertEquals(0, map.getCellKind(0, 6, 2));
		assertEquals(1, count(map, 5));
		// Item kind k is placed at (k, 6), index k + 72. Collecting is expected to give 40 for
		// kinds 3 to 7 and 0 for kinds 1, 2 and 8.
		for (int kind = 1; kind <= 8; kind++) {
			map.placeItem(0, new ItemDef(kind, null, false), kind + 6 * 12);
			assertEquals("kind " + kind, kind >= 3 && kind <= 7 ? 40 : 0,
					map.collectItemAt(null, game, false, kind, 6));
		}
		// Refused: occupied, no cell, wall, flags 8, 9 and 13, trigger state 12 (tile 13).
		LevelMap full = board(13);
		// Each refused cell is tried by index col + row * 12, for example (4,12) is 4 + 144 = 148.
		// The free cell (3,5) is accepted and then reads kind 6.
		ItemDef small = new ItemDef(3, null, false);
		int[][] refused = { { 4, 7 }, { 6, 0 }, { 4, 3 }, { 9, 10 }, { 8, 6 }, { 4, 12 }, { 8, 9 } };
		for (int i = 0; i < refused.length; i++) {
			assertFalse("cell " + refused[i][0] + "," + refused[i][1],
					full.placeSmallItem(0, small, refused[i][0] + refused[i][1] * 12));
		}
		assertTrue(full.placeSmallItem(0, small, 3 + 5 * 12));
		assertEquals(6, full.getCellKind(0, 3, 5));
	}

	@Test
	public void spawnedItemsFillTheBoardButNeitherThePathNorTheSpawnZone() throws Exception {
		LevelMap map = board(10);
		PathGame game = path(2, 9);
		int placed = 0;
		// The cap of 200 only ends the loop if spawning never failed; spawning stops on its own
		// after 137 items.
		while (placed < 200 && map.trySpawnItem(null, game, 1)) {
			placed++;
		}
		// 156 cells, less 2 walls, 2 items, 3 path cells and the 3 x 4 spawn zone.
		assertEquals(137, placed);
		// The path from (2,9) facing up covers column 2, rows 9 to 11.
		for (int row = 9; row <= 11; row++) {
			assertEquals(0, map.getCellKind(0, 2, row));
		}
		for (int col = 4; col <= 6; col++) {
			for (int row = 8; row <= 11; row++) {
				assertEquals(0, map.getCellKind(0, col, row));
			}
		}
	}

	@Test
	public void floorCellsActivateAndTheBlockZoneIsReported() throws Exception {
		LevelMap map = board(10);
		assertTrue(map.tryActivateCell(4, 4));
		assertEquals(2, map.getCellKind(0, 4, 4));
		assertFalse(map.isInRestrictedZone());
		// The zone 4,1 1x1 covers cols 4-5 and rows 1-2.
		int[][] cells = { { 4, 1 }, { 5, 2 }, { 6, 2 }, { 5, 3 }, { 3, 1 }, { 4, 0 } };
		// Only (4,1) and (5,2) lie inside the block zone, and the other four cells each sit one
		// step outside it. The restricted flag follows the latest activated cell, so it is true
		// just for i < 2.
		for (int i = 0; i < cells.length; i++) {
			assertTrue(map.tryActivateCell(cells[i][0], cells[i][1]));
			assertEquals("cell " + cells[i][0] + "," + cells[i][1], i < 2, map.isInRestrictedZone());
		}
		// (3,3) is a wall, (0,0) reads kind 4, and (4,4) is already active, so each activation is
		// refused.
		assertFalse(map.tryActivateCell(3, 3));
		assertFalse(map.tryActivateCell(0, 0));
		assertFalse(map.tryActivateCell(4, 4));
		// A cell deactivates once and returns to kind 0. A second call on the now inactive cell
		// returns false.
		assertTrue(map.deactivateCell(4, 4));
		assertEquals(0, map.getCellKind(0, 4, 4));
		assertFalse(map.deactivateCell(4, 4));
		// Tile 13's triggered object cell holds state 12, which stays.
		assertFalse(board(13).deactivateCell(8, 9));
	}

	@Test
	public void cellKindTakesOccupantThenTriggerThenWallThenEmpty() throws Exception {
		LevelMap map = board(10);
		assertEquals(0, map.getCellKind(0, 4, 4));
		assertEquals(4, map.getCellKind(0, 0, 0));
		assertEquals(11, map.getCellKind(0, 3, 3));
		assertEquals(5, map.getCellKind(0, 2, 5));
		assertEquals(6, map.getCellKind(0, 9, 7));
		// Item kinds 2, 7 and 8 go to (4,5), (5,5) and (6,5) and read cell kinds 5, 6 and 14.
		// Together with the tile items, kinds 1 and 2 show as 5, and kinds 3 and 7 show as 6.
		int[][] kinds = { { 2, 5 }, { 7, 6 }, { 8, 14 } };
		for (int i = 0; i < kinds.length; i++) {
			map.placeItem(0, new ItemDef(kinds[i][0], null, false), 4 + i + 5 * 12);
			assertEquals("kind " + kinds[i][0], kinds[i][1], map.getCellKind(0, 4 + i, 5));
		}
		// An active cell reads 2 until an item is placed on it. After that the item's kind 5 is
		// reported.
		assertTrue(map.tryActivateCell(4, 6));
		assertEquals(2, map.getCellKind(0, 4, 6));
		map.placeItem(0, new ItemDef(1, null, false), 4 + 6 * 12);
		assertEquals(5, map.getCellKind(0, 4, 6));
		// Every entry of this array is null except the two type 5 cells, so applyTriggerDefaults
		// must accept nulls. The wall at (3,3) then reads 3 instead of 11.
		MapCell[] cells = new MapCell[12 * 14];
		cells[3 + 3 * 12] = new MapCell(5);
		cells[1] = new MapCell(5);
		map.applyTriggerDefaults(0, cells);
		assertEquals(3, map.getCellKind(0, 3, 3));
		assertEquals(3, map.getCellKind(0, 1, 0));
		// A type 1 object built onto layer 0 makes (0,1) read 11, the same kind as the tile's
		// walls.
		MapObject wall = new MapObject(1, new byte[] { 0, 1 }, 0, 0, 0, false, false);
		map.buildObjects(new MapEntry[] { new MapEntry(1, null, wall) }, 0);
		assertEquals(11, map.getCellKind(0, 0, 1));
	}

	@Test
	public void tileThirteenWithEveryObjectTypeLoads() throws Exception {
		LevelMap map = board(13);
		// On tile 13, (0,4) reads kind 14 and (4,3) reads kind 11. The objects at (9,10), (8,6)
		// and (4,12) report object kinds 5, 7 and 11.
		map.collectKeyIds();
		assertEquals(14, map.getCellKind(0, 0, 4));
		assertEquals(11, map.getCellKind(0, 4, 3));
		assertEquals(5, map.getObjectKind(9, 10));
		assertEquals(7, map.getObjectKind(8, 6));
		assertEquals(11, map.getObjectKind(4, 12));
		// Only cell 0 is set, to type 6, and the rest are null. Re-applying item kinds, rebuilding
		// the sprites and painting must not throw.
		MapCell[] cells = new MapCell[12 * 14];
		cells[0] = new MapCell(6);
		map.applyItemKinds(0, cells);
		map.initCellSprites(0);
		map.paintLayer(path(2, 10), 0, 0);
	}

	/**
	 * The 5-second limit turns a spawnItemAt that never returns into a failure. The lists hold
	 * only a null entry and a kind 4 random-spawn template, so no kind 3 item exists to spawn.
	 */
	@Test(timeout = 5000)
	public void noKindThreeSecondaryItemAndANullEntrySpawnNothing() throws Exception {
		LevelMap map = board(10);
		map.buildItemLists(new MapEntry[] { null, new MapEntry(0, new ItemDef(4, new byte[2], true), null) }, 0);
		assertFalse(map.spawnItemAt(null, path(2, 9), 1, -1, -1));
	}
}
