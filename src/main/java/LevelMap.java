/*
 * Holds the per-layer state of a grid level (cell kinds, wall and object flags, trigger states,
 * items on the floor and their sprites), draws it, and answers queries about it. Every grid is a
 * flat array indexed col + row * mapCols, with one row per layer. setMapSize must run before
 * allocateLayers and allocateSpriteSlots, and those must run before any build method writes into
 * the arrays. The animators must be loaded before any method copies them onto new sprites. During
 * play most queries take their layer from GameScreen.stepIndex - 1. When an item is picked up, a
 * replacement goes on a random cell chosen from freeMask. clear nulls the arrays and releases the
 * sprites, and the methods that test for null then return early.
 */
import javax.microedition.lcdui.Graphics;

public class LevelMap {

	private final int initialCols = 10;
	private final int initialRows = 10;
	/**
	 * Used with two meanings. As a cellFlags value it marks a wall cell made by a type-1 object.
	 * As a getCellKind result it reports such a cell.
	 */
	private final int wallCellType = 11;
	private final int maxCellType = 15;
	public LevelMap() {}

	public static int getMaxLayers() { return 9; }

	private void loadAnimators(int mode) {
		slideAnimator = new MenuButton(ImageLoader.load(196644, true));
		spinAnimator  = new MenuButton(ImageLoader.load(196645, true));
		pulseAnimator = new MenuButton(ImageLoader.load(196646, true));
		flickerAnimator = new MenuButton(ImageLoader.load(-1, true));
		sparkAnimator = new MenuButton(ImageLoader.load(-1, true));
		sprayAnimator = new MenuButton(ImageLoader.load(-1, true));
		bounceAnimator = new MenuButton(ImageLoader.load(-1, true));
		wobbleAnimator = new MenuButton(ImageLoader.load(-1, true));
		crateSprite = new MenuButton(ImageLoader.load(-1, true));
		cellAnimator = new MenuButton(ImageLoader.load(-1, true));
	}

	// ---- sprite slot groups ----
	public static int getMaxSpriteSlots() { return 15; }

	// ---- map buffers ----
	private int[] scratchA;
	private int[] scratchB;
	private int[] scratchC;

	private int[][] cellGridA;
	private int[][] cellGridB;

	private int mapCols;
	private int mapRows;
	private int cellWidth;
	private int cellHeight;

	// ---- zone buffers ----
	private boolean inRestrictedZone;
	/**
	 * Zone rectangles per layer, each row holding {x, y, w, h} in cells, filled by buildZoneRects.
	 * Only layers 0 to 2 have a set. The spawn zones keep random items out, and the block zones
	 * set inRestrictedZone in tryActivateCell.
	 */
	private int[][] spawnZones0;
	private int[][] spawnZones1;
	private int[][] spawnZones2;
	private int[][] safeZones0;
	private int[][] safeZones1;
	private int[][] safeZones2;
	private int[][] blockZones0;
	private int[][] blockZones1;
	private int[][] blockZones2;
	private int[][] extraGridA;
	private int[][] extraGridB;
	/**
	 * Per layer and cell: 0 is an empty cell, 1 is a block (map types 1 to 3), and 6 is a special
	 * cell whose look depends on cellSubKinds.
	 */
	private int[][] cellKinds;
	private int[][] cellSubKinds;
	private MenuButton[][] cellSprites;
	private MenuButton[][] objectSprites;
	/**
	 * Per-cell object flag set by buildObjects: wallCellType for walls, 8 for type-2 objects, 9
	 * for type-3 objects and 13 for type-4 objects. These values block activation or item
	 * placement.
	 */
	private int[][] cellFlags;
	/**
	 * Up to five spawn points per layer, from type-0 and type-5 objects. A -1 in both arrays marks
	 * an unused slot.
	 */
	private int[][] spawnXs;
	private int[][] spawnYs;
	private int[][] objectParams;
	/**
	 * Per layer, the args of the cells flagged 8, in cell order. Each row stays null until
	 * collectKeyIds sizes it.
	 */
	private int[][] keyIds;
	private int[] pendingIds;
	/**
	 * Current trigger state per cell: 0 means none and 4 means activated by tryActivateCell.
	 * States 7 and 15 make isPushableAt true, and 12 is set by triggered type-6 objects.
	 * applyTriggerDefaults resets each row from triggerDefaults.
	 */
	private int[][] triggerStates;
	private int[][] triggerDefaults;
	private int[][] objectTypes;
	private int[][] objectKinds;
	private int[][] objectFlags;

	// ---- base sprites ----
	private MenuButton slideAnimator;
	private MenuButton spinAnimator;
	private MenuButton pulseAnimator;
	private MenuButton flickerAnimator;
	private MenuButton sparkAnimator;
	private MenuButton[]     wallTiles;
	private MenuButton[]      floorTiles;
	private MenuButton  exitGate;
	private MenuButton  keySprite;
	private MenuButton  trapSprite;
	private MenuButton  doorSprite;
	private MenuButton  leverSprite;
	private MenuButton  spikeSprite;
	private MenuButton  pitSprite;
	private MenuButton  boulderSprite;
	private MenuButton  sprayAnimator;
	private MenuButton  waterSprite;
	private MenuButton  bounceAnimator;
	private MenuButton  fireSprite;
	private MenuButton  iceSprite;
	private MenuButton  mudSprite;
	private MenuButton  wobbleAnimator;
	private MenuButton  bridgeSprite;
	private MenuButton  portalSprite;
	private MenuButton  teleportSprite;
	private MenuButton  goalSprite;
	private MenuButton[] enemySprites;
	private MenuButton[] npcSprites;
	private MenuButton[] itemSprites;
	private MenuButton[] decorSprites;
	private MenuButton  lightSprite;
	private MenuButton  shadowSprite;
	private MenuButton  mirrorSprite;
	private MenuButton  blockSprite;
	private MenuButton  crateSprite;
	private MenuButton cellAnimator;  // Source animation applied to new cell sprites

	// ---- animation sprites ----
	private MenuButton activeMarker;      // Drawn on a triggered cell outside the highlight pass
	private MenuButton rightEdgeSprite;    // Edge drawn where a block has no block to its right
	private MenuButton bottomEdgeSprite;     // Edge drawn where a block has no block below it
	private MenuButton highlightSprite;        // Highlight pass of a triggered cell
	private MenuButton highlightShadowSprite;  // Highlight pass of a triggered cell, drawn first


	/**
	 * Spreads loading over several calls. Only the call whose phase is firstPhase + 3 does any
	 * work, creating every animator that the build and placement methods copy onto new sprites.
	 */
	@SuppressWarnings("static-access")
	public void loadBaseSprites(int phase, int firstPhase) {
		int mode = GameScreen.getGameMode();
		// The animators load only on phase firstPhase + 3.
		if (phase == 3 + firstPhase) {
			loadAnimators(mode);
		}
	}

	/**
	 * Must run through phases firstPhase + 2 to + 5 before paintWallEdges or paintTriggerMarkers,
	 * which dereference the edge and highlight sprites without a null test.
	 */
	@SuppressWarnings("static-access")
	public void loadOverlaySprites(int phase, int firstPhase) {
		GameScreen.getGameMode();
		// Loads one sprite per phase, for phases firstPhase to firstPhase + 5, so the work is spread
		// across calls.
		if (phase == 0 + firstPhase) {
			blockSprite = new MenuButton(ImageLoader.load(196643, false));
		}
		else if (phase == 1 + firstPhase) {
			activeMarker = new MenuButton(ImageLoader.load(196642, false));
		}
		// This chain is separate from the one above. Because the phase values differ, one call
		// still creates at most one sprite.
		if (phase == 2+ firstPhase) {
			rightEdgeSprite = new MenuButton(ImageLoader.load(-1, false));
		}
		else if (phase == 3+ firstPhase) {
			bottomEdgeSprite = new MenuButton(ImageLoader.load(-1, false));
		}
		else if (phase == 4+ firstPhase) {
			highlightSprite = new MenuButton(ImageLoader.load(-1, false));
		}
		else if (phase == 5+ firstPhase) {
			highlightShadowSprite = new MenuButton(ImageLoader.load(-1, false));
		}
	}

