/*
 * Drives a path of grid cells that advances one cell per timed step, turns on request, collides
 * with map tiles and items, shrinks, grows, pushes back when boxed in, and draws itself. The path
 * lives in a circular array of Cell slots between tailSlot and headSlot, and getCell counts
 * positions back from the head; refreshCellIndices flattens it into cellIndices, which paintPath
 * reads. Each frame, update adds elapsed time to progress and compares it with maxTimer, while
 * tryAdvanceTime moves the head once a step would complete. Callers poll one-shot flags through
 * consumePending and consumeCollision. setSpeedLevel and setStart must precede resetPath, and
 * loadSprites must run before update or painting.
 */
import javax.microedition.lcdui.Graphics;

public class PathGame
{
 /**
  * Values for state. update moves the path only in RUNNING, COLLIDE, and WAIT with waitPhase 2,
  * and tryAdvanceTime refuses DYING, COLLIDE, PAUSE and FINISHING.
  */
 public static final int STATE_RUNNING = 1, STATE_DYING = 0, STATE_COLLIDE = 2, STATE_WAIT = 3, 
                STATE_PAUSE = 4, STATE_FINISHING = 5;
 /**
  * Both use the same units as the elapsed values passed to update: the shield counts down from
  * SHIELD_TIME, and each segment removed during death waits DYING_TIME.
  */
 public static final int SHIELD_TIME = 10000,
                         DYING_TIME = 500;
 /**
  * Base step duration from which setSpeedLevel derives maxTimer.
  */
 public static final int FIXED_SPEED = 500;
 public static final int COLLIDE_TIME = 500;

 // Directions
 public static final int UP     = 0,
                         DOWN   = 1,
                         LEFT   = 3,                       
                         RIGHT  = 2;

 /**
  * Time spent in the current step, from 0 up to maxTimer; adjustCurPos, the turn sprite and the
  * path sprite frames all scale by progress / maxTimer.
  */
 private int progress;
 private int pushTimer;
 private int qTimer;
 /**
  * length is the cell count the path is heading for, and segments is the count it currently holds,
  * which advanceHead raises by one per step until it equals length.
  */
 private int length;
 private int segments;
 private int cols, rows;
 private int cellW, cellH;
 /**
  * Flat indices col + row * cols of the path positions from the head, followed by -1 at position
  * segments; the array is sized to slots, so the terminator fits.
  */
 private int cellIndices[];
 private boolean initialized;
 private boolean dying;
 private boolean turnApplied;
 private boolean waiting;
 private int pendingIndex;
 private boolean pendingTrigger;
 private int cursorOffset;
 /**
  * direction is the accepted heading; nextDirection keeps the latest request even when turn
  * rejected it, for tryTurnTo( true ).
  */
 private int direction;
 private int haltMode;
 private int lastDirection;
 private int nextDirection;
 private int turnDirection;
 private int headX;
 private int headY;
 private int maxTimer;
 private int levelMaxTimer;
 private int qInterval;
 private int state;
 /**
  * prevState is the state before the last setState, used to return from COLLIDE to WAIT.
  */
 private int prevState;
 private int waitPhase;
 private boolean pushBackDone;
 private boolean autoPushBackIntent;
 /**
  * moves counts head advances and starts at 10 in resetPath; cut counts trims. finalizeDying and
  * paintPath compare both with length.
  */
 private int moves;
 private int cut;
 /**
  * Trail queue filled by pushTrail from index 1 upward; 0 marks an empty entry.
  */
 private int q[];
 boolean activeQ;
 private int slots;
 /**
  * Ring pointers into cells: headSlot holds the head, tailSlot the last path cell, and nextSlot
  * the slot the next head goes into; all three wrap at slots.
  */
 private int nextSlot, headSlot, tailSlot;
 private Cell cells[];
 private Cell spareCell;
 private Cell tempCell;

 /**
  * Resource ids loaded in order into sprites by loadSprites. The code uses 0 to 11 as body pieces,
  * 12 to 23 as their tail-end forms, 24 to 27 as heads for DOWN, LEFT, RIGHT and UP, and 28 and 29
  * as the prompt animations for LEFT and RIGHT.
  */
 private static final int SPRITE_PIECES[] = new int[] {
                196674, 196671, 196664, 196665, 196657, 196652, 196672, 196667, 196655, 196654,
                196659, 196661, 196684, 196685, 196668, 196676, 196675, 196678, 196679, 196677,
                196656, 196660, 196651, 196658, 196649, 196662, 196663, 196653, 262150, 262149};

 private static final int PROMPT_CYCLES[] = new int[] {-1, -1, -1, -1},
                   SHIELD_PIECES[] = new int[] {262148, 196711, 196714, 262144, 196713, 262145,
                                262146, 196712, 196706, 196705, 196710, 196709};

 private MenuButton sprites[];
 private boolean promptActive;
 private int dyingPauseCounter;
 private boolean exploding;
 private MenuButton headDeathSprite;
 private int headDeathCount;

 private MenuButton turn[];
 private MenuButton turnSprite;
 private int turnTime;
 private boolean turnDrawing;
 private int shieldTimer;

 private boolean autoMode;
 private boolean powered;
 private boolean shielded;
 private int lives;

 private MenuButton shield[];
 private MenuButton shieldSprite;
 private int grid[][];
 private boolean gameOver;
 private boolean showPrompt;
 private Cell cursor;
 /**
  * Flat index of the cell the head is moving into, or of the head's own cell while in COLLIDE;
  * isBlockedByItem and updateScroll read it.
  */
 private int targetCellIndex;
 private boolean collisionTrigger;
 private int collideTimer;
 private boolean pickedTrigger;
 private boolean scrolling;
 /**
  * middle and scrollRange bound scrollY; they are set only when initScroll turns scrolling on.
  */
 private int bottom;
 private int middle;
 private int top;
 private int scrollRange;
 private int scrollY;
 private boolean pushBack;
 /**
  * Flat indices of visible fields, filled from the front by markVisible; the first -1 ends the
  * list, which isVisible relies on.
  */
 private int visible[];
 /**
  * Neighbour of the head held back from visible while a turn sprite is drawn, or -1.
  */
 private int pendingCell;

 public int[] getCellIndices()
 {
	 // Returns the live array, so callers see every later refreshCellIndices.
	 return cellIndices;
 }

  // ---------------------------- Return dying status
 public boolean isDying()
 {
	 return dying;
 }

  // --------------------- Check for dying process end
 private void finalizeDying()
 {
	 // Dying clears once enough steps have passed since the trims: with length 5 and cut 1, moves
	 // must reach 3. With a push-back flag set it stays, and refreshCellIndices clears it instead.
	 if( dying && !pushBackDone && !autoPushBackIntent && moves >= length - 1 - cut )
	 {
		 dying = false;
	 }
 }

  // -------------------------- Return head location index
 public int getHeadCell()
 {
	 return cellIndices[ 0 ];
 }

  // ---------------------------- Refresh cell coordinates
 public void refreshCellIndices()
 {
  Cell c = null;
   // Both branches fill the array the same way; only the push-back branch also ends dying, once
   // moves equals length + 1.
   if( !pushBackDone && !autoPushBackIntent )
   {
    for( int i = 0; i <= segments; i++ )
    {
     if( i == segments )
     {
      // The -1 after the last segment stops the search loop in paintPath.
      cellIndices[ i ] = -1;
     }
     else
     {
      c = getCell( i );
      cellIndices[ i ] = c.col + c.row * cols;
     }
    }
   }
   else
   {
    for( int i = 0; i <= segments; i++ ) 
    {
     if( i == segments )
      cellIndices[ i ] = -1;
      else
      {
      c = getCell( i );
      cellIndices[ i ] = c.col + c.row * cols;
   	 }
   	} 
	   if( dying && moves == length + 1 ) 
	    dying = false;
   	}
	}

  // Check for pending trigger status
 public boolean consumePending()
 {
	 // One-shot flag raised by tryAdvanceTime each time the head advances; reading it clears it.
	 if( pendingTrigger )
	 {
		 pendingTrigger = false;
		 return true;
	 }
	 return false;
 }

  // Adjust cursor
 private void adjustCurPos()
 {
	 if( direction == LEFT || direction == RIGHT )
	 {
		 // cursorOffset is the head's pixel offset into its cell. With cellW 16, progress 300 and
		 // maxTimer 600 it is 8. progress may overshoot maxTimer before update wraps it, hence the
		 // clamp.
		 cursorOffset = ( cellW * progress ) / maxTimer;
		 if( cursorOffset > cellW )
			 cursorOffset = cellW;
	 }
	 else if( direction == UP || direction == DOWN )
	 {
		 cursorOffset = ( cellH * progress ) / maxTimer;
		 if( cursorOffset > cellH )
			 cursorOffset = cellH;                        
	 }
 }

