import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The path's rules: turning, collision, push-back and death, growth and the shield. */
public class PathRulesTest {
	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	private static PathGame path(int col, int row, int dir) {
		PathGame game = new PathGame(12, 14, 18, 18);
		game.loadSprites(0);
		game.setSpeedLevel(0);
		game.setStart((byte) col, (byte) row, (byte) dir);
		game.resetPath();
		return game;
	}

	/** Turns the head to dir and moves it one cell. */
	private static void step(PathGame game, int dir) {
		game.turn(dir);
		game.tryTurnTo(false);
		game.advanceHead();
	}

	@Test
	public void turnsAlongTheAxisAreIgnoredAndTheFoldBackIsRefused() {
		PathGame game = path(5, 9, PathGame.UP);
		// DOWN runs along the UP head's axis, so it does not replace the accepted RIGHT.
		game.turn(PathGame.RIGHT);
		game.turn(PathGame.DOWN);
		assertTrue(game.tryTurnTo(false));
		assertEquals(PathGame.RIGHT, game.getHead().dir);
		assertFalse(game.tryTurnTo(false));
		// The neck (5,10) leads up into the head, so turning down folds back onto it.
		game.turn(PathGame.DOWN);
		assertFalse(game.tryTurnTo(true));
		assertEquals(PathGame.RIGHT, game.getHead().dir);
		// One cell further on the same request is a plain turn.
		game.advanceHead();
		assertTrue(game.tryTurnTo(true));
		assertEquals(PathGame.DOWN, game.getHead().dir);
		// The neck (5,9) now leads right into the head, so turning left folds back.
		game.turn(PathGame.LEFT);
		assertFalse(game.tryTurnTo(true));
		assertEquals(PathGame.DOWN, game.getHead().dir);
		// The refused request is dropped, not kept for the next cell.
		game.advanceHead();
		assertFalse(game.tryTurnTo(false));
	}

	@Test
	public void onlyZoomModeCollidesWithTheEdgeTheBodyAndTheTrail() throws Exception {
		GameScreen screen = Emulator.game();
		int mode = GameScreen.getGameMode();
		try {
			for (int m = 1; m <= 2; m++) {
				screen.setMode(m);
				int expected = m == 2 ? PathGame.STATE_COLLIDE : PathGame.STATE_RUNNING;
				PathGame open = path(5, 9, PathGame.UP);
				open.refresh(null);
				assertEquals(PathGame.STATE_RUNNING, open.getState());
				PathGame edge = path(5, 0, PathGame.UP);
				edge.refresh(null);
				assertEquals("edge, mode " + m, expected, edge.getState());
				PathGame trail = path(5, 9, PathGame.UP);
				trail.setGridValue(5, 8, 2);
				trail.refresh(null);
				assertEquals("trail, mode " + m, expected, trail.getState());
				// A path of 5 curled up, right and down, heading left into its own cell (5,9).
				PathGame body = path(5, 9, PathGame.UP);
				body.grow(2);
				step(body, PathGame.UP);
				step(body, PathGame.RIGHT);
				step(body, PathGame.DOWN);
				body.turn(PathGame.LEFT);
				body.tryTurnTo(false);
				body.refresh(null);
				assertEquals("body, mode " + m, expected, body.getState());
			}
		} finally {
			screen.setMode(mode);
		}
	}

	@Test
	public void aBoxedHeadIsPushedBackAndTrimmedDownToDeath() throws Exception {
		GameScreen screen = Emulator.game();
		int mode = GameScreen.getGameMode();
		screen.setMode(1);
		try {
			// Head (0,0) going up: the edge ahead and on the left, and (1,0) on the right.
			PathGame open = path(0, 1, PathGame.UP);
			open.grow(1);
			open.advanceHead();
			open.update(null, null, 700);
			assertFalse(open.isPushing());
			assertEquals(4, open.getLength());
			PathGame boxed = path(0, 1, PathGame.UP);
			boxed.grow(1);
			boxed.advanceHead();
			boxed.setGridValue(1, 0, 2);
			boxed.update(null, null, 700);
			assertTrue(boxed.isPushing());
			assertEquals(3, boxed.getLength());
			assertEquals(3, boxed.getSegments());
			assertFalse(boxed.isExploding());
			// The push ends after 50 ms with the head still boxed in, and at 3 cells the next trim
			// starts the death, which takes one segment per DYING_TIME.
			boxed.update(null, null, 50);
			assertTrue(boxed.isExploding());
			boxed.update(null, null, PathGame.DYING_TIME - 1);
			assertEquals(3, boxed.getSegments());
			boxed.update(null, null, 1);
			assertEquals(2, boxed.getSegments());
			boxed.update(null, null, PathGame.DYING_TIME);
			assertEquals(1, boxed.getSegments());
			assertFalse(boxed.isFinished());
			boxed.update(null, null, PathGame.DYING_TIME);
			assertTrue(boxed.isFinished());
			assertFalse(boxed.isExploding());
		} finally {
			screen.setMode(mode);
		}
	}

	@Test
	public void growthKeepsTheTailUntilThePathHasItsLength() {
		PathGame game = path(5, 9, PathGame.UP);
		assertFalse(game.grow(2));
		game.advanceHead();
		game.advanceHead();
		assertEquals(5, game.getSegments());
		assertEquals(11, game.getTail().row);
		game.advanceHead();
		assertEquals(5, game.getSegments());
		assertEquals(10, game.getTail().row);
		// 12 * 14 + 3 slots: the length stops at slots - 1 = 170.
		assertFalse(game.grow(165));
		assertTrue(game.grow(1));
		assertEquals(170, game.getLength());
		// A step passes only beyond maxTimer (630 at level 0); it raises the flag once.
		PathGame timed = path(5, 9, PathGame.UP);
		assertFalse(timed.tryAdvanceTime(null, true, 630));
		assertFalse(timed.consumePending());
		assertTrue(timed.tryAdvanceTime(null, true, 631));
		assertEquals(5 + 8 * 12, timed.getCellIndices()[0]);
		assertEquals(4, timed.getLength());
		assertTrue(timed.consumePending());
		assertFalse(timed.consumePending());
	}

	@Test
	public void theShieldLastsTenSecondsOfGameTime() {
		PathGame game = path(5, 9, PathGame.UP);
		assertFalse(game.isHintActive());
		game.setPowered(true);
		assertTrue(game.isHintActive());
		game.setState(PathGame.STATE_PAUSE);
		game.update(null, null, 9999);
		assertTrue(game.isHintActive());
		game.update(null, null, 1);
		assertFalse(game.isHintActive());
	}
}