	/**
	 * Sizes every per-cell grid from the current mapCols * mapRows, so setMapSize must come first.
	 * For example, a 10 by 12 map gives 120 cells per layer row, with four layer rows. Any earlier
	 * contents are dropped.
	 */
	public void allocateLayers() {
		int totalCells = mapCols * mapRows;
		int layers = 4;

		freeMask = new int[totalCells];
		freeIndices = new int[totalCells];
		cellKinds = new int[layers][];
		for (int i = 0; i < cellKinds.length; i++) {
			cellKinds[i] = new int[totalCells];
		}
		cellFlags = new int[layers][];
		for (int i = 0; i < cellFlags.length; i++) {
			cellFlags[i] = new int[totalCells];
		}
		cellSubKinds = new int[layers][];
		for (int i = 0; i < cellSubKinds.length; i++) {
			cellSubKinds[i] = new int[cellKinds[i].length];
		}
		objectParams = new int[layers][];
		for (int i = 0; i < objectParams.length; i++) {
			objectParams[i] = new int[totalCells];
		}
		objectTypes = new int[layers][];
		for (int i = 0; i < objectTypes.length; i++) {
			objectTypes[i] = new int[totalCells];
		}
		objectKinds = new int[layers][];
		for (int i = 0; i < objectKinds.length; i++) {
			objectKinds[i] = new int[totalCells];
		}
		objectFlags = new int[layers][];
		for (int i = 0; i < objectFlags.length; i++) {
			objectFlags[i] = new int[totalCells];
		}
		objectArgs = new int[layers][];
		for (int i = 0; i < objectArgs.length; i++) {
			objectArgs[i] = new int[totalCells];
		}
		keyIds = new int[layers][];
		pendingIds = new int[50];
		triggerStates = new int[layers][];
		for (int i = 0; i < triggerStates.length; i++) {
			triggerStates[i] = new int[totalCells];
		}
		triggerDefaults = new int[layers][];
		for (int i = 0; i < triggerDefaults.length; i++) {
			triggerDefaults[i] = new int[totalCells];
		}
		occupants = new int[layers][];
		for (int i = 0; i < occupants.length; i++) {
			// 14 is the empty marker for occupants. getCellKind, paintObjectAt, animateObjects and
			// the item methods all test against it, so a zero-filled row would read as occupied by
			// an unknown kind.
			occupants[i] = new int[totalCells];
			for (int j = 0; j < occupants[i].length; j++) {
				occupants[i][j] = 14;
			}
		}
		occupantPlaced = new int[layers][];
		for (int i = 0; i < occupantPlaced.length; i++) {
			occupantPlaced[i] = new int[totalCells];
		}
		occupantSides = new int[layers][];
		for (int i = 0; i < occupantSides.length; i++) {
			occupantSides[i] = new int[totalCells];
		}
		// Five spawn slots per layer. A layer whose entries hold more than five type-0 or type-5
		// objects would index past the end in buildObjects.
		spawnXs = new int[layers][5];
		spawnYs = new int[layers][5];
		for (int i = 0; i < spawnXs.length; i++) {
			for (int j = 0; j < spawnXs[i].length; j++) {
				spawnXs[i][j] = -1;
			}
		}
		for (int i = 0; i < spawnYs.length; i++) {
			for (int j = 0; j < spawnYs[i].length; j++) {
				spawnYs[i][j] = -1;
			}
		}
	}


	/**
	 * Separate from allocateLayers so sprite slots can be made at their own point. They must exist
	 * before initCellSprites, buildObjects, buildItemSprites or any placement writes into them.
	 */
	public void allocateSpriteSlots() {
		int totalCells = mapCols * mapRows;
		int layers = 4;
		cellSprites = new MenuButton[layers][];
		for (int i = 0; i < cellSprites.length; i++) {
			cellSprites[i] = new MenuButton[totalCells];
		}
		objectSprites = new MenuButton[layers][];
		for (int i = 0; i < objectSprites.length; i++) {
			objectSprites[i] = new MenuButton[totalCells];
		}
	}

	/**
	 * Arrays go first, then sprites. After this, methods that test their arrays for null return
	 * early, until allocateLayers and allocateSpriteSlots run again.
	 */
	public void clear() {
		clearArrays();
		releaseSprites();
	}

	private void clearArrays() {
		cellGridA = null;
		cellGridB = null;
		scratchA = null;
		scratchB = null;
		scratchC = null;
		freeMask = null;
		freeIndices = null;
		cellKinds = null;
		cellFlags = null;
		cellSubKinds = null;
		objectParams = null;
		objectTypes = null;
		objectKinds = null;
		objectFlags = null;
		objectArgs = null;
		keyIds = null;
		pendingIds = null;
		triggerStates = null;
		triggerDefaults = null;
		occupants = null;
		occupantPlaced = null;
		occupantSides = null;
		spawnXs = null;
		spawnYs = null;
		spawnZones0 = null;
		spawnZones1 = null;
		spawnZones2 = null;
		safeZones0 = null;
		safeZones1 = null;
		safeZones2 = null;
		blockZones0 = null;
		blockZones1 = null;
		blockZones2 = null;
		extraGridA = null;
		extraGridB = null;
	}