  // Set speed
 public void setSpeedLevel( int speedLevel )
 {
	 // Levels 0 to 3 give step times of 630, 570, 470 and 420; any other value leaves maxTimer as
	 // it was.
	 switch( speedLevel )
	 {
		 case 0:
			 maxTimer = FIXED_SPEED + 130;
			 break;
		 case 1:
			 maxTimer = FIXED_SPEED + 70;
			 break;
		 case 2:
			 maxTimer = FIXED_SPEED - 30;
			 break;
		 case 3:
			 maxTimer = FIXED_SPEED - 80;
			 break;
		 default:
			 break;
	 }

	 // resetPath copies levelMaxTimer into maxTimer, and several methods divide by maxTimer, so this
	 // must run before resetPath.
	 levelMaxTimer = maxTimer;
	 // Trail entries shift 50 below the step time, for example every 420 at level 2.
	 qInterval = maxTimer - 50;
 }

 public int getState()
 {
	 return state;
 }

  // ----------------------------------------
 public void setState( int s )
 {
   // Entering COLLIDE holds the path for COLLIDE_TIME and restarts the step at progress 0 with the
   // prompt animations rewound; update later returns to prevState. Entering RUNNING clears any
   // pending collision flag.
   if( s == STATE_RUNNING )
   {
     collisionTrigger = false;
   }
   else if( s == STATE_COLLIDE )
   {
     collisionTrigger = true;
     collideTimer = COLLIDE_TIME;
     progress = 0;
     cursorOffset = 0;
     sprites[ 29 ].setPhase( 0 );
     sprites[ 28 ].setPhase( 0 );
   }
   else if( s == STATE_PAUSE )
   {
     haltMode = 3;
   }
   else if( s == STATE_FINISHING )
   {
     haltMode = 2;
   }
   // prevState is recorded on every call, even when s equals the current state.
   prevState = state;
   state = s;               
 }

 public int getSubState()
 {
	 return waitPhase;
 }

 public int getMoves()
 {
	 return moves;
 }

  // -------------------------------------------------
 public void pushTrail( int index )
 {
	 int entries = 0;
	 // Counts the entries from q[1] up to the first 0.
	 for( int i = 1; i < q.length && q[ i ] != 0; i++ ) 
	 {
		 entries += 1;
	 }
	 int maxEntries = length - 2;
	 // The queue holds at most length - 2 entries; when it is full, the oldest at q[length - 2] is
	 // dropped. With length 5 and three entries, q[3] is cleared before the shift.
	 if( entries == maxEntries )
	 {
		 q[ maxEntries ] = 0;
		 entries -= 1;
	 }
	 // Shifting from the high end moves each entry up one without overwriting: q[2] goes to q[3]
	 // before q[1] goes to q[2].
	 for( int i = entries; i > 0; i-- ) 
	 {
		 q[ i + 1 ] = q[ i ];
	 }
	 q[ 1 ] = index;
		 // Set active Q flag to queue. Required for Q control
	 activeQ = true;
	 // Restarts the queue clock, so the new entry waits a full qInterval before adjustQ moves it.
	 qTimer = 0;
 }

  // -------------------------------------
 private void checkQ( int dt )
 {
	 // The clock runs only while activeQ is set; subtracting qInterval keeps the remainder, so
	 // later shifts stay on the interval.
	 if( activeQ )    
	 {
		 qTimer += dt;
	 }
	 if( qTimer > qInterval )
	 {
		 qTimer -= qInterval;
		 adjustQ();
	 }
 }

  // ---------------------------
 private void adjustQ()
 {
	 activeQ = false;
	 // Entries at or beyond segments - 2 are dropped, the one at segments - 3 is cleared without
	 // moving, and lower ones move up one. With segments 6, q[3] and above are cleared, and q[1]
	 // and q[2] move to q[2] and q[3].
	 int limit = segments - 2;
	 // Walking down from the end moves each entry at most once per call.
	 for( int j = q.length - 1; j >= 0; j-- )
	 {
		 if( q[ j ] != 0 )
		 {
			 if( j >= limit )
			 {
				 q[ j ] = 0;
			 }
			 else
			 {
				 if( j < limit - 1 )
				 {
					 // activeQ ends up true only if some entry moved, so checkQ stops shifting
					 // once nothing is left to move.
					 activeQ = true;
					 q[ j + 1 ] = q[ j ];
				 }
				 q[ j ] = 0;
			 }
		 }
	}
 }

  // ----------------------
 public boolean tryPlaceTurn( boolean restart )
 {
	 Cell head = getCell( 0 );
	 int x = 0;
	 int y = 0;
	 int tile;
	int result = 0;
	x = head.col;
	y = head.row;
	// Checks the neighbour in the accepted direction, not in the head's own dir, so a
	// just-accepted turn is tested before the head rotates.
	if( direction == UP )
	{
		y--;
	}
	else if( direction == DOWN )
	{
		y++;
	}
	else if( direction == LEFT )
	{
		x--;
	}
	else if( direction == RIGHT )
	{
		x++;
	}
	tile = gridAt( x, y, false );
	// Only tile 3 starts a turn sprite; outside the grid gridAt returns 4, so the edge never
	// starts one.
	if( tile == 3 )
	{
		result = 1;
	}
	if( result != 0 )
	{
		placeTurn( restart );
		return true;
	}
	return false;
}

 private void placeTurn( boolean restart )
 {
	 // Shielded turns use turn[4] to turn[7] and the others use turn[0] to turn[3]; within each
	 // half the order is UP, DOWN, LEFT, RIGHT.
	 if( shielded )
	 {
		 if( direction == UP )
		 {
			 turn[ 4 ].setTarget( turnSprite );
		 }
		 else if( direction == DOWN )
		 {
			 turn[ 5 ].setTarget( turnSprite );
		 }
		 else if( direction == RIGHT )
		 {
			 turn[ 7 ].setTarget( turnSprite );
		 }
		 else if( direction == LEFT )
		 {
			 turn[ 6 ].setTarget( turnSprite );
		 }
	 }
	 else
	 {
		 if( direction == UP )
		 {
			 turn[ 0 ].setTarget( turnSprite );
		 }
		 else if( direction == DOWN )
		 {
			 turn[ 1 ].setTarget( turnSprite );
		 }
		 else if( direction == RIGHT )
		 {
			 turn[ 3 ].setTarget( turnSprite );
		 }
		 else if( direction == LEFT )
		 {
			 turn[ 2 ].setTarget( turnSprite );
		 }
	 }
	 turnDrawing = true;
	 // turnDirection tells refreshVisibility which neighbour to hold back as pendingCell.
	 turnDirection = direction;
	 // restart starts the turn sprite again at frame 0; otherwise it resumes at turnTime.
	 if( restart )
	 {
		 turnTime = 0;
	 }
	 turnSprite.setFrame( turnTime );
 }

  // ------------------------------
 public int getLives()
 {
	 return lives;
 }

 public void loseLife()
 {
	 lives--;
 }

 public boolean isHintActive()
 {
	 return powered;
 }

  // ---------------------------------------------
 public void setPowered( boolean b )
 {
   // Powering up starts the SHIELD_TIME countdown that update runs. Powering down also clears
   // shielded, which lets tile 2 block again in autoPushBack.
   if( b )
   {
     shielded = true;
     powered = true;
     autoMode = false;
     shieldTimer = SHIELD_TIME;
     refreshShield();
   }
   else
   {
     shielded = false;
     powered = false;
     autoMode = false;              
     shieldTimer = 0;               
   }
 }

  // ---------------------------------------
 private void refreshShield()
 {
  // Does nothing unless both shield and shieldSprite are set, so setPowered and tryTurnTo may call
  // it at any time.
  if( shield != null && shieldSprite != null )
  {
	 if( direction == UP )
	 {
		 shield[ 0 ].setTarget( shieldSprite );
	 }
	 else if( direction == DOWN )
	 {
		 shield[ 1 ].setTarget( shieldSprite );
	 }
	 else if( direction == RIGHT )
	 {
		 shield[ 3 ].setTarget( shieldSprite );
	 }
	 else if( direction == LEFT )
	 {
		 shield[ 2 ].setTarget( shieldSprite );
	 }
 	}
 }

  // ----------------------------- PathGame Constructor
 public PathGame(int cols, int rows, int cellW, int cellH )
 {
	 init( cols, rows, cellW, cellH );
 }

