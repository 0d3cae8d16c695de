/*
 * Stand-in for the maker's framework (not the game's code): the hooks the screen manager calls
 * on the game, each keyed by a screen id, a load kind or a menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ActionListener {
	int getLoadSteps(int kind);

	void loadStep(int kind, int id);

	void disposeMenus(int kind, int id);

	void drawProgressBar(Graphics graphics, int percent);

	void enterScreen(int previousScreen, int screen, UiScreen menu);

	int handleKey(int screen, int elapsed);

	void paintScreen(int screen, Graphics graphics);

	void paintDialog(int screen, Graphics graphics, UiScreen menu);

	void handleKeyEvent(int screen, int key, int action);

	void handleCommand(int screen, int command);

	boolean isActionEnabled(int action);

	boolean isMenuAvailable(int screen);

	void layoutTable(int screen, UiScreen menu, int type, int count, int align);

	String getMenuLabel(int screen, int textId, int index);

	void addMenuItem(int screen, UiScreen menu, int itemId, int kind, String text, MenuButton button,
			Image[] images, int align);

	void setFocusItem(int screen, UiScreen menu, int itemId);

	void layoutScreen(int screen, UiScreen menu);

	int getFrameInterval(int screen);

	void setPaused(int screen, boolean paused);
}