	/**
	 * Releases each sprite and then nulls its field, so a second call does nothing for entries
	 * already cleared. The item lists hold ItemDef entries, so those are only dropped, not
	 * released.
	 */
	private void releaseSprites() {
		if (slideAnimator         != null) { slideAnimator.release(); slideAnimator = null; }
		if (spinAnimator         != null) { spinAnimator.release(); spinAnimator = null; }
		if (pulseAnimator         != null) { pulseAnimator.release(); pulseAnimator = null; }
		if (flickerAnimator         != null) { flickerAnimator.release(); flickerAnimator = null; }
		if (sparkAnimator         != null) { sparkAnimator.release(); sparkAnimator = null; }
		if (wallTiles != null) {
			for (int i = 0; i < wallTiles.length; i++) {
				wallTiles[i].release(); wallTiles[i] = null;
			}
			wallTiles = null;
		}
		if (floorTiles != null) {
			for (int i = 0; i < floorTiles.length; i++) {
				floorTiles[i].release(); floorTiles[i] = null;
			}
			floorTiles = null;
		}
		if (exitGate != null) { exitGate.release(); exitGate = null; }
		if (keySprite  != null) { keySprite.release(); keySprite = null; }
		if (trapSprite  != null) { trapSprite.release(); trapSprite = null; }
		if (doorSprite      != null) { doorSprite.release();     doorSprite = null; }
		if (leverSprite      != null) { leverSprite.release();     leverSprite = null; }
		if (spikeSprite      != null) { spikeSprite.release();     spikeSprite = null; }
		if (pitSprite      != null) { pitSprite.release();     pitSprite = null; }
		if (boulderSprite      != null) { boulderSprite.release();     boulderSprite = null; }
		if (sprayAnimator      != null) { sprayAnimator.release();     sprayAnimator = null; }
		if (waterSprite      != null) { waterSprite.release();     waterSprite = null; }
		if (bounceAnimator      != null) { bounceAnimator.release();     bounceAnimator = null; }
		if (fireSprite      != null) { fireSprite.release();     fireSprite = null; }
		if (iceSprite      != null) { iceSprite.release();     iceSprite = null; }
		if (mudSprite      != null) { mudSprite.release();     mudSprite = null; }
		if (wobbleAnimator      != null) { wobbleAnimator.release();     wobbleAnimator = null; }
		if (bridgeSprite      != null) { bridgeSprite.release();     bridgeSprite = null; }
		if (portalSprite      != null) { portalSprite.release();     portalSprite = null; }
		if (teleportSprite      != null) { teleportSprite.release();     teleportSprite = null; }
		if (goalSprite      != null) { goalSprite.release();     goalSprite = null; }
		if (enemySprites != null) {
			for (int i = 0; i < enemySprites.length; i++) {
				if (enemySprites[i] != null) { enemySprites[i].release(); enemySprites[i] = null; }
			}
			enemySprites = null;
		}
		if (npcSprites != null) {
			for (int i = 0; i < npcSprites.length; i++) {
				if (npcSprites[i] != null) { npcSprites[i].release(); npcSprites[i] = null; }
			}
			npcSprites = null;
		}
		if (itemSprites != null) {
			for (int i = 0; i < itemSprites.length; i++) {
				if (itemSprites[i] != null) { itemSprites[i].release(); itemSprites[i] = null; }
			}
			itemSprites = null;
		}
		if (decorSprites != null) {
			for (int i = 0; i < decorSprites.length; i++) {
				if (decorSprites[i] != null) { decorSprites[i].release(); decorSprites[i] = null; }
			}
			decorSprites = null;
		}
		if (lightSprite   != null) { lightSprite.release();   lightSprite = null; }
		if (shadowSprite   != null) { shadowSprite.release();   shadowSprite = null; }
		if (mirrorSprite   != null) { mirrorSprite.release();   mirrorSprite = null; }
		if (blockSprite != null) { blockSprite.release(); blockSprite = null; }
		if (crateSprite != null) { crateSprite.release(); crateSprite = null; }
		if (cellAnimator != null) { cellAnimator.release(); cellAnimator = null; }
		if (activeMarker != null) { activeMarker.release(); activeMarker = null; }
		if (rightEdgeSprite != null) { rightEdgeSprite.release(); rightEdgeSprite = null; }
		if (bottomEdgeSprite != null) { bottomEdgeSprite.release(); bottomEdgeSprite = null; }
		if (highlightSprite != null) { highlightSprite.release(); highlightSprite = null; }
		if (highlightShadowSprite != null) { highlightShadowSprite.release(); highlightShadowSprite = null; }
		if (cellSprites != null) {
			for (int i = 0; i < cellSprites.length; i++) {
				if (cellSprites[i] != null) {
					for (int j = 0; j < cellSprites[i].length; j++) {
						if (cellSprites[i][j] != null) { cellSprites[i][j].release(); cellSprites[i][j] = null; }
					}
					cellSprites[i] = null;
				}
			}
			cellSprites = null;
		}
		if (primaryItems != null) {
			for (int i = 0; i < primaryItems.length; i++) {
				if (primaryItems[i] != null) {
					for (int j = 0; j < primaryItems[i].length; j++) {
						if (primaryItems[i][j] != null) { primaryItems[i][j] = null; }
					}
					primaryItems[i] = null;
				}
			}
			primaryItems = null;
		}
		if (secondaryItems != null) {
			for (int i = 0; i < secondaryItems.length; i++) {
				if (secondaryItems[i] != null) {
					for (int j = 0; j < secondaryItems[i].length; j++) {
						if (secondaryItems[i][j] != null) { secondaryItems[i][j] = null; }
					}
					secondaryItems[i] = null;
				}
			}
			secondaryItems = null;
		}
		if (hudSprites != null) {
			for (int i = 0; i < hudSprites.length; i++) {
				if (hudSprites[i] != null) { hudSprites[i].release(); hudSprites[i] = null; }
			}
			hudSprites = null;
		}
		if (objectSprites != null) {
			for (int i = 0; i < objectSprites.length; i++) {
				if (objectSprites[i] != null) {
					for (int j = 0; j < objectSprites[i].length; j++) {
						if (objectSprites[i][j] != null) { objectSprites[i][j].release(); objectSprites[i][j] = null; }
					}
					objectSprites[i] = null;
				}
			}
			objectSprites = null;
		}
	}

	/**
	 * Advances the sprites of the current step's layer by elapsed.
	 */
	public void animate(PathGame game, int elapsed) {
		animateObjects(game, elapsed);
	}