  // --------------------------------------
 public void loadSprites( int spriteSet )
 {
   // Only spriteSet 0 loads anything, so loadSprites( 0 ) must run before update, tryTurnTo,
   // setState( STATE_COLLIDE ) or painting, which all index sprites.
   switch( spriteSet )
   {
    case 0:
      headDeathSprite = new MenuButton( ImageLoader.load( 262147, true ) );
      headDeathSprite.setFrameRange( 0, 1, false );
      sprites = new MenuButton[ 30 ];
      for( int i = 0; i < 30; i++ )
      {
         sprites[ i ] = new MenuButton( ImageLoader.load( SPRITE_PIECES[ i ], false ) );
      }
      if( sprites[ 29 ] != null )
      {
        sprites[ 29 ].setFrameRange( 0, 1, false );
      }
      if( sprites[ 28 ] != null )
      {
        sprites[ 28 ].setFrameRange( 0, 1, false );
      }
      turnSprite = new MenuButton();
      turn = new MenuButton[ 8 ];
      for( int i = 0; i < turn.length; i++ )
      {
       switch( i )
       {
        case 0:
         turn[ i ] = new MenuButton( ImageLoader.load( 196694, true ) );
         break;
        case 1:
         turn[ i ] = new MenuButton( ImageLoader.load( 196695, true ) );
         break;
        case 2:
         turn[ i ] = new MenuButton( ImageLoader.load( 196696, true ) );
         break;
        case 3:
         turn[ i ] = new MenuButton( ImageLoader.load( 196689, true ) );
         break;
        case 4:
         turn[ i ] = new MenuButton( ImageLoader.load( -1, true ) );
         break;
        case 5:
         turn[ i ] = new MenuButton( ImageLoader.load( -1, true ) );
         break;
        case 6:
         turn[ i ] = new MenuButton( ImageLoader.load( -1, true ) );
         break;
        case 7:
         turn[ i ] = new MenuButton( ImageLoader.load( -1, true ) );
         break;
        default:
         break;
       }
      turn[ i ].setFrameRange( 0, 1, false );
      } // Turn sprites loading end.
      break;
    default:
      break;
   } 
 }

  // ---------------------------------------------- Release sprites
  // Frees game data and sprites after a game.
 public void release()
 {
	 // After release, resetPath, update and the paint methods throw NullPointerException on the
	 // cleared arrays.
	 q = null;
	 visible = null;
	 grid = null;
	 cellIndices = null;
	 if( sprites != null )
	 {
		 for( int i = 0; i < sprites.length; i++ )
		 {
			 sprites[ i ].release();
			 sprites[ i ] = null;
		 }
		 sprites = null;
	 }
	 if( turn != null )
	 {
		 for( int i = 0; i < turn.length; i++ )
		 {
			 if( turn[ i ] != null )
			 {
				 turn[ i ].release();
				 turn[ i ] = null;
			 }
		 }
		 turn = null;
	 }
	 if( turnSprite != null )
	 {
		 turnSprite.release();
		 turnSprite = null;
	 }
	 if( headDeathSprite != null )
	 {
		 headDeathSprite.release();
		 headDeathSprite = null;
	 }
 }

  // -------------------------------- Init
 private void init( int cols, int rows, int cellW, int cellH )
 {
	 state = STATE_RUNNING;
	 progress = 0;
	 qTimer = 0;
		// Set size of a field
	 this.cols = cols;
	 this.rows = rows;
	 this.cellW = cellW;
	 this.cellH = cellH;
		// Init arrays
	initScroll();
	 // The ring has cols * rows + 3 slots, for example 123 for a 10 by 12 grid; grow stops length
	 // at slots - 1.
	 slots = ( this.cols * this.rows ) + 3;
	 cells = new Cell[ slots ];
	for( int fc = 0; fc < slots; fc++ )
	{
		cells[ fc ] = new Cell( this );
	}
	spareCell = new Cell( this );
	tempCell  = new Cell( this );
	cellIndices = new int[ slots ];
	 // Grid
	grid = new int[ this.rows ][ this.cols ];
	for( int y = 0; y < this.rows; y++ )
	{
		for( int x = 0; x < this.cols; x++ )
		{
			grid[ y ][ x ] = 0;
		}
	}
	 // Cursor
	cursor = new Cell( this );
	// The default start puts the head at column 2 facing RIGHT, leaving columns 1 and 0 for the
	// two body cells that resetPath lays behind it.
	cursor.col = 2;
	cursor.row = 0;
	cursor.dir = RIGHT;
	// q and visible hold at most one entry per grid cell.
	q = new int[ this.cols * this.rows ];
	visible = new int[ this.cols * this.rows ];
}

  // Get length
 public int getLength()
 {
	 return length;
 }

  // Get segments
 public int getSegments()
 {
	 return segments;
 }

  // ************************************* Get head Cell
 public Cell getHead()
 {
	 return( getCell( 0 ) );
 }

  // Get tail (last cell)
 public Cell getTail()
 {
	 return( getCell( segments - 1 ) );
 }

  // Cursor position
 public void setStart( byte col, byte row, byte dir )
 {
	 cursor.col = col;
	 cursor.row = row;
	 cursor.dir = dir;
 }

  // Starts a new path from the cursor.
 public void resetPath()
 {
	 // Slots
	nextSlot = 4;
	headSlot = 3;
	tailSlot = 1;
	int col, row, dir; 
	col = cursor.col;
	row = cursor.row;
	dir = cursor.dir;
	direction = dir;
	nextDirection = direction;
	 // Speed
 	progress = 0;
	pushTimer = 0;
	qTimer = 0;
	cursorOffset = 0;
	 // Cells
	cells[ headSlot ].col = col;
	cells[ headSlot ].row = row;
	cells[ headSlot ].dir = dir;
	// Body cells go opposite to dir: from a cursor at (2, 0) facing RIGHT they land at (1, 0) and
	// (0, 0). No bounds check is made, so the cursor needs two cells behind it inside the grid.
	switch( dir ) 
	{
		 case UP:
		     cells[ headSlot - 1 ].col = col;
         cells[ headSlot - 1 ].row = row + 1;
         cells[ headSlot - 2 ].col = col;
         cells[ headSlot - 2 ].row = row + 2;
         break;
       case DOWN:
         cells[ headSlot - 1 ].col = col;
         cells[ headSlot - 1 ].row = row - 1;
         cells[ headSlot - 2 ].col = col;
         cells[ headSlot - 2 ].row = row - 2;
         break;
       case RIGHT:
         cells[ headSlot - 1 ].col = col - 1;
         cells[ headSlot - 1 ].row = row;
         cells[ headSlot - 2 ].col = col - 2;
         cells[ headSlot - 2 ].row = row;
         break;
       case LEFT:
         cells[ headSlot - 1 ].col = col + 1;
         cells[ headSlot - 1 ].row = row;
         cells[ headSlot - 2 ].col = col + 2;
         cells[ headSlot - 2 ].row = row;
         break;
       default:
         break;
	 }
	cells[ headSlot - 1 ].dir = dir;
	cells[ headSlot - 2 ].dir = dir;
	// Slot 0 also gets dir; tailSlot 1 keeps it outside getCell, but peekCell still reaches it as
	// the slot before the tail.
	cells[ headSlot - 3 ].dir = dir;
	maxTimer = levelMaxTimer;
	length = 3;
	segments = length;
	// Starting at 10, above length 3, makes moves >= length - 1 hold from the start for
	// finalizeDying and paintPath.
	moves = 10;
	cut = 0;
	recordTurn();
	refreshCellIndices();
	initialized = true;
	gameOver = false;
	pushBack = false;
	turnDrawing = false;
	turnTime = 0;
	pendingCell = -1;
	activeQ = false;
	for( int i = 0; i < q.length; i++ )
	{
		q[ i ] = 0;
	}
	autoMode = false;
	shielded = false;
	powered = false;
		// Lives
	lives = 1;    
	promptActive = false;
	exploding = false;
	headDeathCount = 0;
	pushBackDone = false;
	autoPushBackIntent = false;
	waitPhase = 0;
	collisionTrigger = false;
	waiting = false;
	pendingIndex = -1;
	pendingTrigger = false;
	collideTimer = 0;
	showPrompt = false;
	setState( STATE_RUNNING );
	// Overwriting prevState after setState makes a later COLLIDE return to RUNNING rather than to
	// the state before the reset.
	prevState = state;
	// targetCellIndex must be set before updateScroll, which compares its row with the scroll
	// limits.
	updateTargetCellIndex(); 
	if( scrolling )
	{
		updateScroll();
	}
}

  // Check game over
 public boolean isFinished()
 {
	 return gameOver;
 }

  // -------------------------------- Death animation running?
 public boolean isExploding()
 {
	 return exploding;
 }

  // ------------------------------------------------------------------
 public void startDeath()
 {
	// update then removes one segment every DYING_TIME until one remains, and then sets gameOver;
	// refreshCellIndices here captures the path as it stands.
	exploding = true;
	dyingPauseCounter = DYING_TIME;
	cursorOffset = 0;
	refreshCellIndices();
	headDeathSprite.setFrame( 0 );
	setState( STATE_DYING );
	} 

