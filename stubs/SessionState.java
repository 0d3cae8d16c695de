/*
 * Stand-in for the maker's framework (not the game's code): the run state of the session that
 * the screen manager reads each frame: quit and repaint requests.
 */
public class SessionState {
	private static SessionState instance = new SessionState();

	public boolean quitRequested;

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

	/** The game runs again after a pause: its screen is drawn anew. */
	public void resume() {
		requestRepaint();
	}
}
