/*
 * Runs the screen flow of a menu-driven game with a level select: the host calls a per-frame
 * update (handleKey), paint (paintScreen), key input (handleKeyEvent), menu commands and staged
 * load/dispose callbacks, each keyed by integer screen or kind ids. Each call is routed to the
 * game screen, the key mapper, the soft-key handler or this class's own drawing of the splash,
 * intro, level-select and stats screens. Key handling mostly sets flags such as skipRequested,
 * backRequested, levelStartRequested and quitRequested, which the next update reads, clears and
 * turns into -2 or -3 to leave the screen. Progress is kept in the "gamedata" record and language
 * and music choices in the "settings" record. Menu images and the stats table are built by
 * loadStep and released by disposeMenus for the same kind.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CalendarGameView implements ActionListener {
	private DisplayHost displayHost;

	private GameScreen gameScreen;

	private MenuButton splashSprite;

	private String[] introLines;

	/**
	 * Countdown for intro screen 19, reduced by each frame's elapsed value in handleKey.
	 */
	private int timeRemaining = 5000;

	private boolean skipRequested;

	private UiScreen currentScreen;

	private int screenId;

	private boolean musicRefreshPending;

	private boolean soundRestartPending;

	/**
	 * Music id last chosen by updateMusic; -1 means stopped, so the next non-stop choice always
	 * calls playMusic.
	 */
	private int currentMusic = -1;

	private boolean exitRequested;

	private boolean musicOff;

	/**
	 * Screen id that enterScreen last came from; updateMusic checks it against 22 after an exit
	 * request.
	 */
	private int enteredFrom;

	/**
	 * -1 until a language is chosen or loaded; isActionEnabled(37) is true only while it stays -1.
	 * saveSettings stores it as a byte.
	 */
	private int languageIndex = -1;

	/**
	 * Set when device property 5 exists; main menu items 1 and 7 are only shown when it is set.
	 */
	private boolean hasSaveSlot;

	// Key sequence that, typed on the main menu, enables the unlock-all key
	private static final int[] secretCode = { 55, 56, 54, 51, 50, 50, 52,
			51, 50, 56 };

	private boolean secretCodeEntered;

	/**
	 * Ring buffer of the last mapped keys pressed on screen 0, the same length as secretCode and
	 * allocated on first use.
	 */
	private int[] keyHistory;

	/**
	 * Counts every key written to keyHistory; the slot used is this count modulo the code length.
	 */
	private int keyHistoryIndex;

	private UiScreen dialog;

	/**
	 * Set to 2000 by buildDialog and reduced each frame in handleKey; the dialog closes once it
	 * reaches zero or below.
	 */
	private int dialogTimeout;

	private boolean wasPaused;

	private boolean isTouchDevice = false;

	private String statsTitle;

	private String[] labels;

	private UiScreen statsScreen;

	/**
	 * Row layout for the four stats rows, handed to statsScreen.setRowLayout during loadStep.
	 */
	private int[] statsRows;

	private boolean backRequested;

	private KeyMapper inputMapper;

	private boolean screenActive;

	private boolean soundAvailable;

	private boolean audioPaused;

	private boolean skipNextFrame;

	private TextStyle titleFont;

	private int titleFontHeight;

	private TextStyle smallFont;

	private TextStyle mediumFont;

	private int smallFontHeight;

	private int mediumFontHeight;

	private TextStyle highlightFont;

	private TextStyle defaultFont;

	private boolean highlightFontLoaded;

	/**
	 * Selection to restore the next time screen 0 or 34 is entered; -1 means nothing to restore.
	 */
	private int pendingSelection = -1;

	/**
	 * Static, so getDifficulty can be read without an instance. Commands 18 to 21 set it to 0 to
	 * 3, and resets put it back to 1.
	 */
	private static int difficulty = 1;

	/**
	 * True while no game has been started; main menu item 2 is hidden while it is set, and action
	 * 50 clears it after starting level 1.
	 */
	private boolean freshProgress;

	/**
	 * Set once level 16 is completed the first time through advanceLevel; it also hides main menu
	 * item 2.
	 */
	private boolean finalLevelFinished;

	private boolean menuLocked;

	/**
	 * Set by advanceLevel except on the first finish of level 16; action 53 reports it unless
	 * menuLocked is set.
	 */
	private boolean levelAdvancePending;

	/**
	 * Highest level the level select lets the player start, kept between 1 and 16 by advanceLevel
	 * and the unlock key.
	 */
	private int maxUnlockedLevel = 1;

	private MenuButton loadingMenu;

	private boolean slidingLeft;

	private boolean slidingRight;

	/**
	 * Level shown on the level select, 1 to 16. Four levels make a world, so level 6 is world 2,
	 * pack 2.
	 */
	private int currentLevel = 1;

	private int slideTimer = 0;

	private boolean levelStartRequested = false;

	private boolean quitRequested = false;

	/**
	 * While set, screen 35 paints the game popup over the level select and forwards every key to
	 * gameScreen.
	 */
	private boolean overlayShown = false;

	private boolean overlayPending = false;

	private MenuButton mainMenu;

	private MenuButton optionsMenu;

	private MenuButton helpMenu;

	private MenuButton worldMenu;

	private MenuButton levelMenu;

	private MenuButton scoreMenu;

	private MenuButton backButton;

	private MenuButton nextButton;

	private MenuButton prevButton;

	private MenuButton forwardArrow;

	private MenuButton softKeyLeft;

	private MenuButton softKeyRight;

	private MenuButton hintMenu;

	public static int getDifficulty() {
		return difficulty;
	}

	/**
	 * Order matters: gameScreen must exist before loadGameData, and loadSettings needs gameScreen
	 * to reload texts and fills labels and statsTitle.
	 */
	public CalendarGameView(DisplayHost host, TextStyle smallStyle,
			TextStyle mediumStyle, TextStyle defaultStyle) {
		Bootstrap.init();
		displayHost = host;
		gameScreen = new GameScreen(this, smallStyle, mediumStyle,
				defaultStyle);
		loadingMenu = new MenuButton(ImageLoader.load(-1, true));
		defaultFont = defaultStyle;
		smallFont = smallStyle;
		mediumFont = mediumStyle;
		smallFontHeight = smallFont.getHeight();
		mediumFontHeight = mediumStyle.getHeight();
		wasPaused = false;
		// hasSaveSlot depends only on whether property 5 is present, not on its value.
		hasSaveSlot = DeviceApi.getProperty(5) != null;
		inputMapper = DeviceApi.getKeyMapper();
		// Key mapper mode 4 is treated as a touch device. The flag also changes the first label in
		// getMenuLabel.
		isTouchDevice = inputMapper.getMode() == 4;
		soundAvailable = inputMapper.isEnabled(2);
		// If building the TextStyle throws, titleFont stays null and titleFontHeight stays 0.
		try {
			titleFont = new TextStyle(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
					0, -1);
			titleFontHeight = titleFont.getHeight();
		} catch (IOException e) {
		}
		// Game data is read before settings. loadGameData can fall back to resetProgress, which
		// already needs gameScreen, so that has to be built first.
		loadGameData();
		// -1 makes the next updateMusic start its music even if the music would be unchanged.
		currentMusic = -1;
		loadSettings();
		// All four stats rows get the same layout value, 3.
		statsRows = new int[4];
		statsRows[0] = 3;
		statsRows[1] = 3;
		statsRows[2] = 3;
		statsRows[3] = 3;
	}

	private void closeDialog() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	/**
	 * Builds the one-item notice shown after the secret code is entered. The box is three quarters
	 * of the screen, less the soft-key height for the height, and is centred.
	 */
	private void buildDialog() {
		int width = DeviceApi.getWidth() - (DeviceApi.getWidth() >> 2);
		int height = DeviceApi.getHeight() - (DeviceApi.getHeight() >> 2)
				- DeviceApi.getSoftKeyHeight();
		// The shift binds looser than the minus, so this is (screen width - box width) / 2. With a
		// width of 240 the box is 180 wide and x is 30.
		int x = DeviceApi.getWidth() - width >> 1;
		int y = DeviceApi.getHeight() - height >> 1;
		// Closed by handleKey once 2000 of elapsed time has passed, or by closeDialog.
		dialogTimeout = 2000;
		dialog = new UiScreen();
		dialog.init(1, 1, 3);
		dialog.setItem(0, 1, DeviceApi.getText(24), (Image[]) null,
				-1);
		dialog.setPosition(1, 0);
		dialog.setSelection(4);
		dialog.setBounds(x, y, width, height);
	}

	/**
	 * The next handleKey call runs updateMusic again. Resetting currentMusic makes playMusic fire
	 * even if the screen's music has not changed.
	 */
	public void requestRefresh() {
		musicRefreshPending = true;
		currentMusic = -1;
	}

	/**
	 * Per-frame update for the given screen. 0 means the frame was skipped and -1 means
	 * stay. -2 and -3 leave the screen, and 5, 7, 8 and 9 are passed up from the game screen.
	 */
	public int handleKey(int screen, int elapsed) {
		// SessionState is updated on every frame except while screenActive is set, which
		// enterScreen does for screen 26 and clears for screens 0, 2, 8 and 34.
		if (!screenActive) {
			SessionState.update();
		}
		// Set by skipNextUpdate; the whole frame, including the dialog countdown, is skipped once.
		if (skipNextFrame) {
			skipNextFrame = false;
			return 0;
		}
		if (musicRefreshPending) {
			musicRefreshPending = false;
			// On the game screen, a pending refresh returns 5 unless the game state is 2 or 3. The
			// flag is already cleared, so music is not updated in that case.
			if (screen == 26) {
				if (GameScreen.getState() != 2) {
					if (GameScreen.getState() != 3) {
						return 5;
					}
				}
				updateMusic(screen);
			} else {
				updateMusic(screen);
			}
		}
		switch (screen) {
		case 18:
		case 33:
		case 34:
			// The splash runs until it finishes or a select press sets skipRequested, and either
			// way the screen is left.
			if (!skipRequested && !splashSprite.isDone()) {
				splashSprite.advance(elapsed);
				break;
			}
			skipRequested = false;
			return -2;
		// Intro text screen: a select press or the countdown ends it. With 5000 left and the 75
		// frame interval, it first goes below zero on frame 67 (5000 - 67*75 = -25).
		case 19:
			if (skipRequested) {
				return -2;
			}
			timeRemaining -= elapsed;
			if (timeRemaining < 0) {
				return -2;
			}
			break;
		case 20:
		case 36:
			// The background keeps animating under the stats screen. soundRestartPending restarts
			// the sound once, then clears itself.
			GameScreen.tickBackground(elapsed);
			if (soundRestartPending) {
				soundRestartPending = false;
				DeviceApi.stopSounds();
				DeviceApi.playSound(5, 0);
			}
			if (backRequested) {
				backRequested = false;
				return -3;
			} else {
				if (statsScreen != null) {
					statsScreen.update(elapsed);
				}
				break;
			}
		// Soft-key screens: any nonzero result from SoftKeyHandler leaves the screen with -3.
		case 21:
		case 22:
			int softKeyResult = SoftKeyHandler.update(elapsed);
			if (softKeyResult != 0) {
				// A result of 1 marks an exit, which later stops updateMusic from switching
				// music for screen 22.
				exitRequested = softKeyResult == 1;
				return -3;
			}
			break;
		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
			// Any nonzero mapper result ends these screens, and result 4 switches the device to
			// touch mode. Screen 25 returns -3 and the others return -2.
			int mapped = inputMapper.update(elapsed);
			if (mapped != 0) {
				isTouchDevice = mapped == 4;
				if (screen == 25) {
					return -3;
				}
				return -2;
			}
			break;
		case 26:
			int updateResult = gameScreen.update(elapsed);
			// playActionFeedback plays feedback as a side effect. Clearing the action state stops it
			// from firing again on the next frame.
			if (playActionFeedback(gameScreen.getActionState())) {
				gameScreen.setActionState(0);
			}
			// The static finished flag is checked before the update result, so a finished game
			// returns 8 even when update returned 1.
			if (GameScreen.finished) {
				GameScreen.finished = false;
				return 8;
			}
			// An update result of 1 is passed up as 5, and results 7, 8 and 9 are passed up
			// unchanged. Any other result keeps the screen.
			if (updateResult == 1) {
				return 5;
			} else if (updateResult == 7 || updateResult == 8
					|| updateResult == 9) {
				return updateResult;
			}
			break;
		case 35:
			// A level chosen on the level select starts classic mode at that level.
			if (levelStartRequested) {
				levelStartRequested = false;
				gameScreen.setLevel(currentLevel);
				gameScreen.setMode(1);
				gameScreen.start();
				return -2;
			}
			if (quitRequested) {
				quitRequested = false;
				return -3;
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 29:
		case 30:
		case 31:
		case 32:
		default:
			break;
		}
		// The dialog countdown runs only on frames that reach the end of the switch; frames that
		// return early do not reduce it.
		if (dialogTimeout > 0) {
			dialogTimeout -= elapsed;
			if (dialogTimeout <= 0) {
				closeDialog();
			}
		}
		return -1;
	}

	/**
	 * Only the stats screen 36 draws anything here: the title centred at the top with anchor 17,
	 * then the stats table when it exists.
	 */
	private void paintHeader(Graphics graphics) {
		switch (screenId) {
		case 36:
			smallFont.drawString(graphics, statsTitle, DeviceApi.getWidth() >> 1,
					smallFontHeight >> 2, 17);
			if (statsScreen != null) {
				statsScreen.paint(graphics);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Action states 1 to 8 all play the same feedback and return true, so handleKey clears the
	 * state. Any other state returns false and the state is left as it is.
	 */
	private boolean playActionFeedback(int actionState) {
		switch (actionState) {
		case 1:
			DeviceApi.playFeedback(-1, 1);
			return true;

		case 2:
			DeviceApi.playFeedback(-1, 1);
			return true;

		case 3:
			DeviceApi.playFeedback(-1, 1);
			return true;

		case 4:
			DeviceApi.playFeedback(-1, 1);
			return true;

		case 5:
			DeviceApi.playFeedback(-1, 1);
			return true;

		case 6:
			DeviceApi.playFeedback(-1, 1);
			return true;

		case 7:
			DeviceApi.playFeedback(-1, 1);
			return true;

		case 8:
			DeviceApi.playFeedback(-1, 1);
			return true;
		}
		return false;
	}

	/**
	 * Clears the screen and draws the wrapped intro lines centred as a block.
	 */
	private void paintIntroLines(Graphics graphics) {
		ScreenGraphics screen = DeviceApi.getScreenGraphics();
		screen.setColor(16777215);
		screen.fillRect(0, 0, DeviceApi.getWidth(), DeviceApi.getHeight());
		int lineHeight = smallFont.getHeight();
		for (int index = 0; index < introLines.length; index++) {
			// The block top is (height - lines*lineHeight) / 2 and each line is lineHeight+1
			// lower. With height 320, 4 lines and lineHeight 12, the lines sit at 136, 149, 162
			// and 175.
			smallFont.drawString(
					graphics,
					introLines[index],
					DeviceApi.getWidth() >> 1,
					(DeviceApi.getHeight() - introLines.length * lineHeight >> 1)
							+ index * (lineHeight + 1), 17);
		}
	}

	/**
	 * Draws the level select for currentLevel: the title, the world and pack numbers, and the two
	 * arrow buttons, using the images loaded by loadStep kind 7.
	 */
	private void paintLevelSelect(Graphics graphics) {
		ScreenGraphics screen = DeviceApi.getScreenGraphics();
		int width = DeviceApi.getWidth();
		int height = DeviceApi.getHeight() - 0;
		screen.setColor(16777215);
		screen.fillRect(0, 0, width, height);
		graphics.setColor(101, 193, 199);
		screen.fillRect(0, 0, width, height);
		String title = "Calender";
		// Levels 1 to 4 are world 1 and levels 5 to 8 are world 2; the pack is the position within
		// the world, so level 7 shows world 2, pack 3.
		String worldText = (new StringBuffer()).append("World: ")
				.append((currentLevel - 1) / 4 + 1).toString();
		String packText = (new StringBuffer()).append("Level pack: ")
				.append((currentLevel - 1) % 4 + 1).toString();
		// A level above maxUnlockedLevel is still shown, but with the locked suffix;
		// handleKeyEvent refuses to start it.
		if (currentLevel > maxUnlockedLevel) {
			packText = (new StringBuffer()).append(packText)
					.append(" (locked)").toString();
		}
		titleFont.drawString(graphics, title, DeviceApi.getWidth() >> 1,
				25 + (titleFont.getHeight() >> 1), 33);
		titleFont.drawString(graphics, worldText, DeviceApi.getWidth() >> 1,
				(DeviceApi.getHeight() >> 1) - (titleFont.getHeight() >> 1), 33);
		titleFont.drawString(graphics, packText, DeviceApi.getWidth() >> 1,
				(DeviceApi.getHeight() >> 1) + (titleFont.getHeight() >> 1), 33);
		// The left slot shows the previous arrow except at level 1, where it shows the back
		// button. Both slots sit 35 either side of centre and 130 below the middle.
		if (currentLevel > 1) {
			prevButton.drawAt((width >> 1) - 35, (height >> 1) + 130);
		} else {
			backButton.drawAt((width >> 1) - 35, (height >> 1) + 130);
		}
		// The right slot shows the forward arrow only while levels above the current one are
		// unlocked.
		if (currentLevel < maxUnlockedLevel) {
			forwardArrow.drawAt((width >> 1) + 35, (height >> 1) + 130);
		} else {
			nextButton.drawAt((width >> 1) + 35, (height >> 1) + 130);
		}
	}

	/**
	 * Paints the given screen kind. Kinds without a case draw nothing here, and some of them are
	 * painted through paintDialog instead.
	 */
	public void paintScreen(int screenKind, Graphics graphics) {
		ScreenGraphics screen = DeviceApi.getScreenGraphics();
		// The shared ScreenGraphics must be pointed at this frame's Graphics before any fill
		// below.
		screen.setGraphics(graphics);
		switch (screenKind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		default:
			break;

		case 29:
		case 30:
		case 31:
		case 32:
			screen.setColor(0);
			screen.fillRect(0, 0, DeviceApi.getWidth(), DeviceApi.getHeight());
			break;

		case 26:
			gameScreen.paint(graphics);
			break;

		case 20:
		case 36:
			GameScreen.paintBackground(graphics);
			paintHeader(graphics);
			break;

		case 18:
			screen.setColor(16777215);
			screen.fillRect(0, 0, DeviceApi.getWidth(), DeviceApi.getHeight());
			splashSprite.drawAt(DeviceApi.getWidth() >> 1, DeviceApi.getHeight() >> 1);
			break;

		case 19:
			paintIntroLines(graphics);
			break;

		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
		case 33:
		case 34:
			clearBackground(graphics, screenKind);
			inputMapper.paint(graphics);
			break;

		case 21:
		case 22:
			clearBackground(graphics, screenKind);
			SoftKeyHandler.paint(graphics);
			break;

		case 35:
			paintLevelSelect(graphics);
			if (overlayShown) {
				gameScreen.paintPopup(graphics);
			}
			break;
		}
	}

	/**
	 * Sets per-screen state for the new screen, saves settings when leaving screen 2, then updates
	 * music and records the new current screen.
	 */
	public void enterScreen(int previousScreen, int newScreenId, UiScreen nextScreen) {
		switch (newScreenId) {
		case 0:
		case 34:
			screenActive = false;
			// Arriving from screen 22 always selects item 7 and drops any pendingSelection for this
			// visit.
			if (previousScreen == 22) {
				nextScreen.setSelectedIndex(7);
				break;
			}
			if (pendingSelection != -1) {
				nextScreen.setSelectedIndex(pendingSelection);
				pendingSelection = -1;
			}
			break;

		case 2:
		case 8:
			screenActive = false;
			break;

		case 13:
			nextScreen.setSelectedIndex(1);
			break;

		case 26:
			screenActive = true;
			break;

		case 32:
			SessionState.getInstance().quitRequested = true;
			break;
		}
		// Leaving screen 2 stores the settings, whichever screen comes next.
		if (previousScreen == 2) {
			saveSettings();
		}
		// Recorded before updateMusic, which reads it to keep the music when coming from screen 22
		// after an exit.
		enteredFrom = previousScreen;
		// After an exit request, arriving from screen 22 must not restart the music.
		if (!exitRequested || previousScreen != 22) {
			updateMusic(newScreenId);
		}
		// handleCommand and handleKeyEvent read selections and values from this screen, so it must
		// be set before they are called.
		currentScreen = nextScreen;
		screenId = newScreenId;
	}

	/**
	 * Runs only for step 0 and only once until clearHighlightFont. If the bold style fails,
	 * defaultFont is used and the font still counts as loaded.
	 */
	private void loadHighlightFont(int step) {
		if (step == 0 && !highlightFontLoaded) {
			highlightFont = defaultFont;
			try {
				Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
				highlightFont = new TextStyle(null, null, font, 16711680, 0);
			} catch (IOException e) {
			}
			// After this, getLoadSteps(0) returns 0, so the host does not run the step again.
			highlightFontLoaded = true;
		}
	}

	private void clearHighlightFont() {
		highlightFont = null;
		highlightFontLoaded = false;
	}

	/**
	 * Turns a raw key event into flags or forwards it, depending on the screen. Action 0 is a
	 * press and action 3 is a soft-key or game-action event.
	 */
	public void handleKeyEvent(int screen, int keyCode, int action) {
		int mappedKey = DeviceApi.getKeyChar(keyCode);
		// selectPressed is 1 for a press whose mapped key is 53, or for an action 3 event whose
		// game action is 0.
		int selectPressed = action == 0 && mappedKey == 53 || action == 3
				&& DeviceApi.getGameAction(keyCode) == 0 ? 1 : 0;
		switch (screen) {
		case 0:
			// Keys are recorded only on press and only when device property 16 is present.
			if (action == 0 && DeviceApi.getProperty(16) != null) {
				if (keyHistory == null) {
					keyHistory = new int[secretCode.length];
				}
				keyHistory[keyHistoryIndex % secretCode.length] = mappedKey;
				int mismatched = 0;
				// Compares from the oldest slot, keyHistoryIndex + 1, onward. With length 10 and
				// index 9, slot 0 is checked against secretCode[0]. mismatched stays 0 only when
				// every slot is equal.
				for (int index = 0; index < secretCode.length && mismatched == 0; index++) {
					if (keyHistory[(keyHistoryIndex + index + 1)
							% secretCode.length] != secretCode[index]) {
						mismatched = 1;
					}
				}

				if (mismatched == 0) {
					secretCodeEntered = true;
					gameScreen.onPause();
					buildDialog();
				}
				// Advanced after the check, so the next key overwrites the oldest slot.
				keyHistoryIndex++;
			}
			break;

		case 5:
			if (action == 3 && keyCode == 6) {
				SessionState.getInstance().quitRequested = true;
			}
			break;

		case 6:
			// Keys 50 and 56 on the language list preview the language of the currently selected
			// row.
			if (action == 0 && (mappedKey == 50 || mappedKey == 56)) {
				int index = currentScreen.getSelectedIndex();
				DeviceApi.previewLanguage(0, DeviceApi.getLanguages()[index][1]);
			}
			if (action == 3 && keyCode == 6) {
				SessionState.getInstance().quitRequested = true;
			}
			break;

		case 18:
		case 19:
			if (selectPressed != 0) {
				skipRequested = true;
			}
			if (action == 3 && keyCode == 6) {
				SessionState.getInstance().quitRequested = true;
			}
			break;

		case 20:
		case 36:
			if ((action == 0 || action == 1) && statsScreen != null) {
				statsScreen.handleKey(keyCode, action);
			}
			if (action == 3 && keyCode == 5) {
				backRequested = true;
			}
			break;

		case 21:
		case 22:
			SoftKeyHandler.handleKey(keyCode, action);
			break;

		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
			inputMapper.handleKey(keyCode, action);
			break;

		case 26:
			gameScreen.handleKeyEvent(keyCode, action);
			break;

		case 29:
		case 30:
		case 31:
		case 35:
			// While the popup is shown, keys go to the game screen and the level select ignores
			// them.
			if (overlayShown) {
				gameScreen.handleKeyEvent(keyCode, action);
				break;
			}
			// On press, key 54 moves up and key 52 moves down, staying within 1 to 16. Each move
			// restarts the sound through soundRestartPending, and key 53 starts the level if it is
			// unlocked.
			if (action == 0) {
				if (mappedKey == 54) {
					if (currentLevel < 16) {
						slidingRight = true;
						slidingLeft = false;
						currentLevel++;
						slideTimer = 500;
						soundRestartPending = true;
						break;
					}
				} else if (mappedKey == 52) {
					if (currentLevel > 1) {
						slidingLeft = true;
						slidingRight = false;
						currentLevel--;
						slideTimer = 500;
						soundRestartPending = true;
						break;
					}
				} else if (mappedKey == 53) {
					if (currentLevel <= maxUnlockedLevel) {
						levelStartRequested = true;
						hintMenu.setSequence(0);
					}
				} else {
					// After the secret code, key 48 unlocks all 16 levels; saveGameData then skips
					// storing this progress.
					if (mappedKey == 48 && secretCodeEntered) {
						soundRestartPending = true;
						maxUnlockedLevel = 16;
					}
					break;
				}
				break;
			}
			// Action 3 with key 0, or a mapped key 53 on a non-press event, starts an unlocked
			// level. Action 3 with key 5 leaves the screen on the next update.
			if (action == 3 && keyCode == 0) {
				if (currentLevel <= maxUnlockedLevel) {
					hintMenu = null;
					levelStartRequested = true;
					break;
				}
			} else if (mappedKey == 53) {
				if (currentLevel <= maxUnlockedLevel) {
					hintMenu = null;
					levelStartRequested = true;
					break;
				}
			} else if (action == 3 && keyCode == 5) {
				quitRequested = true;
			}
			break;
		}
	}

	/**
	 * Mostly a query, but ids 48 and 50 change state: 48 advances the level and saves, and 50
	 * starts level 1 once when progress is fresh.
	 */
	public boolean isActionEnabled(int actionId) {
		switch (actionId) {
		case 37:
			return languageIndex == -1;

		case 38:
			return soundAvailable;

		case 40:
			return inputMapper.isEnabled(3);

		case 41:
			return inputMapper.isEnabled(5);

		case 44:
			return true;

		case 39:
			return true;

		case 48:
			advanceLevel();
			saveGameData();
			return true;

		case 49:
			if (GameScreen.getGameMode() == 2) {
				return false;
			}
			return true;

		// Starts level 1 only the first time after a reset, then saves so the flag stays cleared.
		case 50:
			if (freshProgress) {
				gameScreen.setLevel(1);
				gameScreen.start();
				freshProgress = false;
				saveGameData();
				return true;
			}
			return false;

		case 53:
			if (menuLocked) {
				return false;
			}
			return levelAdvancePending;

		case 51:

		case 52:
		case 42:
		case 43:
		case 45:
		case 46:
		case 47:
			return false;
		}
		return false;
	}

	/**
	 * Called when a level is completed. It either marks the first finish of level 16 or unlocks
	 * the next level.
	 */
	private void advanceLevel() {
		levelAdvancePending = true;
		// Uses the game screen's static level, not this.currentLevel. The first finish of level 16
		// sends the level select back to 1 and reports no level advance.
		if (!finalLevelFinished && GameScreen.currentLevel == 16) {
			finalLevelFinished = true;
			levelAdvancePending = false;
			currentLevel = 1;
		} else if (currentLevel + 1 > maxUnlockedLevel
				&& maxUnlockedLevel < 16) {
			// Unlocks only when the current level is the highest unlocked one. With max 3 and
			// current 3, max and current become 4; with current 2, nothing changes.
			maxUnlockedLevel++;
			currentLevel = maxUnlockedLevel;
			slideTimer = 500;
		}
	}

	/**
	 * Screens of type 4 or 5 get a full clear first. The secret-code notice is painted on top only
	 * for kind 0.
	 */
	public void paintDialog(int kind, Graphics graphics, UiScreen screen) {
		if (isModalScreen(screen)) {
			ScreenGraphics sg = DeviceApi.getScreenGraphics();
			sg.setColor(16777215);
			sg.fillRect(0, 0, DeviceApi.getWidth(), DeviceApi.getHeight());
		}
		screen.paint(graphics);
		if (kind == 0 && dialog != null) {
			dialog.paint(graphics);
		}
	}

	private void clearBackground(Graphics graphics, int kind) {
		ScreenGraphics screen = DeviceApi.getScreenGraphics();
		screen.setColor(16777215);
		screen.fillRect(0, 0, DeviceApi.getWidth(), DeviceApi.getHeight());
	}

	/**
	 * Applies a menu command. Several commands start the game directly, and others only set flags
	 * or difficulty, or save.
	 */
	public void handleCommand(int source, int command) {
		switch (command) {
		case 2:
			musicOff = true;
			break;

		case 3:
			currentLevel = maxUnlockedLevel;
			gameScreen.setLevel(maxUnlockedLevel);
			gameScreen.setMode(1);
			gameScreen.start();
			break;

		case 4:
			menuLocked = false;
			break;

		case 9:
			saveGameData();
			break;

		case 10:
			menuLocked = false;
			gameScreen.onResume();
			break;

		case 11:
		case 29:
			// Command 29 reads the screen's value 0 and command 11 reads value 1. A nonzero value
			// sets volume 3, and zero sets volume 0.
			int soundIndex = command == 29 ? 0 : 1;
			setSoundMode(currentScreen.getValue(soundIndex) != 0);
			DeviceApi.playMusic(-1, 1);
			saveSettings();
			break;

		case 12:
		case 13:
		case 14:
		case 30:
		case 31:
		case 32:
		case 34:
			resetProgress();
			break;

		case 15:
			menuLocked = true;
			break;

		case 16:
			gameScreen.start();
			break;

		case 18:
			difficulty = 0;
			break;

		case 19:
			difficulty = 1;
			break;

		case 20:
			difficulty = 2;
			break;

		case 21:
			difficulty = 3;
			break;

		case 22:
			gameScreen.restartGame();
			break;

		case 24:
			gameScreen.setMode(2);
			gameScreen.start();
			break;

		case 25:
			// Remembers the selected item so enterScreen restores it when screen 0 or 34 is
			// entered next.
			pendingSelection = currentScreen.getSelectedIndex();
			gameScreen.setMode(1);
			break;

		case 26:
			pendingSelection = currentScreen.getSelectedIndex();
			gameScreen.setMode(2);
			gameScreen.start();
			break;

		case 27:
		case 28:
			soundRestartPending = true;
			break;

		// Command 33 applies and saves a language only when it differs from the device default;
		// command 37 always does.
		case 33:
			languageIndex = currentScreen.getSelectedIndex();
			if (languageIndex != DeviceApi.getDefaultLanguage()) {
				displayHost.setLanguage(languageIndex);
				saveSettings();
			}
			break;

		case 35:
			setSoundMode(true);
			break;

		case 36:
			setSoundMode(false);
			break;

		case 37:
			languageIndex = currentScreen.getSelectedIndex();
			displayHost.setLanguage(languageIndex);
			saveSettings();
			break;
		}
	}

	/**
	 * Returns the label for a menu item. Index 0 of kind 1 uses text 19 on touch devices, and
	 * index 0 of kind 0 uses the mapper's label.
	 */
	public String getMenuLabel(int kind, int textId, int index) {
		if (kind == 1) {
			if (index == 0 && isTouchDevice) {
				textId = 19;
			}
		} else if (kind == 0 && index == 0) {
			return inputMapper.getLabel();
		}
		String text = DeviceApi.getText(textId);
		// A text of length zero is returned as null; a null text is returned as null too.
		if (text != null && text.length() == 0) {
			return null;
		}
		return text;
	}

	/**
	 * Type 1 gives items 5 and 6 the title font. Type 2 picks text variant 0 when the volume is 0
	 * and variant 1 otherwise. Type 3 plays a sound for items 5 and 6.
	 */
	public void configureItem(int itemIndex, UiScreen screen, int itemType) {
		if (itemType != 0) {
			if (itemType == 1) {
				switch (itemIndex) {
				case 5:
					screen.setTextStyles(null, titleFont,
							titleFont);
					break;

				case 6:
					screen.setTextStyles(null, titleFont,
							titleFont);
					break;
				}
			} else if (itemType == 2) {
				int textIndex;
				if (DeviceApi.getVolume() == 0) {
					textIndex = 0;
				} else {
					textIndex = 1;
				}

				switch (itemIndex) {
				case 2:
					screen.setTextVariant(0, textIndex);
					break;

				case 8:
					screen.setTextVariant(1, textIndex);
					break;
				}
			} else if (itemType == 3
					&& (itemIndex == 6 || itemIndex == 5)) {
				DeviceApi.playSound(6, 4);
			}
		}
	}

	/**
	 * Only kind 7 can be unavailable, and only when the device offers exactly one language.
	 */
	public boolean isMenuAvailable(int kind) {
		switch (kind) {
		case 7:
			if (DeviceApi.getLanguages().length == 1) {
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * True when either key is 1 or kind is 1.
	 */
	public boolean acceptsInput(int kind, int key) {
		if (key != 1 && kind != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Number of loadStep ids the host runs for each kind. Kind 0 needs one step until the
	 * highlight font is loaded.
	 */
	public int getLoadSteps(int kind) {
		switch (kind) {
		case 2:
			return gameScreen.getLoadStepCount();

		case 3:
			return 4;

		case 5:
			return 0;

		case 6:
			return 0;

		case 7:
			return 1;

		case 8:
			return 13;

		case 0:
			return highlightFontLoaded ? 0 : 1;

		case 4:
			return 20;
		}
		return 0;
	}

	/**
	 * Runs one step of staged loading. Each kind's ids match the count given by getLoadSteps.
	 */
	public void loadStep(int kind, int id) {
		switch (kind) {
		case 0:
			loadHighlightFont(id);
			break;

		case 2:
			try {
				gameScreen.loadStep(id);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 3:
			// Kind 3: id 0 starts the mapper when sound is available and id 3 initialises the game
			// screen. Ids 1 and 2 do nothing.
			if (id == 0 && soundAvailable) {
				inputMapper.start();
			}
			if (id == 1) {
				if (audioPaused) {
					break;
				}
			} else if (id == 2) {
				break;
			}
			if (id == 3) {
				gameScreen.init();
			}
			break;

		case 4:
			if (id == 0) {
				splashSprite = new MenuButton(196612);
			} else if (id == 1) {
				loadIntroLines();
			} else if (id == 2) {
				clearTransient();
			}
			break;

		case 5:
		case 8:
			// Ids 6 to 9 build the stats table in order: create it, fill the four score rows,
			// apply the row layout, then size it. Ids 7 to 9 need the table created by id 6.
			if (id == 6) {
				statsScreen = new UiScreen();
				statsScreen.init(1, 4, 1);
				statsScreen.setSelection(2);
			}
			if (id == 7) {
				int[] stats = gameScreen.getHighScores();
				// Language 1 gets a space before the colon; other languages do not.
				if (languageIndex == 1) {
					statsScreen.setItem(0, 1, DeviceApi.getText(20)
							+ " : " + stats[0], (Image[]) null,
									0);
					statsScreen.setItem(1, 1, DeviceApi.getText(21)
							+ " : " + stats[1], (Image[]) null,
									0);
					statsScreen.setItem(2, 1, DeviceApi.getText(22)
							+ " : " + stats[2], (Image[]) null,
									0);
					statsScreen.setItem(3, 1, DeviceApi.getText(23)
							+ " : " + stats[3], (Image[]) null,
									0);
				} else {
					statsScreen.setItem(0, 1, DeviceApi.getText(20)
							+ ": " + stats[0], (Image[]) null,
									0);
					statsScreen.setItem(1, 1, DeviceApi.getText(21)
							+ ": " + stats[1], (Image[]) null,
									0);
					statsScreen.setItem(2, 1, DeviceApi.getText(22)
							+ ": " + stats[2], (Image[]) null,
									0);
					statsScreen.setItem(3, 1, DeviceApi.getText(23)
							+ ": " + stats[3], (Image[]) null,
									0);
				}
			}
			if (id == 8) {
				statsScreen.setRowLayout(statsRows);
			}
			if (id == 9) {
				// The table starts below the small and medium font heights and ends above the
				// soft-key bar.
				int top = smallFontHeight + mediumFontHeight;
				int height = DeviceApi.getHeight() - DeviceApi.getSoftKeyHeight() - top;
				int width = DeviceApi.getWidth();
				statsScreen.setBounds(0, top, width, height);
				statsScreen.layout();
			}
			break;

		case 7:
			if (id == 0) {
				overlayShown = false;
				overlayPending = false;
				soundRestartPending = true;
				// Kind 7 resets the level-select state, pulls currentLevel back within the
				// unlocked range, and loads every button image that disposeMenus(7) releases.
				if (currentLevel > maxUnlockedLevel) {
					currentLevel = maxUnlockedLevel;
				}
				slidingLeft = false;
				slidingRight = false;
				mainMenu = new MenuButton(ImageLoader.load(-1, true));
				optionsMenu = new MenuButton(ImageLoader.load(-1, true));
				helpMenu = new MenuButton(ImageLoader.load(-1, true));
				worldMenu = new MenuButton(ImageLoader.load(196687,
						true));
				levelMenu = new MenuButton(ImageLoader.load(-1, true));
				scoreMenu = new MenuButton(ImageLoader.load(-1, true));
				backButton = new MenuButton(ImageLoader.load(196707,
						true));
				nextButton = new MenuButton(ImageLoader.load(196703,
						true));
				prevButton = new MenuButton(ImageLoader.load(196704,
						true));
				forwardArrow = new MenuButton(ImageLoader.load(196708,
						true));
				softKeyLeft = new MenuButton(ImageLoader.load(-1, true));
				softKeyRight = new MenuButton(ImageLoader.load(-1, true));
				hintMenu = new MenuButton(ImageLoader.load(-1, true));
				hintMenu.configureSequence(0, 1, false);
				hintMenu.setSequence(0);
			}
			break;
		}
	}

	/**
	 * Releases what loadStep built for the same kind. Kind 0 also clears the highlight font, so
	 * the next load builds it again.
	 */
	public void disposeMenus(int kind, int id) {
		switch (kind) {
		case 2:
			gameScreen.dispose();
			break;

		case 0:
			clearHighlightFont();
			break;

		case 4:
			// Precondition: loadStep kind 4 id 0 must already have created splashSprite.
			splashSprite.release();
			splashSprite = null;
			introLines = null;
			break;

		// Each field is checked before release, so a second call for kind 7 only finds nulls.
		case 7:
			if (mainMenu != null) {
				mainMenu.release();
				mainMenu = null;
			}
			if (optionsMenu != null) {
				optionsMenu.release();
				optionsMenu = null;
			}
			if (helpMenu != null) {
				helpMenu.release();
				helpMenu = null;
			}
			if (worldMenu != null) {
				worldMenu.release();
				worldMenu = null;
			}
			if (levelMenu != null) {
				levelMenu.release();
				levelMenu = null;
			}
			if (scoreMenu != null) {
				scoreMenu.release();
				scoreMenu = null;
			}
			if (backButton != null) {
				backButton.release();
				backButton = null;
			}
			if (nextButton != null) {
				nextButton.release();
				nextButton = null;
			}
			if (prevButton != null) {
				prevButton.release();
				prevButton = null;
			}
			if (forwardArrow != null) {
				forwardArrow.release();
				forwardArrow = null;
			}
			if (softKeyLeft != null) {
				softKeyLeft.release();
				softKeyLeft = null;
			}
			if (softKeyRight != null) {
				softKeyRight.release();
				softKeyRight = null;
			}
			if (hintMenu != null) {
				hintMenu.release();
				hintMenu = null;
			}
			break;

		case 8:
			if (statsScreen != null) {
				statsScreen.dispose();
				statsScreen = null;
			}
			break;
		}
	}

	/**
	 * Screens 21, 22, 25 and 31 get 100; every other kind gets 0.
	 */
	public int getScreenDelay(int kind) {
		switch (kind) {
		case 25:
		case 21:
		case 22:
		case 31:
			return 100;

		case 24:
		case 23:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 26:
		default:
			return 0;
		}
	}

	public int getFrameInterval(int kind) {
		return 75;
	}

	/**
	 * Pausing stops the music and resets currentMusic, so the next updateMusic starts it again.
	 * Resuming only resumes the session.
	 */
	public void setPaused(int kind, boolean paused) {
		if (paused) {
			DeviceApi.stopMusic();
			currentMusic = -1;
		} else {
			SessionState.getInstance().resume();
		}
	}

	/**
	 * On the soft-key screens, event 1 resets the handler and event 2 saves settings. On screen
	 * 25, event 1 starts the mapper again.
	 */
	public void onScreenEvent(int kind, int event) {
		switch (kind) {
		case 21:
		case 22:
			if (event == 1) {
				SoftKeyHandler.reset();
				break;
			}
			if (event == 2) {
				saveSettings();
			}
			break;

		case 25:
			if (event == 1) {
				inputMapper.isEnabled(4);
				inputMapper.start();
			}
			break;
		}
	}

	private void clearTransient() {
	}

	/**
	 * Wraps text 58 to the screen width less 14, in the small font; paintIntroLines centres the
	 * result.
	 */
	private void loadIntroLines() {
		introLines = UiScreen.wrapText(DeviceApi.getText(58),
				smallFont, DeviceApi.getWidth() - 14);
	}

	public void onNotify(int kind, int id) {
		switch (kind) {
		}
	}

	/**
	 * Sound on sets volume 3 and sound off sets volume 0; no other levels are used here.
	 */
	private void setSoundMode(boolean on) {
		DeviceApi.getVolume();
		int volume;
		if (on) {
			volume = 3;
		} else {
			volume = 0;
		}
		DeviceApi.setVolume(volume);
	}

	/**
	 * Picks the music for a screen. playMusic is only called when the music changes, and -1 stops
	 * the music. After an exit request, screen 22 keeps whatever is playing.
	 */
	private void updateMusic(int screen) {
		if (exitRequested && (screen == 22 || enteredFrom == 22)) {
			return;
		}
		// Any screen not listed gets -1, which stops the music; screen 26 does the same on
		// purpose.
		int music = -1;
		switch (screen) {
		case 0:
		case 1:
		case 3:
		case 12:
		case 13:
		case 15:
		case 16:
		case 17:
		case 20:
		case 35:
		case 36:
		case 65536:
		case 65537:
		case 65538:
		case 65539:
			music = 131072;
			break;

		case 26:
			music = -1;
			break;
		}

		if (music == -1) {
			DeviceApi.stopMusic();
		} else if (music != currentMusic) {
			DeviceApi.playMusic(music, -1);
		}
		// A stop is recorded too, so the next screen with music calls playMusic again.
		currentMusic = music;
	}

	/**
	 * Stores the language and music flag, and refreshes every text that depends on the language.
	 */
	private void saveSettings() {
		RecordData data = RecordData.create();
		// Record layout: language byte first, then musicOff; loadSettings reads in the same order.
		data.writeByte(languageIndex);
		gameScreen.reloadTexts();
		gameScreen.refresh();
		statsTitle = DeviceApi.getText(59);
		labels[0] = DeviceApi.getText(61);
		labels[1] = DeviceApi.getText(43);
		data.writeBoolean(musicOff);
		DeviceApi.saveRecord("settings", data, 1);
	}

	/**
	 * Picks a default language, lets a stored settings record override it, then loads the texts
	 * for that language.
	 */
	private void loadSettings() {
		// With property 7 the device default is used; with a single language, index 0; otherwise
		// the index stays as it was.
		if (DeviceApi.getProperty(7) != null) {
			languageIndex = DeviceApi.getDefaultLanguage();
		} else if (DeviceApi.getLanguages().length == 1) {
			languageIndex = 0;
		}
		RecordData data = DeviceApi.loadRecord("settings");
		if (data != null) {
			try {
				// A stored index outside the language list falls back to 0. If the record ends
				// early, the values read so far are kept.
				languageIndex = data.readByte();
				if (languageIndex < 0
						|| languageIndex >= DeviceApi.getLanguages().length) {
					languageIndex = 0;
				}
				displayHost.setLanguage(languageIndex);
				musicOff = data.readBoolean();
			} catch (EOFException e) {
			}
		}
		gameScreen.reloadTexts();
		gameScreen.refresh();
		statsTitle = DeviceApi.getText(59);
		if (labels == null) {
			labels = new String[2];
		}
		labels[0] = DeviceApi.getText(61);
		labels[1] = DeviceApi.getText(43);
	}

	/**
	 * Puts progress back to a new game: level 1 only, difficulty 1, scores cleared, and a null
	 * record stored as "gamedata".
	 */
	private void resetProgress() {
		freshProgress = true;
		finalLevelFinished = false;
		difficulty = 1;
		maxUnlockedLevel = 1;
		currentLevel = 1;
		gameScreen.clearScores();
		gameScreen.refresh();
		DeviceApi.saveRecord("gamedata", null, 1);
	}

	/**
	 * Stores progress, but not in touch mode 4. The layout is freshProgress, finalLevelFinished,
	 * difficulty, maxUnlockedLevel, currentLevel, then the game screen's own state.
	 */
	public void saveGameData() {
		if (DeviceApi.getKeyMapper().getMode() == 4) {
			return;
		}
		// Progress reached through the unlock sequence is never stored
		if (secretCodeEntered) {
			return;
		}
		RecordData data = RecordData.create();
		// Field order must match loadGameData exactly, or every later value is read into the wrong
		// field.
		data.writeBoolean(freshProgress);
		data.writeBoolean(finalLevelFinished);
		data.writeInt(difficulty);
		data.writeInt(maxUnlockedLevel);
		data.writeInt(currentLevel);
		DeviceApi.saveRecord("gamedata",
				gameScreen.writeState(data), 0);
	}

	/**
	 * Reads progress in the order saveGameData writes it. With no record, only the in-memory
	 * defaults are set and nothing is written.
	 */
	private void loadGameData() {
		RecordData data = DeviceApi.loadRecord("gamedata");
		if (data != null) {
			try {
				freshProgress = data.readBoolean();
				finalLevelFinished = data.readBoolean();
				difficulty = data.readInt();
				maxUnlockedLevel = data.readInt();
				currentLevel = data.readInt();
				gameScreen.readState(data);
			} catch (EOFException e) {
				// A record that ends early discards it all through resetProgress, which also
				// clears scores and overwrites the stored record.
				resetProgress();
			}
		} else {
			freshProgress = true;
			finalLevelFinished = false;
			difficulty = 1;
			maxUnlockedLevel = 1;
			currentLevel = 1;
		}
	}

	public void skipNextUpdate() {
		skipNextFrame = true;
	}

	/**
	 * Screen types 4 and 5 are the ones cleared before painting and centred by layoutScreen.
	 */
	private boolean isModalScreen(UiScreen screen) {
		return screen.getType() == 4 || screen.getType() == 5;
	}

	/**
	 * Decides which menu items are added. Ids not listed for a kind, and kinds not listed, are
	 * visible.
	 */
	private boolean isItemVisible(int kind, int id) {
		switch (kind) {
		case 0:
			if (id == 8) {
				return false;
			}
			if (id == 1) {
				// Main menu items 1 and 7 are alternatives: with a save slot, exactly one shows,
				// chosen by musicOff.
				return hasSaveSlot && !musicOff;
			}
			if (id == 7) {
				return hasSaveSlot && musicOff;
			}
			if (id == 2) {
				return !freshProgress && !finalLevelFinished;
			}
			if (id == 4) {
				return true;
			}
			if (id == 0) {
				return inputMapper.getLabel() != null;
			}
			if (id == 11) {
				return false;
			}
			if (id == 5) {
				return false;
			}
			break;

		case 2:
			if (id == 0) {
				return true;
			}
			if (id == 1) {
				return false;
			}
			if (id == 2) {
				return false;
			}
			if (id == 4) {
				return DeviceApi.getLanguages().length > 1;
			}
			if (id == 3) {
				return false;
			}
			break;

		case 8:
			if (id == 1) {
				return true;
			}
			if (id == 2) {
				return false;
			}
			if (id == 3) {
				return false;
			}
			if (id == 4) {
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Language tables (kinds 6 and 7) get one row per language, named from column 0, with anchor
	 * 37 for kind 6 and 33 for kind 7. Other kinds get count empty rows.
	 */
	public void layoutTable(int kind, UiScreen screen, int tableType, int count,
			int align) {
		if (kind == 6 || kind == 7) {
			String[][] languages = DeviceApi.getLanguages();
			screen.init(tableType, languages.length, align);
			int textAlign = kind == 6 ? 37 : 33;
			for (int row = 0; row < languages.length; row++) {
				screen.setItem(row, 0, languages[row][0], (Image[]) null,
						textAlign);
			}
		} else {
			screen.init(tableType, count, align);
		}
	}

	/**
	 * The text is used only when no button is given.
	 */
	public void setLabel(int itemId, UiScreen screen, String text,
			MenuButton button, int align) {
		screen.setTitle(button == null ? text : null, button, align);
	}

	public void setImageLabel(int itemId, UiScreen screen, String text,
			Image image, int align) {
		screen.setTitle(image == null ? text : null, image, align);
	}

	public void setPosition(int kind, UiScreen screen, int x, int y) {
		screen.setPosition(x, y);
	}

	/**
	 * Adds an item only if isItemVisible allows it. On the main menu, item 1 also blinks with the
	 * pattern below and uses the highlight font.
	 */
	public void addMenuItem(int kind, UiScreen screen, int itemId, int itemKind,
			String text, MenuButton button, Image[] images, int align) {
		if (isItemVisible(kind, itemId)) {
			if (button != null) {
				screen.setItem(itemId, itemKind, text, button, align);
			} else {
				screen.setItem(itemId, itemKind, text, images, align);
			}
			if (kind == 0) {
				int highlighted = 0;
				if (itemId == 1) {
					highlighted = 1;
				}
				if (highlighted != 0) {
					screen.setBlinkPattern(itemId, new int[] { 300, 300, 300,
							300, 1000, 300 });
					screen.setItemStyle(itemId, highlightFont);
				}
			}
		}
	}

	public void addPairedItem(int kind, UiScreen screen, int itemId,
			String text, MenuButton button, Image[] images, String[] texts,
			MenuButton button1, Image[] images1, int align) {
		if (isItemVisible(kind, itemId)) {
			if (button == null && button1 == null) {
				screen.setChoiceItem(itemId, text, images, texts, images1,
						align);
			} else {
				screen.setChoiceItem(itemId, text, button, texts, button1,
						align);
			}
		}
	}

	public void setFocusItem(int kind, UiScreen screen, int itemId) {
		screen.setSelection(itemId);
	}

	/**
	 * Screens of type 4 and 5 are sized to their content and centred in the area above the soft
	 * keys; the others fill the screen.
	 */
	public void layoutScreen(int kind, UiScreen screen) {
		int width = DeviceApi.getWidth();
		int height = DeviceApi.getHeight();
		int offsetX = 0;
		int offsetY = 0;
		if (isModalScreen(screen)) {
			int fullWidth = DeviceApi.getWidth();
			int availHeight = DeviceApi.getHeight() - DeviceApi.getSoftKeyHeight();
			int contentWidth = screen.measureWidth(fullWidth);
			int contentHeight = screen.measureHeight(contentWidth, availHeight);
			width = contentWidth;
			height = contentHeight;
			// With a width of 240, content 200 wide, available height 300 and content 100 high,
			// the offsets are 20 and 100.
			offsetX = fullWidth - width >> 1;
			offsetY = availHeight - height >> 1;
		}
		screen.setBounds(offsetX, offsetY, width, height);
	}

	/**
	 * The splash, intro and language screens (5, 6, 18 and 19) report that they cannot be paused.
	 */
	public boolean canPause(int kind) {
		switch (kind) {
		case 5:
		case 6:
		case 18:
		case 19:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Draws a loading bar half the screen wide, centred, with a fill proportional to percent.
	 */
	public void drawProgressBar(Graphics graphics, int percent) {
		int width = DeviceApi.getWidth();
		int height = DeviceApi.getHeight();
		ScreenGraphics screen = DeviceApi.getScreenGraphics();
		screen.setColor(-1);
		screen.fillRect(0, 0, width, height);
		int halfWidth = width >> 1;
		// The bar is height/64 tall but at least 5. On 240x320 it is 5 high at x 60, y 157, and 50
		// percent fills (120-4)*50/100 = 58.
		int barHeight = Math.max(height >> 6, 5);
		int barX = width - halfWidth >> 1;
		int barY = height - barHeight >> 1;
		int fillWidth = (halfWidth - 4) * percent / 100;
		screen.setColor(0);
		screen.drawRect(barX, barY, halfWidth - 1, barHeight - 1);
		screen.setColor(13395456);
		screen.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
	}
}