  // **************************************************************
  // Take head and create a new one in its direction; the tail
  // follows when the path is longer than its length.
 public void advanceHead()
 {
	 // The new head cell is one step from the old head along the old head's dir, not along
	 // direction, so turns must already have been written to the head by tryTurnTo.
	 switch( cells[ headSlot ].dir )
	 {
       case UP:
         cells[ nextSlot ].col = cells[ headSlot ].col;
         cells[ nextSlot ].row = cells[ headSlot ].row - 1;
         break;
       case DOWN:
         cells[ nextSlot ].col = cells[ headSlot ].col;
         cells[ nextSlot ].row = cells[ headSlot ].row + 1;
         break;
       case RIGHT:
         cells[ nextSlot ].col = cells[ headSlot ].col + 1;
         cells[ nextSlot ].row = cells[ headSlot ].row;
         break;
       case LEFT:
         cells[ nextSlot ].col = cells[ headSlot ].col - 1;
         cells[ nextSlot ].row = cells[ headSlot ].row;
         break;
       default:
         break;
	 }
	cells[ nextSlot ].dir = cells[ headSlot ].dir;
	headSlot = nextSlot;
	nextSlot += 1;
	if( nextSlot >= slots )
	{
		nextSlot = 0; 
	}
	// occupied counts the occupied slots from tailSlot up to, but not including, nextSlot, wrapping past
	// slots. After resetPath, nextSlot 4 and tailSlot 1 give 3. After one advance, 5 - 1 = 4 is more
	// than length 3, so the tail moves to slot 2 and the path keeps exactly length cells.
	int occupied = ( nextSlot - tailSlot );
	if( nextSlot < tailSlot )
	{
		occupied = ( nextSlot + slots ) - tailSlot;
	}
	if( length < occupied )
	{
		tailSlot += 1;
		if( tailSlot >= slots )
		{
			tailSlot = 0;
		}
	}
	// segments climbs by one per advance until it equals length, so growing by n shows as one
	// extra cell per step over n steps.
	if( segments < length )
	{
		segments += 1;
	}
	moves += 1;
}

  // Get cell from path; a (-1,-1) cell for positions outside it
  // (the slot just before the tail still counts as inside)
 private Cell peekCell( int pos )
 {
	 Cell cell = new Cell( this );
	 int index = -1;
	cell.row = -1;
	cell.col = -1;
	// Position 0 is the head, and higher positions go toward the tail, wrapping below slot 0: with
	// headSlot 1 and 50 slots, position 2 is slot 49.
	index = headSlot - pos;
	if( index < 0 )
	{
		index += slots;
	}
	// Unlike getCell, when the ring is not wrapped the slot just before tailSlot still returns its
	// cell, which holds the cell the tail left last; paintPath uses it for the neighbour toward
	// the tail.
	if( headSlot < tailSlot )
	{
  	if( index > headSlot && index < tailSlot )
  	{
  		return cell;
  	}
	}
	else if( index < tailSlot - 1 )
	{
		return cell;
	}
	return cells[ index ];
}

  // ---------------------------------------------
  // Get cell from path; a (-1,-1) cell for positions outside it
 public Cell getCell( int pos )
 {
	 // Allocates a new Cell on every call; that (-1, -1) cell is returned only for positions
	 // outside the path.
	 Cell cell = new Cell(this);
	 int index = -1;
	 cell.row = -1;
	 cell.col = -1;
	 index = headSlot - pos;
	 if( index < 0 )
	 {
		 index += slots;
	 }
	// headSlot < tailSlot means the ring has wrapped, so the free gap lies strictly between them;
	// otherwise every slot below tailSlot is free. For example, with headSlot 5 and tailSlot 2,
	// position 4 maps to slot 1 and is outside.
	if( headSlot < tailSlot )
	{
		if( index > headSlot && index < tailSlot )
		{
			return cell;
		}
	}
	else if( index < tailSlot )
	{
		return cell;
	}
	// Returns the live slot object, so writing to it, as tryTurnTo does with dir, changes the path
	// itself.
	return cells[ index ];
}

  // Request a new direction
 public void turn( int direction )
 {
  Cell head = getCell(0);
	 Cell next = getCell(1);
	// nextDirection takes every request, but direction changes only when the head is on the other
	// axis and the turn would not lead back into the cell behind it. For example, with the head
	// facing RIGHT at (3, 5) and next at (3, 4) with dir DOWN, a request for UP is ignored.
	nextDirection = direction;
	switch( direction )
	{
		case UP:
			if( head.dir == DOWN || head.dir == UP )
			{
			}
			else if( next.dir == DOWN && head.col == next.col )
			{
			}
			else
			{
				recordTurn();
	 			this.direction = UP;
			}
			break;
		case DOWN:
			if( head.dir == DOWN || head.dir == UP )
			{
			}
			else if( next.dir == UP && head.col == next.col )
			{
			}
			else
			{
				recordTurn();
				this.direction = DOWN;
			}
			break;
		case RIGHT:
			if( head.dir == RIGHT || head.dir == LEFT )
			{
			}
			else if( next.dir == LEFT && head.row == next.row )
			{
			}
			else
			{
				recordTurn();
 				this.direction = RIGHT;
			}
			break;
		case LEFT:
			if( head.dir == RIGHT || head.dir == LEFT )
			{
			}
			else if( next.dir == RIGHT && head.row == next.row )
			{
			}
			else
			{
				recordTurn();
 				this.direction = LEFT;
			}
			break;
		default:
			break;
	}
}

  // ---------------------- Remember the direction before a turn
 private void recordTurn()
 {
	 lastDirection = direction;
 }

 private int probeNext( boolean step, boolean useCellMap )
 {
   Cell head = getCell( 0 );
   int col = 0;
   int row = 0;
   col = head.col;
   row = head.row;
   // With step false the head's own tile is read; update uses this to return the tile under the
   // head at each step end.
   if( step )
   {
     if( head.dir == UP )
     {
       row--;
     }
     else if( head.dir == DOWN )
     {
       row++;
     }
     else if( head.dir == LEFT )
     {
       col--;
     }
     else if( head.dir == RIGHT )
     {
       col++;
     }
   }      
   return gridAt( col, row, useCellMap );            
 }

  // --------- Grid setter
 public void setGridValue( int col, int row, int value )
 {
  // Takes col before row but indexes grid[row][col], and unlike gridAt it makes no bounds check.
  grid[ row ][ col ] = value;
 }

  // ********** Grid getter
  // 4 outside the grid, 13 on an own segment when useCellMap is set
 private int gridAt( int col, int row, boolean useCellMap )
 {
  // The own-segment check runs only with useCellMap; otherwise the plain grid value is returned.
  if( col < 0 || col >= cols || row < 0 || row >= rows )
  {
   return 4;
  }
 int tile = grid[ row ][ col ]; 
 int checkedSegments;
	if( useCellMap )
   {
		// At full length the last segment is left out, since the tail leaves that cell on the next
		// advance; while the path is still growing, every segment counts. With length 5 and
		// segments 5, only positions 0 to 3 are checked.
		checkedSegments = segments - 1;
		if( segments < length )
		{
			checkedSegments = segments;
		}
		Cell cell;
		for( int i = 0; i < checkedSegments; i++ )
		{
			cell = getCell( i );
			if( cell.col == col && cell.row == row )
			{
				return 13;
			}
		}
   }
   return tile;
 }

  // Trim length
 public boolean tryTrim( boolean explosion )
 {
  // Returns true only when the path is already at the minimum of 3 and the trim becomes death;
  // otherwise it shortens the path by one and returns false. With length 5 and segments 5 both
  // drop to 4; while the path is still growing only length drops.
  if( length == 3 )
  {
    startDeath();
    showPrompt = true;
    return true;
  }
  else
  {
    if( segments == this.length )
    {
      this.length--;
      this.segments--;
			this.cut++;
    }
    else if( segments < this.length )
    {
      this.length--;
      this.cut++;
    }
    if( explosion )
    {
      showPrompt = true;
    }
    return false;
  }
 }

  // Increase length
 public boolean grow( int value ) 
 {
	 // Returns true without growing once length reaches slots - 1; otherwise it adds value and
	 // returns false, and the new cells appear one per advance.
	 if( length == ( slots - 1 ) )
	 {
		 return true;
	 }
	 length += value;
	 return false;
}

