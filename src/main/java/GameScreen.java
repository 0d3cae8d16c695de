/*
 * Runs one play session of a path-steering game on a J2ME Graphics canvas. It builds the level
 * through a long series of numbered load steps, then runs a state machine of playing, title,
 * completion, menu, notice and game-over screens. Key events set bits in keyMask and held flags,
 * and update() turns those into PathGame turns, advances the board, and scores whatever the head
 * lands on. State changes are queued in pendingState and applied at the start of the next
 * update(), which opens the matching popup and resets the soft keys. Best scores per difficulty
 * and bonusTotal are saved and restored by writeState and readState in a fixed order.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameScreen {
    /**
     * applyPendingState can set state to any of these values, but STATE_NOTICE opens no popup
     * there; resetPopup and tickPopup switch on the same values.
     */
    private static final int STATE_PLAYING  = 0;
    private static final int STATE_TITLE    = 1;
    private static final int STATE_COMPLETE = 2;
    private static final int STATE_MENU     = 3;
    private static final int STATE_NOTICE   = 4;
    private static final int STATE_GAMEOVER = 5;

    /**
     * update() adds each dt to frameAccum and runs game logic only after 16 ms have built up; the
     * step is capped at 333 ms. For example, 10 ms then 10 ms gives one 20 ms step, and a 500 ms
     * stall gives a single 333 ms step.
     */
    private static final int ANIM_STEP_MS = 16;
    private static final int ANIM_MAX_DT = 333;

    private static final int MODE_CLASSIC = 1;
    private static final int MODE_ZOOM    = 2;

    /**
     * Each input has its own bit, so keyMask can hold several directions and fire at once; fire is
     * 0x10, which is 16.
     */
    private static final int INPUT_LEFT  = 1;
    private static final int INPUT_RIGHT = 2;
    private static final int INPUT_UP    = 4;
    private static final int INPUT_DOWN  = 8;
    private static final int INPUT_FIRE  = 0x10;
    /**
     * A press sets a bit and its held flag; a release clears the bit only if update() has already
     * cleared the held flag. A press and release that both arrive before update() therefore still
     * give exactly one turn.
     */
    private int keyMask;
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean fireHeld;
    /**
     * -1 means no key is waiting. A key event of type 3 stores its raw code here, and update()
     * returns 1 when that code is 9.
     */
    private int pendingKey = -1;

    /**
     * These are compared with the result of DeviceApi.mapKey; 53 is the character code of '5', so
     * KEY_NUM5 matches the other three.
     */
    private static final int KEY_NUM8 = '8';
    private static final int KEY_NUM2 = '2';
    private static final int KEY_NUM4 = '4';
    private static final int KEY_NUM6 = '6';
    private static final int KEY_NUM5 = 53;

    /**
     * The state is static, so getState() can report it without an instance.
     */
    private static int state;

    /**
     * -1 means nothing is queued. The field starts at 0, which equals STATE_PLAYING, so the first
     * update() applies that state unless start() has queued another one.
     */
    private int pendingState;

    private int frameAccum;

    /**
     * Set to true when 5 is pressed while the menu popup has item 1 selected.
     */
    public static boolean confirmPressed;

    private UiScreen popup;
    /**
     * Goes from 0 to 1000, growing by dt milliseconds per popup tick, so a popup takes about one
     * second to open unless fire skips the animation.
     */
    private int popupProgress;
    private boolean needsRepaint;

    private boolean paused;
    /**
     * Set by onResume and start(); the next update() then rebuilds the soft keys for the current
     * state.
     */
    private boolean pendingRestart;

    private CalendarGameView owner;
    private TextStyle screenStyle;    // full-screen / background text
    private TextStyle menuStyle;      // menu text
    private TextStyle hudStyle;

    private String currentTitle;
    private String defaultTitle;
    private String retryLabel;

    private String greetingText;
    private String gameOverText;
    private String statusLabel;
    private String levelLabel;
    private String bestLabel;
    private String helpLabel;
    private String zoom1Label;
    private String zoom2Label;
    private String zoom3Label;
    private String zoom4Label;

    /**
     * Resource identifiers passed to ImageLoader, Stage and Renderer; COL_TOP is the colour used
     * by fillBackground.
     */
    private static final int IMG_FRAME    = 196702;
    private static final int STAGE_RESOURCE = 1703961;
    private static final int COL_TOP = 12704996;

    /**
     * Created once, at load step 16 plus both slot counts, and reused by later loads until
     * dispose() sets it back to null.
     */
    PathGame           game;
    private int        score;
    private int        bonusTotal;
    // High score table — one best score per difficulty level.
    private int[]      highScores;
    private int        comboCount;

    /**
     * score2 adds up the values of the items the head picks up; timeLimit is read from the first
     * classic tile.
     */
    public static int score2;
    public static int timeLimit;
    private MenuButton frameSprite;
    private MenuButton hintSprite;
    private MenuButton[] ghostSprites;      
    private MenuButton      markerSprite;
    private MenuButton       panelSprite;
    private MenuButton overlaySprite;

    private static final int TOPLEFT_SPRITE_BASE = 1376275;

    private static boolean resetFlag;
    private final int maxLives=5;
    private final int startingLives=3;
    private final int minPlayers=1;

    /**
     * Set at load step 23 plus both slot counts; in classic mode panelX puts the panel just left
     * of the screen centre.
     */
    private int hudY;
    private int panelX;
    private int panelY;

    public static boolean finished;
    
    /**
     * setMode stores MODE_CLASSIC or MODE_ZOOM here. With the default 0, none of the mode branches
     * in this class run.
     */
    private static int gameMode;
    public static int currentLevel;
    /**
     * Starts at 1; stepIndex - 1 is the board layer that syncBoard copies and paint draws.
     */
    public static int stepIndex;
    public static int hintCount;
    public static int animCount;
    public static boolean isTimed;
    public static boolean hasBonus;
    public static boolean extraLife;
    public static boolean isLocked;
    /**
     * For each tile slot, five values: kind, width, height, x and y. An entry stays null when its
     * tile slot is empty.
     */
    public static int[][] tileStats;
    private LevelMap board;
    game.engine.resource.loader.ResourceLoader mapLoader;
    Stage stage;
    private Tile[] levelTiles;
    private Renderer stageRenderer;
    private static int menuIndex;
    private boolean inputLocked;
    private int actionState;

    /**
     * In timed play, only variant 1 lets entering a restricted zone apply the useHint penalty.
     */
    public static int variant;
    
    /**
     * paintHud reads these on the completion screen; one flash bar is drawn each time scoreDirty
     * is true.
     */
    private boolean scoreDirty;
    private int flashWidth;
    private int flashHeight;

    private int idleTimer;
    /**
     * Given to the stats popup through setRanks: 1 for the first entry and 3 for the other five.
     */
    private int[] ranks;

    private boolean keysEnabled;

    
    private boolean abortFlag;
    public static int getState(){
    	return state;
    }
    
    /**
     * Fills every label from DeviceApi.getText. Until it runs these fields are null, and so are
     * the popup titles built from them.
     */
    public void reloadTexts(){
        defaultTitle = DeviceApi.getText(63);        
        retryLabel = DeviceApi.getText(64);
        greetingText = "I'm here Maria";
        statusLabel = DeviceApi.getText(66);
        gameOverText = DeviceApi.getText(70);
        levelLabel = DeviceApi.getText(67);
        helpLabel = DeviceApi.getText(69);
        zoom1Label = DeviceApi.getText(20);
        zoom2Label = DeviceApi.getText(21);
        zoom3Label = DeviceApi.getText(22);
        zoom4Label = DeviceApi.getText(23);
    	bestLabel = DeviceApi.getText(68);
    }
    public void init(){    	
    }
    
    public int[] getHighScores(){
    	return highScores;
    }
        
    public static int getGameMode(){
    	return gameMode;
    }
    
    /**
     * gameMode is static, so this changes the mode for every instance.
     */
    public void setMode(int mode){
    	gameMode=mode;
    }
    
    public void setLevel(int level){
    	currentLevel=level;
    }
    
    /**
     * Loads the frame sprite that drawFrame uses for every popup border. highScores has four
     * entries indexed by CalendarGameView.getDifficulty(), so the difficulty must stay between 0
     * and 3.
     */
    public GameScreen(CalendarGameView owner, TextStyle screenStyle,
                      TextStyle menuStyle, TextStyle hudStyle) {
        this.owner       = owner;
        this.screenStyle = screenStyle;
        this.menuStyle   = menuStyle;
        this.hudStyle    = hudStyle;
        
        
        frameSprite=new MenuButton(ImageLoader.load(IMG_FRAME, true));
        ranks=new int[6];
		ranks[0]=1;
		ranks[1]=3;
		ranks[2]=3;
		ranks[3]=3;
		ranks[4]=3;
		ranks[5]=3;
        
        highScores = new int[4]; // one entry per difficulty
    }

    // Loads the level piece by piece; the later step numbers shift with the map's slot counts.
    private void handleStep(int step) throws IOException{
    	// For classic level n, base is (n - 1) * 3. Since four tiles are read per level, the
    	// windows overlap: level 2 reads classicTileIds[3] to [6] and level 3 reads [6] to [9].
    	int base=0;
    	if(gameMode==MODE_CLASSIC)base=(currentLevel-1)*3;
		if(step==0){
			board=new LevelMap();
		}
		else if(step==1){
			mapLoader=new MapLoader();
		}
		else if(step==2){
			stage=new Stage(STAGE_RESOURCE,mapLoader);
    	} 
    	else if(step==3){
    		// Classic mode has four tile slots. An id of -1, or an index past the end of the
    		// table, leaves both the tile slot and its tileStats entry null.
    		if(gameMode==MODE_CLASSIC){
    			isTimed=false;
    			int n=4;
	    		levelTiles=new Tile[n];
	    		tileStats=new int[n][];
	    		for(int i=0;i<levelTiles.length;++i) {
	    			if(LevelData.classicTileIds.length>base+i){
	    				int id=LevelData.classicTileIds[base+i];
	    				if(id==-1)continue;
	    				levelTiles[i]=new Tile(id, mapLoader, stage);
	    				tileStats[i]=new int[5];
	    				tileStats[i][0]=levelTiles[i].getKind();
	    				tileStats[i][1]=levelTiles[i].getWidth();
	    				tileStats[i][2]=levelTiles[i].getHeight();
	    				tileStats[i][3]=levelTiles[i].getX();
	    				tileStats[i][4]=levelTiles[i].getY();
	    			}
	    		}
	    		// Slot 0 has to hold a tile here, because the time limit and, later, the start
	    		// position and triggers are all read from levelTiles[0].
	    		timeLimit=levelTiles[0].getTimeLimit();
	    		currentTitle=defaultTitle;
    		}
    		else if(gameMode==MODE_ZOOM){
    			levelTiles=new Tile[1];
	    		tileStats=new int[1][];
    			// The zoom tile is chosen by difficulty. The stats below read levelTiles[0]
    			// directly, so the table entry for that difficulty must not be -1.
    			int id=LevelData.zoomTileIds[CalendarGameView.getDifficulty()];
    			if(id!=-1){levelTiles[0]=new Tile(id, mapLoader,stage);}
    			tileStats[0]=new int[5];
    			tileStats[0][0]=levelTiles[0].getKind();
    			tileStats[0][1]=levelTiles[0].getWidth();
    			tileStats[0][2]=levelTiles[0].getHeight();
    			tileStats[0][3]=levelTiles[0].getX();
    			tileStats[0][4]=levelTiles[0].getY();
    			currentTitle=DeviceApi.getText(63);
    		}
    	}
    	else if(step==4){
			// panelSprite is created here, at step 4, so it already exists when loadStep 23 plus
			// both slot counts reads its width.
			stageRenderer=new Renderer(TOPLEFT_SPRITE_BASE, mapLoader);
			panelSprite=new MenuButton(ImageLoader.load(-1, true));
    	}
    	else if(step==5){
				// Depends on levelTiles from step 3. It takes the map size from the first type-2
				// trigger of tile 0 and fixes cells at 18 by 18.
				placeStartCell();
    	}
    	else if(step==7){
    		// Walks the layers and their sprites from last to first, skipping empty sprite slots,
    		// and loads each sprite through mapLoader.
    		for(int i=stage.getLayerCount()-1;i>=0;--i) {
    			Layer layer=stage.getLayer(i);
    			for(int j=layer.getSpriteCount()-1;j>=0;--j) {
    				Sprite sprite=layer.getSprite(j);
    				if(sprite==null)continue;
    				sprite.load(mapLoader);
    			}
    		}
    	}
    	else if(step>=8&&step<=7+LevelMap.getMaxSpriteSlots()){
			// The board is given the raw step number together with the first step of this range.
			board.loadBaseSprites(step,8);
    	}
    	else if(step>=8+LevelMap.getMaxSpriteSlots()&&step<=7+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
				board.loadOverlaySprites(step,8+LevelMap.getMaxSpriteSlots());
    	}
    	else if(step==8+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
    		board.allocateLayers();
    	}
    	else if(step==9+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
    		board.allocateSpriteSlots();
    	}
    	else if(step==10+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
			if(gameMode==MODE_CLASSIC){
				for(int i=0;i<levelTiles.length;++i)applyTileSprites(i);
			}
			else if(gameMode==MODE_ZOOM){
				applyTileSprites(0);
			}
    	}
    	else if(step==11+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
				if(gameMode==MODE_CLASSIC){
					for(int i=0;i<levelTiles.length;++i)applyTileMoves(i);
				}
				else if(gameMode==MODE_ZOOM){
					applyTileMoves(0);
				}
    	}
    	else if(step==12+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
    		board.collectKeyIds();
    	}
    	else if(step==13+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
			if(gameMode==MODE_CLASSIC){
				// every tile but the last one
				for(int i=0;i<levelTiles.length;++i) {
					// The indices passed run from 0 to length - 2 whatever the slots hold, so
					// empty slots are hidden too.
					if(i==levelTiles.length-1)break;
					board.hideTile(i);
				}
			}
    	}
    	else if(step==16+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
    		// The PathGame is built only once and then reused across loads; setSpeedLevel still runs
    		// on every pass.
    		if(this.game==null)game=new PathGame(board.getMapCols(), board.getMapRows(), board.getCellWidth(), board.getCellHeight());
    		game.setSpeedLevel(CalendarGameView.getDifficulty());
    	}
    	else if(step==17+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
    		// The start cell comes from bytes 0 and 1 of the first tile's start position, together
    		// with that tile's start direction.
    		game.loadSprites(0);
			byte[] pos=levelTiles[0].getStartPosition();
			byte dir=(byte)levelTiles[0].getStartDirection();
			game.setStart(pos[0],pos[1],dir);
    	}
    	else if(step==18+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
			game.resetPath();
			if(gameMode==MODE_CLASSIC){
				// Only classic mode resets the board selection.
				board.resetSelection();
			}
    	}
    	else if(step==19+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
    		if(gameMode==MODE_CLASSIC){
	    		// Classic mode tries to spawn item kinds 1, 2 and 3; zoom mode tries only kind 1.
	    		for(int j=1;j<=3;++j)board.trySpawnItem(null,game,j);
    		}
    		else if(gameMode==MODE_ZOOM){
    			board.trySpawnItem(null,game,1);
    		}

    	}
    	else if(step==22+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
    		if(gameMode==MODE_CLASSIC){
    			for(int j=1;j<=3;++j){
    				board.spawnItemAt(null,game,j,-1,-1);
    			}
    		}
    	}
    	else if(step==20+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
    		// Copies the current layer into the PathGame grid before the game refreshes what it
    		// shows; this needs the game built at step 16 plus both slot counts.
    		syncBoard();
    		game.refreshVisibility();
    	}
    	else if(step==21+LevelMap.getMaxSpriteSlots()+LevelMap.getMaxLayers()){
			game.setPowered(true);
    	}

    }
    
    
    /**
     * In both modes this resets score2 and stepIndex. Only zoom mode, and only once a board
     * exists, also clears occupants, resets tile 0 and respawns item kinds 1 to 3.
     */
    private void resetLevel(){

    	score2=0;
		stepIndex=1;
    	if(gameMode==MODE_ZOOM){
    		if(board!=null){
    			board.resetOccupants();
    			clearTile(0);
    			for(int j=1;j<=3;++j)board.trySpawnItem(null,game,j);

    		}
    	}


    }
    /**
     * Copies every cell kind of layer stepIndex - 1 into the PathGame grid, column by column
     * within each row. Every board change in this class is followed by this call, so the game's
     * grid matches the board.
     */
    private void syncBoard(){
    	int rows,cols;    	
		cols=board.getMapCols();
		rows=board.getMapRows();
		for(int y=0;y<rows;++y) {
			for(int x=0;x<cols;++x) {
				int obj=board.getCellKind(stepIndex-1,x,y);
				game.setGridValue(x, y, obj);
			}
		}
    }
    
    /**
     * Only the first type-2 trigger counts. If tile 0 has none, the map size and cell size stay as
     * they were.
     */
    private void placeStartCell(){
    	Trigger triggers[]=levelTiles[0].getTriggers();
    	Trigger trigger;
    	for(int i=0;i<triggers.length;++i) {
    		trigger=triggers[i];
    		if(trigger==null)continue;
    		if(trigger.getType()==2) {
    			Vector location=trigger.getLocation();
    			board.setMapSize(location.getX(), location.getY());
    	    	board.setCellSize(18,18);
    			break;
    		}
    	}
    }
    
    private void applyTileSprites(int t){
    	if(levelTiles[t]==null)return;
    	// Puts the tile's cells, objects, items and zones into layer t of the board.
    	board.applyItemKinds(t,levelTiles[t].getCells());
    	board.applyTriggerDefaults(t,levelTiles[t].getCells());
    	board.buildZoneRects(levelTiles[t].getZones(),t);
    	board.buildObjects(levelTiles[t].getEntries(),t);
    	board.buildItemSprites(levelTiles[t].getEntries(),t);
    	board.buildItemLists(levelTiles[t].getEntries(),t);
    	board.initCellSprites(t);
    	Trigger triggers[]=levelTiles[t].getTriggers();
    	Trigger trigger;
    	for(int i=0;i<triggers.length;++i) {
    		trigger=triggers[i];
    		if(trigger==null)continue;
    		// Type 1 loads base sprites and type 2 loads overlay sprites, each keyed by the id of
    		// the trigger's location. Types 0 and 4 are left to applyTileMoves.
    		switch(trigger.getType()) {
    			case 1:
    				Vector effect=trigger.getLocation();
    				board.loadBaseSprites(t,effect.getId());
    				break;
    			case 2:
    				Vector location=trigger.getLocation();
    				board.loadOverlaySprites(t,location.getId());
    				break;
    		}
    	}
    }
    
    /**
     * Handles trigger types 0 and 4. Here the location id is passed first and the tile index
     * second, the reverse of applyTileSprites.
     */
    private void applyTileMoves(int t){
    	if(levelTiles[t]==null)return;
    	Trigger triggers[]=levelTiles[t].getTriggers();
    	Trigger trigger;
    	for(int i=0;i<triggers.length;++i) {
    		trigger=triggers[i];
    		if(trigger==null)continue;
    		switch(trigger.getType()) {
    			case 0:
    				Vector tile=trigger.getLocation();
    				board.loadOverlaySprites(tile.getId(),t);
    				board.loadBaseSprites(tile.getId(),t);
    				board.setMapSize(tile.getId(),t);
    				break;
    			case 4:
    				Vector marker=trigger.getLocation();
    				board.loadOverlaySprites(marker.getId(),t);
    				break;
    		}
    	}
    }
    
    /**
     * Resets the trigger defaults with no cells, reloads the base sprites for each type-0 trigger
     * when the tile exists, and in zoom mode sets up the cell sprites again. The bounds check
     * allows a t past the tile array.
     */
    private void clearTile(int t){
    	board.applyTriggerDefaults(t,null);
    	if(t<levelTiles.length) {
    		if(levelTiles[t]!=null){
	    		Trigger triggers[]=levelTiles[t].getTriggers();
	    		Trigger trigger;
	    		for(int i=0;i<triggers.length;++i) {
	    			trigger=triggers[i];
	    			if(trigger==null)continue;
	    			switch(trigger.getType()) {
	    				case 0:
	    					Vector tile=trigger.getLocation();
	    					board.loadBaseSprites(tile.getId(),t);
	    					break;
	    			}
	    		}
    		}
    	}
    	if(gameMode==MODE_ZOOM)board.initCellSprites(t);
    }
    
    /**
     * Runs on every update() call, including frames where game logic is skipped. Before step 0 has
     * created the board it does nothing.
     */
    private void refreshBoard(int dt){
    	if(board!=null)board.animate(game,dt);
    }    

    /**
     * With 4 sprite slots and 2 layers this gives 32, so the steps run from 0 to 31.
     */
    public int getLoadStepCount() {
        // Steps run from 0 to 25 plus both slot counts, which covers every numbered step in
        // handleStep, including trailing ones that do nothing there.
        return 26 + LevelMap.getMaxSpriteSlots() + LevelMap.getMaxLayers();
    }

    public void loadStep(int step) throws IOException {
        // Step 0 clears all input and counters before handleStep(0) creates the LevelMap.
        if (step == 0) {
            score2 = 0;
            stepIndex = 1;
            menuIndex=0;
            upHeld=false;
            downHeld = false;
            leftHeld  = false;
            rightHeld = false;
            fireHeld  = false;
            keysEnabled = true;
            abortFlag = false;
            idleTimer=0;
            actionState=0;
        } else if (step == 22 + LevelMap.getMaxSpriteSlots() + LevelMap.getMaxLayers()) {

        } else if (step == 23 + LevelMap.getMaxSpriteSlots() + LevelMap.getMaxLayers()) {
            // In classic mode panelSprite has to be set before this step runs, since its width
            // places the panel just left of the screen centre.
            hudY = 3;
            if(gameMode==MODE_CLASSIC){
                // For example, a 240-pixel-wide screen and a 40-pixel panel give panelX = 120 - 40
                // - 1 = 79, and panelY is 3 plus half the HUD text height.
                panelX = (DeviceApi.getWidth() >> 1) - panelSprite.getWidth() - 1;
                panelY = hudY + (hudStyle.getHeight() >> 1);
            }
        }
        // loadStep does its own work for a step before handleStep runs the same step.
        handleStep(step);
    }
    
    /**
     * Releases the game and the level sprites and drops the loader, stage, tiles and renderer.
     * frameSprite is kept. Because game ends up null, the next load builds a new PathGame.
     */
    public void dispose(){
    	if(game!=null){game.release();game=null;}
      	if(hintSprite!=null){hintSprite.dispose();hintSprite=null;}
    	if(markerSprite!=null){markerSprite.dispose();markerSprite=null;}
    	if(panelSprite!=null){panelSprite.dispose();panelSprite=null;}
    	if(ghostSprites!=null){
	    	for(int i=0;i<ghostSprites.length;++i){ghostSprites[i].dispose();ghostSprites[i]=null;}
	    	ghostSprites=null;
    	}
    	if(overlaySprite!=null){overlaySprite.dispose();overlaySprite=null;}
    	if(board!=null){board.clear();board=null;}
    	if(mapLoader!=null){mapLoader=null;}
    	if(stage!=null){stage=null;}
    	if(levelTiles!=null){levelTiles=null;}
    	if(stageRenderer!=null){stageRenderer=null;}

    }
    /**
     * The change waits until the start of the next update(), which applies it and skips logic for
     * that frame.
     */
    private void setPendingState(int ns) {
        pendingState = ns;
    }

    /**
     * Opens the popup for the new state first, then commits the state. It clears input so keys
     * pressed under the old state do not carry over. resetPopup then sets soft keys for the new
     * state; with popupProgress at 0, commands are not shown yet.
     */
    private void applyPendingState() {
        switch (pendingState) {
            case STATE_PLAYING:
                closePopup();
                break;
            case STATE_TITLE:
            	showMessagePopup(currentTitle,false);
                break;
            case STATE_COMPLETE:
            	showStatsPopup();
            	// Turns keys off while the results show; update() turns them back on the next time
            	// it sees the game unfinished.
            	setKeysEnabled(false);
            	if(overlaySprite!=null){overlaySprite.setSequence(0);}
                break;
            case STATE_MENU:
            	showHelpPopup(greetingText,false);
                break;
            case STATE_GAMEOVER:
                showMessagePopup(gameOverText, true);
                break;
        }

        state        = pendingState;
        pendingState = -1;

        clearInput();
        resetPopup();
    }
    public int getActionState() {
        return actionState;
    }

    public void setActionState(int action) {
        actionState = action;
    }
    /**
     * Zoom mode only. Because it runs after applyLevelMultiplier, the stored best already includes
     * the multiplier.
     */
    private void recordHighScore(){
    	if(gameMode==MODE_ZOOM){
	        int difficulty = CalendarGameView.getDifficulty();
	        if (score > highScores[difficulty]) highScores[difficulty] = score;
    	}
    }

    /**
     * Returns 1 for a pending key 9, and otherwise 0 or the code from tickPopup. Game logic runs
     * only when no popup is open.
     */
    public int update(int dt) {

        // Apply any state change queued by key events or popups
        if (pendingState != -1) { applyPendingState(); return 0; }

        if (pendingRestart) { resetPopup(); pendingRestart = false; }

        // Any waiting key clears all input, even when it is not 9.
        if (pendingKey != -1) {
            int k = pendingKey; clearInput();
            if (k == 9) { return 1; }
        }
        refreshBoard(dt);
        frameAccum += dt;
        if (frameAccum < ANIM_STEP_MS) return 0; // skip game-logic this frame
        // If frameAccum has reached 400, the logic step is 333 and the rest is dropped, because
        // frameAccum goes back to 0.
        int stepDt = frameAccum > ANIM_MAX_DT ? ANIM_MAX_DT : frameAccum;
        frameAccum = 0;
        onFrame(stepDt);
        if(popup==null)
        {
    	 	// Turning is allowed while the game runs or collides, and while it waits only with sub-state 2.
    	 	// While hasBonus is set, inputLocked also has to be false.
    	 	if(!game.isFinished()&&(game.getState()==PathGame.STATE_RUNNING||game.getState()==PathGame.STATE_COLLIDE||game.getState()==PathGame.STATE_WAIT&&game.getSubState()==2)&&(hasBonus&&!inputLocked||!hasBonus)){
    	    	// Calls turn for each set bit in the order up, down, right, left. A bit whose held
    	    	// flag is still set is then cleared, so a key held down gives only one turn.
    	    	if((keyMask&INPUT_UP)!=0){game.turn(PathGame.UP);if(upHeld){upHeld=false;keyMask&=(~INPUT_UP);}}
    	    	if((keyMask&INPUT_DOWN)!=0){game.turn(PathGame.DOWN);if(downHeld){downHeld=false;keyMask&=(~INPUT_DOWN);}}
    	    	if((keyMask&INPUT_RIGHT)!=0){game.turn(PathGame.RIGHT);if(rightHeld){rightHeld=false;keyMask&=(~INPUT_RIGHT);}}
    	    	if((keyMask&INPUT_LEFT)!=0){game.turn(PathGame.LEFT);if(leftHeld){leftHeld=false;keyMask&=(~INPUT_LEFT);}}
    	    }
    	    else if(game.getState()==PathGame.STATE_PAUSE||game.getState()==PathGame.STATE_FINISHING){
    	    	upHeld=false;downHeld=false;rightHeld=false;leftHeld=false;
    	    }
        	if(!game.isFinished()){	    	
			    	// Play restarts after a popup or restartGame disabled keys: a waiting
			    	// collision is consumed and keys are enabled again.
			    	if(!keysEnabled){game.consumeCollision();setKeysEnabled(true);}

			    	advanceBoard(stepDt);
        		// game.update returns the kind of tile the head is on, and processPlayerAction
        		// acts on it.
        		processPlayerAction(game.update(null,board,stepDt));
        	}
        	// The pendingState check stops the end-of-game handling from being queued again on
        	// later frames before it is applied.
        	if(game.isFinished()&&pendingState==-1){
     
    			if(gameMode==MODE_ZOOM){
   					applyLevelMultiplier();
   					recordHighScore();
   					setPendingState(STATE_COMPLETE);
    			}
    			else if(gameMode==MODE_CLASSIC){
    				setPendingState(STATE_GAMEOVER);
    			}
			}
        return 0;
        }
        else
        {
        	// While a popup is open, its result becomes the return value of update().
        	return tickPopup(stepDt);
        }
    }
    
    /**
     * Returns 9 when the zoom results close or when the menu's command 7 is used in zoom mode, 8
     * for command 7 in classic mode, 7 when the game-over popup closes, and 0 otherwise.
     */
    public int tickPopup(int dt) {
        // Drive the modal popup open animation
        if (popup != null) {
            if (state == STATE_COMPLETE && overlaySprite != null) overlaySprite.animate(dt);

            int prev = popupProgress;
            popupProgress += dt;

            // Fire skips the open animation
            if ((keyMask&INPUT_FIRE) != 0) {

                 popupProgress = 1000;
                 // Clears fire the same way as the direction keys, so one press skips one popup.
                 if(fireHeld){fireHeld=false;keyMask&=(~INPUT_FIRE);}
            }

            if (popupProgress >= 1000) {
                popupProgress = 1000;
                // On the first tick that reaches 1000, resetPopup runs with progress at 1000 and
                // shows the popup's commands.
                if (prev < 1000) resetPopup(); // commands appear once open
                int[] close = popup.tick(dt);
                // close[0] == 0 means the popup was closed. close[1] holds the command id that
                // resetPopup registered, which is 2 or 7 for the menu.
                if (close != null && close[0] == 0) {
                    if (state == STATE_TITLE) {
                        setPendingState(STATE_PLAYING);
                        closePopup();
                    } else if (state == STATE_COMPLETE) {
                    	closePopup();
                        if(gameMode==MODE_ZOOM){
                        	return 9;
                        }
                    } else if (state == STATE_MENU) {
                    	closePopup();
                    	if(close[1]==2){
                    		if(gameMode==MODE_ZOOM){
                    			restartLevel();
                    		}
                    	}
                    	else if(close[1]==7){
                    		if(gameMode==MODE_CLASSIC)return 8;
                    		if(gameMode==MODE_ZOOM)return 9;
                    	}
                    } else if (state == STATE_NOTICE) {
                    	closePopup();
                    	if(game.isFinished()){
                    		setPendingState(STATE_MENU);
                    	}
                    	else{
                    		setPendingState(STATE_PLAYING);                    		
                    	}
                    } else if (state == STATE_GAMEOVER) {
                    	closePopup();
                        return 7;
                    }
                }
            }
        }
        return 0;
    }
    /**
     * Adds s to score, or subtracts it, and returns s unchanged.
     */
    private int adjustScore(int s,boolean positive){
    	if(positive)score+=s;
    	else score-=s;
    	return s;
    }

   /**
    * Difficulties 0 to 3 give multipliers 1 to 4, and any other difficulty keeps 1. For example, a
    * score of 1500 at difficulty 2 becomes 4500.
    */
   private void applyLevelMultiplier(){    	
       // zoom: award bonus proportional to difficulty level
       int multiplier=1;
       switch(CalendarGameView.getDifficulty()){
       	case 0:multiplier=1;break;
       	case 1:multiplier=2;break;
       	case 2:multiplier=3;break;
       	case 3:multiplier=4;break;
       }
       score = multiplier*score;
   }
    /**
     * Called from the menu when 5 is pressed with item 0 selected. It zeroes all counters,
     * restores ghost sprites through markerSprite, puts the path back at tile 0's start, rebuilds
     * the board, and queues the title popup.
     */
    private void startNewGame() {
        actionState=0; resetFlag = false; finished  = false;
        stepIndex=1;
    	menuIndex=0;
    	score2=0;
        score=0;
        comboCount=0;

    	if(ghostSprites!=null){
    		for(int i=0;i<ghostSprites.length;++i){
    			if(ghostSprites[i]!=null){markerSprite.restore(ghostSprites[i]);}
    		}
    	}
		byte[] pos=levelTiles[0].getStartPosition();
		byte dir=(byte)levelTiles[0].getStartDirection();
		game.setStart(pos[0],pos[1],dir);
		game.resetPath();

		resetLevel();
		syncBoard();
		game.setPowered(true); 
        
        currentTitle=defaultTitle;
        setPendingState(STATE_TITLE);
    }

    /**
     * Unlike startNewGame, this does not set the start cell again. It reapplies the speed for the
     * current difficulty and clears the score; resetLevel clears score2.
     */
    private void restartLevel() {
        actionState=0;score=0;
        game.setSpeedLevel(CalendarGameView.getDifficulty());
        game.resetPath();
        resetLevel();
        syncBoard();
        game.setPowered(true);
        setPendingState(STATE_TITLE);
    }
    private void advanceBoard(int dt){
    	game.tryAdvanceTime(board,false,dt);
    }
    /**
     * Only when at least one life is left: costs a life and 1000 points, with the score clamped at
     * 0, so 600 becomes 0.
     */
    private void useHint(){
		if(game.getLives()>0){
			game.getHead();
			game.loseLife();
			game.setPowered(true);
			score-=1000;
		    if(score<0){
		    	score=0;
		    }
		}
    }
    private void deactivateCellAhead(){
		Cell cell=game.getHead();
		int col=cell.col;
		int row=cell.row;
		// The cell ahead: up is row-1, down row+1, right col+1 and left col-1.
		switch(cell.dir){
			case PathGame.UP:row--;break;
			case PathGame.DOWN:row++;break;
			case PathGame.RIGHT:col++;break;
			case PathGame.LEFT:col--;break;
		}
		// syncBoard runs only when the board reports that the cell changed.
		if(board.deactivateCell(col,row)){
			syncBoard();
		}
    }

    /**
     * Handles what follows a logic step: a pending path change, a push against the cell ahead, and
     * what the head is standing on.
     */
    private void processPlayerAction(int headTile) {
    	int myCol,myRow;
		boolean updated=game.consumePending();
		if(updated){
			// A 200 ms vibration, and actionState 2, mark the change.
			DeviceApi.vibrate(200);
			actionState=2;
    		// Only runs for a path longer than three cells that isn't exploding, dying, in the
    		// wait state, or in a sub-state other than 0.
    		if(!game.isExploding()&&!game.isDying()&&game.getState()!=PathGame.STATE_WAIT&&game.getSubState()==0&&game.getLength()>3){
    			Cell cell=game.getTail();
    			myCol=cell.col;
    			myRow=cell.row;
    			// step back one cell when the path has grown
    			if(game.getLength()>game.getSegments()){
	   				switch(cell.dir){
	   					case PathGame.UP:myRow++;break;
	   					case PathGame.DOWN:myRow--;break;
	   					case PathGame.RIGHT:myCol--;break;
	   					case PathGame.LEFT:myCol++;break;
	   				}
    			}
	   			Cell next=game.getHead();
	   			// A cell the head occupies is never activated.
	   			if((next.col!=myCol||next.row!=myRow)&&board.tryActivateCell(myCol,myRow)){
	   				syncBoard();
	   				// The restricted-zone penalty applies in untimed play, or in timed play with
	   				// variant 1, and only while no hint is active.
	   				if((!isTimed||(isTimed&&variant==1))&&!game.isHintActive()&&board.isInRestrictedZone()){
	   					useHint();
	   				}
	   			}
    		}
		}
        // Called only to consume the pickup flag; the result starts no action here.
        if(game.consumePickup()){
        }
    	if(game.isPushing()){
    		deactivateCellAhead();
    	}
        // -1 means nothing to do. 5 is an item: value 1 scores 50 points, value 3 scores 100, and
        // any positive value is added to score2 and grows the path by that many. 6 collects points
        // straight into score.
        switch(headTile) {
			case -1:break;
			case 5:
         		Cell cell=game.getHead();
    			int itemValue=board.removeItemAt(null,game,cell.col,cell.row);
        		if(itemValue>0){
        			DeviceApi.vibrate(50);
            		score2+=itemValue;
            		if(itemValue==1)adjustScore(50, true);
            		else if(itemValue==3)adjustScore(100, true);
        			game.grow(itemValue);
        			syncBoard();
        			actionState=4;
        		}
        		game.refresh(board);
         		break;
			case 6:
         		cell=game.getHead();
    			// This local score hides the field; adjustScore still changes the field.
    			int score=board.collectItemAt(null,game,false,cell.col,cell.row);
        		if(score>0){
        			actionState=5;
        			adjustScore(score, true);
        			syncBoard();
        		}
        		game.refresh(board);
         		break;
        }
        
    }
   
    /**
     * Clears the screen graphics to black, then fills g: in zoom mode with a colour chosen by
     * difficulty, otherwise with g's current colour. The board is drawn with the current scroll
     * offset, then the HUD, with the popup on top.
     */
    public void paint(Graphics g) {

        final int       w     = DeviceApi.getWidth();
        final int       h     = DeviceApi.getHeight();
        final ScreenGraphics cl  = DeviceApi.getScreenGraphics();
        cl.setMode(2, true);
        final int       layer=(stepIndex-1);
        final int       difficulty=CalendarGameView.getDifficulty();
        cl.setColor(0);
        cl.fillRect(0, 0, w, h);
        int sY=0;
        if(game.isScrolling())sY=game.getScrollY();
        if(gameMode==MODE_ZOOM){
        	if(difficulty==0)g.setColor(20595);
        	else if(difficulty==1)g.setColor(7184647);
        	else if(difficulty==2)g.setColor(11833825);
        	else g.setColor(16751412);
        }
        g.fillRect(0, 0, w, h);
		if(board!=null){
			board.paintLayer(game,layer,sY);
			board.paint(g,game,layer,0,sY);
		}

        paintHud(g);
        paintPopup(g);
    }

    /**
     * The box grows with popupProgress / 1000; a 200-pixel-wide popup at 500 is drawn 100 pixels
     * wide around the same centre. Content is drawn only at 1000. The results popup is centred on
     * its own bounds, and every other popup on the screen.
     */
    public void paintPopup(Graphics g) {
        if(popup!=null)
        {
            final int w   =  DeviceApi.getWidth();
            final int h   =  DeviceApi.getHeight();
            int boxW;
            int boxH;
            int screenX=0;
            int screenY=0;
            if(state == STATE_COMPLETE)
            {
    		boxW = (popup.getWidth() * popupProgress) / 1000;
    		boxH = (popup.getHeight() * popupProgress) / 1000;
    		screenX = popup.getX() + (popup.getWidth() >> 1) - (boxW >> 1);
    		screenY = popup.getY() + (popup.getHeight() >> 1) - (boxH >> 1);
                drawFrame(screenX, screenY, boxW, boxH + 0);
                if (popupProgress == 1000) popup.paint(g);
            	if(overlaySprite!=null)overlaySprite.paint(g,w>>1,h);
            }
            else
            {
	            boxW = (popup.getWidth() * popupProgress) / 1000;
	            boxH = (popup.getHeight() * popupProgress) / 1000;
	            screenX   = (w - boxW) >> 1;
	            screenY   = (h - boxH) >> 1;
	            drawFrame(screenX, screenY, boxW, boxH);
	            if (popupProgress == 1000) popup.paintAt(g, screenX, screenY);
            }
        }
    }

    // =====================================================================
    // Private draw helpers
    // =====================================================================

    private void onFrame(int dt) {
    }

    /**
     * Applies only in zoom mode. While playing, the score is centred at hudY; on the results
     * screen one flash bar of flashWidth by flashHeight is drawn when scoreDirty is set.
     */
    private void paintHud(Graphics g) {
        if(gameMode==MODE_ZOOM)
    	if (state != STATE_COMPLETE) {
			// HUD strip
			hudStyle.drawString(g, (new StringBuffer()).append(score).append("").toString(), DeviceApi.getWidth() >> 1, hudY,
					Graphics.TOP | Graphics.HCENTER);
		}
		else if(scoreDirty){
				// flash bar overlays score in center
				scoreDirty=false;
				if(CalendarGameView.getDifficulty()==0)g.setColor(20595);
				else if(CalendarGameView.getDifficulty()==1)g.setColor(7184647);
				else if(CalendarGameView.getDifficulty()==2)g.setColor(11833825);
				else g.setColor(16751412);
				g.fillRect((DeviceApi.getWidth() >> 1) - (flashWidth >> 1), 0, flashWidth, flashHeight);
		}
    }
    public void refresh(){};
    /**
     * Fills the whole screen with COL_TOP.
     */
    public static void paintBackground(Graphics g) {
        fillBackground(g);
    }

    public static void tickBackground(int elapsed) {
    }
    
    private static void fillBackground(Graphics g) {
        g.setColor(COL_TOP);
        g.fillRect(0, 0, DeviceApi.getWidth(), DeviceApi.getHeight());
    }
    /**
     * One centred line of text at 90% of the screen width, whatever large says. It disables keys
     * until the popup is closed.
     */
    private void showMessagePopup(String title, boolean large) {
    	closePopup();
        popupProgress       = 0;
        popup = new UiScreen();
        popup.setLayout(1, 1, 3);
        popup.setStyle(2);
        popup.setItem(0, 1, title, (MenuButton) null, 0);
        // A 320-pixel-high screen with a 20-pixel bar leaves 280 pixels, so the text is measured
        // against a 196-pixel height limit.
        int h=DeviceApi.getHeight()-(DeviceApi.getBarHeight()<<1);
        int w=DeviceApi.getWidth()*9/10;
        if(large)w=DeviceApi.getWidth()*9/10;
        int maxH=h*7/10;
        h=popup.measure(w,maxH);
        popup.setSize(w,h);
        SessionState.getInstance().requestRepaint();

        if (keysEnabled) setKeysEnabled(false);
    }


    /**
     * Two items from texts 8 and 9, plus a footer. handleKeyEvent moves the selection between
     * index 0 and 1.
     */
    private void showHelpPopup(String title,boolean large) {
    	closePopup();
        popupProgress       = 0;
        popup = new UiScreen();
        popup.setLayout(0, 2, 3);
        popup.setStyle(3);
        
        popup.setItem(0, 0, DeviceApi.getText(8), (MenuButton) null, 0);
        popup.setItem(1, 0, DeviceApi.getText(9), (MenuButton) null, 0);
        popup.setFooter(DeviceApi.getText(65), null, 1);

        int h=DeviceApi.getHeight();
        int w=DeviceApi.getWidth()*9/10;
        if(large)w=DeviceApi.getWidth()*9/10;
        int maxH=h*7/10;
        h=popup.measure(w,maxH);
        popup.setSize(w,h);
        SessionState.getInstance().requestRepaint();

        if (keysEnabled) setKeysEnabled(false);
    }

    /**
     * In zoom mode this lists the labels, the score, the best score for the difficulty, and a
     * multiplier line ending in 1x to 4x. In classic mode the popup only gets its size.
     */
    private void showStatsPopup() {
    	closePopup();
        popupProgress       = 0;
        popup = new UiScreen();
        int line=0;
        if(gameMode==MODE_ZOOM){
	        popup.setLayout(1, 7, 3);
	        popup.setStyle(2);
	        popup.setLine(line++, 1, statusLabel, null, 0);
	        popup.setLine(line++, 1, levelLabel, null, 0);	        
	        popup.setLine(line++, 1, (new StringBuffer().append(score).append("")).toString(), null, 0);
	        popup.setLine(line++, 1, bestLabel, null, 0);
    	    popup.setLine(line++, 1, (new StringBuffer().append(highScores[CalendarGameView.getDifficulty()]).append("")).toString(), null, 0);
    		switch(CalendarGameView.getDifficulty()){
    			case 0:popup.setLine(line, 1, (new StringBuffer().append(zoom1Label).append(" 1x")).toString(), null, 0);break;
    			case 1:popup.setLine(line, 1, (new StringBuffer().append(zoom2Label).append(" 2x")).toString(), null, 0);break;
    			case 2:popup.setLine(line, 1, (new StringBuffer().append(zoom3Label).append(" 3x")).toString(), null, 0);break;
    			case 3:popup.setLine(line, 1, (new StringBuffer().append(zoom4Label).append(" 4x")).toString(), null, 0);break;
    		}
	        popup.setRanks(ranks);
        }
        int pScreenW=DeviceApi.getWidth();
        int pScreenH=DeviceApi.getHeight();
        int w = pScreenW * 8 / 10;
        int h = (pScreenH-DeviceApi.getBarHeight()) * 3 / 4;

        h=      popup.measure(w,h);
        int boxX   = (pScreenW - w) >> 1;
        int boxY   = (pScreenH-DeviceApi.getBarHeight() - h) >> 1;

        // In zoom mode the box grows by 5 pixels above and below the measured height.
        if(gameMode==MODE_ZOOM)
        	popup.setBounds(boxX, boxY-5, w, h+10);
        else
        	popup.setBounds(boxX, boxY, w, h);
        SessionState.getInstance().requestRepaint();
    }
    /**
     * Closing a popup turns keys back on if they were off.
     */
    private void closePopup() {
          if(popup!=null)
          {
                popup.dispose();
                popup = null;
                if (!keysEnabled) setKeysEnabled(true);
          }
    }
    
    // Gradient box with a border drawn from the frame sprite's eight frames.
    private void drawFrame(int x, int y, int w, int h) {
        ScreenGraphics cl  = DeviceApi.getScreenGraphics();
        int step=1;
		for(int i=0;i<h;i+=step){
			// Rows shade from red 229 and green 124 at the top toward red 196 and green 96 at the
			// bottom, with blue 0; halfway down, red is 229 - 16 = 213 and green 124 - 14 = 110.
			cl.setColor(((229-33*i/h)<<16)+((124-28*i/h)<<8));
			cl.fillRect(x,y+i,w,step);
		}
		int clipX, clipY, clipW, clipH;
        clipX=cl.getClipX();
		clipY=cl.getClipY();
		clipW=cl.getClipWidth();
		clipH=cl.getClipHeight();
		// Edges are tiled in steps of half a frame, each inside a clip band so they stay within
		// the side being drawn. Frames 1, 3, 5 and 7 are the top, right, bottom and left edges.
		// The clip is then restored, and frames 0, 2, 4 and 6 draw the four corners.
		int bw=frameSprite.getWidth()>>1;
		int bh=frameSprite.getHeight()>>1;
        cl.setClip((x), (y-bh), w, bh);
        frameSprite.setFrame(1);
        for(int i=bw;i<w;i+=bw){
        	frameSprite.drawAt(x+i,y);
        }
        cl.setClip((x+w), y, bw, h);
        frameSprite.setFrame(3);
        for(int i=bh;i<h;i+=bh){
        	frameSprite.drawAt(x+w,y+i);
        }
        cl.setClip((x), (y+h), w, bh);
        frameSprite.setFrame(5);
        for(int i=0;i<w;i+=bw){
        	frameSprite.drawAt(x+i,y+h);
        }
        cl.setClip((x-bw), (y), bw, h);
        frameSprite.setFrame(7);
        for(int i=0;i<h;i+=bh){
        	frameSprite.drawAt(x,y+i);
        }
        cl.setClip(clipX, clipY, clipW, clipH);
        frameSprite.setFrame(0);
        frameSprite.drawAt(x, y);
        frameSprite.setFrame(2);
        frameSprite.drawAt(x+w, y);
        frameSprite.setFrame(4);
        frameSprite.drawAt(x+w, y+h);
        frameSprite.setFrame(6);
        frameSprite.drawAt(x, y+h);

    }
    /**
     * Disabling drops the held flags but leaves keyMask as it is.
     */
    private void setKeysEnabled(boolean enable){
    	if(enable){keysEnabled = true;}
    	else {upHeld=false;downHeld=false;leftHeld=false;rightHeld=false;fireHeld=false;keysEnabled = false;}
    }

    /**
     * Type 0 is a press, 1 a release and 3 a key stored for update(). In the menu state the popup
     * must exist, since its selection is read without a null check.
     */
    public void handleKeyEvent(int key, int type) {
    	if(state==STATE_MENU){
        	if(popup.getSelection()==0){
        		if(KEY_NUM5==DeviceApi.mapKey(key)){
        			startNewGame();
        		}
        		if(DeviceApi.mapKey(key)==KEY_NUM8){
        			popup.setSelection(1);
        		}
        	}
        	else if(popup.getSelection()==1){
        		if(KEY_NUM5==DeviceApi.mapKey(key)){confirmPressed=true;}
        		if(DeviceApi.mapKey(key)==KEY_NUM2){
    				popup.setSelection(0);
        		}
        	}
    	}
    	// Popups other than the menu get keys only once fully open; until then, and in the menu,
    	// keys still reach the key mask below.
    	if(popup != null && state != STATE_MENU && popupProgress == 1000) { popup.keyEvent(key, type); return; }
    	int mappedKey=DeviceApi.mapKey(key);
        if (keysEnabled) {
            if (type == 0) {
                switch (mappedKey) {
                    case KEY_NUM2: keyMask |= INPUT_UP;    upHeld      = true; break;
                    case KEY_NUM4: keyMask |= INPUT_LEFT;  leftHeld    = true; break;
                    case KEY_NUM5: keyMask |= INPUT_FIRE;  fireHeld    = true; break;
                    case KEY_NUM6: keyMask |= INPUT_RIGHT; rightHeld   = true; break;
                    case KEY_NUM8: keyMask |= INPUT_DOWN;  downHeld    = true; break;
                }
            } else if (type == 1) {

                switch (mappedKey) {
                    case KEY_NUM2: if(!upHeld)keyMask&=(~INPUT_UP);break;
                    case KEY_NUM4: if(!leftHeld)keyMask&=(~INPUT_LEFT);break;
                    case KEY_NUM5: if(!fireHeld)keyMask&=(~INPUT_FIRE);break;
                    case KEY_NUM6: if(!rightHeld)keyMask&=(~INPUT_RIGHT);break;
                    case KEY_NUM8: if(!downHeld)keyMask&=(~INPUT_DOWN);break;
                }
            }
        }
        // Stored without mapping, so update() compares the raw code with 9.
        if (type == 3) pendingKey = key;
    }

    public void onPause() { paused = true; }

    /**
     * Coming back from a pause during play shows the title popup first; closing it queues
     * STATE_PLAYING again.
     */
    public void onResume() {
        clearInput(); pendingRestart = true; needsRepaint = true;
        currentTitle = defaultTitle;
        if (state == STATE_PLAYING){
        	setPendingState(STATE_TITLE);
        }
        SessionState.getInstance().requestRepaint();
    }

    /**
     * Zoom mode opens on the title popup, while classic mode goes straight to play.
     */
    public void start() {
        pendingRestart = true;
        score=0;comboCount=0;
        hasBonus = false; isLocked = false; extraLife = false;
        resetFlag = false;

    	if(gameMode==MODE_ZOOM){setPendingState(STATE_TITLE);}
    	else{setPendingState(STATE_PLAYING);}
    }
    /**
     * In classic mode this only turns keys off; update() turns them back on while the game is
     * unfinished.
     */
    public void restartGame() {
    	if(gameMode==MODE_ZOOM){
    		restartLevel();
    	}
    	keysEnabled=false;
    }
    /**
     * Drops every pending input, including the waiting raw key.
     */
    private void clearInput() { pendingKey = -1; keyMask=0;upHeld = false; downHeld   = false; leftHeld    = false;rightHeld    = false; fireHeld=false;}

    /**
     * Soft key 9 is shown while playing, and for title or notice popups that are still opening.
     * Popup commands appear only at progress 1000, and the menu's ids 2 and 7 are the values
     * tickPopup checks in close[1].
     */
    private void resetPopup() {
    	DeviceApi.clearSoftKeys();
        switch (state) {
            case STATE_PLAYING:
                DeviceApi.setSoftKey(9, 0);
                break;
            case STATE_TITLE:
            case STATE_NOTICE:
            	if(popupProgress==1000){popup.setCommand(1, (0));popup.showCommands();}
                else DeviceApi.setSoftKey(9, 0);
            	break;
            case STATE_COMPLETE:
            case STATE_GAMEOVER:
            	if(popupProgress==1000){popup.setCommand(1, (0));popup.showCommands();}
                break;
            case STATE_MENU:
            	if(popupProgress==1000){popup.setCommand(2, 0);popup.setCommand(7, 1);popup.showCommands();}
                break;
        }
        needsRepaint = true;
    }
    /**
     * Writes the four best scores in difficulty order, then bonusTotal, five ints in all;
     * readState must read them in the same order.
     */
    public RecordData writeState(RecordData stream){
    	for(int i=0;i<highScores.length;++i){
    		stream.writeInt(highScores[i]);
    	}
    	stream.writeInt(bonusTotal);
    	return stream;
    }
    
    /**
     * Reads back the layout that writeState wrote; an EOFException from the stream passes to the
     * caller.
     */
    public RecordData readState(RecordData stream) throws EOFException{
    	for(int i=0;i<highScores.length;++i){
    		highScores[i]=stream.readInt();
    	}
    	bonusTotal=stream.readInt();
    	return stream;
    }
        
    public void clearScores(){
    	for(int i=0;i<highScores.length;++i){
    		highScores[i]= 0;
    	}
    	bonusTotal = 0;
    }
}