	/**
	 * Draws one layer in three passes so that the path painted by PathGame sits between two sets
	 * of cells. Trigger underlays go first. Next come cells for which game.isVisible is false,
	 * then the path and cursor. Last come the cells for which isVisible is true, drawn over the
	 * path. The path and cursor appear only when activeLayer is the current step's layer.
	 */
	public void paint(Graphics g, PathGame game, int activeLayer,
			int camX, int camY) {
		// First pass: draw the highlight of trigger markers under everything
		for (int i = 0; i < mapRows; i++) {
			// Passing true draws only the highlight underlay, so it lands beneath every object
			// drawn in the later passes.
			for (int j = 0; j < mapCols; j++) {
				paintTriggerMarkers(activeLayer, j + i * mapCols, camX, camY, true);
			}
		}

		// Second pass: draw cells not covered by the path, and the path itself on the current step's layer
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				int idx = j + i * mapCols;
				boolean shouldDraw = !game.isVisible(idx);
				// Passing false here draws activeMarker for an activated cell on top of the cell's
				// object.
				if (shouldDraw) { paintObjectAt(activeLayer, idx, camX, camY); paintTriggerMarkers(activeLayer, idx, camX, camY, false); }
				if (activeLayer == GameScreen.stepIndex - 1) game.paintPath(g, idx, camX, camY);
			}
		}

		// Drawn once after the whole second pass, so the cursor sits above the path and below the
		// third-pass cells.
		if (activeLayer == GameScreen.stepIndex - 1) game.paintCursor(g, camX, camY);

		// Third pass: draw the cells covered by the path on top of it
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				int idx = j + i * mapCols;
				boolean drawAtEnd = game.isVisible(idx);
				if (drawAtEnd) { paintObjectAt(activeLayer, idx, camX, camY); paintTriggerMarkers(activeLayer, idx, camX, camY, false); }
			}
		}

		paintPlaceholder(activeLayer, camX, camY);
	}

	public void paintLayer(PathGame game, int activeLayer, int originY) {
		paintLayerAt(game, activeLayer, 0, originY, false);
	}

	/**
	 * Wall edges are drawn before the cells in both branches, so block sprites cover the inner
	 * part of each edge. Floating objects are added only while GameScreen.hintCount equals
	 * GameScreen.animCount.
	 */
	public void paintLayerAt(PathGame game, int activeLayer,
			int drawX, int drawY, boolean highlight) {
		if (highlight) {
			paintWallEdges(activeLayer, drawX, drawY);
		} else {
			paintWallEdges(activeLayer, drawX, drawY);
		}
		paintCells(activeLayer, drawX, drawY, highlight);
		if (GameScreen.hintCount == GameScreen.animCount) paintFloatingObjects(activeLayer, drawX, drawY);
	}

	/**
	 * Centres the map on the screen and adds half a cell so each drawAt gets the cell centre. For
	 * example, a 240-wide screen with 10 columns of 20 gives startX = 20 and ox = 30 + drawX, so
	 * column 3 is drawn at 90 + drawX. Kinds 1 to 3 draw blockSprite. For kind 6, sub-kind 1 draws
	 * the shared crateSprite, while sub-kinds 2 and 3 draw the cell's own sprite from cellSprites.
	 */
	private void paintCells(int activeLayer, int drawX, int drawY, boolean highlight) {
		int scrW = DeviceApi.getScreenWidth();
		int scrH = DeviceApi.getScreenHeight();
		int startX = (scrW - mapCols * cellWidth) >> 1;
		int startY = (scrH - mapRows * cellHeight) >> 1;
		int ox = startX + (cellWidth >> 1) + drawX;
		int oy = startY + (cellHeight >> 1) + drawY;
		if (cellKinds == null || cellKinds[activeLayer] == null) return;
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				int idx = j + i * mapCols;
				if (cellKinds[activeLayer][idx] == 1) {
					blockSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
				} else if (cellKinds[activeLayer][idx] == 2) {
					blockSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
				} else if (cellKinds[activeLayer][idx] == 3) {
					blockSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
				} else if (cellKinds[activeLayer][idx] == 6) {
					if (cellSubKinds[activeLayer][idx] == 1) {
						crateSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
					} else if (cellSubKinds[activeLayer][idx] == 2
							|| cellSubKinds[activeLayer][idx] == 3) {
						cellSprites[activeLayer][idx].drawAt(ox + j * cellWidth, oy + i * cellHeight);
					}
				}
			}
		}
	}

	/**
	 * A solid cell is kind 1, 2 or 3, or kind 6 with a sub-kind other than 3. Each solid cell gets
	 * a right edge when the cell to its right is not a kind 1 to 3 block or is a kind-6 sub-kind-3
	 * cell, or when it sits in the last column. The bottom edge uses the same test on the cell
	 * below. For example, a block above a kind-6 sub-kind-1 cell gets a bottom edge, because that
	 * neighbour is not kind 1 to 3.
	 */
	private void paintWallEdges(int activeLayer, int drawX, int drawY) {
		int scrW = DeviceApi.getScreenWidth();
		int scrH = DeviceApi.getScreenHeight();
		int startX = (scrW - mapCols * cellWidth) >> 1;
		int startY = (scrH - mapRows * cellHeight) >> 1;
		int ox = startX + (cellWidth >> 1) + drawX;
		int oy = startY + (cellHeight >> 1) + drawY;
		if (cellKinds == null || cellKinds[activeLayer] == null) return;
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				int idx = j + i * mapCols;
				if (cellKinds[activeLayer][idx] == 1 || cellKinds[activeLayer][idx] == 2 || cellKinds[activeLayer][idx] == 3 || (cellKinds[activeLayer][idx] == 6 && cellSubKinds[activeLayer][idx] != 3)) {
					// Cells flagged wallCellType skip the right edge only; the bottom-edge test
					// below still runs for them.
					if (cellFlags[activeLayer][idx] != wallCellType) { if (j < mapCols - 1) {
							if (cellKinds[activeLayer][idx + 1] == 6 && cellSubKinds[activeLayer][idx + 1] == 3) rightEdgeSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
							else if (!(cellKinds[activeLayer][idx + 1] == 1) && !(cellKinds[activeLayer][idx + 1] == 2) && !(cellKinds[activeLayer][idx + 1] == 3)) rightEdgeSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
						} else if (j == mapCols - 1) rightEdgeSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight); }
					if (i < mapRows - 1) {
						if (cellKinds[activeLayer][idx + mapCols] == 6 && cellSubKinds[activeLayer][idx + mapCols] == 3) bottomEdgeSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
						else if (!(cellKinds[activeLayer][idx + mapCols] == 1) && !(cellKinds[activeLayer][idx + mapCols] == 2) && !(cellKinds[activeLayer][idx + mapCols] == 3)) bottomEdgeSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
					} else if (i == mapRows - 1) bottomEdgeSprite.drawAt(ox + j * cellWidth, oy + i * cellHeight);
				}
			}
		}
	}

	/**
	 * Only trigger state 4 draws anything; every other state returns at once. The drawing position
	 * comes from the cell's column and row plus an origin shifted left by the highlight sprite's
	 * width and up by the highlight shadow's height. For example, with ox = 30, w = 8 and
	 * cellWidth = 20, column 2 gives combX = 40 + 22 = 62.
	 */
	private void paintTriggerMarkers(int activeLayer, int idx, int drawX, int drawY, boolean underlayOnly) {
		if (triggerStates == null || triggerStates[activeLayer] == null) return;
		if (triggerStates[activeLayer][idx] == 0) return;
		boolean active = triggerStates[activeLayer][idx] == 4;
		if (!active) return;

		int scrW = DeviceApi.getScreenWidth();
		int scrH = DeviceApi.getScreenHeight();
		// Markers sit up and to the left of the cell centre, shifted by the highlight sprite's width
		// and the highlight shadow sprite's height. activeMarker uses the same offset.
		int ox = ((scrW - mapCols * cellWidth) >> 1) + (cellWidth >> 1) + drawX;
		int oy = ((scrH - mapRows * cellHeight) >> 1) + (cellHeight >> 1) + drawY;

		int w = highlightSprite.getWidth();
		int h = highlightShadowSprite.getHeight();

		int originX = ox - w;
		int originY = oy - h;
		int combX = (idx % mapCols) * cellWidth + originX;
		int combY = (idx / mapCols) * cellHeight + originY;

		if (underlayOnly) {
			highlightShadowSprite.drawAt(combX, combY);
			highlightSprite.drawAt(combX, combY);
		} else {
			activeMarker.drawAt(combX, combY);
		}
	}

	/**
	 * Draws the cell's object only while an item occupies it (occupant not 14). Objects made by
	 * buildObjects leave occupants at 14, so this method skips them.
	 */
	private void paintObjectAt(int activeLayer, int idx, int drawX, int drawY) {
		if (objectSprites == null || objectSprites[activeLayer] == null) return;
		int startX = (DeviceApi.getScreenWidth() - mapCols * cellWidth) >> 1;
		int startY = (DeviceApi.getScreenHeight() - mapRows * cellHeight) >> 1;
		int ox = startX + (cellWidth >> 1) + drawX;
		int oy = startY + (cellHeight >> 1) + drawY;
		if (objectSprites[activeLayer][idx] != null && occupants[activeLayer][idx] != 14) {
			int px = idx % mapCols * cellWidth;
			int py = idx / mapCols * cellHeight;
			objectSprites[activeLayer][idx].drawAt(px + ox, py + oy);
		}
	}

	private void paintPlaceholder(int activeLayer, int drawX, int drawY) {
	}

	/**
	 * Runs only for layer animCount - 1. It draws every object sprite on a cell whose cellFlags
	 * equals 14, which is separate from the occupant test used by paintObjectAt.
	 */
	private void paintFloatingObjects(int activeLayer, int drawX, int drawY) {
		if (activeLayer != GameScreen.animCount - 1) return;
		if (objectSprites == null || objectSprites[activeLayer] == null) return;
		int startX = (DeviceApi.getScreenWidth() - mapCols * cellWidth) >> 1;
		int startY = (DeviceApi.getScreenHeight() - mapRows * cellHeight) >> 1;
		int ox = startX + (cellWidth >> 1) + drawX;
		int oy = startY + (cellHeight >> 1) + drawY;
		for (int i = 0; i < objectSprites[activeLayer].length; i++) {
			if (objectSprites[activeLayer][i] != null && cellFlags[activeLayer][i] == 14) {
				int px = i % mapCols * cellWidth;
				int py = i / mapCols * cellHeight;
				objectSprites[activeLayer][i].drawAt(px + ox, py + oy);
			}
		}
	}

	/**
	 * The checks run in priority order, and each later check applies only while kind is still 0.
	 * The order is occupant, then trigger state, then wall flag, then an empty cellKinds entry.
	 * For example, a cell holding occupant 4 that is also flagged a wall returns 6. An empty
	 * occupant (14), no trigger, no wall flag and cellKinds 0 returns 4. A block with nothing on
	 * it returns 0, which updateFreeMask treats as free.
	 */
	public int getCellKind(int activeLayer, int col, int row) {
		// Combines the occupant, trigger, flag and kind layers into a single cell kind
		int idx = col + row * mapCols;
		int kind = 0; // default: empty

		// Check occupants
		if (occupants != null && occupants[activeLayer] != null && idx < occupants[activeLayer].length) {
			// Occupant 14, along with 13 and any value without a case, falls to default and leaves
			// kind at 0.
			switch(occupants[activeLayer][idx]) {
			case 1:
			case 2:
				kind = 5;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				kind = 6;
				break;
			case 8:
				kind = 14;
				break;
			default: break;
			}
		}

		// Check triggers
		if (kind == 0 && triggerStates != null && triggerStates[activeLayer] != null && idx < triggerStates[activeLayer].length) {
			// Trigger states other than 4 and 5, such as 12, leave kind at 0.
			if (triggerStates[activeLayer][idx] == 4) kind = 2;
			else if (triggerStates[activeLayer][idx] == 5) kind = 3;
		}

		// Check cellFlags for wall
		if (kind == 0 && cellFlags != null && cellFlags[activeLayer] != null && idx < cellFlags[activeLayer].length) {
			if (cellFlags[activeLayer][idx] == wallCellType) kind = wallCellType;
		}

		// Check cellKinds for empty
		if (kind == 0 && cellKinds != null && cellKinds[activeLayer] != null && idx < cellKinds[activeLayer].length) {
			if (cellKinds[activeLayer][idx] == 0) kind = 4;
		}

		return kind;
	}

	/**
	 * Sprites are released before occupants is reset, because the release test reads occupants.
	 * Once every cell reads 14, nothing would be released. Object sprites on unoccupied cells,
	 * such as those from buildObjects, are kept.
	 */
	public void resetOccupants() {
		if (objectSprites != null) {
			for (int layer = 0; layer < objectSprites.length; layer++) {
				if (objectSprites[layer] != null) {
					for (int i = 0; i < objectSprites[layer].length; i++) {
						if (objectSprites[layer][i] != null && occupants[layer][i] != 14) {
							objectSprites[layer][i].release();
							objectSprites[layer][i] = null;
						}
					}
				}
			}
		}
		if (occupants != null) {
			for (int layer = 0; layer < occupants.length; layer++) {
				if (occupants[layer] != null) {
					for (int i = 0; i < occupants[layer].length; i++) {
						occupants[layer][i] = 14;
					}
				}
			}
		}
		if (occupantPlaced != null) {
			for (int layer = 0; layer < occupantPlaced.length; layer++) {
				if (occupantPlaced[layer] != null) {
					for (int i = 0; i < occupantPlaced[layer].length; i++) {
						occupantPlaced[layer][i] = 0;
					}
				}
			}
		}
		if (occupantSides != null) {
			for (int layer = 0; layer < occupantSides.length; layer++) {
				if (occupantSides[layer] != null) {
					for (int i = 0; i < occupantSides[layer].length; i++) {
						occupantSides[layer][i] = 0;
					}
				}
			}
		}
	}

	public int getMapCols() { return mapCols; }
	public int getMapRows() { return mapRows; }
	public int getCellWidth() { return cellWidth; }
	public int getCellHeight() { return cellHeight; }

	/**
	 * Only stores the size. Arrays already allocated keep their old length until allocateLayers
	 * and allocateSpriteSlots run again.
	 */
	public void setMapSize(int cols, int rows) {
		mapCols = cols;
		mapRows = rows;
	}

	public void setCellSize(int w, int h) {
		cellWidth = w;
		cellHeight = h;
	}

	/**
	 * Map cell types 1, 2 and 3 all become block kind 1, and type 6 becomes kind 6. Other types
	 * and null cells leave the entry as it was. The cell at array index i fills grid index i, so
	 * cells must be laid out in the same row-major order.
	 */
	public void applyItemKinds(int layer, MapCell[] cells) {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != null) {
				if (cells[i].getType() == 1 ||
					cells[i].getType() == 2 ||
					cells[i].getType() == 3)
					cellKinds[layer][i] = 1;
				else if (cells[i].getType() == 6)
					cellKinds[layer][i] = 6;
			}
		}
	}

	/**
	 * Gives every kind-6 cell sub-kind 1 and its own sprite copied from cellAnimator. It needs
	 * applyItemKinds, allocateSpriteSlots and loadAnimators to have run for this layer.
	 */
	public void initCellSprites(int layer) {
		for (int i = 0; i < cellKinds[layer].length; i++) {
			if (cellKinds[layer][i] == 6) {
				cellSubKinds[layer][i] = 1;
				cellSprites[layer][i] = new MenuButton();
				cellAnimator.applyTo(cellSprites[layer][i]);
			}
		}
	}

	/**
	 * Records defaults for cells of type 4 and 5, then copies the whole default row into
	 * triggerStates. That resets every trigger of the layer, including the state 12 that
	 * buildObjects writes into both arrays. A null cells array still performs the copy.
	 */
	public void applyTriggerDefaults(int layer, MapCell[] cells) {
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] != null) {
					if (cells[i].getType() == 4)
						triggerDefaults[layer][i] = 4;
					else if (cells[i].getType() == 5)
						triggerDefaults[layer][i] = 5;
				}
			}
		}
		for (int i = 0; i < triggerDefaults[layer].length; i++) {
			triggerStates[layer][i] = triggerDefaults[layer][i];
		}
	}

	/**
	 * Reflects the last successful tryActivateCell only, because a failed attempt leaves it
	 * unchanged.
	 */
	public boolean isInRestrictedZone() { return inRestrictedZone; }

	/**
	 * Activation needs a block (kind 1 to 3) with no item (occupant 14), no trigger state, no wall
	 * flag and no flag 8 or 13. On success it sets the trigger state to 4. Before that it records
	 * whether the cell falls in one of the layer's block zones. The zone test is inclusive on both
	 * ends, so x = 2 with w = 3 covers columns 2 to 5. Layer 3 has no block zones, so
	 * inRestrictedZone stays false there.
	 */
	public boolean tryActivateCell(int col, int row) {
		int layer = GameScreen.stepIndex - 1;

		if (col < 0 || row > mapRows - 1) return false;
		int idx = col + row * mapCols;
		if (idx < 0 || idx > cellKinds[layer].length) return false;

		boolean canActivate = (idx < cellKinds[layer].length)
			&& (cellFlags[layer][idx] != wallCellType)
			&& ((cellKinds[layer][idx] == 1) || (cellKinds[layer][idx] == 2) || (cellKinds[layer][idx] == 3));

		if (canActivate) {
			if (occupants != null && occupants[layer] != null) {
				if (!(occupants[layer][idx] == 14)) canActivate = false;
			}
			if (triggerStates != null && triggerStates[layer] != null) {
				if (!(triggerStates[layer][idx] == 0)) canActivate = false;
			}
			if (cellKinds != null && cellKinds[layer] != null) {
				if (!(cellKinds[layer][idx] != 6)) canActivate = false;
			}
			if (cellFlags != null && cellFlags[layer] != null) {
				if (cellFlags[layer][idx] == 8 || cellFlags[layer][idx] == 13) canActivate = false;
			}
		}

		if (canActivate) {
			// Check if cell is in a restricted zone
			inRestrictedZone = false;
			// Block zones exist only for layers 0 to 2. Any other layer leaves this null and skips
			// the zone test.
			int[][] blockZoneRects = null;
			if (layer == 0) blockZoneRects = blockZones0;
			else if (layer == 1) blockZoneRects = blockZones1;
			else if (layer == 2) blockZoneRects = blockZones2;

			if (blockZoneRects != null) {
				for (int z = 0; z < blockZoneRects.length; z++) {
					if (col >= blockZoneRects[z][0] && col <= blockZoneRects[z][0] + blockZoneRects[z][2] &&
							row >= blockZoneRects[z][1] && row <= blockZoneRects[z][1] + blockZoneRects[z][3]) {
						inRestrictedZone = true;
						break;
					}
				}
			}

			triggerStates[layer][idx] = 4;
			return true;
		}
		return false;
	}


	/**
	 * Reads the current step's layer. No bounds check is made, so col and row must lie on the map.
	 */
	public int getObjectKind(int col, int row) {
		int idx = col + row * mapCols;
		int layer = GameScreen.stepIndex - 1;
		return objectKinds[layer][idx];
	}

	/**
	 * Two passes: the first counts entries of type 0 that carry a zone, per category, and the
	 * second fills arrays of exactly that size. A zone flagged in several categories is copied
	 * into each of them. Arrays stay null when their count is 0. Layers other than 0 to 2 build
	 * the arrays and then discard them.
	 */
	public void buildZoneRects(ZoneEntry[] zones, int layer) {
		if (zones == null) return;
		int[][] spawnRects = null;
		int[][] safeRects = null;
		int[][] blockRects = null;
		int rCount = 0;
		int sCount = 0;
		int bCount = 0;
		int i;
		int j;
		int x;
		int y;
		int w;
		int h;
		for (i = 0; i < zones.length; i++) {
			if (zones[i].getType() == 0 && zones[i].getZone() != null) {
				if (zones[i].getZone().isSpawnZone()) rCount++;
				if (zones[i].getZone().isSafeZone()) sCount++;
				if (zones[i].getZone().isBlockZone()) bCount++;
			}
		}
		if (rCount > 0) spawnRects = new int[rCount][4];
		if (sCount > 0) safeRects = new int[sCount][4];
		if (bCount > 0) blockRects = new int[bCount][4];
		int ri = 0;
		int si = 0;
		int bi = 0;
		for (j = 0; j < zones.length; j++) {
			if (zones[j].getType() == 0 && zones[j].getZone() != null) {
				// Rect values are Java bytes, so values above 127 arrive sign-extended as
				// negatives.
				byte[] rect = zones[j].getZone().getRect();
				x = rect[0];
				y = rect[1];
				w = rect[2];
				h = rect[3];
				if (zones[j].getZone().isSpawnZone() && spawnRects != null) {
					spawnRects[ri][0] = x;
					spawnRects[ri][1] = y;
					spawnRects[ri][2] = w;
					spawnRects[ri][3] = h;
					ri++;
				}
				if (zones[j].getZone().isSafeZone() && safeRects != null) {
					safeRects[si][0] = x;
					safeRects[si][1] = y;
					safeRects[si][2] = w;
					safeRects[si][3] = h;
					si++;
				}
				if (zones[j].getZone().isBlockZone() && blockRects != null) {
					blockRects[bi][0] = x;
					blockRects[bi][1] = y;
					blockRects[bi][2] = w;
					blockRects[bi][3] = h;
					bi++;
				}
			}
		}
		if (layer == 0) {
			spawnZones0 = spawnRects;
			safeZones0 = safeRects;
			blockZones0 = blockRects;
		} else if (layer == 1) {
			spawnZones1 = spawnRects;
			safeZones1 = safeRects;
			blockZones1 = blockRects;
		} else if (layer == 2) {
			spawnZones2 = spawnRects;
			safeZones2 = safeRects;
			blockZones2 = blockRects;
		}
	}

	/**
	 * Only entries of type 1 that carry an object are used. Each object writes its own grids at
	 * the cell given by its position. The spray, bounce and wobble animators must already be
	 * loaded, and allocateSpriteSlots must have run, since several types create sprites. Type-0
	 * and type-5 objects both fill the next spawn slot, in entry order.
	 */
	public void buildObjects(MapEntry[] entries, int layer) {
		if (entries == null) return;
		int srIdx = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] == null) continue;
			if (entries[i].getType() != 1) continue;
			if (entries[i].getObject() == null) continue;

			MapObject o = entries[i].getObject();
			int type = o.getType();
			byte[] pos = o.getPosition();
			int idx = pos[0] + pos[1] * mapCols;

			if (type == 0) {
				spawnXs[layer][srIdx] = o.getPosition()[0];
				spawnYs[layer][srIdx] = o.getPosition()[1];
				srIdx++;
			} else if (type == 1) {
				objectParams[layer][idx] = o.getParam();
				cellFlags[layer][idx] = wallCellType;
			} else if (type == 2) {
				objectArgs[layer][idx] = o.getArg();
				cellFlags[layer][idx] = 8;
				objectKinds[layer][idx] = 5;
				objectSprites[layer][idx] = new MenuButton();
				sprayAnimator.applyTo(objectSprites[layer][idx]);
			} else if (type == 3) {
				objectTypes[layer][idx] = o.getArg();
				cellFlags[layer][idx] = 9;
				objectKinds[layer][idx] = 7;
				objectSprites[layer][idx] = new MenuButton();
				bounceAnimator.applyTo(objectSprites[layer][idx]);
			} else if (type == 4) {
				objectArgs[layer][idx] = o.getArg();
				objectKinds[layer][idx] = 11;
				cellFlags[layer][idx] = 13;
			} else if (type == 5) {
				spawnXs[layer][srIdx] = o.getPosition()[0];
				spawnYs[layer][srIdx] = o.getPosition()[1];
				srIdx++;
			} else if (type == 6) {
				// The continue here skips only this disabled object; the following entries are
				// still processed.
				if (o.isDisabled()) continue;
				objectTypes[layer][idx] = o.getArg();
				objectFlags[layer][idx] = o.getFlags();
				objectKinds[layer][idx] = 0;
				// A triggered object writes 12 into both the state and the default, so a later
				// applyTriggerDefaults keeps it.
				if (o.hasTrigger()) {
					triggerStates[layer][idx] = 12;
					triggerDefaults[layer][idx] = 12;
					objectSprites[layer][idx] = new MenuButton();
					wobbleAnimator.applyTo(objectSprites[layer][idx]);
				}
			}
		}
	}

	/** Collects, per layer, the argument of every cell flagged 8. */
	public void collectKeyIds() {
		// Counts first so each row is sized exactly, then fills it with the objectArgs of flag-8
		// cells in grid order. Only layers 0 to 2 are scanned, and keyIds must already be
		// allocated.
		if (cellFlags != null && objectArgs != null) {
			int count = 0;
			for (int layer = 0; layer < 3; layer++) {
				count = 0;
				for (int i = 0; i < cellFlags[layer].length; i++) {
					if (cellFlags[layer][i] == 8) {
						count++;
					}
				}
				keyIds[layer] = new int[count];
				count = 0;
				for (int i = 0; i < cellFlags[layer].length; i++) {
					if (cellFlags[layer][i] == 8) {
						keyIds[layer][count] = objectArgs[layer][i];
						count++;
					}
				}
			}
		}
	}

	/**
	 * Places the fixed items, skipping those marked for random spawning, which buildItemLists
	 * keeps instead. Kind 1 gets side 1 and kind 2 gets side 3. Kinds 3 to 7 are all stored as
	 * occupant 3. Kinds 8 and 13 keep their value. occupantPlaced stays 0 for these items, so
	 * picking them up never spawns a replacement.
	 */
	public void buildItemSprites(MapEntry[] entries, int layer) {
		if (entries == null) return;
		int idx;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] == null) continue;
			if (entries[i].getType() != 0) continue;
			if (entries[i].getItem().isRandomSpawn()) continue;

			ItemDef it = entries[i].getItem();
			int kind = it.getKind();
			byte[] p = it.getPosition();
			idx = p[0] + p[1] * mapCols;

			if (kind == 1 || kind == 2) {
				occupants[layer][idx] = kind;
				objectSprites[layer][idx] = new MenuButton();
				if (kind == 1) { slideAnimator.applyTo(objectSprites[layer][idx]); occupantSides[layer][idx] = 1; }
				else { spinAnimator.applyTo(objectSprites[layer][idx]); occupantSides[layer][idx] = 3; }
			} else if (kind >= 3 && kind <= 7) {
				occupants[layer][idx] = kind;
				objectSprites[layer][idx] = new MenuButton();
				occupants[layer][idx] = 3;
				pulseAnimator.applyTo(objectSprites[layer][idx]);
			} else if (kind == 8) {
				occupants[layer][idx] = kind;
				objectSprites[layer][idx] = new MenuButton();
				flickerAnimator.applyTo(objectSprites[layer][idx]);
			} else if (kind == 13) {
				occupants[layer][idx] = kind;
				objectSprites[layer][idx] = new MenuButton();
				sparkAnimator.applyTo(objectSprites[layer][idx]);
			}
		}
	}

	/**
	 * Splits the random-spawn items of one layer into a primary list (kinds 1 and 2) and a
	 * secondary list (kinds 3 to 7), counting first to size each row. Both outer arrays have four
	 * rows and are created on first need. They are shared by all layers. A layer with no matching
	 * entries keeps whatever row it already had.
	 */
	public void buildItemLists(MapEntry[] entries, int layer) {
		if (entries == null) return;
		int pCount = 0;
		int sCount = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && entries[i].getType() == 0 && entries[i].getItem() != null && entries[i].getItem().isRandomSpawn()) {
				if (entries[i].getItem().getKind() == 1 || entries[i].getItem().getKind() == 2)
					pCount++;
				else if (entries[i].getItem().getKind() >= 3 && entries[i].getItem().getKind() <= 7)
					sCount++;
			}
		}
		if (pCount > 0 && primaryItems == null) primaryItems = new ItemDef[4][];
		if (sCount > 0 && secondaryItems == null) secondaryItems = new ItemDef[4][];
		if (pCount > 0) primaryItems[layer] = new ItemDef[pCount];
		if (sCount > 0) secondaryItems[layer] = new ItemDef[sCount];
		int pi = 0;
		int si = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && entries[i].getType() == 0 && entries[i].getItem() != null && entries[i].getItem().isRandomSpawn()) {
				ItemDef it = entries[i].getItem();
				int kind = it.getKind();
				if (kind == 1 || kind == 2) {
					primaryItems[layer][pi] = it;
					pi++;
				} else if (kind >= 3 && kind <= 7) {
					secondaryItems[layer][si] = it;
					si++;
				}
			}
		}
	}

	/**
	 * Returns the first entry of the layer's primary list with the given kind, or null if there is
	 * none or the list is missing.
	 */
	public ItemDef findPrimaryItem(int layer, int kind) {
		if (primaryItems == null || primaryItems[layer] == null) return null;
		for (int i = 0; i < primaryItems[layer].length; i++) {
			if (primaryItems[layer][i].getKind() == kind)
				return primaryItems[layer][i];
		}
		return null;
	}

	/**
	 * Same lookup as findPrimaryItem, over the secondary list.
	 */
	public ItemDef findSecondaryItem(int layer, int kind) {
		if (secondaryItems == null || secondaryItems[layer] == null) return null;
		for (int i = 0; i < secondaryItems[layer].length; i++) {
			if (secondaryItems[layer][i].getKind() == kind)
				return secondaryItems[layer][i];
		}
		return null;
	}

	/**
	 * Only sprites on occupied cells advance. Sprites from buildObjects sit on cells with occupant
	 * 14 and are not updated here.
	 */
	private void animateObjects(PathGame game, int elapsed) {
		int layer = GameScreen.stepIndex - 1;
		if (objectSprites == null || objectSprites[layer] == null) return;
		for (int i = 0; i < objectSprites[layer].length; i++) {
			if (objectSprites[layer][i] != null) {
				if (occupants[layer][i] != 14 ) objectSprites[layer][i].update(elapsed);
			}
		}
	}

	/**
	 * Clears an activated trigger (state 4) back to 0 on the current step's layer. Any other
	 * state, or an index outside the grid, returns false and changes nothing.
	 */
	public boolean deactivateCell(int col, int row) {
		int layer = GameScreen.stepIndex - 1;
		int idx = col + row * mapCols;
		if (triggerStates != null && idx >= 0 && idx < triggerStates[layer].length) {
			boolean active = false;
			if (triggerStates[layer][idx] == 4) active = true;
			if (active) {
				triggerStates[layer][idx] = 0;
				return true;
			}
		}
		return false;
	}

	public void hideTile(int tile) {
	}

	// ---- selected cell tracking ----
	private int selectedX;
	private int selectedY;
	private int selectedLayer;

	private static int[] tmpPair = new int[2];

	// ---- item placement buffers ----
	private int[] freeMask;    // size mapCols * mapRows
	private int[] freeIndices;    // size mapCols * mapRows

	// ---- overlay sprites ----
	private MenuButton[] hudSprites;

	private ItemDef[][] primaryItems;
	private ItemDef[][] secondaryItems;

	/**
	 * The value -1 in all three fields marks that no cell is selected.
	 */
	public void resetSelection() {
		selectedX = -1;
		selectedY = -1;
		selectedLayer = -1;
	}

	// ---- objects in play ----
	private int[][] objectArgs;
	/**
	 * Item on each cell: 14 means empty, 1 and 2 are the side items, 3 stands for any small item,
	 * and 8 and 13 are kept as loaded.
	 */
	private int[][] occupants;
	/**
	 * Set to 1 when an item was placed at random. Removing or collecting such an item then spawns
	 * a replacement.
	 */
	private int[][] occupantPlaced;
	/**
	 * The side value of a kind-1 or kind-2 item, 1 or 3, returned by removeItemAt.
	 */
	private int[][] occupantSides;

	/**
	 * A cell is free only when getCellKind returns 0, which means a block with no item, trigger or
	 * wall flag. Every cell on the game's path is then marked taken. The path list ends at the
	 * first -1.
	 */
	private void updateFreeMask(PathGame game, int layer) {
		int total = mapCols * mapRows;
		for (int i = 0; i < total; i++) {
			int col = i % mapCols;
			int row = i / mapCols;
			if (getCellKind(layer, col, row) == 0) freeMask[i] = 0;
			else freeMask[i] = 1;
		}
		int[] pathCells = game.getCellIndices();
		for (int i = 0; i < pathCells.length; i++) {
			if (pathCells[i] == -1) break;
			freeMask[pathCells[i]] = 1;
		}
	}

	/**
	 * Inactive items are skipped. Each active item's cell list also ends at the first -1.
	 */
	private void markBlockedCells(Item[] items) {
		for (int i = 0; i < items.length; i++) {
			if (!items[i].isActive()) continue;
			int[] ic = items[i].getCells();
			for (int j = 0; j < ic.length; j++) {
				if (ic[j] == -1) break;
				freeMask[ic[j]] = 1;
			}
		}
	}

	/**
	 * Cells inside any of the layer's spawn zones are taken, with the bounds inclusive as in
	 * tryActivateCell. Layers without zones leave the mask unchanged.
	 */
	private void markZoneCells(int layer) {
		int[][] zones = null;
		if (layer == 0) zones = spawnZones0;
		else if (layer == 1) zones = spawnZones1;
		else if (layer == 2) zones = spawnZones2;
		if (zones == null) return;
		for (int i = 0; i < freeMask.length; i++) {
			int col = i % mapCols;
			int row = i / mapCols;
			for (int z = 0; z < zones.length; z++) {
				if (col >= zones[z][0] && col <= zones[z][0] + zones[z][2] &&
						row >= zones[z][1] && row <= zones[z][1] + zones[z][3]) {
					freeMask[i] = 1;
				}
			}
		}
	}

	/**
	 * Gathers the indices of free cells into freeIndices and picks one through RandomUtil.between.
	 * For example, a mask of {1, 0, 0, 1} gives the candidates {1, 2} and a range of 0 to 1. It
	 * returns -1 when nothing is free.
	 */
	private int pickRandomFreeCell() {
		int freeCount = 0;
		for (int i = 0; i < freeMask.length; i++) {
			if (freeMask[i] == 0) {
				freeIndices[freeCount] = i;
				freeCount++;
			}
		}
		if (freeCount > 0) {
			int ridx = RandomUtil.between(0, freeCount - 1);
			return freeIndices[ridx];
		}
		return -1;
	}

	/**
	 * The layer argument is 1-based and is converted here. A layer with no primary list places
	 * nothing. The loop draws kind 1 when RandomUtil.nextInt(3) is below 2 and kind 2 otherwise.
	 * It repeats until the drawn kind exists, so a layer with only kind-2 items keeps drawing
	 * until the kind-2 branch comes up.
	 */
	public boolean trySpawnItem(Item[] items, PathGame game, int layer) {
		// Arrays may be null after clear()
		if (occupants == null) return false;
		// Checked before the layer is used as an index, since both arrays are nulled by clear.
		if (primaryItems == null) return false;
		layer -= 1;
		if (occupants[layer] == null) return false;
		if (primaryItems[layer] == null) return false;
		boolean hasItem = false;
		for (int i = 0; i < primaryItems[layer].length; i++) {
			if (primaryItems[layer][i] != null) { hasItem = true; break; }
		}
		if (!hasItem) return false;
		updateFreeMask(game, layer);
		if (items != null) markBlockedCells(items);
		markZoneCells(layer);
		int idx = pickRandomFreeCell();
		if (idx != -1) {
			ItemDef it = null;
			while (it == null) {
				if (RandomUtil.nextInt(3) < 2)
					it = findPrimaryItem(layer, 1);
				else
					it = findPrimaryItem(layer, 2);
			}
			placeItem(layer, it, idx);
			return true;
		}
		return false;
	}

	/**
	 * Unlike placeSmallItem, this does not check that the cell is empty. The item is marked as
	 * placed at random, and any kind other than 1 is treated as side 3 with the spin sprite.
	 */
	public void placeItem(int layer, ItemDef it, int cellIdx) {
		if (occupants == null || cellIdx >= occupants[layer].length) return;
		int kind = it.getKind();
		occupants[layer][cellIdx] = kind;
		occupantPlaced[layer][cellIdx] = 1;
		if (kind == 1) occupantSides[layer][cellIdx] = 1;
		else occupantSides[layer][cellIdx] = 3;
		objectSprites[layer][cellIdx] = new MenuButton();
		if (kind == 1) slideAnimator.applyTo(objectSprites[layer][cellIdx]);
		else spinAnimator.applyTo(objectSprites[layer][cellIdx]);
	}

	/**
	 * Handles only the side items (occupant 1 or 2), returning their side or 0. For a randomly
	 * placed item, a replacement is spawned while this cell still holds the item. At that moment
	 * getCellKind returns 5 here, so the replacement cannot land on the same cell. Side 1 pushes
	 * trail 1, and side 3 pushes trail 2.
	 */
	public int removeItemAt(Item[] items, PathGame game, int col, int row) {
		int layer = GameScreen.stepIndex - 1;
		int idx = col + row * mapCols;
		if (occupants == null || idx >= occupants[layer].length) return 0;
		if (!(occupants[layer][idx] == 1 || occupants[layer][idx] == 2)) return 0;
		int side = occupantSides[layer][idx];
		// GameScreen.stepIndex is passed because trySpawnItem expects a 1-based layer.
		if (occupantPlaced[layer][idx] == 1) trySpawnItem(items, game, GameScreen.stepIndex);
		occupants[layer][idx] = 14;
		occupantPlaced[layer][idx] = 0;
		objectSprites[layer][idx].release();
		objectSprites[layer][idx] = null;
		if (game != null) {
			if (side == 1) game.pushTrail(1);
			else game.pushTrail(2);
		}
		return side;
	}

	/**
	 * The layer argument is 1-based. When col or row is -1, the cell is chosen at random from the
	 * free mask. Otherwise the given cell is used and placeSmallItem alone decides whether it is
	 * acceptable.
	 */
	public boolean spawnItemAt(Item[] items, PathGame game, int layer, int col, int row) {
		layer -= 1;
		if (occupants == null || occupants[layer] == null) return false;
		if (secondaryItems == null || secondaryItems[layer] == null) return false;
		boolean hasItem = false;
		for (int i = 0; i < secondaryItems[layer].length; i++) {
			if (secondaryItems[layer][i] != null) { hasItem = true; break; }
		}
		if (!hasItem) return false;
		// Only a kind-3 entry is spawned; a layer whose secondary list holds none spawns nothing.
		ItemDef it = findSecondaryItem(layer, 3);
		// The secondary list can hold kinds 3 to 7, so a list without kind 3 fails here even
		// though hasItem was true.
		if (it == null) return false;
		int idx = 0;
		if (col == -1 || row == -1) {
			updateFreeMask(game, layer);
			if (items != null) markBlockedCells(items);
			markZoneCells(layer);
			idx = pickRandomFreeCell();
			if (idx == -1) return false;
		} else {
			idx = col + row * mapCols;
		}
		if (placeSmallItem(layer, it, idx)) return true;
		return false;
	}

	/**
	 * Rejects a cell that holds an item, is empty (kind 0), is kind 6, carries flag 8, 9, 13 or
	 * the wall flag, or has any trigger state. On success it stores occupant 3 and marks the item
	 * as placed at random, so collecting it can spawn the next one.
	 */
	public boolean placeSmallItem(int layer, ItemDef it, int cellIdx) {
		if (occupants == null || cellIdx >= occupants[layer].length) return false;
		if (occupants[layer][cellIdx] != 14) return false;
		if (cellKinds == null || cellKinds[layer][cellIdx] == 0) return false;
		if (cellKinds[layer][cellIdx] == 6) return false;
		if (cellFlags != null && cellFlags[layer] != null) {
			if (cellFlags[layer][cellIdx] == 13 || cellFlags[layer][cellIdx] == 8 ||
					cellFlags[layer][cellIdx] == 9 || cellFlags[layer][cellIdx] == wallCellType)
				return false;
		}
		if (triggerStates != null && triggerStates[layer] != null) {
			if (triggerStates[layer][cellIdx] != 0) return false;
		}
		occupants[layer][cellIdx] = 3;
		occupantPlaced[layer][cellIdx] = 1;
		objectSprites[layer][cellIdx] = new MenuButton();
		pulseAnimator.applyTo(objectSprites[layer][cellIdx]);
		return true;
	}

	/**
	 * Collecting a small item (occupant 3 to 7) scores 40 points, and any other occupant scores 0.
	 * A replacement spawns only for a randomly placed item and only while GameScreen.hasBonus is
	 * false. It spawns before this cell is cleared, so the cell still reads as taken. Because
	 * spawnItemAt subtracts 1 from its layer argument, layer + 1 is passed.
	 */
	public int collectItemAt(Item[] items, PathGame game, boolean skip, int col, int row) {
		int layer = GameScreen.stepIndex - 1;
		int pts = 0;
		int idx = col + row * mapCols;
		if (occupants == null || idx >= occupants[layer].length) return pts;
		if (occupants[layer][idx] < 3 || occupants[layer][idx] > 7) return pts;
		pts = 40;
		if (!skip) game.pushTrail(occupants[layer][idx]);
		if (!GameScreen.hasBonus && occupantPlaced[layer][idx] == 1) {
			spawnItemAt(items, game, layer + 1, -1, -1);
		}
		occupants[layer][idx] = 14;
		occupantPlaced[layer][idx] = 0;
		objectSprites[layer][idx].release();
		objectSprites[layer][idx] = null;
		return pts;
	}

	/**
	 * True only for trigger state 7 or 15 with object kind 0 on the current step's layer. Grids
	 * that are not allocated, and indices past the end, return false.
	 */
	public boolean isPushableAt(int col, int row) {
		int layer = GameScreen.stepIndex - 1;
		int idx = col + row * mapCols;
		if (triggerStates == null || triggerStates[layer] == null) return false;
		if (idx >= triggerStates[layer].length) return false;
		if (triggerStates[layer][idx] != 7 && triggerStates[layer][idx] != 15) return false;
		if (objectKinds[layer][idx] != 0) return false;
		return true;
	}
}