  // Main movement step; returns the tile under the head when a field was finished, else -1
 public int update( Item itemsArray[], LevelMap levelMap, int elapsed ) 
 {
  // The shield lasts SHIELD_TIME of game time.
  if( powered )
  {
    // The shield is counted in elapsed units; setPowered( false ) clears powered, shielded and
    // autoMode together.
    shieldTimer -= elapsed;
    if( shieldTimer <= 0 )
    {
      setPowered( false );
    }
  }
  // Death pause over?
  if( exploding )
  {
    // Each DYING_TIME of elapsed time removes one segment and restarts the death animation. With
    // segments 4, three pauses remove three segments and the fourth pause ends the game.
    dyingPauseCounter -= elapsed;
    headDeathSprite.advance( elapsed );
    if( dyingPauseCounter <= 0 )
    {
      if( segments > 1 )
      {
        segments--;
        dyingPauseCounter = DYING_TIME;
        headDeathSprite.setFrame( 0 );
      }
      else
      {
        exploding = false;
        gameOver = true;
      }
    }
  }
  if( showPrompt )
  {
   // The prompt animates only for RIGHT and LEFT heads, using sprites 29 and 28, and stops at its
   // last frame; a step end clears showPrompt.
   switch( direction )
   {
    case RIGHT:
      if( ! sprites[ 29 ].isFinished() )
      {
        sprites[ 29 ].advance( elapsed );
      }
      break;
    case LEFT:
      if( ! sprites[ 28 ].isFinished() )
      {
        sprites[ 28 ].advance( elapsed );
      }
      break;        
    default:
      break;
   }
  }

  // Advance rotated head animation
  if( turnDrawing && turnSprite != null )
  {
   // The turn sprite plays once over a step: with 8 frames, progress 250 and maxTimer 500 it shows
   // frame 4. turnTime keeps that frame so placeTurn( false ) can resume there.
   int frame = (turnSprite.getLength() * progress) / maxTimer;
   turnSprite.setFrame( frame );
   turnTime = frame;
  }

  // Main animation procedure
  if( state != STATE_DYING && state != STATE_FINISHING && state != STATE_PAUSE )
  {
    // DYING, FINISHING and PAUSE freeze movement and the queue clock, and WAIT moves only in
    // waitPhase 2.
    if( (state == STATE_RUNNING) 
      || (state == STATE_COLLIDE) 
      || (state == STATE_WAIT && waitPhase == 2) )
    {
      // The head sprite for the current dir animates only when neither a turn sprite nor the
      // shield covers it.
      if( ! turnDrawing && ! shielded )
      {
       switch( getHead().dir )
       {
         case UP:
           sprites[ 27 ].advance( elapsed );
           break;
         case DOWN:
           sprites[ 24 ].advance( elapsed );
           break;
         case RIGHT:
           sprites[ 26 ].advance( elapsed );
           break;            
         case LEFT:
           sprites[ 25 ].advance( elapsed );
           break;
         default:
           break;
       }
      }
      // While pushing back, progress does not grow. After 50 ms collisionTrigger is raised for
      // consumeCollision, cellIndices is refreshed and the push is over: a head still boxed in is
      // trimmed again (at length 3 that starts death), else the path runs on.
      if( pushBack )
      {
        pushTimer -= elapsed;
        if( pushTimer <= 0 )
        {
          collisionTrigger = true;          
          pushTimer = 50;
          refreshCellIndices();
          pushBack = false;
          autoPushBack( levelMap );
          if( pushBack )
          {
            tryTrim( false );
          }
        }
      }        
      else if( state == STATE_COLLIDE )
      {
        // After COLLIDE_TIME the path resumes: the state returns to WAIT or RUNNING as recorded,
        // any requested turn is applied, and the turn sprite, visibility and the cell ahead are
        // checked again. progress was zeroed on entry, so the step restarts from its beginning.
        collideTimer -= elapsed;
        if( collideTimer <= 0 )
        {
          waiting = false;
          turnApplied = true;
          if( prevState == STATE_WAIT )
          {
            setState( STATE_WAIT );                        
          }
          else
          {
            setState( STATE_RUNNING );
          }
          refreshCellIndices();
          finalizeDying();           
          tryTurnTo( true );
          tryPlaceTurn( true );
          refreshVisibility();
          checkForPickupNear( levelMap, itemsArray );                 
        }
      }          
      else // RUNNING
      {
        // progress grows only in this branch, so a push-back or collision pause freezes the step.
        progress += elapsed;
        adjustCurPos();
        if( scrolling )
        {
          updateScroll();
        }
        // Turns are taken only in the first quarter of a step, for example below 125 with maxTimer
        // 500.
        if( progress < maxTimer >> 2 )
        {
         if( tryTurnTo( false ) )
         {
           turnApplied = true;
           checkForPickupNear( levelMap, itemsArray );
           refreshVisibility();
         }
        }
        else if( itemsArray != null && progress >= maxTimer >> 1 && ! shielded
                 && isBlockedByItem( itemsArray ) )
        {
          // From the half step on, unless the path is shielded, items on targetCellIndex are
          // checked; a blocking item enters COLLIDE, which zeroes progress.
          setState( STATE_COLLIDE );
        }
      }
      // Runs in all three branches, so trail entries keep shifting during a push-back or collision
      // pause.
      checkQ( elapsed );
      // Subtracting maxTimer keeps the overshoot, so step timing does not drift with uneven
      // elapsed times.
      if( progress > maxTimer )
      {
        progress -= maxTimer;
        adjustCurPos();
        if( scrolling )
        {
          updateScroll();
        }
        showPrompt = false;
        // The tile under the head is read before any turn and becomes the return value.
        int headTile = probeNext( false, false );
        if( tryTurnTo( false ) )
        {
          setState( STATE_RUNNING );
        }
        // A finished step ends any turn sprite; tryPlaceTurn below may start a new one when the
        // next cell is tile 3.
        if( turnDrawing )
        {
          turnDrawing = false;
          turnTime = 0;
          pendingCell = -1;
          turnDirection = direction;
        }   
        tryPlaceTurn( true );
        // Collision checks and the target index update are skipped while the head stands on tile
        // 3.
        if( headTile != 3 )
        {
          checkForPickupNear( levelMap, itemsArray );
        }
        else
        {
          noop();
        }
        // A new push-back starts only when none is running; it trims the path once now and again
        // after every 50 of elapsed time for as long as the head stays boxed in.
        if( ! pushBack )
        {
          autoPushBack( levelMap );
          if( pushBack )
          { 
            pushTimer = 50;
            tryTrim( false );
          }
        }
        refreshVisibility();
        return headTile;
      }
    }
  }
  return -1;
}

  // ------------------------------
 public boolean tryTurnTo( boolean applyRequest )
 {
  Cell head = getCell( 0 );
  // With applyRequest false the head turns to direction, as already accepted by turn. With applyRequest
  // true it uses nextDirection, which records every request, and also commits it to direction.
  int dir = direction;
	 if( applyRequest ) 
	 {
		 dir = nextDirection;
	 }
	 // Nothing changes when the head already faces dir, and false is returned.
	 if( dir != head.dir )
	 {
  	 Cell next = getCell( 1 );
	 // A turn is refused when it points straight back into the cell behind, meaning the same
	 // column and next facing the opposite way. For example, with next at (3, 4) facing DOWN and
	 // the head at (3, 5), UP is refused.
	 if( dir == UP || dir == DOWN ) 
	 {
		 if( head.col == next.col )
		 {
			if( dir == UP && next.dir == DOWN )
			{
				return false;
			}
 			else if( dir == DOWN && next.dir == UP )
 			{
 				return false;
 			}
 		}
	 }
	else if( dir == RIGHT || dir == LEFT )
	{
	if( head.row == next.row )
	{
		if( dir == LEFT && next.dir == RIGHT )
		{
 			return false;
 		}
		else if( dir == RIGHT && next.dir == LEFT )
		{
			return false;
		}
	}
	}
	 head.dir = dir; 
	 if( applyRequest ) 
	 {
		 this.direction = dir;
	 }
	 cells[ headSlot ] = head;
 	headX = head.col;
 	headY = head.row;
	switch( head.dir )
	{
		case UP:
     // Restarts the head animation for the new dir from phase 0.
     sprites[ 27 ].setPhase( 0 );
     break;
		case DOWN:
         sprites[ 24 ].setPhase( 0 );
         break;
		case RIGHT:
         sprites[ 26 ].setPhase( 0 );
         break;            
		case LEFT:
         sprites[ 25 ].setPhase( 0 );
         break;
		default:
         break;
	}
	if( shielded )
	{
		refreshShield();
	}
		// When no tile-3 turn can start but a turn sprite is already showing, placeTurn( false )
		// switches it to the new direction's frames and resumes at turnTime.
		if( ! tryPlaceTurn( true ) && turnDrawing )
		{
			placeTurn( false );
		}
			return true;
		}
			return false;
		}

  // ---------------------------------------------
 private void updateTargetCellIndex()
 {
	 Cell head = getHead();
	 // For example, with cols 10 and the head at (3, 2) facing DOWN, the index is 23 + 10 = 33.
	 targetCellIndex = head.col + head.row * cols;
	 if( state != STATE_COLLIDE )
	 {
		 switch( head.dir )
		 {
			 case LEFT:
				 targetCellIndex -= 1;
				 break;
			 case RIGHT:
				 targetCellIndex += 1;
				 break;
			 case UP:
				 targetCellIndex = targetCellIndex - cols;
				 break;
			 case DOWN:
				 targetCellIndex = targetCellIndex + cols;
				 break;
			 default:
				 break;
		 }
	 }
 }

