/*
 * Stand-in for the maker's framework (not the game's code): the run state of the session that
 * the screen manager reads each frame: quit, pause and repaint requests.
 */
public class SessionState {
	private static SessionState instance = new SessionState();

	public boolean quitRequested;

	public boolean paused;

	public boolean repaintRequested;

	public static SessionState getInstance() {
		return instance;
	}

	/** Serves a pending repaint request. */
	public static void update() {
		if (instance.repaintRequested) {
			instance.repaintRequested = false;
			ScreenManager.getInstance().repaint();
		}
	}

	public void requestRepaint() {
		repaintRequested = true;
	}

	public void resume() {
		paused = false;
		requestRepaint();
	}
}
