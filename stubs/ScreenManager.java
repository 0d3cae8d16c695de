/*
 * Stand-in for the maker's framework (not the game's code): the screen manager. A full-screen
 * Canvas that loads each screen's kinds through the ActionListener (a few steps a frame, with a
 * progress bar), enters it, ticks it every frame interval and acts on the codes handleKey
 * returns, builds the menus of the game's screen table, and passes keys and soft-key commands on.
 *
 * Screen table rows: id, 1 for a menu, the screen -2 leads to, the screen -3 leads to, the
 * commands on the left and right soft key, then the load kinds the screen needs. Menu item rows:
 * screen, item id (-1: every row of a table the game lays out), text id, the screen it leads to
 * (-1 stays), then the commands it runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ScreenManager extends Canvas implements DisplayHost, Runnable {
	private static final int GAME_MENU = 8, LEVEL_SELECT = 35, MAIN_MENU = 0;

	private static final int SELECT = 0, BACK = 5, SAVE = 9, NEXT_LEVEL = 48;

	private static final int LOAD_BUDGET = 40;

	private static ScreenManager instance;

	private MIDlet midlet;

	private ActionListener listener;

	private int[][] screens;

	private int[][] items;

	private int[] row;

	private int screen = -1;

	private UiScreen menu;

	private boolean[] loaded = new boolean[16];

	private int[] loadQueue = new int[64];

	private int[] loadIds = new int[64];

	private int queued, loadedSteps, totalSteps, target;

	private boolean loading;

	/** Counts the screens entered; a held key maps to the count its press was taken at. */
	private int entries;

	private java.util.Hashtable pressedOn = new java.util.Hashtable();

	private volatile Thread loop;

	public ScreenManager(MIDlet midlet, int[][] screens, int[][] items) {
		instance = this;
		this.midlet = midlet;
		this.screens = screens;
		this.items = items;
		setFullScreenMode(true);
		DeviceApi.init(midlet, this);
	}

	public static ScreenManager getInstance() {
		return instance;
	}

	public int getScreen() {
		return loading ? -1 : screen;
	}

	public UiScreen getMenu() {
		return menu;
	}

	public void setLanguage(int index) {
		DeviceApi.setLanguage(index);
	}

	/** Starts the frame loop on the first screen. */
	public void start(ActionListener game, int first) {
		listener = game;
		go(first);
		resume();
	}

	public synchronized void resume() {
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public synchronized void stop() {
		loop = null;
	}

	public void pause() {
		stop();
		listener.setPaused(screen, true);
	}

	public void unpause() {
		listener.setPaused(screen, false);
		resume();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (loop == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			frame((int) (now - last));
			last = now;
			long wait = listener.getFrameInterval(screen) - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(Math.max(wait, 1));
			} catch (InterruptedException e) {
			}
		}
	}

	private int[] rowOf(int id) {
		for (int i = 0; i < screens.length; i++) {
			if (screens[i][0] == id) {
				return screens[i];
			}
		}
		throw new IllegalArgumentException("no screen " + id);
	}

	private boolean needs(int[] screenRow, int kind) {
		for (int i = 6; i < screenRow.length; i++) {
			if (screenRow[i] == kind) {
				return true;
			}
		}
		return false;
	}

	/** Leaves the current screen for this one: unloads what it no longer needs, queues the rest. */
	private void go(int id) {
		int[] next = rowOf(id);
		for (int kind = 0; kind < loaded.length; kind++) {
			if (loaded[kind] && !needs(next, kind)) {
				listener.disposeMenus(kind, 0);
				loaded[kind] = false;
			}
		}
		queued = loadedSteps = totalSteps = 0;
		for (int i = 6; i < next.length; i++) {
			if (!loaded[next[i]]) {
				int steps = listener.getLoadSteps(next[i]);
				for (int step = 0; step < steps; step++) {
					loadIds[queued] = step;
					loadQueue[queued++] = next[i];
				}
				totalSteps += steps;
				loaded[next[i]] = true;
			}
		}
		target = id;
		loading = true;
		repaint();
	}

	private void enter() {
		loading = false;
		row = rowOf(target);
		menu = row[1] == 1 ? buildMenu(target) : null;
		DeviceApi.clearSoftKeys();
		for (int position = 0; position < 2; position++) {
			if (row[4 + position] != -1) {
				DeviceApi.setSoftKey(row[4 + position], position);
			}
		}
		int previous = screen;
		screen = target;
		entries++;
		listener.enterScreen(previous, screen, menu);
	}

	private UiScreen buildMenu(int id) {
		UiScreen built = new UiScreen();
		int count = 0;
		int first = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == id) {
				count = Math.max(count, items[i][1] + 1);
				first = first == -1 ? Math.max(items[i][1], 0) : first;
			}
		}
		listener.layoutTable(id, built, 1, count, 1);
		int index = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == id && items[i][1] >= 0) {
				String label = listener.getMenuLabel(id, items[i][2], index++);
				listener.addMenuItem(id, built, items[i][1], 0, label, null, null, 1);
			}
		}
		listener.setFocusItem(id, built, first);
		if (!built.hasItem(first)) {
			built.keyEvent(KEY_NUM8, 0);
		}
		listener.layoutScreen(id, built);
		return built;
	}

	/** Runs the chosen menu item: its commands, then the screen it leads to. */
	private void choose() {
		int chosen = menu.getSelectedIndex();
		for (int i = 0; i < items.length; i++) {
			int[] item = items[i];
			if (item[0] == screen && (item[1] == chosen || item[1] == -1)) {
				if (item[3] != -1 && !listener.isMenuAvailable(item[3])) {
					return;
				}
				for (int c = 4; c < item.length; c++) {
					listener.handleCommand(screen, item[c]);
				}
				if (item[3] != -1) {
					go(item[3]);
				}
				return;
			}
		}
	}

	/** One frame: a share of the loading, or a tick of the screen and the code it returns. */
	public synchronized void frame(int elapsed) {
		if (SessionState.getInstance().quitRequested) {
			stop();
			midlet.notifyDestroyed();
			return;
		}
		if (loading) {
			long start = System.currentTimeMillis();
			while (loadedSteps < queued && System.currentTimeMillis() - start < LOAD_BUDGET) {
				listener.loadStep(loadQueue[loadedSteps], loadIds[loadedSteps]);
				loadedSteps++;
			}
			if (loadedSteps == queued) {
				enter();
			}
			repaint();
			return;
		}
		int code = listener.handleKey(screen, elapsed);
		if (code == -2 && row[2] != -1) {
			go(row[2]);
		} else if (code == -3 && row[3] != -1) {
			go(row[3]);
		} else if (code == 5) {
			go(GAME_MENU);
		} else if (code == 7 || code == 8 || code == 9) {
			listener.handleCommand(screen, SAVE);
			if (code == 7) {
				listener.isActionEnabled(NEXT_LEVEL);
			}
			go(code == 9 ? MAIN_MENU : LEVEL_SELECT);
		}
		repaint();
	}

	/**
	 * A key press (action 0) or release (1); the soft keys run their commands. A release goes only
	 * to the screen that took its press; a press dropped while a screen loads is never recorded, and
	 * any entry is stale once a screen is entered, so its release is dropped too.
	 */
	public synchronized void key(int keyCode, int action) {
		if (loading) {
			return;
		}
		Integer code = new Integer(keyCode);
		if (action == 0) {
			pressedOn.put(code, new Integer(entries));
		} else if (!new Integer(entries).equals(pressedOn.remove(code))) {
			return;
		}
		if (keyCode == -6 || keyCode == -7) {
			int command = DeviceApi.getSoftKey(keyCode == -6 ? 0 : 1);
			if (action == 0 && command != -1) {
				command(command);
			}
			return;
		}
		listener.handleKeyEvent(screen, keyCode, action);
		if (menu != null && action == 0) {
			if (DeviceApi.mapKey(keyCode) == KEY_NUM5) {
				choose();
			} else {
				menu.keyEvent(keyCode, action);
			}
		}
		repaint();
	}

	/** A soft-key command: select and back on menus, else handed to the screen. */
	public synchronized void command(int command) {
		if (menu != null && command == SELECT) {
			choose();
		} else if (menu != null && command == BACK) {
			go(row[3]);
		} else {
			listener.handleKeyEvent(screen, command, 3);
		}
		repaint();
	}

	protected void keyPressed(int keyCode) {
		key(keyCode, 0);
	}

	protected void keyReleased(int keyCode) {
		key(keyCode, 1);
	}

	protected synchronized void paint(Graphics g) {
		DeviceApi.getScreenGraphics().setGraphics(g);
		g.setClip(0, 0, getWidth(), getHeight());
		if (loading) {
			listener.drawProgressBar(g, totalSteps == 0 ? 100 : loadedSteps * 100 / totalSteps);
			return;
		}
		if (menu != null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			listener.paintDialog(screen, g, menu);
		} else {
			listener.paintScreen(screen, g);
		}
		g.setFont(Font.getDefaultFont());
		g.setColor(0x808080);
		int bar = getHeight() - DeviceApi.getSoftKeyHeight();
		for (int position = 0; position < 2; position++) {
			int command = DeviceApi.getSoftKey(position);
			if (command != -1) {
				String label = DeviceApi.getText(80 + command);
				int x = position == 0 ? 2 : getWidth() - 2;
				g.drawString(label, x, bar + 2, Graphics.TOP | (position == 0 ? Graphics.LEFT : Graphics.RIGHT));
			}
		}
	}
}