  // --------------------------------------- Touch?
 private boolean isBlockedByItem( Item[] itemsArray )
 {
	 // The first active, untaken, unhidden item on targetCellIndex decides alone: a passable one
	 // returns false even if another item shares the cell.
	 for( int i = 0; i < itemsArray.length; i++ )
	 {
		 if( itemsArray[ i ] != null )
		 {
			 if( itemsArray[ i ].isActive())
			 {
				 if( ! itemsArray[ i ].isTaken() && ! itemsArray[ i ].isHidden() )
				 {
					 if( itemsArray[ i ].getCellIndex() == targetCellIndex )
					 {
						 if( ! itemsArray[ i ].isPassable() )
						 {
							 return true;
						 }
						 return false;
					 }
				 }
			 }
		 }
	 }
	 return false;
 }

  // ---------------------------------------------
 public boolean consumeCollision()
 {
	 // One-shot flag raised by setState( STATE_COLLIDE ) and at the end of each push-back pause;
	 // reading it clears it.
	 if( collisionTrigger )
	 {
		 collisionTrigger = false;
		 return true;
	 }
	 return false;
 }

  // -----------------------------------------------------------
 public boolean consumePickup()
 {
	 // One-shot flag; reading it clears pickedTrigger.
	 if( pickedTrigger )
	 {
		 pickedTrigger = false;
		 return true;
	 }
	 return false;
 }

 public void refresh( LevelMap levelMap )
 {
	 // setState runs first, so in COLLIDE the recomputed targetCellIndex is the head's own cell
	 // rather than the one ahead.
	 if( isCollisionAhead( levelMap ) )
	 {
		 setState( STATE_COLLIDE );
	 }
	 updateTargetCellIndex();
 }

 public void checkForPickupNear( LevelMap levelMap, Item itemsArray[] )
 {
	 // Same steps as refresh; update calls it after a turn taken early in a step, when COLLIDE
	 // ends, and at a step end unless the head stands on tile 3.
	 if( isCollisionAhead( levelMap ) )
	 {
		 setState( STATE_COLLIDE );
	 }
	 updateTargetCellIndex();
 }

  // ---------------------------------------------
 private boolean isCollisionAhead( LevelMap levelMap )
 {
  boolean result = false;
  // Looks one cell ahead along the head's dir with the path's own segments counted. Only game mode
  // 2 treats off-grid (4), own segment (13) and tile 2 as a collision; every other mode returns
  // false.
  int tile = probeNext( true, true );
  if( GameScreen.getGameMode() == 2 )
  {
    if( tile == 4 || tile == 13 || tile == 2 )
    {
			 result = true;
		 }
	 }
	return result;
}

 private void noop()
 {
}

  // ---------------------------------------
 public boolean tryAdvanceTime( LevelMap map, boolean finalize, int dt )
 {
   if( state != STATE_DYING && state != STATE_COLLIDE 
     && state != STATE_PAUSE && state != STATE_FINISHING )
   {
     // The head advances when dt would carry progress past maxTimer; progress itself is left
     // alone, and update does the wrap. The trail shifts at once through adjustQ, and finalize
     // adds one to length.
     if( progress + dt > maxTimer )
     {
       advanceHead();
	   pendingTrigger = true;
	   finalizeDying();
	   refreshCellIndices();
	   adjustQ();
       if( finalize )
       {
         grow( 1 );
       }
       return true;
     }
   }
   return false;
 }

  // Scrolling?
 public boolean isScrolling()
 {
	 return scrolling;
 }

  // Get offset
 public int getScrollY()
 {
	 return scrollY;
 }

  // ------------------------------ Turn scrolling ON if required
 private void initScroll()
 {
	 // Scrolling turns on when the grid plus one row and 20 pixels does not fit: with rows 12 and
	 // cellH 16 the screen needs 212. middle then becomes 6 and scrollRange 1.
	 if( DeviceApi.getHeight() >= ( rows * cellH + cellH + 20 ) )
	 {
		 scrolling = false;
		 return;
	 }
	 scrolling = true;
	middle = rows >> 1;
	scrollRange = 1;
	bottom = middle - scrollRange;
	top = middle + scrollRange;
}

 private void updateScroll()
 {
  Cell head = getHead();
  // Beyond one row from the middle the scroll is clamped to one cell. With rows 12 and cellH 16,
  // middle is 6: a head above row 5, or on row 5 and not heading down, gives 16. Between the
  // limits the scroll follows head.row, plus cursorOffset while moving vertically.
  if( head.row < ( middle - scrollRange ) || 
  ( head.row == middle - scrollRange && targetCellIndex / cols <= ( middle - scrollRange ) ) )
  {
   scrollY = scrollRange * cellH;
  }
  else if( head.row > ( middle + scrollRange ) || 
  ( head.row == middle + scrollRange && targetCellIndex / cols >= ( middle + scrollRange ) ) )
  {
   scrollY = -scrollRange * cellH;
  }
  else
  {
   // For example, a head on row 5 facing DOWN, so its target is on row 6, with cursorOffset 8
   // gives 16 - 8 = 8.
   scrollY = -( ( head.row - middle ) * cellH );
   switch( head.dir )
   {
    case UP:
     scrollY += cursorOffset;
     break;            
    case DOWN:
     scrollY -= cursorOffset;
     break;            
    default:
     break;
   }
  }
}

 public boolean isPushing()
 {
	 return pushBack;
 }

  // Sets pushBack when the head is boxed in on both sides and ahead.
 private void autoPushBack( LevelMap levelMap )
 {
  // kind is read only when the tile just fetched is 10, and every such fetch assigns it, so a
  // value left from an earlier check never decides.
  int kind = 0;
  Cell head = getHead();
  Cell next = getCell( 1 );
  int tile;
   // Checks both sides of the head across its movement, and an open side returns at once. The cell
   // ahead must then be blocked. Tile 2 does not block while shielded, tile 10 does not for object
   // kind 8 or 9, and ahead a tile 8 counts only where levelMap.isPushableAt is true.
   if( direction != UP && direction != DOWN )
   {
     if( direction == LEFT || direction == RIGHT )
     {
       tile = gridAt( head.col, head.row - 1, true );
       if( tile == 10 )
       {
        kind = levelMap.getObjectKind( head.col, head.row - 1 );
       }
       if( tile != 2 && tile != 4 && tile != 13 && tile != 8 && tile != 10 || tile == 2 && shielded
           || tile == 10 && ( kind == 8 || kind == 9 ) )
       {
         return;
       }
       tile = gridAt( head.col, head.row + 1, true );
       if( tile == 10 )
       {
        kind = levelMap.getObjectKind( head.col, head.row + 1 );
       }
       if( tile != 2 && tile != 4 && tile != 13 && tile != 8 && tile != 10 || tile == 2 && shielded
           || tile == 10 && ( kind == 8 || kind == 9 ) )
       {
         return;
       }
       int row = head.row;
       int col = direction == LEFT ? head.col - 1 : head.col + 1;
       tile = gridAt( col, row, true );
       if( tile == 10 )
       {
        kind = levelMap.getObjectKind( col, row );
       }
       if( tile == 2 || tile == 4 || tile == 13 || tile == 8 || tile == 10 )
       {
         if( tile == 2 && shielded )
         {
           return;
         }
         if( tile == 8 )
         {
           if( ! levelMap.isPushableAt( col, row ) )
           {
             return;
           }
         }
         else if( tile == 10 && ( kind == 8 || kind == 9 ) )
         {
           return;
         }
         // When next moves along the same axis, being boxed in on three sides is enough. Otherwise
         // the cell straight behind the head is not the previous segment and must also block: any
         // tile but 0, 8 and 10 blocks, 2 only when unshielded, 8 only where pushable, and 10
         // unless kind is 8 or 9.
         if( next.dir != UP && next.dir != DOWN )
         {
           pushBack = true;
         }
         else
         {
           int backCol = direction == LEFT ? head.col + 1 : head.col - 1;
           tile = gridAt( backCol, row, true );
           if( tile == 10 )
           {
             kind = levelMap.getObjectKind( backCol, row );
           }
           if( tile != 0 && tile != 8 && tile != 10 && ( tile != 2 || ! shielded ) )
           {
             pushBack = true;
           }
           else if( tile == 8 )
           {
             if( ! levelMap.isPushableAt( backCol, row ) )
             {
               return;
             }
             pushBack = true;
           }
           else
           {
             if( tile != 10 )
             {
               return;
             }
             if( kind == 8 || kind == 9 )
             {
               return;
             }
             pushBack = true;
           }
         }
       }
     }
   }
   else
   {    
     tile = gridAt( head.col - 1, head.row, true );
     if( tile == 10 )
     {
      kind = levelMap.getObjectKind( head.col - 1, head.row );
     }
     if( tile != 2 && tile != 4 && tile != 13 && tile != 8 && tile != 10 || tile == 2 && shielded
         || tile == 10 && ( kind == 8 || kind == 9 ) )
     {
       return;
     }
     tile = gridAt( head.col + 1, head.row, true );
     if( tile == 10 )
     {
      kind = levelMap.getObjectKind( head.col + 1, head.row );
     }
     if( tile != 2 && tile != 4 && tile != 13 && tile != 8 && tile != 10 || tile == 2 && shielded
         || tile == 10 && ( kind == 8 || kind == 9 ) )
     {
       return;
     }
     int col = head.col;
     int row = direction == UP ? head.row - 1 : head.row + 1;
     tile = gridAt( col, row, true );
     if( tile == 10 )
     {
      kind = levelMap.getObjectKind( col, row );
     }
     if( tile == 2 || tile == 4 || tile == 13 || tile == 8 || tile == 10 )
     {
       if( tile == 2 && shielded )
       {
         return;
       }
       if( tile == 8 )
       {
         if( ! levelMap.isPushableAt( col, row ) )
         {
           return;
         }
       }
       else if( tile == 10 && ( kind == 8 || kind == 9 ) )
       {
         return;
       }
       // Same test as the horizontal branch turned a quarter: the sides are left and right, the
       // cell ahead is above or below, and the back check applies when next moves horizontally.
       if( next.dir != LEFT && next.dir != RIGHT )
       {
         pushBack = true;
       }
       else
       {
         int backRow = direction == UP ? head.row + 1 : head.row - 1;
         tile = gridAt( col, backRow, true );
         if( tile == 10 )
         {
           kind = levelMap.getObjectKind( col, backRow );
         }
         if( tile != 0 && tile != 8 && tile != 10 && ( tile != 2 || ! shielded ) )
         {
           pushBack = true;
         }
         else if( tile == 8 )
         {
           if( ! levelMap.isPushableAt( col, backRow ) )
           {
             return;
           }
           pushBack = true;
         }
         else
         {
           if( tile != 10 )
           {
             return;
           }
           if( kind == 8 || kind == 9 )
           {
             return;
           }
           pushBack = true;
         }
       }
     }
   }
 }

  // ----------------------------------- Recompute visible fields
 public void refreshVisibility()
 {
  // Clears the list, then, if the head is not on the last row, marks every cell from one column
  // left of and one row above the head to the grid's bottom-right corner. With the head on the
  // last row nothing is marked. For example, with cols 10, rows 8 and the head at (4, 3), columns
  // 3 to 9 of rows 2 to 7 are covered.
  for( int n = 0; n < this.visible.length; n++ )
  {
    visible[ n ] = -1;
  }
  int index = getHeadCell();
  int iX = index % cols;
  int iY = index / cols;
  if( iY < rows - 1 )
  {      
    int iXL = iX;
    int iYL = iY;
    if( iXL > 0 )
    {
      iXL -= 1;
    }
    if( iYL > 0 )
    {
      iYL -= 1;
    }
    for( int y = iYL; y < rows; y++ )
    {
      for( int x = iXL; x < this.cols; x++ )
      {
		// The cell directly above the head is never marked.
		if( ( y == iY - 1 ) && ( x == iX ) )
		{   
		        // Field above the head is skipped
		} 
		else if( ( y == iY + 1 ) && ( x == iX ) )
		{
 		  // This holds only while turnDrawing with turnDirection DOWN. The cell in the turn's
 		  // direction then goes to pendingCell instead of the list.
 		  if( turnDrawing && ( ! turnDrawing || turnDirection == DOWN ) )
 	 	{
		   pendingCell = x + y * this.cols;
		}
		else
		{
		   markVisible( x + y * this.cols );
		}
		} 
		else if( ( y == iY ) && ( x == iX + 1 ) )
	   	{
          if( turnDrawing && ( ! turnDrawing || turnDirection == RIGHT ) )
		  {
		    pendingCell = x + y * this.cols;
		  }
		  else
		  {
   		    markVisible( x + y * this.cols );
		  }
		} 
		else if( ( y == iY ) && ( x == iX - 1 ) )
		{
          if( turnDrawing && ( ! turnDrawing || turnDirection == LEFT ) )
	    	{
		      pendingCell = x + y * this.cols;
		    }
	        else
 	    	{
   		      markVisible( x + y * this.cols );
	    	}
	   	} 
	   	else
	   	{
   	      markVisible( x + y * this.cols );
    		}                                 
      }
    }
  }
}

 /**
  * Appends into the first free entry with a linear scan, so building the list takes quadratic
  * time; when no entry is free, the index is not stored.
  */
 public void markVisible( int index )
 {
	 for( int i = 0; i < this.visible.length; i++ )
	 {
		 if( this.visible[ i ] == -1 )
		 {
			 this.visible[ i ] = index;
			 break;
		 }
	 }
 }

  // Map field for further rendering
 public boolean isVisible( int index )
 {
	 // Stops at the first -1, so only entries written since the last refreshVisibility count.
	 for( int i = 0; i < this.visible.length; i++ )
	 {
		 if( this.visible[ i ] == -1 )
		 {
			 return false;
		 }
		 if( this.visible[ i ] == index )
		 {
			 return true;
		 }
	 }
	 return false;
 }

  // -----------------------------------------------------
 public void paintCursor( Graphics gBuffer, int trgX, int trgY )
 {
  // The head is hidden after game over and during WAIT except in waitPhase 2.
  if( ! gameOver && ! ( state == STATE_WAIT && ! ( waitPhase == 2 ) ) )
  {
		 // Store cursor offset pos
   int originX = ( DeviceApi.getWidth() - cols * cellW ) >> 1;
   // The grid is centred on the screen and sprites are placed at cell centres: width 240, cols 10
   // and cellW 16 give originX 40 + 8 = 48 before trgX is added.
   int originY = ( DeviceApi.getHeight() - rows * cellH ) >> 1;
   originX += cellW >> 1;
   originY += cellH >> 1;
   originX += trgX;
   originY += trgY;
		 // Determine cursor position
	 int x = 0;
	 int y = 0;
	 Cell cell = getHead();
	 // The head is drawn cursorOffset pixels past its cell centre along its dir.
	 if( cell.dir == UP )
	 {
		 x = ( cell.col * cellW ) + originX;
		 y = ( cell.row * cellH ) + originY;
		 y -= cursorOffset;
	 }
	 else if( cell.dir == DOWN )
	 {
		 x = ( cell.col * cellW ) + originX;
		 y = ( cell.row * cellH ) + originY;
		 y += cursorOffset;
	 }
	 else if( cell.dir == RIGHT )
	 {
		 x = ( cell.col * cellW ) + originX;
		 y = ( cell.row * cellH ) + originY;                
		 x += cursorOffset;
	 }
	 else if( cell.dir == LEFT )
	 {
		 x = ( cell.col * cellW ) + originX;
		 y = ( cell.row * cellH ) + originY;                
		 x -= cursorOffset;
     }       
	 // Drawing priority: the death sprite once only one segment remains, then a running turn
	 // sprite, then the head sprite for dir.
	 if( exploding && segments == 1 )
	 {
		 headDeathSprite.drawAt( x, y );
	 }
	 else if( turnDrawing )
	 {
		 if( turnSprite != null )
		 {
			 turnSprite.drawAt( x, y );
		 }
	 }
	 else
	 {
		switch( cell.dir )
		{
			case UP:
				sprites[ 27 ].drawAt( x, y );
				break;
			case DOWN:
				sprites[ 24 ].drawAt( x, y );
				break;
			case RIGHT:
				// For RIGHT and LEFT the prompt sprite replaces the head while showPrompt is set,
				// until its animation finishes, or for as long as the death runs.
				if( showPrompt && ( exploding || ! sprites[ 29 ].isFinished() ) )
				{
					sprites[ 29 ].drawAt( x, y );
				}
				else
				{
 					sprites[ 26 ].drawAt( x, y );
				}
				break;
			case LEFT:
				if( showPrompt && ( exploding || ! sprites[ 28 ].isFinished() ) )
				{
 					sprites[ 28 ].drawAt( x, y );
				}
				else
				{
 					sprites[ 25 ].drawAt( x, y );
				}
				break;
			default:
				break;
		}
    }
  }
}

 public void paintPath( Graphics gBuffer, int cellIndex, int trgX, int trgY )
 {
  if( ! gameOver )
  {
    // Nothing is drawn after game over or during WAIT phases 3 and 4.
    if( ! ( state == STATE_WAIT && ( waitPhase == 3 || waitPhase == 4 ) ) )
    {
	int index = -1;
	int i;
	// Looks up cellIndex among the path positions; reaching the -1 terminator means no segment is
	// on that cell, and nothing is drawn.
	for( i = 0; i < cellIndices.length; i++ )
	{
		if( cellIndices[ i ] == -1 )
		{
			return;
		}
		if( cellIndex == cellIndices[ i ] )
		{
			index = i;
			break;
		}
	}
	boolean ok = false;
	if( index != -1 )
	{
		// Only positions below segments are drawn.
		if( index <= segments - 1 )
		{
			ok = true;
		}
	}
	if( ok )
	{
			// Set field pos as origin
	   int originX = ( DeviceApi.getWidth() - cols * cellW ) >> 1;
	   int originY = ( DeviceApi.getHeight() - rows * cellH ) >> 1;
	   originX += cellW >> 1;
	   originY += cellH >> 1;
	   originX += trgX;
	   originY += trgY;
	   boolean drawExtra = false;
			// Define cell's coordinates
	Cell cell = getCell( index ), next = null;
	// next is the neighbour toward the tail, read with peekCell; the last position has none and
	// takes the straight piece for its own dir.
	if( index < segments - 1 )
	{
		next = peekCell( index + 1 );
	}
	// During death the position at segments - 1 shows the death sprite; as update lowers segments,
	// the sprite moves one cell toward the head every DYING_TIME.
	if( exploding && index == segments - 1 )
	{
		headDeathSprite.drawAt( cell.col * cellW + originX, cell.row * cellH + originY );
		return;
	}
 	int frame;
 	MenuButton sprite = sprites[ 11 ];
	MenuButton extraSprite = null;
    boolean suppressAnim = false;
    // suppressAnim selects the tail-end sprites 12 to 23 for the last two positions while
    // exploding or while either push-back flag is set, and otherwise once moves >= length - 1. An
    // auto push-back while dying with moves below length clears it in every case.
    if( exploding )
    {
      if( index >= segments - 2 )
      {
        suppressAnim = true;        
      }
    }
    else if( ! pushBackDone && ! autoPushBackIntent )
	      {
	       if( moves >= length - 1 && index >= segments - 2 )
	       {
	         suppressAnim = true;
	       }
	      }
	      else
	      {
	       if( index >= segments - 2 )
	       {
	         suppressAnim = true;
	       }
	      }
	      if( autoPushBackIntent && dying && moves < length )
	      {
	       suppressAnim = false;
	      }
	      // Pieces are chosen by this cell's dir and the dir of the cell behind it: equal dirs
	      // give a straight piece, a perpendicular pair gives a corner, and an opposite pair
	      // prints a message and keeps sprites[ 11 ].
	      switch( cell.dir )
	      {
	       case UP:
                 if( next == null )
                 {
                   sprite = ( suppressAnim == true ? sprites[ 23 ] : sprites[ 11 ]);
                 }
                 else
                   switch( next.dir )
                   {
                     case UP:
                       sprite = ( suppressAnim == true ? sprites[ 23 ] : sprites[ 11 ]);
                       break;
                     case DOWN:
                       System.out.println( "Something wrong (UP > DOWN)" );
                       break;
                     case RIGHT:
                       sprite = ( suppressAnim == true ? sprites[ 17 ] : sprites[ 5 ]);
                       break;
                     case LEFT:
                       sprite = ( suppressAnim == true ? sprites[ 15 ] : sprites[ 3 ]);
                       break;
                     default:
                       break;
                   }
                 break;
	       case DOWN:
		           if( next == null )
		           {
		             sprite = ( suppressAnim == true ? sprites[ 20 ] : sprites[ 8 ]);
		           }
		           else
		           switch( next.dir )
		           {
		             case DOWN:
		               sprite = ( suppressAnim == true ? sprites[ 20 ] : sprites[ 8 ]);
		               break;
		             case UP:
		               System.out.println( "Something wrong (DOWN > UP)" );
		               break;
		             case RIGHT:
		               sprite = ( suppressAnim == true ? sprites[ 16 ] : sprites[ 4 ]);
		               break;
		             case LEFT:
		               sprite = ( suppressAnim == true ? sprites[ 14 ] : sprites[ 2 ]);
		               break;
		             default:
		               break;
                   }
		         break;
	       case RIGHT:
                 if( next == null )
                 {
                   sprite = ( suppressAnim == true ? sprites[ 22 ] : sprites[ 10 ]);
                 }
                 else
                 switch( next.dir )
                 {
                   case RIGHT:
                     if( suppressAnim == true )
                     {
                       sprite = sprites[ 22 ];
                     }
                     else
                     {
                       sprite = sprites[ 10 ];
                     }
                     break;
                   case LEFT:
	                   System.out.println( "Something wrong (RIGHT > LEFT)" );
	                   break;
	                 case DOWN:
	                   sprite = ( suppressAnim == true ? sprites[ 13 ] : sprites[ 1 ]);
	                   break;
	                 case UP:
	                   sprite = ( suppressAnim == true ? sprites[ 19 ] : sprites[ 7 ]);
	                   break;
	                 default:
	                   break;
                 }
	           break;
	       case LEFT:
                 if( next == null )
                 {
						sprite = ( suppressAnim == true ? sprites[ 21 ] : sprites[ 9 ]);
					}
                 else
                 switch( next.dir )
                 {
                   case LEFT:
                     sprite = ( suppressAnim == true ? sprites[ 21 ] : sprites[ 9 ]);
                     break;
                   case RIGHT:
                     System.out.println( "Something wrong (LEFT > RIGHT)" );
                     break;
                   case DOWN:
                     sprite = ( suppressAnim == true ? sprites[ 12 ] : sprites[ 0 ]);
                     break;
                   case UP:
                     sprite = ( suppressAnim == true ? sprites[ 18 ] : sprites[ 6 ]);
                     break;
                   default:
                     break;
                 }
	        break;
	       default:
	        break;
	      }
	      // Normal frames run over the whole step: with 8 frames, progress 250 and maxTimer 500
	      // the frame is 4.
	      frame = (sprite.getLength() * progress) / maxTimer;
	      if( extraSprite != null )
	      {
	      	if( frame < extraSprite.getLength() && frame >= 0 )
	       	{
	      		extraSprite.setFrame( frame );
	      	}
	      	else
	      	{
	       		extraSprite.setPhase( extraSprite.getLastFrame() - 1 );
	      	}
	      }
	      // Tail-end frames use half the range each: the second-to-last position plays the first
	      // half and the last position the second half, for example frames 2 and 6 with the
	      // numbers above. The shift binds after the division, so the whole quotient is halved.
	      if( suppressAnim == true && sprite != null )
	      {
	      // During an auto push-back while dying, the second-to-last position holds frame 0 when
	      // moves equals length; any other moves value keeps the full-range frame.
	      if( autoPushBackIntent && dying )
	      {
	       if( moves == length )
	       {
	        if( index == segments - 2 )
	        {
	          frame = 0;
	        }
	        else
	        {
	          frame = ( sprite.getLength() * progress / maxTimer >> 1 );
	        }
	       }
	      }
	      else if( index == segments - 2 )
	      {
	         frame = ( sprite.getLength() * progress / maxTimer >> 1 );
	      }
	      else
	      {
	         frame = ( sprite.getLength() * progress / maxTimer >> 1 ) +
	              ( sprite.getLength() >> 1 );
	      }
	      }
	      if( drawExtra && extraSprite != null )
	      {
	          extraSprite.drawAt( cell.col * cellW + originX, cell.row * cellH + originY );
	          return;
	      }
	      else if( sprite != null )
	      {
       // A trimmed path (segments below length) or an exploding path shows fixed tail phases: 3
       // while exploding, otherwise 1 for the second-to-last position and 3 for the last.
       if( suppressAnim == true && ! autoPushBackIntent &&
          ( segments < length || exploding ) )
       {
         if( exploding )
         {
           sprite.setPhase( 3 );
         }
         else if( index == segments - 2 )
         {
			 sprite.setPhase( 1 );
         }
         else if( index == segments - 1 )
         {
			 sprite.setPhase( 3 );
         }
       }
       else
       if( frame < sprite.getLength() && frame >= 0 )
       {
         sprite.setFrame( frame );
       }
       else
       {
         // A frame outside the sprite, as when progress equals maxTimer and the frame equals the
         // length, falls back to a fixed phase: 4 for the second-to-last tail piece, and
         // getLastFrame() - 1 otherwise.
         if( suppressAnim == true )
         {
           if( index == segments - 2 )
           {
             sprite.setPhase( 4 );
           }
           else if( index == segments - 1 )
           {
             sprite.setPhase( sprite.getLastFrame() - 1 );
           }
         }
         else
         {
           sprite.setPhase( sprite.getLastFrame() - 1 );
         }
       }
	   sprite.drawAt( cell.col * cellW + originX, cell.row * cellH + originY );
		return;
		}
      }
    }      
  }
}
}
