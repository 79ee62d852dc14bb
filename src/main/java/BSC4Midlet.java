import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game controller: screen flow, menus, settings, sounds and shared resources.
 */
public final class BSC4Midlet extends GameMidlet {
	// state machine - screen (top level) / sub (overlay)
	private static int screen = -1;
	public static int nextScreen = -1;
	private static int stateClamped;
	private static int stateElapsed;
	private static int subScreen = -1;
	public static int nextSub = -1;
	private static int subClamped;
	private static int subElapsed;
	private static boolean needsRedraw;
	private int idleCounter = 0;
	// triples of key, dx, dy
	private static final byte[] menuTable = {
		3, 0, -1, 4, 0, 1, 5, -1, 0,
		6, 1, 0, 7, -1, -1, 8, 1, -1,
		9, -1, 1, 10, 1, 1
		};
	private static int heldKey = 0;
	private static int repeatDelay = 0;
	private static int[] stats = new int[56];
	private static int viewMode = 0;
	public static int opponent = 2;
	public static int layerB = 4;
	public static int gridSize = 7;
	public static int layerD = 0;
	public static int fleetColor1 = 0;
	public static int fleetColor2 = 0;
	public static int wins1 = 0;
	public static int wins2 = 0;
	public static int battleshipOpponent;
	public static int choiceB;
	public static int battleshipGridSize;
	public static int choiceD;
	private static int battleshipColor1;
	private static int battleshipColor2;
	public static int connectFourOpponent;
	private static int optionK;
	private static int connectFourDifficulty;
	private static int connectFourColor1;
	private static int connectFourColor2;
	private static boolean colorsSwapped;
	private static boolean soundOn = true;
	private static boolean vibrationOn = true;
	public static boolean hintsOn = true;
	private static boolean extraOn = true;
	private static int[] spriteIds = {
		16777317,
		16777298,
		16777301,
		16777289,
		16777290,
		16777288,
		16777285,
		16777286,
		16777287,
		16777315,
		16777317,
		16777314,
		16777318,
		16777291,
		16777292
		};
	public static final int[] layoutIds = {
		16777321,
		16777322,
		16777326
		};
	// triples of sheet index, layer resource id, layer flag
	public static final int[] cellTable = {
		0, 16777310, 0,
		0, 16777312, 0,
		1, 16777276, 0,
		1, 16777282, 0,
		2, 16777284, 1,
		3, 16777233, 1,
		3, 16777240, 1,
		6, 16777216, 1,
		6, 16777218, 0,
		6, 16777217, 0,
		5, 16777224, 0,
		5, 16777225, 0,
		3, 16777234, 1,
		3, 16777229, 1,
		3, 16777231, 0,
		3, 16777235, 0,
		3, 16777236, 0,
		3, 16777230, 0,
		6, 16777221, 0,
		6, 16777219, 0,
		6, 16777222, 0,
		6, 16777220, 0,
		4, 16777246, 0,
		4, 16777248, 0,
		4, 16777250, 0,
		4, 16777252, 0,
		4, 16777254, 0,
		4, 16777245, 0,
		4, 16777247, 0,
		4, 16777249, 0,
		4, 16777251, 0,
		4, 16777253, 0,
		3, 16777243, 0,
		3, 16777244, 0,
		3, 16777227, 0,
		3, 16777228, 0,
		3, 16777238, 0,
		3, 16777239, 0,
		3, 16777232, 0,
		3, 16777241, 0,
		3, 16777237, 0,
		9, 16777304, 0,
		9, 16777305, 0,
		9, 16777306, 0,
		9, 16777307, 0,
		12, 16777308, 0,
		12, 16777309, 0,
		10, 16777310, 0,
		10, 16777312, 0,
		10, 16777311, 0,
		10, 16777313, 0,
		11, 16777302, 0,
		11, 16777303, 0,
		13, 16777264, 1,
		13, 16777255, 1,
		13, 16777256, 1,
		13, 16777262, 1,
		13, 16777263, 1,
		13, 16777258, 1,
		13, 16777257, 1,
		13, 16777259, 1,
		13, 16777260, 1,
		13, 16777261, 1,
		14, 16777270, 1,
		14, 16777265, 1,
		14, 16777266, 1,
		14, 16777268, 1,
		14, 16777269, 1,
		14, 16777267, 1
		};
	// pairs of sound resource id, looping flag
	private static int[] soundTable = {
		-1, 0,
		67108864, 1,
		67108865, 1,
		-1, 1,
		50331654, 1,
		50331653, 1,
		-1, 1,
		50331651, 1,
		50331656, 1,
		50331648, 1,
		50331649, 1,
		50331652, 1,
		50331655, 1,
		-1, 0,
		-1, 0,
		-1, 1,
		33554437, 1,
		33554432, 1,
		33554434, 1,
		33554433, 1,
		33554435, 1,
		-1, 1,
		33554436, 1,
		-1, 1,
		-1, 0,
		-1, 0
		};
	public static final SpriteSheet[] spriteSheets = new SpriteSheet[15];
	public static final SpriteLayer[] spriteLayers = new SpriteLayer[69];
	private static int[] layerFlags = new int[69];
	private static int[] soundSlotIds = new int[26];
	private static int[] soundTimers = new int[26];
	private static int[] soundLoops = new int[26];
	private static int pendingVibration;
	public static boolean keyLocked;
	private static boolean menuMusicOn;
	private static boolean hasMidi;
	private static boolean hasVibration;
	private static Image splashImage;
	private static SpriteSheet splashSheet;
	private static SpriteLayer splashLayer;
	private static int splashIndex;
	private static String chipColor;
	private static int splashStep;

	static {
		new Event(32, 0);
	}

	private static final Event emptyText = new Event("");
	private static short[] wrappedLines = new short[64];
	private static int[] boundsBuf = new int[4];
	private static int textSlot = -1;
	private static int menuState;
	private static int menuTicks;
	private static int menuX;
	private static int menuY;
	private static int menuBaseX;
	private static int menuBaseY;
	private static int menuBaseW;
	private static int menuBaseH;
	private static int menuW;
	private static int menuH;
	private static int menuAnchor;
	private static int menuFill;
	private static int menuStroke;
	private static int menuBorder;
	private static int menuInset;
	// 10 ints per entry: type, id, w, h, x, y, clip x, clip y, anchor, state
	private static int[] entries;
	private static int entryCount;
	private static boolean entryActive;
	private static int tipW;
	private static int tipH;
	private static int tipX;
	private static int tipY;
	private static int tipFlags;
	private static int tipTextId = -1;
	private static Object tipFont;
	private static int tipAlign;
	private static final int[] menuStyles = {
		0, 0, 0, 0, 3, 2, -4827048, -4521944, -1387822,
		0, 0, 0, 0, 3, 2, -4827048, -4521944, -1387822,
		0, 0, 0, 0, 3, 2, -4827048, -4521944, -1387822,
		0, 0, 0, 0, 3, 2, -4827048, -4521944, -1387822,
		0, 0, 0, 0, 3, 2, -11055762, -9602680, -3346723,
		0, 0, 0, 0, 3, 2, -4827048, -4521944, -1387822
		};
	private static final int[] menuLayouts = {
		0x00010000, 0x00010000, -2, -2, 0, 0, 0, 0, 3, 3, 1,
		0x00010000, 0x00010000, 0, 0, 0, 0, 0, 0, 3, 3, 1,
		0x00010000, 0x00010000, 0, 0, 0, 0, 0, 0, 3, 3, 1,
		0x00010000, 0x00010000, 0, 0, 0, 0, 0, 0, 3, 3, 1,
		0x00010000, 0, 0, 63, 0, 0, 0, 6, 3, 3, 1,
		0x00010000, 0x00010000, -8, -8, 0, 0, 0, 0, 3, 20, 1,
		0x00010000, 0x00010000, -8, -8, 0, 0, 0, 0, 3, 20, 1,
		0x00010000, 0x00010000, -8, -8, 0, 0, 0, 0, 3, 20, 1,
		0x00010000, 0x00010000, -8, -8, 0, 0, 0, 0, 3, 20, 1
		};
	private static int[] tmpBuffer = null;
	private static int tmpCount = 0;
	private static int scrollStep;
	private static int scrollX;
	private static int scrollY;
	private static int scrollW;
	private static int scrollH;
	private static Object scrollFont;
	private static Event scrollText;
	private static short[] scrollLines;
	private static int scrollAlign;
	private static int scrollContentH;
	public static boolean showScrollbar;
	private static int thumbSide;
	private static int scrollPos;
	private static int markerA;
	private static int markerB;
	private static final int[] itemKinds = {
		2, 2, 0, 0, 0, 0, 3, 3,
		3, 3, 3, 3, 4, 4, 1, 3,
		3, 5, 6, 7, 8, 8, 1, 1,
		8, 1, 1, 7, 9, 9, 9, 9,
		7, 9, 9, 9, 9, 9, 9, 10,
		11, 12, 3, 1, 1, 1, 1, 1,
		1, 1, 0
		};
	private static final int[] itemHeights = {
		11, 10, 21, 8, 13, 37, 4, 10, 0, 10, 10, 0, 5};
	// bit n set means menu item n cannot be selected
	private static long flags64 = 4397933011456L;
	private static final int[] iconIds = {
		-1, -1, -1, 30, 30, 92, -1, -1,
		26, 39, 59, 59, -1, -1, -1, -1};
	private static final int[] iconRows = {
		0, 0, 17, 41, 41, 50, 0, 0,
		38, 36, 38, 38, 0, 0, 0, 0};
	private static final int[] pageA = {
		42, 17,
		43, 18
		};
	private static final int[] pageB = {
		42, 72,
		43, 73
		};
	private static final int[] menuMain = {
		0, 1, 41, 50, 41, 2, 3, 4, 5
		};
	private static final int[] menuBattleshipSetup = {
		6, 18, 7, 18, 8, 18, 9, 18, 14
		};
	private static final int[] menuConnectFourSetup = {
		10, 18, 11, 18, 12, 18, 13, 18, 14
		};
	private static final int[] menuSound = {
		15, 18, 16, 18, 42
		};
	private static final int[] menuSoundOn = {
		15, 18, 16
		};
	private static final int[] menuBattleshipHelp = {
		17, 18, 19, 20
		};
	private static final int[] menuConnectFourHelp = {
		17, 18, 19, 20
		};
	private static final int[] menuAbout = {
		21
		};
	private static final int[] menuExitConfirm = {
		24, 39, 26, 18, 25
		};
	private static final int[] menuBattleshipPause = {
		22, 18, 2, 18, 3, 18, 23, 18, 5
		};
	private static final int[] menuConnectFourPause = {
		22, 18, 2, 18, 3, 18, 23, 18, 5
		};
	private static final int[] menuGameConfirm = {
		24, 39, 26, 18, 25
		};
	private static final int[] menuBattleshipResults = {
		27, 28, 29, 18, 30
		};
	private static final int[] menuConnectFourResults = {
		32, 33, 18, 35, 36
		};
	private static int[] languageItems;
	private static int menuKind;
	private static int blinkTime;
	private static int[] activeItems;
	private static int selectedItem;
	private static int confirmMode;
	private static int pageIndex;
	private static int itemLabel;
	private static int itemValue;
	private static int itemIcon;
	private static final Event textA = new Event(10, 0);
	private static final Event textB = new Event(10, 0);
	public static int startMode;
	private static Event versionText;
	private static Image loadingImage;
	private static int toggleFlip;
	private static int returnScreen;
	public static final Object[] fonts = new Object[3];
	private static boolean fontsLoaded;
	private static int languageCount;
	private static int languageIndex = -1;
	private static String languageCode;
	private static boolean showLoading = false;
	private static final byte[] actionDefaults = {
		0, 1, 3, 0, 0, 0, 2, 2, 0, 0
		};
	// stack of frames: count followed by the assigned actions
	private static final byte[] actionBuffer = new byte[9];
	private static int actionCount;
	private static boolean restorePending = false;
	private static final Object lock = new Object();
	private static int pendingMessage;
	private static boolean workerRunning;
	private static Thread workerThread;
	private static boolean threadReady;
	private static int[] mapStates;
	public static int viewportW;
	public static int viewportH;
	private static Random random = new Random();
	private static int clipX;
	private static int clipY;
	public static int viewWidth;
	public static int viewHeight;
	public static int centerX;
	public static int centerY;

	/**
	 * Releases screen-specific assets before switching screens.
	 */
	private static void leaveScreen() {
		switch (screen) {
			case 0:
				splashImage = null;
				splashLayer = null;
				splashSheet = null;
				GameMidlet.collectGarbage();
				break;
			case 1:
				if (viewMode == 0) {
					Screen.release();
				} else {
					BoardGame.release();
				}
				break;
			case 2:
				leaveMenu();
				break;
			case 4:
				loadingImage = null;
				GameMidlet.collectGarbage();
				break;
		}
		resetActions();
	}

	/**
	 * Releases sub-screen assets before switching overlays.
	 */
	private static void leaveSub() {
		switch (subScreen) {
			case 0:
				leaveMenu();
				restorePending = true;
				break;
		}
	}

	/**
	 * Initializes the engine, texts and settings and selects the first screen.
	 */
	protected final void init() {
		resetViewport();
		// Resource tables must be set before the framebuffer and any resource read.
		GameDisplay.setResources(AssetTable.fileNames, AssetTable.fileTypes, AssetTable.resourceNames, AssetTable.resourceSizes);
		GameDisplay.allocateFramebuffer();
		try {
			Ui.init(GameMidlet.instance);
			Ui.loadTexts(GameDisplay.readResource(47));
			countLanguages();
			loadSettings();
			int lang = Ui.resolveLanguage(languageIndex);
			if (lang >= 0) {
				setLanguage(lang);
			}
			if (lang < 0) {
				// no language chosen yet: open the language selection menu
				int[] items = new int[languageCount];
				for (int i = 0; i < languageCount; i++) {
					// Item ids start at 43. setupItem labels only 43 to 49, so up to seven
					// languages show names.
					items[i] = i + 43;
				}
				languageItems = items;
				// A negative result encodes the suggested language as -1 - index. Example: -3
				// preselects index 2.
				selectedItem = -1 - lang;
				resetSlots();
				loadGroup(3);
				initActions();
				loadFonts();
				nextScreen = 2;
				startMode = 0;
				return;
			}
			nextScreen = 0;
		} catch (IOException e) {
			GameMidlet.requestExit();
		}
	}

	/**
	 * Opens the pause overlay while in game.
	 */
	protected final void onPause() {
		// Only a running game without an overlay gets the pause overlay.
		if (screen == 1 && subScreen == -1) {
			nextSub = 0;
		}
	}

	/**
	 * Restarts the menu music after a pause.
	 */
	protected final void onResume() {
		GameDisplay.resetInputState();
		if (menuMusicOn) {
			setSoundSlot(0, -1, 0);
		}
		// Forces the screen below the overlay to be painted again.
		needsRedraw = true;
	}

	/**
	 * Stops the worker thread and releases resources before exit.
	 */
	protected final void onExit() {
		// Drops all pushed action frames before releasing.
		actionCount = 0;
		resetActions();
		releaseGroup(4);
		if (workerRunning) {
			// Stops the worker loop. Clearing pendingMessage also keeps a message still waiting
			// from running after exit.
			synchronized (lock) {
				workerRunning = false;
				pendingMessage = 0;
				lock.notifyAll();
			}
		}
		workerThread = null;
		releaseGroup(3);
		releaseGroup(5);
		ScreenManager.dispose();
	}

	/**
	 * On the worker thread, processes posted messages until the worker is stopped.
	 */
	protected final void onWrongThread() {
		if (Thread.currentThread() == workerThread) {
			synchronized (lock) {
				// Marks the worker as running and wakes callers of postMessage, which do not post
				// before workerRunning is true.
				workerRunning = true;
				pendingMessage = 0;
				lock.notifyAll();
				while (workerRunning) {
					// Loops because wait() can return with nothing posted; it also ends when
					// onExit clears workerRunning.
					while (pendingMessage == 0 && workerRunning) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
					}
					// The message runs with the lock held, so a postMessage from another thread
					// blocks at its synchronized block until this one finishes.
					if (pendingMessage > 0 && workerRunning) {
						runMessage(pendingMessage);
					}
					// Clearing the message and notifying wakes a poster waiting for the slot to
					// free up.
					pendingMessage = 0;
					lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Routes input events to the screen manager while in the menu.
	 *
	 * @param action raw key code from the GameMidlet queue
	 */
	public final void onEvent(int action) {
		if (screen == 2 && ScreenManager.getInstance() != null) {
			byte mapped = ScreenManager.getInstance().getAction(action);
			if (mapped == 1) {
				updateMoreGamesItem();
			}
		}
	}

	/**
	 * Advances the current screen or overlay each frame.
	 */
	protected final void update() {
		if (nextSub >= 0) {
			if (subScreen == -1) {
				// Opening the first overlay pushes a new three-byte action frame, so the game's
				// soft-key actions survive and come back when the overlay closes. Switching
				// between overlays reuses the same frame.
				actionCount += 3;
				resetActions();
			}
			subScreen = nextSub;
			nextSub = -1;
			subClamped = 0;
			subElapsed = 0;
			needsRedraw = true;
			switch (subScreen) {
				case 0:
					enterMenu();
					break;
			}
		} else if (subScreen >= 0) {
			subElapsed += GameMidlet.frameDelta;
			subClamped += GameMidlet.clampedDelta;
			switch (subScreen) {
				case 0:
					handleInput();
					break;
			}
			updateSounds();
		} else {
			// New screens are entered only with no overlay open. While an overlay is shown, the
			// screen below is neither updated nor switched.
			if (nextScreen >= 0) {
				screen = nextScreen;
				nextScreen = -1;
				stateClamped = 0;
				stateElapsed = 0;
				switch (screen) {
					case 0:
						loadSplashImage(37);
						splashStep = 0;
						chipColor = GameMidlet.instance.getAppProperty("BSC4-Chip-Color");
						break;
					case 1:
						setFontSlot(1);
						threadReady = false;
						postMessage(2);
						break;
					case 2:
						enterMenu();
						break;
					case 3:
						GameMidlet.requestExit();
						break;
					case 4:
						try {
							loadingImage = GameDisplay.loadImage(41);
						} catch (Exception e) {
							loadingImage = null;
						}
						break;
				}
			} else if (screen >= 0) {
				stateElapsed += GameMidlet.frameDelta;
				stateClamped += GameMidlet.clampedDelta;
				switch (screen) {
					case 0:
						switch (splashStep) {
							case 0:
								startup();
								splashStep++;
								break;
							case 1:
								// Splash timing: the first image until 3000 ms, the sheet from
								// then, and the menu at 6000 ms.
								if (stateElapsed >= 3000) {
									loadSplash(16777299, 16777283);
									splashStep++;
								}
								break;
							case 2:
								if (stateElapsed >= 6000) {
									nextScreen = 2;
									// Without MIDI or vibration, the sound-on menu (kind 1) is
									// skipped and the main menu (kind 2) opens directly.
									if (!hasMidi && !hasVibration) {
										startMode = 2;
									} else {
										startMode = 1;
									}
								}
								break;
						}
						break;
					case 1:
						if (threadReady) {
							if (viewMode == 0) {
								Screen.update();
							} else {
								BoardGame.update();
							}
						}
						break;
					case 2:
						handleInput();
						break;
					case 4:
						// Screen 4 returns to returnScreen after a key or 5000 ms; returnScreen 3
						// exits.
						if (GameDisplay.keyTyped || stateElapsed >= 5000) {
							nextScreen = returnScreen;
						}
						break;
				}
				updateSounds();
				if (showLoading) {
					updateSpriteFrame(4);
				}
			}
		}
		int action1 = GameDisplay.getAction(0);
		int action2 = GameDisplay.getAction(1);
		if (action1 >= 0) {
			// Soft-key sprites animate every frame on every screen.
			updateSpriteFrame(mapSprite(action1));
		}
		if (action2 >= 0) {
			updateSpriteFrame(mapSprite(action2));
		}
		if (repeatDelay > 0) {
			repeatDelay -= GameMidlet.clampedDelta;
		}
		if (GameDisplay.keysDown == 0 && heldKey != 0) {
			heldKey = 0;
		}
	}

	/**
	 * Renders the current screen and overlay.
	 */
	protected final void render() {
		if (subScreen == 0 && screen == 1) {
			int action1 = GameDisplay.getAction(0);
			int action2 = GameDisplay.getAction(1);
			// idleCounter equals 3 only on the fourth render with the pause overlay over the game.
			// Then actions 0 and 1 are appended again unless the keys already hold 1 and 0.
			if (idleCounter++ == 3 && (action1 != 1 || action2 != 0)) {
				appendByte(0);
				appendByte(1);
			}
		} else {
			idleCounter = 0;
		}
		Ui.setGraphics(GameDisplay.graphics);
		resetViewport();
		// With an overlay open, the screen below is redrawn only when needsRedraw is set. The
		// overlay is then drawn on top of the last frame.
		if (screen >= 0 && (subScreen < 0 || needsRedraw)) {
			setFontSlot(1);
			switch (screen) {
				case 0:
					resetViewport();
					fillBackground(0xffffffff);
					if (splashStep == 2) {
						// Chip colour "us" draws the strip; any other value, or none, draws a
						// single cell.
						if (chipColor != null && chipColor.equals("us")) {
							splashLayer.drawStrip(splashIndex, splashSheet, centerX, centerY, 0);
						} else {
							splashLayer.drawCell(splashIndex, splashSheet, 0, centerX, centerY, 0);
						}
					} else {
						GameDisplay.graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				case 1:
					if (threadReady) {
						if (viewMode == 0) {
							Screen.render();
						} else {
							BoardGame.render();
						}
					}
					break;
				case 2:
					drawMenuItems();
					break;
				case 4:
					resetViewport();
					fillBackground(0xffffffff);
					if (loadingImage != null) {
						GameDisplay.graphics.drawImage(loadingImage, centerX - loadingImage.getWidth() / 2, 0, 0);
					}
					setFontSlot(2);
					// Text is centred in the space below the image. Example: height 320 and image
					// height 100 give y 100 + 110 = 210.
					drawWrappedText(78, centerX, loadingImage == null ? viewHeight / 2 : loadingImage.getHeight() + (viewHeight - loadingImage.getHeight()) / 2, 3, viewWidth);
					break;
			}
			if (showLoading) {
				drawLayer(4, centerX, centerY);
			}
			needsRedraw = false;
		}
		if (subScreen >= 0) {
			switch (subScreen) {
				case 0:
					drawMenuItems();
					break;
			}
		}
		resetViewport();
		int action1 = GameDisplay.getAction(0);
		int action2 = GameDisplay.getAction(1);
		if (action1 >= 0) {
			drawLayer(mapSprite(action1), 8, viewHeight - 1);
		}
		if (action2 >= 0) {
			drawLayer(mapSprite(action2), viewWidth - 8, viewHeight - 1);
		}
	}

	/**
	 * Handles screen transitions at the end of each frame.
	 */
	protected final void onFrameEnd() {
		// Runs after render, while screen and subScreen still hold the old values, so leaveScreen
		// and leaveSub release the assets of the screen being left. The next update then enters
		// the new screen.
		if (subScreen >= 0) {
			if (nextSub >= 0) {
				leaveSub();
			} else if (nextSub == -2) {
				resetActions();
				// Pops the overlay's frame and re-assigns the actions saved in the frame below it.
				// resetActions above clears the popped frame first.
				actionCount -= 3;
				byte count = actionBuffer[actionCount];
				for (int i = 0; i < count; i++) {
					byte code = actionBuffer[actionCount + 1 + i];
					GameDisplay.assignAction(code);
				}
				leaveSub();
				subScreen = -1;
				nextSub = -1;
				// A screen change requested from inside the overlay is only applied once the
				// overlay is closed. The else branch in update skips nextScreen while subScreen >=
				// 0.
				if (nextScreen >= 0) {
					leaveScreen();
				}
			}
		} else if (screen >= 0 && nextScreen >= 0) {
			leaveScreen();
		}
	}

	/**
	 * Tracks a key with auto-repeat: fires at once, then after 300 ms and every 100 ms.
	 *
	 * @param key internal key code
	 *
	 * @return true if the key should be treated as a new press
	 */
	public static boolean tryKeyPress(int key) {
		// The repeat delay is shared by all keys. A second key pressed while another is held waits
		// for the running delay instead of firing at once. update lowers repeatDelay and clears
		// heldKey when no key is down.
		if (matchesKeyMask(key, GameDisplay.keysDown)) {
			if (heldKey == 0) {
				heldKey = key;
				repeatDelay = 300;
				return true;
			}
			if (repeatDelay <= 0) {
				repeatDelay = 100;
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks an internal key against the keys pressed this frame.
	 *
	 * @param key internal key code
	 *
	 * @return true if the key is in the mask
	 */
	public static boolean isKeyPressed(int key) {
		return matchesKeyMask(key, GameDisplay.keysPressed);
	}

	/**
	 * Checks an internal key against the keys held down.
	 *
	 * @param key internal key code
	 *
	 * @return true if the key is in the mask
	 */
	public static boolean isKeyDown(int key) {
		return matchesKeyMask(key, GameDisplay.keysDown);
	}

	/**
	 * Compares a key mask against an internal key code.
	 *
	 * @param key internal key code
	 * @param mask key bitmask
	 *
	 * @return true if the mask contains the key
	 */
	private static boolean matchesKeyMask(int key, int mask) {
		switch (key) {
			case 1:
				return (mask & 0x20040) != 0;
			case 2:
				return (mask & 2) != 0;
			case 3:
				return (mask & 0x8008) != 0;
			case 4:
				return (mask & 0x10200) != 0;
			case 5:
				return (mask & 0x2020) != 0;
			case 6:
				return (mask & 0x4080) != 0;
			case 7:
				// Diagonal keys also match when the bits of both neighbouring directions are held.
				// Example: key 7 (dx -1, dy -1 in menuTable) matches 0x8000 from key 3 plus 0x2000
				// from key 5.
				return (mask & 4) != 0 || (mask & 0xa000) == 0xa000;
			case 8:
				return (mask & 0x10) != 0 || (mask & 0xc000) == 0xc000;
			case 9:
				return (mask & 0x100) != 0 || (mask & 0x12000) == 0x12000;
			case 10:
				return (mask & 0x400) != 0 || (mask & 0x14000) == 0x14000;
			case 11:
				return (mask & 0x1000) != 0;
			case 12:
				return (mask & 0x800) != 0;
		}
		return false;
	}

	/**
	 * Returns the number of entries in the key table.
	 *
	 * @return entry count
	 */
	public static int getEntryCount() {
		return menuTable.length / 3;
	}

	/**
	 * Returns the key of a table entry.
	 *
	 * @param index entry index
	 *
	 * @return key code
	 */
	public static int getMenuKey(int index) {
		return menuTable[index * 3];
	}

	/**
	 * Returns the x step of a table entry.
	 *
	 * @param index entry index
	 *
	 * @return x step
	 */
	public static int getMenuValue(int index) {
		return menuTable[index * 3 + 1];
	}

	/**
	 * Returns the y step of a table entry.
	 *
	 * @param index entry index
	 *
	 * @return y step
	 */
	public static int getMenuFlag(int index) {
		return menuTable[index * 3 + 2];
	}

	/**
	 * Applies the menu choices to the chosen game mode.
	 *
	 * @param mode 0 or 1
	 */
	private static void setPhase(int mode) {
		switch (mode) {
			case 0: {
				viewMode = 0;
				// Menu choices are stored zero-based. Opponent becomes 2 or 3, layerB 4 or more,
				// gridSize 6 to 8. enterMenu subtracts the same offsets when reopening the menu.
				opponent = battleshipOpponent + 2;
				layerB = choiceB + 4;
				gridSize = battleshipGridSize + 6;
				fleetColor1 = battleshipColor1;
				if (battleshipOpponent == 1) {
					battleshipColor2 = randomRange(0, 3);
				}
				fleetColor2 = battleshipColor2;
				break;
			}
			case 1: {
				viewMode = 1;
				opponent = connectFourOpponent + 2;
				layerB = optionK + 4;
				BoardGame.mode = connectFourDifficulty;
				// swapSprites is its own inverse. colorsSwapped records the current state, so a
				// swap is applied or undone only when the wanted colour differs.
				if (connectFourColor1 != 0) {
					if (!colorsSwapped) {
						swapSprites();
						colorsSwapped = true;
					}
				} else if (colorsSwapped) {
					swapSprites();
					colorsSwapped = false;
				}
				break;
			}
		}
	}

	/**
	 * Resets default choices for a game mode.
	 *
	 * @param mode 0 or 1
	 */
	private static void resetChoices(int mode) {
		switch (mode) {
			case 0: {
				battleshipOpponent = 1;
				choiceB = 0;
				battleshipGridSize = 0;
				choiceD = 1;
				battleshipColor1 = 1;
				battleshipColor2 = 0;
				break;
			}
			case 1: {
				connectFourOpponent = 1;
				optionK = 0;
				connectFourDifficulty = 1;
				connectFourColor1 = 0;
				connectFourColor2 = 1;
				break;
			}
		}
	}

	/**
	 * Reads a statistic value for the current view.
	 *
	 * @param row stat row (0 or 1)
	 * @param col stat column
	 *
	 * @return stat value
	 */
	public static int getStat(int row, int col) {
		// stats holds 4 rows of 14. Opponent 3 uses rows 2-3, any other opponent rows 0-1.
		// Example: opponent 3, row 1, col 7 is index (1 + 2) × 14 + 7 = 49.
		int offset = opponent == 3? 2: 0;
		return stats[(row + offset) * 14 + col];
	}

	/**
	 * Writes a statistic value for the current view.
	 *
	 * @param row stat row (0 or 1)
	 * @param col stat column
	 * @param value stat value
	 */
	public static void setStat(int row, int col, int value) {
		int offset = opponent == 3? 2: 0;
		stats[(row + offset) * 14 + col] = value;
	}

	/**
	 * Increments a statistic value for the current view by one.
	 *
	 * @param row stat row (0 or 1)
	 * @param col stat column
	 */
	public static void bumpStat(int row, int col, int unused) {
		int offset = opponent == 3? 2: 0;
		stats[(row + offset) * 14 + col]++;
	}

	/**
	 * Returns the sheet index of a cell.
	 *
	 * @param symbolId cell index
	 *
	 * @return sheet index
	 */
	public static int getCellType(int symbolId) {
		return cellTable[symbolId * 3];
	}

	/**
	 * Initializes sound slots and loop defaults.
	 */
	private static void resetSlots() {
		for (int i = 0; i < 26; i++) {
			soundSlotIds[i] = -1;
			soundTimers[i] = -1;
			soundLoops[i] = 1;
		}
	}

	/**
	 * Releases a group of sprite sheets, layers or sounds.
	 *
	 * @param group target group id
	 */
	public static void releaseGroup(int group) {
		// Ranges must match loadGroup exactly: group 0 is sheets 3-6 and layers 5-40, 1 is sheets
		// 9-12 and 14 with layers 41-52 and 63-68, 2 is sheet 0 and layers 0-1, 3 is sheets 1-2
		// and layers 2-4, 4 is sheet 13 and layers 53-62. 5-7 are sound slots 0-2, 15-25 and 3-14.
		switch (group) {
			case 0:
				releaseRange(3, 4, 5, 36);
				break;
			case 1:
				releaseRange(9, 4, 41, 12);
				releaseRange(14, 1, 63, 6);
				break;
			case 2:
				releaseRange(0, 1, 0, 2);
				break;
			case 3:
				releaseRange(1, 2, 2, 3);
				break;
			case 4:
				releaseRange(13, 1, 53, 10);
				break;
			case 5:
				releaseSlots(0, 3);
				break;
			case 6:
				releaseSlots(15, 11);
				break;
			case 7:
				releaseSlots(3, 12);
				break;
		}
	}

	/**
	 * Clears sprite sheet and layer ranges.
	 *
	 * @param sheetStart first sprite sheet index
	 * @param sheetCount number of sheets
	 * @param layerStart first layer index
	 * @param layerCount number of layers
	 */
	private static void releaseRange(int sheetStart, int sheetCount, int layerStart, int layerCount) {
		while (--sheetCount >= 0) {
			spriteSheets[sheetStart++] = null;
		}
		while (--layerCount >= 0) {
			spriteLayers[layerStart] = null;
			layerFlags[layerStart++] = 1;
		}
		GameMidlet.collectGarbage();
	}

	/**
	 * Releases sound slots in a range.
	 *
	 * @param start first slot index
	 * @param count number of slots to release
	 */
	private static void releaseSlots(int start, int count) {
		while (--count >= 0) {
			GameDisplay.releaseSoundSlot(soundSlotIds[start]);
			soundSlotIds[start] = -1;
			soundTimers[start] = -1;
			soundLoops[start] = 1;
			start++;
		}
	}

	/**
	 * Loads a group of sprite sheets, layers or sounds into memory.
	 *
	 * @param group content group identifier
	 */
	public static void loadGroup(int group) {
		try {
			switch (group) {
				case 0:
					loadRange(3, 4, 5, 36);
					break;
				case 1:
					loadRange(9, 4, 41, 12);
					loadRange(14, 1, 63, 6);
					break;
				case 2:
					loadRange(0, 1, 0, 2);
					break;
				case 3:
					loadRange(1, 2, 2, 3);
					break;
				case 4:
					loadRange(13, 1, 53, 10);
					break;
				case 5:
					loadSoundRange(0, 3);
					break;
				case 6:
					loadSoundRange(15, 11);
					break;
				case 7:
					loadSoundRange(3, 12);
					break;
			}
			// An exception ends the group at the failing slot. Slots after it stay null and
			// nothing is reported.
			GameDisplay.clearResourceCache();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads a sprite sheet into slot 7 or 8.
	 *
	 * @param index 0 or 1
	 */
	public static void loadSheet(int index) {
		try {
			spriteSheets[index + 7] = GameDisplay.loadData(spriteIds[index + 7], false);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Releases sprite sheet slots 7 and 8.
	 */
	public static void clearSlots() {
		spriteSheets[7] = null;
		spriteSheets[8] = null;
	}

	/**
	 * Loads sprite sheets and layers, reusing the previous entry when it is the same resource.
	 *
	 * @param sheetStart first sheet index
	 * @param sheetCount number of sheets
	 * @param layerStart first layer index
	 * @param layerCount number of layers
	 */
	private static void loadRange(int sheetStart, int sheetCount, int layerStart, int layerCount) throws IOException {
		for (int i = sheetStart; i < sheetStart + sheetCount; i++) {
			if (spriteSheets[i] == null) {
				// Adjacent slots naming the same resource share one object instead of loading it
				// twice. Only the direct neighbour is checked.
				if (i > 0 && spriteSheets[i - 1] != null && spriteIds[i - 1] == spriteIds[i]) {
					spriteSheets[i] = spriteSheets[i - 1];
				} else {
					spriteSheets[i] = GameDisplay.loadData(spriteIds[i], false);
				}
			}
		}
		for (int i = layerStart; i < layerStart + layerCount; i++) {
			if (spriteLayers[i] == null) {
				// Layers are shared only when both the resource id and the flag match the previous
				// entry.
				if (i > 0 && spriteLayers[i - 1] != null && cellTable[(i - 1) * 3 + 1] == cellTable[i * 3 + 1] && cellTable[(i - 1) * 3 + 2] == cellTable[i * 3 + 2]) {
					spriteLayers[i] = spriteLayers[i - 1];
				} else {
					spriteLayers[i] = SpriteLayer.load(cellTable[i * 3 + 1], cellTable[i * 3 + 2]);
				}
			}
			// The animation state is reset even for layers that were already loaded.
			layerFlags[i] = 1;
		}
		GameMidlet.collectGarbage();
	}

	/**
	 * Loads sound slots for a range, reusing existing entries.
	 *
	 * @param start first sound index
	 * @param count number of sound entries
	 */
	private static void loadSoundRange(int start, int count) {
		while (--count >= 0) {
			if (soundSlotIds[start] < 0) {
				// Shift binds looser than minus, so start - 1 << 1 is (start - 1) × 2, the
				// previous pair. A slot whose sound id equals the previous slot's shares that
				// slot. Ids below 0 leave the slot at -1, silent.
				if (start > 0 && soundSlotIds[start - 1] >= 0 && soundTable[start - 1 << 1] == soundTable[start << 1]) {
					soundSlotIds[start] = soundSlotIds[start - 1];
				} else if (soundTable[start << 1] >= 0) {
					soundSlotIds[start] = GameDisplay.allocateSoundSlot(soundTable[start << 1], soundTable[(start << 1) + 1] == 1);
				}
			}
			soundTimers[start] = -1;
			soundLoops[start] = 1;
			start++;
		}
	}

	/**
	 * Swaps alternate sprite cells and the sheet in slot 9.
	 */
	private static void swapSprites() {
		swapCells(47, 48);
		// Runs once, swapping only cells 49 and 50. Swapping table entries affects layers loaded
		// afterwards, not ones already in spriteLayers.
		for (int i = 49; i < 51; i += 2) {
			swapCells(i, i + 1);
		}
		swapCells(51, 52);
		switch (spriteIds[9]) {
			case 16777315:
				spriteIds[9] = 16777316;
				break;
			case 16777316:
				spriteIds[9] = 16777315;
				break;
		}
	}

	/**
	 * Swaps two cell definitions in the cell table.
	 *
	 * @param first first cell index
	 * @param second second cell index
	 */
	private static void swapCells(int first, int second) {
		int ia = first * 3;
		int ib = second * 3;
		int t0 = cellTable[ia];
		int t1 = cellTable[ia + 1];
		int t2 = cellTable[ia + 2];
		cellTable[ia] = cellTable[ib];
		cellTable[ia + 1] = cellTable[ib + 1];
		cellTable[ia + 2] = cellTable[ib + 2];
		cellTable[ib] = t0;
		cellTable[ib + 1] = t1;
		cellTable[ib + 2] = t2;
	}

	/**
	 * Plays sounds whose delay has run out and fires a pending vibration.
	 */
	private static void updateSounds() {
		for (int i = 0; i < 26; i++) {
			if (soundSlotIds[i] >= 0 && soundTimers[i] >= 0) {
				soundTimers[i] -= GameMidlet.frameDelta;
				// Delay 0 plays on the next update. Example: delay 250 with 100 ms frames plays on
				// the third update (150, 50, -50).
				if (soundTimers[i] < 0) {
					GameDisplay.playSound(soundSlotIds[i], soundLoops[i]);
					soundTimers[i] = -1;
				}
			}
		}
		// Only the last value set before an update vibrates, and it is cleared every update.
		if (pendingVibration > 0) {
			GameDisplay.vibrate(pendingVibration);
		}
		pendingVibration = 0;
	}

	/**
	 * Schedules a sound slot to play after a delay.
	 *
	 * @param slot sound slot id
	 * @param loops number of loops
	 * @param delay delay in ms
	 */
	public static void setSoundSlot(int slot, int loops, int delay) {
		soundLoops[slot] = loops;
		soundTimers[slot] = delay;
	}

	/**
	 * Plays a sound slot without delay.
	 *
	 * @param slot sound slot id
	 * @param loops number of loops
	 */
	public static void playSoundSlot(int slot, int loops) {
		setSoundSlot(slot, loops, 0);
	}

	/**
	 * Plays a sound slot once without delay.
	 *
	 * @param slot sound slot id
	 */
	public static void queueSoundSlot(int slot) {
		setSoundSlot(slot, 1, 0);
	}

	/**
	 * Stores a vibration duration to fire on the next sound update.
	 *
	 * @param ms vibration duration in ms
	 */
	public static void setPendingVibration(int ms) {
		pendingVibration = ms;
	}

	/**
	 * Loads the splash image; the argument is ignored.
	 *
	 * @implNote Calls requestExit on failure.
	 */
	private static void loadSplashImage(int resId) {
		try {
			splashImage = null;
			splashImage = GameDisplay.loadImage(37);
		} catch (Exception e) {
			GameMidlet.requestExit();
		}
	}

	/**
	 * Loads a sprite sheet and layer for splash rendering.
	 *
	 * @param sheetId sprite sheet resource id
	 * @param layerId layer resource id
	 *
	 * @implNote Calls requestExit on failure.
	 */
	private static void loadSplash(int sheetId, int layerId) {
		try {
			splashSheet = GameDisplay.loadData(sheetId, false);
			splashLayer = SpriteLayer.load(layerId, 0);
			splashIndex = 1;
		} catch (Exception e) {
			GameMidlet.requestExit();
		}
	}

	/**
	 * Starts the worker thread, loads core assets and prepares the menus.
	 */
	private static void startup() {
		resetSlots();
		loadGroup(3);
		loadGroup(2);
		loadGroup(5);
		if (workerThread == null) {
			workerThread = new Thread(GameMidlet.instance);
			workerThread.start();
		}
		try {
			loadFonts();
		} catch (Exception e) {
		}
		setFontSlot(1);
		Ui.loadTextGroup(1);
		Ui.loadTextGroup(2);
		initActions();
		resetChoices(0);
		resetChoices(1);
		hasMidi = GameDisplay.hasMidiSupport();
		hasVibration = GameDisplay.vibrateOnce();
		if (!hasMidi) {
			replaceItem(menuSound, 15);
			replaceItem(menuSoundOn, 15);
		}
		if (!hasVibration) {
			replaceItem(menuSound, 16);
			replaceItem(menuSoundOn, 16);
		}
		if (languageCount <= 1) {
			replaceItem(menuSound, 42);
		}
		if (!hasMidi && !hasVibration && languageCount <= 1) {
			replaceItem(menuMain, 2);
			replaceItem(menuBattleshipPause, 2);
			replaceItem(menuConnectFourPause, 2);
		}
		buildVersionText();
		ScreenManager.init();
	}

	/**
	 * Loads a text into the shared text buffer.
	 *
	 * @param slot text id
	 */
	private static void loadText(int slot) {
		if (textSlot >= 0) {
			Ui.getText(textSlot, slot, emptyText);
		} else {
			Ui.getText(slot, emptyText);
		}
	}

	/**
	 * Draws frame 0 of sprite sheet 3 at a position; the index is ignored.
	 */
	public static void drawSpriteAt(int index, int x, int y) {
		// 768 packs sheet 3 in the high byte and frame 0 in the low byte.
		SpriteSheet sheet = spriteSheets[768 >> 8];
		sheet.drawTransformed(768 & 0xff, 0, x, y);
	}

	/**
	 * Returns the width of frame 0 of sprite sheet 3; the index is ignored.
	 *
	 * @return frame width
	 */
	public static int getSpriteWidth(int index) {
		SpriteSheet sheet = spriteSheets[768 >> 8];
		return sheet.getWidth(0x300 & 0xff);
	}

	/**
	 * Returns the height of frame 0 of sprite sheet 3; the index is ignored.
	 *
	 * @return frame height
	 */
	public static int getSpriteHeight(int index) {
		SpriteSheet sheet = spriteSheets[768 >> 8];
		return sheet.getHeight(0x300 & 0xff);
	}

	/**
	 * Draws a sprite layer at a position.
	 *
	 * @param index layer index
	 */
	public static void drawLayer(int index, int x, int y) {
		SpriteSheet sheet = spriteSheets[cellTable[index * 3]];
		spriteLayers[index].drawStrip(layerFlags[index], sheet, x, y, 0);
	}

	/**
	 * Draws a sprite layer with a transform.
	 *
	 * @param index layer index
	 */
	public static void drawSpriteLayer(int index, int transform, int x, int y, int unused) {
		int sheetId = cellTable[index * 3];
		SpriteSheet sheet = spriteSheets[sheetId];
		spriteLayers[index].drawCell(layerFlags[index], sheet, transform, x, y, 0);
	}

	/**
	 * Advances animation frames for layers 5-13.
	 */
	public static void updateSpriteFrames(int unusedX, int unusedY) {
		for (int i = 5; i <= 13; i++) {
			if (spriteLayers[i] != null) {
				layerFlags[i] = spriteLayers[i].resolveIndex(layerFlags[i], GameMidlet.clampedDelta);
			}
		}
	}

	/**
	 * Advances animation for a single sprite layer.
	 *
	 * @param index sprite layer index
	 */
	public static void updateSpriteFrame(int index) {
		if (spriteLayers[index] != null) {
			layerFlags[index] = spriteLayers[index].resolveIndex(layerFlags[index], GameMidlet.clampedDelta);
		}
	}

	/**
	 * Stores the bounds of a sprite layer in boundsBuf.
	 *
	 * @param index layer index
	 */
	private static void getLayerBounds(int index, int unused) {
		SpriteSheet sheet = spriteSheets[cellTable[index * 3]];
		spriteLayers[index].computeBounds(sheet, 0, boundsBuf, 0);
	}

	/**
	 * Eases from start towards start + delta over the duration using a smoothstep curve (16.16 fixed point).
	 *
	 * @return interpolated value
	 */
	public static int interpolate(int position, int unused, int duration, int start, int delta) {
		// Smoothstep in 16.16 fixed point. remaining is 1 - t, and 1 - smoothstep(1 - t) equals
		// smoothstep(t). Example: duration 100 and position 50 give remaining 32768, squared
		// 16384, eased 32768, so the result is start + delta / 2. Duration must be above 0, or the
		// division fails.
		long scaled = duration << 16;
		// Positions outside 0..duration are clamped, so the result stays between start and start +
		// delta.
		int clamped = position < 0? 0: position > duration? duration: position;
		long remaining = (scaled - (clamped << 16) << 16) / scaled;
		long squared = remaining * remaining >> 16;
		long eased = 65536L - (3L * squared - 2L * (squared * remaining >> 16));
		return start + ((int) eased * delta >> 16);
	}

	/**
	 * Draws a text at coordinates.
	 *
	 * @param align draw alignment flags
	 */
	public static void drawText(Event text, int x, int y, int align) {
		Ui.drawText(text, x, y, align);
	}

	/**
	 * Draws a text by id at coordinates.
	 *
	 * @param slot text id
	 * @param align draw alignment flags
	 */
	public static void drawTextAt(int slot, int x, int y, int align) {
		loadText(slot);
		Ui.drawText(emptyText, x, y, align);
	}

	/**
	 * Breaks a text into lines that fit a width.
	 *
	 * @param width maximum line width
	 */
	private static void wrapText(Event text, int width) {
		Ui.wrapText(text, wrappedLines, width, (short) 124);
	}

	/**
	 * Draws a text by id wrapped to a width.
	 *
	 * @param slot text id
	 */
	public static void drawWrappedText(int slot, int x, int y, int align, int width) {
		loadText(slot);
		wrapText(emptyText, width);
		Ui.drawLines(emptyText, wrappedLines, 1, wrappedLines[0], x, y, align);
	}

	/**
	 * Measures the width of a text by id.
	 *
	 * @param slot text id
	 *
	 * @return text width
	 */
	private static int measureText(int slot) {
		loadText(slot);
		return Ui.textWidth(emptyText);
	}

	/**
	 * Clamps a value to a min/max range.
	 *
	 * @return clamped value
	 */
	public static int clampValue(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		return value > max? max: value;
	}

	/**
	 * Adds a step to an index and wraps it into 0..length.
	 *
	 * @return wrapped value
	 */
	public static int wrapIndex(int index, int delta, int unused, int length) {
		int result = index + delta;
		if (result < 0) {
			result += length + 1;
		} else if (result > length) {
			// Range is 0..length inclusive, wrapped once. Example: index 2, delta 1, length 2
			// gives 0. Steps larger than length + 1 stay out of range.
			result -= length + 1;
		}
		return result;
	}

	/**
	 * Fills a format text with two arguments.
	 *
	 * @return formatted text
	 */
	private static Event concatText(Event format, Event first, Event second) {
		return format.format(new Event[]{first, second});
	}

	/**
	 * Returns the minutes component of elapsed time.
	 *
	 * @param ms elapsed time in milliseconds
	 *
	 * @return minutes
	 */
	private static int getMinutes(int ms) {
		// Wraps at an hour. Example: 3 660 000 ms gives 1 minute.
		return ms / 60000 % 60;
	}

	/**
	 * Returns the seconds component of elapsed time.
	 *
	 * @param ms elapsed time in milliseconds
	 *
	 * @return seconds
	 */
	private static int getSeconds(int ms) {
		return ms / 1000 % 60;
	}

	/**
	 * Formats a number padded with zeros to two digits.
	 *
	 * @param value value to format
	 *
	 * @return formatted text
	 */
	private static Event formatNumber(int value, Event unused, int minWidth) {
		Event out = new Event(16, 0);
		out.setLength(0);
		if (value < 0) {
			out.append("-");
			value = -value;
		}
		int digits = 0;
		int n = value;
		do {
			n /= 10;
			digits++;
		} while (n != 0);
		// Pads to two digits after any sign. Example: -5 gives "-05", 7 gives "07", 123 stays
		// "123".
		for (int pad = 2 - digits; pad > 0; pad--) {
			out.append(0);
		}
		out.append(value);
		return out;
	}

	/**
	 * Allocates the menu entry table; no menu shows until one is set up.
	 */
	public static void initTable() {
		setMenuState(-1);
		entryActive = false;
		entries = new int[80];
		entryCount = 0;
	}

	/**
	 * Clears and frees the menu entry table.
	 */
	public static void releaseTable() {
		clearEntries();
		entries = null;
	}

	/**
	 * Advances the menu entry animation.
	 */
	public static void updateMenu() {
		menuTicks += GameMidlet.clampedDelta;
		switch (menuState) {
			case -1:
				break;
			case 0: {
				boolean finished = true;
				for (int i = (entryCount - 1) * 10; i >= 0; i -= 10) {
					// Only type 1 entries animate. Any other entry keeps finished false, so such a
					// menu stays in state 0.
					if (entries[i] == 1) {
						int state = entries[i + 9];
						if (SpriteLayer.unpackMode(state) != 0) {
							entries[i + 9] = spriteLayers[entries[i + 1]].resolveIndex(state, GameMidlet.clampedDelta);
							finished = false;
						}
					} else {
						finished = false;
					}
				}
				if (finished) {
					setMenuState(-1);
				}
				break;
			}
			default:
				Screen.updateMenuAnimation();
		}
	}

	/**
	 * Draws the menu frame and all its entries.
	 */
	public static void drawMenu() {
		if (menuState == -1) {
			return;
		}
		int drawX = menuX;
		int drawY = menuY;
		if ((menuAnchor & Graphics.HCENTER) != 0) {
			drawX -= menuW >> 1;
		} else if ((menuAnchor & Graphics.RIGHT) != 0) {
			drawX -= menuW;
		}
		if ((menuAnchor & Graphics.VCENTER) != 0) {
			drawY -= menuH >> 1;
		} else if ((menuAnchor & Graphics.BOTTOM) != 0) {
			drawY -= menuH;
		}
		setColor(menuStroke);
		// Order matters: stroke colour fills the whole frame, the fill colour then covers the
		// inner area, and both borders are drawn last on top.
		GameDisplay.graphics.fillRect(drawX + 1, drawY + 1, menuW - 2, menuH - 2);
		GameDisplay.fillFramebuffer(menuFill);
		GameDisplay.drawFilledRect(drawX + 1 + menuInset + 1, drawY + 1 + menuInset + 1, menuW - 2 - (menuInset << 1) - 2, menuH - 2 - (menuInset << 1) - 2);
		setColor(menuBorder);
		GameDisplay.graphics.drawRect(drawX, drawY, menuW - 1, menuH - 1);
		GameDisplay.graphics.drawRect(drawX + 1 + menuInset, drawY + 1 + menuInset, menuW - 2 - (menuInset << 1) - 1, menuH - 2 - (menuInset << 1) - 1);
		int[] bounds = new int[4];
		bounds[0] = drawX + 1 + menuInset + 1;
		bounds[1] = drawY + 1 + menuInset + 1;
		bounds[2] = menuW - 2 - (menuInset << 1) - 2;
		bounds[3] = menuH - 2 - (menuInset << 1) - 2;

		// Entries are walked last to first, so entry 0 is painted on top. The clip and the centre
		// values are reset to the inner area before each entry.
		for (int i = (entryCount - 1) * 10; i >= 0; i -= 10) {
			clipX = bounds[0];
			clipY = bounds[1];
			viewWidth = bounds[2];
			viewHeight = bounds[3];
			GameDisplay.setClip(clipX, clipY, viewWidth, viewHeight);
			centerX = viewWidth / 2;
			centerY = viewHeight / 2;
			if (entries[i] == 0) {
				// The scrolling text entry is not drawn while the pause overlay is open.
				if (subScreen != 0) {
					drawScrollList();
				}
			} else {
				GameDisplay.graphics.clipRect(entries[i + 6], entries[i + 7], entries[i + 2], entries[i + 3]);

				spriteLayers[entries[i + 1]].drawStrip(entries[i + 9], spriteSheets[cellTable[entries[i + 1] * 3]], entries[i + 4], entries[i + 5], 0);
			}
		}
	}

	/**
	 * Starts the menu animation.
	 */
	public static final void showMenu() {
		setMenuState(0);
	}

	/**
	 * Hides the menu.
	 */
	public static final void hideMenu() {
		setMenuState(-1);
	}

	/**
	 * Returns true while the menu is animating.
	 */
	public static final boolean isMenuShown() {
		if (menuState == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when the menu is hidden.
	 */
	public static final boolean isMenuHidden() {
		if (menuState == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates state and resets timers.
	 *
	 * @param state new animation state
	 */
	private static void setMenuState(int state) {
		menuState = state;
		menuTicks = 0;
	}

	/**
	 * Clears all entries and releases the scrolling text.
	 */
	public static void clearEntries() {
		// Only a text entry sets up scroll state, so there is nothing to clear otherwise.
		if (entryActive) {
			clearScrollState();
			tipTextId = -1;
		}
		entryCount = 0;
	}

	/**
	 * Sets the menu rectangle and visual style.
	 *
	 * @param style offset into the style table
	 */
	public static void setMenuRect(int x, int y, int w, int h, int unused, int style) {
		entryActive = false;
		// Anchor 3 is HCENTER | VCENTER, so x and y give the menu's centre.
		menuAnchor = 3;
		menuX = menuBaseX = x;
		menuY = menuBaseY = y;
		menuW = menuBaseW = w;
		menuH = menuBaseH = h;
		setMenuState(-1);
		// style is an offset into menuStyles, so it must be a multiple of 9. Inset is at +5 and
		// the three colours at +6..+8.
		int fill = menuStyles[style + 6];
		int stroke = menuStyles[style + 7];
		int border = menuStyles[style + 8];
		menuFill = fill;
		menuStroke = stroke;
		menuBorder = border;
		menuInset = menuStyles[style + 5];
	}

	/**
	 * Rebuilds the scrolling text of the current text entry.
	 */
	private static void refreshTextEntry() {
		if (tipTextId >= 0) {
			setupScrollText(tipW, tipH, tipX, tipY, tipFlags, Ui.getText(tipTextId, null), tipFont, tipAlign);
		}
	}

	/**
	 * Adds a text entry laid out relative to the menu's inner area.
	 *
	 * @param textId text id
	 * @param layout offset into the layout table
	 */
	public static void addTextEntry(int unused, int textId, int layout) {
		// layout is an offset into menuLayouts, so it must be a row start, a multiple of 11.
		int scaleW = menuLayouts[layout];
		int scaleH = menuLayouts[layout + 1];
		int offsetW = menuLayouts[layout + 2];
		int offsetH = menuLayouts[layout + 3];
		int scaleX = menuLayouts[layout + 4];
		int scaleY = menuLayouts[layout + 5];
		int offsetX = menuLayouts[layout + 6];
		int offsetY = menuLayouts[layout + 7];
		int anchor = menuLayouts[layout + 8];
		int align = menuLayouts[layout + 9];
		Object font = fonts[menuLayouts[layout + 10]];
		int type = 0;
		// entries holds 80 ints, 10 per entry, so at most 8 entries. Further calls are dropped.
		if (entryCount != 8) {
			// Inner size drops the 1 px outer border, the inset on both sides and the 1 px inner
			// border on each side. Example: width 100 and inset 2 give 100 - 2 - 4 - 2 = 92.
			int innerW = menuBaseW - 2 - (menuInset << 1) - 2;
			int innerH = menuBaseH - 2 - (menuInset << 1) - 2;
			int base = entryCount * 10;
			entries[base] = type;
			entries[base + 1] = textId;
			// Layout scales are 16.16 fractions of the inner size, rounded by adding 32768 before
			// the shift. Example: inner width 92, scale 0x10000 and offset -2 give width 92 - 2 =
			// 90.
			entries[base + 2] = (innerW * scaleW + 32768 >> 16) + offsetW;
			entries[base + 3] = (innerH * scaleH + 32768 >> 16) + offsetH;
			entries[base + 4] = (innerW * scaleX + 32768 >> 16) + offsetX;
			entries[base + 5] = (innerH * scaleY + 32768 >> 16) + offsetY;
			entries[base + 8] = anchor;
			// Anchor bits follow Graphics: 1 HCENTER, 2 VCENTER, 8 RIGHT, 0x20 BOTTOM. The
			// position moves to the matching point of the inner area.
			if ((anchor & 1) != 0) {
				entries[base + 4] += innerW >> 1;
			} else if ((anchor & 8) != 0) {
				entries[base + 4] += innerW;
			}
			if ((anchor & 2) != 0) {
				entries[base + 5] += innerH >> 1;
			} else if ((anchor & 0x20) != 0) {
				entries[base + 5] += innerH;
			}
			// The clip origin is the entry's top-left corner, found by pulling the anchor point
			// back by the entry size.
			entries[base + 6] = entries[base + 4];
			entries[base + 7] = entries[base + 5];
			int shiftX = 0;
			int shiftY = 0;
			if ((anchor & 1) != 0) {
				shiftX = entries[base + 2] >> 1;
				entries[base + 6] -= shiftX;
			} else if ((anchor & 8) != 0) {
				shiftX = entries[base + 2];
				entries[base + 6] -= shiftX;
			}
			if ((anchor & 2) != 0) {
				shiftY = entries[base + 3] >> 1;
				entries[base + 7] -= shiftY;
			} else if ((anchor & 0x20) != 0) {
				shiftY = entries[base + 3];
				entries[base + 7] -= shiftY;
			}
			if (type == 0) {
				entryActive = true;
				tipW = entries[base + 2];
				tipH = entries[base + 3];
				// Stores the anchor point again, not the corner, because setupScrollText applies
				// the anchor itself.
				tipX = entries[base + 6] + shiftX;
				tipY = entries[base + 7] + shiftY;
				tipFlags = anchor;
				tipTextId = textId;
				tipFont = font;
				tipAlign = align;
				refreshTextEntry();
			} else {
				if ((anchor & 4) != 0) {
					entries[base + 4] -= innerW >> 1;
				} else if ((anchor & 8) != 0) {
					entries[base + 4] += innerW >> 1;
				}
				if ((anchor & 0x10) != 0) {
					entries[base + 5] -= innerH;
				} else if ((anchor & 0x20) != 0) {
					entries[base + 5] -= innerH >> 1;
				}
			}
			entryCount++;
		}
	}

	/**
	 * Allocates the temporary buffer.
	 */
	public static void allocTmpBuffer(int unused) {
		tmpBuffer = new int[6];
		tmpCount = 0;
	}

	/**
	 * Frees the temporary buffer.
	 */
	public static void releaseTmpBuffer() {
		tmpBuffer = null;
	}

	/**
	 * Resets the temporary buffer count.
	 */
	public static void resetTmpBuffer() {
		tmpCount = 0;
	}

	/**
	 * Wraps a text into a scrollable box and enables the scrollbar when it does not fit.
	 */
	private static void setupScrollText(int width, int height, int x, int y, int anchor, Event text, Object font, int align) {
		scrollW = width;
		scrollH = height;
		scrollX = x;
		if ((anchor & 1) != 0) {
			scrollX -= scrollW >> 1;
		} else if ((anchor & 8) != 0) {
			scrollX -= scrollW;
		}
		scrollY = y;
		if ((anchor & 2) != 0) {
			scrollY -= scrollH >> 1;
		} else if ((anchor & 0x20) != 0) {
			scrollY -= scrollH;
		}
		scrollText = text;
		scrollFont = font;
		Ui.setFont(font);
		scrollAlign = align;
		// Line array holds the count in [0], then the line breaks. Content height is line count ×
		// line height.
		scrollContentH = (scrollLines = Ui.wrapText(text, null, scrollW, (short) 124))[0] * Ui.lineHeight();
		// Text that does not fit is wrapped again 8 px narrower to leave room for the scrollbar,
		// and the content height is recomputed from the new wrap.
		if (showScrollbar = scrollH < scrollContentH) {
			// leave room for the scrollbar
			scrollContentH = (scrollLines = Ui.wrapText(text, null, scrollW - 8, (short) 124))[0] * Ui.lineHeight();
			thumbSide = 0;
			markerA = -1;
			markerB = -1;
		}
		// scrollPos is kept in 16.16 pixels. adjustScroll adds scrollStep per ms, about three
		// lines per second. Example: line height 12 gives step 2352, and 100 ms moves 235200,
		// about 3.6 px.
		scrollStep = 196 * Ui.lineHeight();
		scrollPos = 0;
	}

	/**
	 * Resets scroll buffers and related flags.
	 */
	private static void clearScrollState() {
		scrollLines = null;
		scrollText = null;
		scrollFont = null;
		showScrollbar = false;
	}

	/**
	 * Draws the scrollable text and optional scrollbar.
	 */
	private static void drawScrollList() {
		GameDisplay.graphics.translate(scrollX, scrollY);
		GameDisplay.graphics.clipRect(0, 0, scrollW, scrollH);
		Ui.setFont(scrollFont);
		// Rounds the 16.16 position to whole pixels. lineOffset is the part of the first visible
		// line scrolled off the top.
		int pos = scrollPos + 32768 >> 16;
		int lineOffset = pos % Ui.lineHeight();
		int tx = 0;
		int ty = -lineOffset;
		if ((scrollAlign & Graphics.HCENTER) != 0) {
			tx = 0 + (scrollW >> 1);
		} else if ((scrollAlign & Graphics.RIGHT) != 0) {
			tx = 0 + scrollW;
		}
		int offset = 0;
		if ((scrollAlign & Graphics.VCENTER) != 0) {
			ty += scrollH >> 1;
			offset = Math.max(0, scrollContentH - scrollH) >> 1;
		} else if ((scrollAlign & Graphics.BOTTOM) != 0) {
			ty += scrollH;
			offset = Math.max(0, scrollContentH - scrollH);
		}
		int start = pos / Ui.lineHeight();
		// Enough lines to cover the box plus the partly hidden first line, but never more than
		// remain. scrollLines starts its lines at index 1, hence start + 1 below.
		int visible = Math.min(scrollLines[0] - start, (scrollH + lineOffset + Ui.lineHeight() - 1) / Ui.lineHeight());
		Ui.drawLines(scrollText, scrollLines, start + 1, visible, tx, ty + offset, scrollAlign);
		if (showScrollbar) {
			int sx = 8;
			// thumbSide 0 puts the bar on the right edge of the box.
			if (thumbSide == 0) {
				sx = scrollW;
			}
			int sh = scrollH - 20;
			setColor(-5599152);
			GameDisplay.graphics.fillRect(sx - 5, 10, 2, sh);
			// Track is scrollH - 20 px starting at y 10. Example: scrollH 61, content 122, pos 30
			// give sh 41, thumbY ceil(1230 / 122) = 11 and thumbH 41 × 61 / 122 = 20.
			int thumbY = (sh * pos + scrollContentH - 1) / scrollContentH;
			int thumbH = sh * scrollH / scrollContentH;
			setColor(-2052000);
			GameDisplay.graphics.fillRect(sx - 5, thumbY + 10, 2, thumbH);
			// setupScrollText sets both markers to -1, so they draw only if something sets them
			// afterwards.
			if (markerA >= 0 && markerB >= 0) {
				drawLayer(markerA, sx - 4, 8);
				drawLayer(markerB, sx - 4, scrollH);
			}
		}
	}

	/**
	 * Resets scroll position to the top.
	 */
	public static void resetScroll() {
		scrollPos = 0;
	}

	/**
	 * Scrolls the text by the elapsed time in a direction.
	 */
	public static void adjustScroll(int delta, int direction) {
		// Clamped to 0..(content - box) << 16. When the text fits, the upper bound is negative and
		// max keeps the position at 0.
		scrollPos = Math.max(0, Math.min(scrollContentH - scrollH << 16, scrollPos + direction * scrollStep * delta));
	}

	/**
	 * Selects a menu and its items.
	 *
	 * @param kind menu identifier
	 */
	public static void setMenuKind(int kind) {
		int value = kind;
		// Drops the previous menu's scroll text and soft-key actions before this menu appends its
		// own.
		clearScrollState();
		resetActions();
		menuKind = value;
		blinkTime = 0;
		if (subScreen >= 0) {
			needsRedraw = true;
		}
		switch (value) {
			case 0:
				activeItems = languageItems;
				appendByte(0);
				break;
			case 1:
				activeItems = menuSoundOn;
				appendByte(0);
				break;
			case 2:
				activeItems = menuMain;
				updateMoreGamesItem();
				appendByte(0);
				// Menu music starts only if slot 0 has a sound resource. menuMusicOn keeps it from
				// restarting on each return to the main menu.
				if (!menuMusicOn && soundTable[0] >= 0) {
					setSoundSlot(0, -1, 0);
					menuMusicOn = true;
				}
				break;
			case 3:
				activeItems = menuBattleshipSetup;
				appendByte(3);
				appendByte(1);
				break;
			case 4:
				activeItems = menuConnectFourSetup;
				appendByte(3);
				appendByte(1);
				break;
			case 5:
				activeItems = menuSound;
				appendByte(0);
				appendByte(1);
				break;
			case 6:
				activeItems = menuBattleshipHelp;
				pageIndex = 0;
				appendByte(5);
				appendByte(1);
				// Anchor 17 is HCENTER | TOP, so the box is centred horizontally and starts at y
				// 55, viewWidth - 20 wide.
				setupScrollText(viewWidth - 10 - 10, 61, viewWidth >> 1, 55, 17, Ui.getText(pageA[1], null), fonts[1], 20);
				break;
			case 7:
				activeItems = menuConnectFourHelp;
				pageIndex = 0;
				appendByte(5);
				appendByte(1);
				setupScrollText(viewWidth - 10 - 10, 61, viewWidth >> 1, 55, 17, Ui.getText(pageB[1], null), fonts[1], 20);
				break;
			case 8:
				activeItems = menuAbout;
				appendByte(1);
				buildVersionText();
				setupScrollText(viewWidth - 10 - 10, 52, viewWidth >> 1, 34, 17, versionText, fonts[1], 17);
				GameMidlet.collectGarbage();
				break;
			case 9:
				activeItems = menuExitConfirm;
				appendByte(0);
				appendByte(1);
				break;
			case 10:
				activeItems = menuBattleshipResults;
				appendByte(3);
				appendByte(1);
				break;
			case 11:
				activeItems = menuConnectFourResults;
				appendByte(3);
				appendByte(1);
				break;
			case 12:
				activeItems = menuBattleshipPause;
				appendByte(0);
				appendByte(1);
				break;
			case 13:
				activeItems = menuConnectFourPause;
				appendByte(0);
				appendByte(1);
				break;
			case 14:
				activeItems = menuGameConfirm;
				appendByte(0);
				appendByte(1);
				break;
			case 15:
				ScreenManager.start();
				break;
		}
		if (value != 0) {
			// Starting from the last index and stepping +1 wraps to index 0, so the first
			// selectable item is chosen. Kind 0 keeps the selectedItem preset by init.
			selectedItem = nextSelectable(activeItems.length - 1, 1, activeItems.length - 1);
		}
	}

	/**
	 * Enters the current menu and syncs the choices from the running game.
	 */
	private static void enterMenu() {
		if (screen == 2) {
			if (startMode > 1) {
				// Splash already loaded group 2 in startup for startMode 0 and 1.
				loadGroup(2);
			}
		} else if (subScreen == 0) {
			int mode = viewMode == 0? 0: 1;
			switch (mode) {
				case 0:
					// Mirror of setPhase, so the pause menu shows the running game's options. The
					// Connect Four colours are not read back.
					battleshipOpponent = opponent - 2;
					choiceB = layerB - 4;
					battleshipGridSize = gridSize - 6;
					battleshipColor1 = fleetColor1;
					battleshipColor2 = fleetColor2;
					break;
				case 1:
					connectFourOpponent = opponent - 2;
					optionK = layerB - 4;
					connectFourDifficulty = BoardGame.mode;
					break;
			}
			setLoading(false);
		}
		setMenuKind(startMode);
	}

	/**
	 * Leaves the current menu and stops the menu music.
	 */
	private static void leaveMenu() {
		// startMode 0 comes from init, which never loads group 2, so there is nothing to release.
		if (screen == 2 && startMode != 0) {
			releaseGroup(2);
		}
		languageItems = null;
		if (menuMusicOn) {
			GameDisplay.stopSoundSlot(soundSlotIds[0]);
			soundTimers[0] = -1;
			menuMusicOn = false;
		}
		if (screen != 2 && (viewMode == 1 && BoardGame.state == 0 || !isMenuHidden())) {
			refreshTextEntry();
		}
	}

	/**
	 * Handles menu navigation and actions based on current input.
	 */
	private static void handleInput() {
		blinkTime += GameMidlet.clampedDelta;
		if (menuKind == 15) {
			ScreenManager.update();
			return;
		}
		if (matchesKeyMask(4, GameDisplay.keysDown)) {
			adjustScroll(GameMidlet.clampedDelta, 1);
		} else if (matchesKeyMask(3, GameDisplay.keysDown)) {
			adjustScroll(GameMidlet.clampedDelta, -1);
		}
		int command;
		if (matchesKeyMask(4, GameDisplay.keysPressed)) {
			command = 0;
		} else if (matchesKeyMask(3, GameDisplay.keysPressed)) {
			command = 1;
		} else if (matchesKeyMask(1, GameDisplay.keysPressed) || isCommand(0) || isCommand(3) || isCommand(8)) {
			command = 2;
		} else if (matchesKeyMask(6, GameDisplay.keysPressed)) {
			command = 3;
		} else if (matchesKeyMask(5, GameDisplay.keysPressed)) {
			command = 4;
		} else if (isCommand(5)) {
			command = 5;
		} else if (isCommand(1)) {
			command = 6;
		} else {
			command = -1;
		}
		switch (command) {
			case 0: {
				moveSelection(1);
				break;
			}
			case 1: {
				moveSelection(-1);
				break;
			}
			case 2: {
				boolean handled = true;
				if (activeItems == null) {
					handled = false;
				} else {
					switch (activeItems[selectedItem]) {
						case 0:
							setMenuKind(3);
							break;
						case 1:
							setMenuKind(4);
							break;
						case 2:
							setMenuKind(5);
							break;
						case 3:
							// Main menu and Battleship pause open Battleship help; all others open
							// Connect Four help.
							if (menuKind != 2 && menuKind != 12) {
								setMenuKind(7);
							} else {
								setMenuKind(6);
							}
							break;
						case 4:
							setMenuKind(8);
							break;
						case 5:
							// Kinds 12 and above are the overlay menus, which use confirm menu 14.
							// The others use 9.
							if (menuKind < 12) {
								setMenuKind(9);
								confirmMode = 1;
							} else {
								setMenuKind(14);
								confirmMode = 1;
							}
							break;
						case 14:
							if (menuKind == 3) {
								resetChoices(0);
								// Restores the default mask because adjustValue flips bits 9, 11
								// and 13 while choices change.
								flags64 = 4397933011456L;
							} else {
								resetChoices(1);
								flags64 = 4397933011456L;
							}
							break;
						case 22:
							nextSub = -2;
							break;
						case 23:
							setMenuKind(14);
							confirmMode = 0;
							break;
						case 25:
							// Mode 0 comes from item 23 in a pause menu and leaves the game for
							// the main menu. Mode 1 comes from item 5 and shows screen 4, then
							// screen 3, which exits.
							switch (confirmMode) {
								case 0:
									nextSub = -2;
									nextScreen = 2;
									startMode = 2;
									break;
								case 1:
									nextSub = -2;
									nextScreen = 4;
									returnScreen = 3;
									break;
							}
							break;
						case 26:
							setMenuKind(startMode);
							break;
						case 50:
							setMenuKind(15);
							break;
						default:
							switch (menuKind) {
								case 0:
									// The position in languageItems equals the language index,
									// since items[i] is i + 43. handled stays false, so no click
									// sound plays.
									setLanguage(selectedItem);
									saveSettings();
									nextScreen = 0;
									handled = false;
									break;
								case 1:
									setMenuKind(2);
									saveSettings();
									startMode = 2;
									break;
								case 3:
									setPhase(0);
									nextScreen = 1;
									break;
								// Falls through so a new Connect Four game uses setPhase(1).
								// Results menus 10 and 11 replay with the current phase.
								case 4:
									setPhase(1);
									// falls through
								case 11:
									nextScreen = 1;
									break;
								case 5:
									setMenuKind(startMode);
									saveSettings();
									break;
								case 10:
									nextScreen = 1;
									break;
								default:
									handled = false;
									break;
							}
							break;
					}
				}
				if (handled) {
					setSoundSlot(2, 1, 0);
				}
				break;
			}
			case 3: {
				adjustValue(1);
				break;
			}
			case 4: {
				adjustValue(-1);
				break;
			}
			case 5: {
				int value = -1;
				switch (menuKind) {
					case 6:
						// pageA and pageB are pairs of title text and body text. wrapIndex with
						// pages - 1 cycles 0, 1, 0 for two pages.
						pageIndex = wrapIndex(pageIndex, 1, 0, (pageA.length / 2) - 1);
						value = pageA[(pageIndex << 1) + 1];
						break;
					case 7:
						pageIndex = wrapIndex(pageIndex, 1, 0, (pageB.length / 2) - 1);
						value = pageB[(pageIndex << 1) + 1];
						break;
				}
				if (value >= 0) {
					setupScrollText(viewWidth - 10 - 10, menuKind == 8? 52: 61, viewWidth >> 1, menuKind == 8? 34: 55, 17, Ui.getText(value, null), fonts[1], 20);
				}
				break;
			}
			case 6: {
				boolean handled;
				switch (menuKind) {
					case 2:
						handled = false;
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						if (menuKind == 5) {
							loadSettings();
							if (GameDisplay.isSoundEnabled() && menuMusicOn) {
								setSoundSlot(0, -1, 0);
							}
						}
						setMenuKind(startMode);
						handled = true;
						break;
					case 10:
					case 11:
						// Alternates on every back press from a results menu. Example: first press
						// goes straight to the main menu (1), second goes through screen 4 first
						// (0).
						toggleFlip = ++toggleFlip % 2;
						if (toggleFlip == 0) {
							nextScreen = 4;
							returnScreen = 2;
							startMode = 2;
						} else {
							startMode = 2;
							setMenuKind(2);
						}
						handled = true;
						break;
					case 12:
					case 13:
						nextSub = -2;
						handled = true;
						break;
					case 14:
						setMenuKind(startMode);
						handled = true;
						break;
					default:
						handled = false;
						break;
				}
				if (handled) {
					setSoundSlot(1, 1, 0);
				}
				break;
			}
		}
	}

	/**
	 * Moves the selection to the next selectable item.
	 *
	 * @param step direction (+1/-1) to move
	 *
	 * @return true if selection changed
	 */
	private static boolean moveSelection(int step) {
		if (activeItems == null) {
			return false;
		}
		if (activeItems.length > 1) {
			int previous = selectedItem;
			selectedItem = nextSelectable(selectedItem, step, activeItems.length - 1);
			if (selectedItem == previous) {
				return false;
			}
			if (activeItems[selectedItem] == 14) {
				resetActions();
				appendByte(8);
				appendByte(1);
			} else if (activeItems[previous] == 14) {
				resetActions();
				appendByte(3);
				appendByte(1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Finds the next item index that is not disabled in flags64.
	 *
	 * @param index starting index
	 * @param step direction (+1/-1) to move
	 * @param length item count minus 1
	 *
	 * @return next selectable index
	 */
	private static int nextSelectable(int index, int step, int length) {
		int result = index;
		while (((result = wrapIndex(result, step, 0, length)) != index) && 0L != (flags64 & (1L << activeItems[result])));
		return result;
	}

	/**
	 * Changes the value of the selected item.
	 *
	 * @param delta increment or decrement
	 *
	 * @return true if the item has a value
	 */
	private static boolean adjustValue(int delta) {
		if (activeItems == null) {
			return false;
		}
		switch (activeItems[selectedItem]) {
			case 6:
				// Against the computer, item 9 (second colour) is disabled. setupItem then shows a
				// fixed value and setPhase picks that colour at random.
				if ((battleshipOpponent = wrapIndex(battleshipOpponent, delta, 0, 1)) == 1) {
					flags64 |= (1L << 9);
				} else {
					flags64 &= ~(1L << 9);
				}
				return true;
			case 7:
				battleshipGridSize = wrapIndex(battleshipGridSize, delta, 0, 2);
				return true;
			case 8:
				battleshipColor1 = wrapIndex(battleshipColor1, delta, 0, 3);
				return true;
			case 9:
				battleshipColor2 = wrapIndex(battleshipColor2, delta, 0, 3);
				return true;
			case 10:
				// Opponent 1 enables item 11 (difficulty) and disables item 13; opponent 0 does
				// the reverse.
				if ((connectFourOpponent = wrapIndex(connectFourOpponent, delta, 0, 1)) == 1) {
					flags64 = (flags64 &= ~(1L << 11)) | (1L << 13);
				} else {
					flags64 = (flags64 |= (1L << 11)) & ~(1L << 13);
				}
				return true;
			case 11:
				connectFourDifficulty = wrapIndex(connectFourDifficulty, delta, 0, 2);
				return true;
			case 12:
				// Keeps the two colours different. Example: colour1 0 with delta +1 becomes 1, and
				// colour2 steps from 1 to 0. Case 13 does the same the other way round.
				connectFourColor2 = wrapIndex(connectFourColor1 = wrapIndex(connectFourColor1, delta, 0, 1), delta, 0, 1);
				return true;
			case 13:
				connectFourColor1 = wrapIndex(connectFourColor2 = wrapIndex(connectFourColor2, delta, 0, 1), delta, 0, 1);
				return true;
			case 15:
				GameDisplay.setSoundEnabled(!GameDisplay.isSoundEnabled());
				if (GameDisplay.isSoundEnabled()) {
					if (menuMusicOn) {
						setSoundSlot(0, -1, 0);
					} else {
						queueSoundSlot(2);
					}
				}
				return true;
			case 16:
				GameDisplay.setVibrationEnabled(!GameDisplay.isVibrationEnabled());
				if (GameDisplay.isVibrationEnabled()) {
					pendingVibration = 100;
				}
				return true;
			case 17:
				if (menuKind == 6) {
					setMenuKind(7);
				} else if (menuKind == 7) {
					setMenuKind(6);
				}
				return true;
			case 42:
				setLanguage(wrapIndex(languageIndex, delta, 0, languageCount - 1));
				buildVersionText();
				return true;
		}
		return false;
	}

	/**
	 * Returns the effective item kind.
	 *
	 * @param item menu item id
	 *
	 * @return item kind id
	 */
	private static int getItemKind(int item) {
		int kind = itemKinds[item];
		// Kind 0 items draw as plain text rows (kind 1) outside the language, sound-on and main
		// menus.
		if (kind == 0 && menuKind > 2) {
			kind = 1;
		}
		return kind;
	}

	/**
	 * Draws the active menu items and headers.
	 */
	private static void drawMenuItems() {
		if (menuKind == 15) {
			ScreenManager.paint();
			return;
		}
		resetViewport();
		fillBackground(0xff000000);
		int iconId;
		// Header texts exist only for menu kinds 3 to 11 with an iconIds entry of 0 or more.
		if (menuKind > 2 && menuKind < 12 && (iconId = iconIds[menuKind]) >= 0) {
			setFontSlot(1);
			drawTextAt(iconId, centerX, 10, 65);
		}
		int arrowY = centerY - measureItems(activeItems) / 2 - 6 - 6;
		switch (menuKind) {
			case 3:
			case 6:
				drawArrows(true, 17);
				break;
			case 4:
			case 7:
				drawArrows(false, 17);
				break;
			case 5:
			case 8:
			case 9:
				drawArrows(true, 17);
				drawArrows(false, 92);
				break;
			case 10:
				drawArrows(true, 17);
				break;
			case 11:
				drawArrows(false, 17);
				break;
			case 12:
				drawArrows(true, arrowY);
				break;
			case 13:
				drawArrows(false, arrowY);
				break;
			case 14:
				drawArrows(viewMode == 0, arrowY);
				break;
		}
		int itemY;
		// Language and sound-on menus are centred vertically, kinds 2-11 start at a fixed row from
		// iconRows, and the overlay menus sit 10 px below centre.
		if (menuKind <= 1) {
			itemY = centerY - measureItems(activeItems) / 2;
		} else if (menuKind < 12) {
			itemY = iconRows[menuKind];
		} else {
			itemY = centerY - measureItems(activeItems) / 2 + 10;
		}
		for (int i = 0; i < activeItems.length; i++) {
			int rowY = itemY;
			setFontSlot(1);
			int item = activeItems[i];
			setupItem(item);
			int kind = getItemKind(item);
			boolean selected = selectedItem == i;
			int label = itemLabel;
			int value = itemValue;
			Event src0 = textA;
			Event src1 = textB;
			switch (kind) {
				case 0:
				case 1: {
					setFontSlot(1);
					int drawY = rowY + 8;
					if (selected) {
						drawArrow(centerX, drawY, 33, measureText(label), true);
					}
					drawTextAt(label, centerX, drawY, 65);
					break;
				}
				case 2: {
					boolean first = activeItems[i] == 0;
					getLayerBounds(first? 2: 3, 0);
					int w = boundsBuf[2] - boundsBuf[0] + 1;
					int xPos = centerX;
					if (selected) {
						getLayerBounds(first? 2: 3, 0);
						drawArrow(xPos, rowY + (boundsBuf[3] - boundsBuf[1] + 1 >> 1), 3, w, true);
					}
					drawLayer(itemIcon, xPos, rowY);
					break;
				}
				case 3: {
					int leftX = centerX - 64 + 8;
					int rightX = centerX + 64 - 12;
					setFontSlot(1);
					int drawY = rowY + 8;
					if (selected) {
						drawArrow(rightX, drawY, 40, measureText(value), false);
					}
					drawTextAt(value, rightX, drawY, 72);
					// Reset after the value so the label comes from the current language.
					textSlot = -1;
					if (label >= 0) {
						drawTextAt(label, leftX, drawY, 64);
					}
					break;
				}
				case 4: {
					int leftX = centerX - 64 + 8;
					int rightX = centerX + 64 - 12;
					setFontSlot(1);
					int drawY = rowY + 11;
					getLayerBounds(itemIcon, 0);
					int w = boundsBuf[2] - boundsBuf[0] + 1;
					int h = boundsBuf[3] - boundsBuf[1] + 1;
					if (selected) {
						drawArrow(rightX, drawY, 40, w, false);
					}
					if (label >= 0) {
						drawTextAt(label, leftX, drawY, 64);
					}
					int iconY = drawY - (Ui.fontBottom() - Ui.fontTop()) / 2;
					drawLayer(itemIcon, rightX - w / 2, iconY + h / 2);
					break;
				}
				case 5: {
					if (selected) {
						drawArrow(centerX, 10, 33, measureText(label), false);
					}
					setFontSlot(1);
					drawTextAt(label, centerX, 10, 65);
					break;
				}
				case 7: {
					setFontSlot(1);
					int drawY = rowY + 8;
					int lineY = drawY - (Ui.fontBottom() - Ui.fontTop()) / 2;
					int h = Ui.lineHeight() - 2;
					GameDisplay.graphics.setColor(5464154);
					GameDisplay.graphics.fillRect(centerX - 59, lineY - h / 2, 119, h + 1);
					drawTextAt(label, centerX, drawY, 65);
					break;
				}
				case 8: {
					if (menuKind != 6 && menuKind != 7 && menuKind != 8) {
						setFontSlot(1);
						drawWrappedText(label, viewWidth / 2, rowY, 17, viewWidth - 10 - 10);
					} else {
						drawScrollList();
					}
					break;
				}
				case 9: {
					setFontSlot(1);
					int leftX = clipX + 25;
					int midX = centerX;
					int rightX = viewWidth - 25;
					int drawY = rowY + 8;
					if (src0.length() == 0 && src1.length() == 0) {
						if (label >= 0 && value >= 0) {
							drawTextAt(label, leftX, drawY, 65);
							drawTextAt(value, rightX, drawY, 65);
						} else {
							drawTextAt(label, midX, drawY, 65);
						}
						break;
					}
					Ui.drawText(src0, leftX, drawY, 65);
					Ui.drawText(src1, rightX, drawY, 65);
					if (label >= 0) {
						drawTextAt(label, midX, drawY, 65);
					}
					break;
				}
			}
			// measureItem calls setupItem, which overwrites itemLabel, itemValue, itemIcon and
			// textA/textB. It must run only after this item is drawn.
			itemY += measureItem(activeItems[i]);
		}
	}

	/**
	 * Measures the height of a menu item.
	 *
	 * @param item menu item id
	 *
	 * @return item height in pixels
	 */
	private static int measureItem(int item) {
		int kind = getItemKind(item);
		int height;
		if (kind == 8) {
			// Measured with font 0. The height is the wrapped line count × line height at width
			// viewWidth - 20.
			setupItem(item);
			setFontSlot(0);
			int slot = itemLabel;
			int width = viewWidth - 10 - 10;
			loadText(slot);
			wrapText(emptyText, width);
			height = wrappedLines[0] * Ui.lineHeight();
		} else {
			// Height comes from the kind. Example: kind 3 is 8 px, kind 11 is 0 px.
			height = itemHeights[kind];
		}
		return height;
	}

	/**
	 * Measures the total height of multiple menu items.
	 *
	 * @param items menu item ids
	 *
	 * @return total height in pixels
	 */
	private static int measureItems(int[] items) {
		int total = 0;
		for (int i = 0; i < items.length; i++) {
			total += measureItem(items[i]);
		}
		return total;
	}

	/**
	 * Draws a wrapped text by id centered on the screen.
	 *
	 * @param itemId text id
	 */
	public static void drawCenteredText(int itemId) {
		setFontSlot(1);
		drawWrappedText(itemId, centerX, centerY, 3, viewWidth);
	}

	/**
	 * Draws layer 2 or 3 centered horizontally.
	 *
	 * @param centered true for layer 2, false for layer 3
	 * @param y draw Y position
	 */
	private static void drawArrows(boolean centered, int y) {
		drawLayer(centered? 2: 3, centerX, y);
	}

	/**
	 * Draws a blinking pair of arrows around an item of the given width.
	 */
	private static void drawArrow(int x, int y, int flags, int width, boolean leftRight) {
		int half = width / 2;
		// The flags describe the item's anchor. RIGHT (8) and LEFT move x to the item's centre;
		// HCENTER (1) keeps it.
		if ((flags & 8) != 0) {
			x -= half;
		} else if ((flags & 1) == 0) {
			x += half;
		}
		// Keeps only the vertical anchor bits (2, 16, 32, 64) for the arrow frames.
		int vertical = flags & ~0xd;
		int offset = half + 2;
		// Arrows move out by 1 px every other 100 ms.
		if (blinkTime / 100 % 2 == 0) {
			offset++;
		}
		int leftFrame = leftRight? 26: 25;
		int rightFrame = leftRight? 25: 26;
		// The left arrow is right-anchored and the right arrow left-anchored, so both sit outside
		// the item.
		drawSheetAligned(spriteSheets[2], leftFrame, x - offset, y, (8 | vertical));
		drawSheetAligned(spriteSheets[2], rightFrame, x + offset, y, (4 | vertical));
	}

	/**
	 * Fills itemLabel, itemValue, itemIcon and the two value texts for a menu item.
	 */
	private static void setupItem(int item) {
		textSlot = -1;
		int label = -1;
		int value = -1;
		int icon = -1;
		Event src0 = textA;
		src0.setLength(0);
		Event src1 = textB;
		src1.setLength(0);
		switch (item) {
			case 0:
				icon = 2;
				break;
			case 1:
				icon = 3;
				break;
			case 2:
				label = 92;
				break;
			case 3:
				label = 84;
				break;
			case 4:
				label = 26;
				break;
			case 5:
				label = 49;
				break;
			case 6:
				label = 32;
				switch (battleshipOpponent) {
					case 0:
						value = 46;
						break;
					case 1:
						value = 40;
						break;
				}
				break;
			case 7:
				label = 31;
				switch (battleshipGridSize) {
					case 0:
						value = 10;
						break;
					case 1:
						value = 36;
						break;
					case 2:
						value = 11;
						break;
				}
				break;
			case 8:
				label = 47;
				switch (battleshipColor1) {
					case 0:
						value = 7;
						break;
					case 1:
						value = 9;
						break;
					case 2:
						value = 8;
						break;
					case 3:
						value = 6;
						break;
				}
				break;
			case 9:
				label = (battleshipOpponent == 0? 48: 40);
				if (battleshipOpponent == 1) {
					value = 12;
				} else {
					switch (battleshipColor2) {
						case 0:
							value = 7;
							break;
						case 1:
							value = 9;
							break;
						case 2:
							value = 8;
							break;
						case 3:
							value = 6;
							break;
					}
				}
				break;
			case 10:
				label = 32;
				switch (connectFourOpponent) {
					case 0:
						value = 46;
						break;
					case 1:
						value = 40;
						break;
				}
				break;
			case 11:
				label = 62;
				value = 63;
				if (connectFourOpponent == 1) {
					switch (connectFourDifficulty) {
						case 0:
							value = 64;
							break;
						case 1:
							value = 66;
							break;
						case 2:
							value = 65;
							break;
					}
				}
				break;
			case 12:
				label = 60;
				switch (connectFourColor1) {
					case 0:
						icon = 0;
						break;
					case 1:
						icon = 1;
						break;
				}
				break;
			case 13:
				label = (connectFourOpponent == 0? 61: 40);
				switch (connectFourColor2) {
					case 0:
						icon = 0;
						break;
					case 1:
						icon = 1;
						break;
				}
				break;
			case 14:
				label = 33;
				break;
			case 15:
				label = 104;
				value = GameDisplay.isSoundEnabled()? 91: 90;
				break;
			case 16:
				label = 106;
				value = GameDisplay.isVibrationEnabled()? 91: 90;
				break;
			case 17:
				if (menuKind == 6) {
					label = 19;
				} else if (menuKind == 7) {
					label = 74;
				}
				break;
			case 19:
				if (menuKind == 6) {
					label = pageA[pageIndex << 1];
				} else if (menuKind == 7) {
					label = pageB[pageIndex << 1];
				}
				break;
			case 20:
			case 21:
				label = 24;
				break;
			case 22:
				label = 50;
				break;
			case 23:
				label = 51;
				break;
			case 24:
				switch (confirmMode) {
					case 0:
						label = 38;
						break;
					case 1:
						label = 37;
						break;
				}
				break;
			case 25:
				label = 107;
				break;
			case 26:
				label = 89;
				break;
			case 27: {
				int valA = getStat(0, 0);
				int valB = getStat(1, 0);
				if (valA == valB) {
					label = 53;
				} else if (valA > valB) {
					label = 56;
				} else {
					label = (battleshipOpponent == 1? 52: 57);
				}
				break;
			}
			case 28: {
				label = 47;
				value = (battleshipOpponent == 1? 40: 48);
				break;
			}
			case 29: {
				label = 58;
				src0.append(getStat(0, 0));
				src1.append(getStat(1, 0));
				break;
			}
			case 30: {
				label = 20;
				Event basePercent = Ui.getText(21, null);
				int aValA = getStat(0, 1);
				int bValA = getStat(0, 2);
				// Zero total shows 0 %. Example: 30 and 70 give 30 %.
				int percentA = (aValA + bValA == 0? 0: (aValA * 100) / (aValA + bValA));
				src0.append(basePercent.format(percentA));
				int aValB = getStat(1, 1);
				int bValB = getStat(1, 2);
				int percentB = (aValB + bValB == 0? 0: (aValB * 100) / (aValB + bValB));
				src1.append(basePercent.format(percentB));
				break;
			}
			case 31: {
				label = 54;
				Event baseTime = Ui.getText(55, null);
				int time0 = getStat(0, 3);
				src0.append(concatText(baseTime, formatNumber(getMinutes(time0), null, 2), formatNumber(getSeconds(time0), null, 2)));
				int time1 = getStat(1, 3);
				src1.append(concatText(baseTime, formatNumber(getMinutes(time1), null, 2), formatNumber(getSeconds(time1), null, 2)));
				break;
			}
			case 32: {
				int valA = getStat(0, 7);
				int valB = getStat(1, 7);
				if (valA == valB) {
					label = 53;
				} else if (valA > valB) {
					label = 56;
				} else {
					label = (connectFourOpponent == 1? 52: 57);
				}
				break;
			}
			case 33: {
				label = 47;
				value = (connectFourOpponent == 1? 40: 48);
				break;
			}
			case 34: {
				label = 77;
				src0.append(getStat(0, 10));
				src1.append(getStat(1, 10));
				break;
			}
			case 35: {
				label = 58;
				src0.append(getStat(0, 7));
				src1.append(getStat(1, 7));
				break;
			}
			case 36: {
				label = 76;
				src0.append(getStat(0, 8));
				src1.append(getStat(1, 8));
				break;
			}
			case 37: {
				label = 54;
				Event baseTime = Ui.getText(55, null);
				int time0 = getStat(0, 9);
				src0.append(concatText(baseTime, formatNumber(getMinutes(time0), null, 2), formatNumber(getSeconds(time0), null, 2)));
				int time1 = getStat(1, 9);
				src1.append(concatText(baseTime, formatNumber(getMinutes(time1), null, 2), formatNumber(getSeconds(time1), null, 2)));
				break;
			}
			case 38:
				label = 75;
				break;
			case 42: {
				label = 45;
				value = 0;
				// The value text 0 is read from the current language's table through textSlot. The
				// label is read normally after drawing, once textSlot is reset.
				textSlot = languageIndex;
				break;
			}
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49: {
				// language name, read from the language itself
				label = 0;
				// Text 0 of the item's own language, shown in that language.
				textSlot = item - 43;
				break;
			}
			case 50:
				label = 41;
				break;
		}
		itemLabel = label;
		itemValue = value;
		itemIcon = icon;
	}

	/**
	 * Shows or hides main menu item 50 depending on the screen manager.
	 */
	private static void updateMoreGamesItem() {
		// Item 50 takes slot 3 of the main menu when enabled; item 40 leaves an empty zero-height
		// slot otherwise.
		if (ScreenManager.getInstance().isExtraEnabled()) {
			menuMain[3] = 50;
		} else {
			menuMain[3] = 40;
		}
	}

	/**
	 * Builds the version text from the MIDlet version property.
	 */
	private static void buildVersionText() {
		Event cp = Ui.getText(24, null);
		String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
		Event copy = Ui.getText(25, null).format(version);
		versionText = new Event(cp.length() + copy.length(), cp.getFlags());
		versionText.append(cp).append(copy);
	}

	/**
	 * Replaces a menu item, and a neighbouring separator, with the blank item 40.
	 *
	 * @param items menu item ids
	 * @param ref menu item to remove
	 */
	private static void replaceItem(int[] items, int ref) {
		// Only the first occurrence is replaced. Example: removing 42 from {15, 18, 16, 18, 42}
		// gives {15, 18, 16, 40, 40}; removing 15 gives {40, 40, 16, 18, 42}.
		int i = 0;
		while (i < items.length) {
			if (items[i] != ref) {
				i++;
				continue;
			}
			// Item 40 has kind 11 and height 0, so it takes no space and draws nothing. Item 18
			// (kind 6, height 4) is a 4 px gap.
			items[i] = 40;
			if (i < items.length - 1 && items[i + 1] == 18) {
				items[i + 1] = 40;
			}
			if (i > 0 && i == items.length - 1 && items[i - 1] == 18) {
				items[i - 1] = 40;
				break;
			}
			break;
		}
	}

	/**
	 * Loads persisted options and language settings.
	 */
	private static void loadSettings() {
		try {
			byte[] data = GameDisplay.loadRecord("bsc4", 0);
			// No record yet means first start: defaults, with no language chosen.
			if (data == null) {
				resetSettings();
				return;
			}
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			// Record layout, one byte each: language, sound, vibration, soundOn, vibrationOn,
			// hintsOn, extraOn, in the order saveSettings writes them. read() returns -1 past the
			// end, so missing bytes turn those flags on.
			setLanguage(in.read());
			GameDisplay.setSoundEnabled(in.read() != 0);
			GameDisplay.setVibrationEnabled(in.read() != 0);
			soundOn = in.read() != 0;
			vibrationOn = in.read() != 0;
			hintsOn = in.read() != 0;
			extraOn = in.read() != 0;
			in.close();
		} catch (RecordStoreException e) {
		} catch (Exception e) {
			resetSettings();
		}
	}

	/**
	 * Resets persisted options to defaults.
	 */
	private static void resetSettings() {
		setLanguage(-1);
		GameDisplay.setSoundEnabled(true);
		GameDisplay.setVibrationEnabled(true);
		soundOn = true;
		vibrationOn = true;
		hintsOn = true;
		extraOn = true;
	}

	/**
	 * Saves current options and language settings.
	 */
	public static void saveSettings() {
		try {
			byte[] data = new byte[7];
			// Language -1 (none chosen) is stored as the byte 0xFF.
			data[0] = (byte) languageIndex;
			data[1] = GameDisplay.isSoundEnabled()? (byte) 1: (byte) 0;
			data[2] = GameDisplay.isVibrationEnabled()? (byte) 1: (byte) 0;
			data[3] = soundOn? (byte) 1: (byte) 0;
			data[4] = vibrationOn? (byte) 1: (byte) 0;
			data[5] = hintsOn? (byte) 1: (byte) 0;
			data[6] = extraOn? (byte) 1: (byte) 0;
			GameDisplay.saveRecord("bsc4", 0, data);
		} catch (RecordStoreException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the three menu fonts once.
	 */
	private static void loadFonts() throws IOException {
		if (fontsLoaded) {
			return;
		}
		Ui.init(GameMidlet.instance);
		// Font 0 is built with extra resource data and becomes the current font at once.
		// fontsLoaded keeps init and startup from building them twice.
		fonts[0] = Ui.createFont(GameDisplay.loadImage(1), GameDisplay.readResource(0));
		Ui.setFont(fonts[0]);
		fonts[1] = Ui.createFont(GameDisplay.loadImage(2));
		fonts[2] = Ui.createFont(GameDisplay.loadImage(3));
		fontsLoaded = true;
	}

	/**
	 * Selects the active font.
	 *
	 * @param slot font index
	 */
	public static void setFontSlot(int slot) {
		Ui.setFont(fonts[slot]);
	}

	/**
	 * Sets the active language and reloads the localized sprites.
	 */
	private static void setLanguage(int langIndex) {
		languageIndex = langIndex;
		if (langIndex >= 0) {
			Ui.setLanguage(langIndex);
			// Localized art: sheet 1 and the resource ids of cells 2 and 3 (cellTable[7], [10];
			// their flags are [8], [11]). Assets are reloaded only if already loaded, so an early
			// call just changes the ids used later.
			String code = languageCode = Ui.getText(langIndex, 1, null).toString();
			int sheetId = 16777298;
			int layer0 = 16777276;
			int layer1 = 16777282;
			if (code.equals("en")) {
				String chip = GameMidlet.instance.getAppProperty("BSC4-Chip-Color");
				if (chip != null && chip.equals("eu")) {
					sheetId = 16777294;
					layer0 = 16777272;
					layer1 = 16777278;
				}
			} else if (code.equals("fr-fr")) {
				sheetId = 16777296;
				layer0 = 16777274;
				layer1 = 16777280;
			} else if (code.equals("it")) {
				sheetId = 16777297;
				layer0 = 16777275;
				layer1 = 16777281;
			} else if (code.equals("de")) {
				sheetId = 16777293;
				layer0 = 16777271;
				layer1 = 16777277;
			} else if (code.equals("es-es")) {
				sheetId = 16777295;
				layer0 = 16777273;
				layer1 = 16777279;
			}
			spriteIds[1] = sheetId;
			cellTable[7] = layer0;
			cellTable[10] = layer1;
			try {
				if (spriteSheets[1] != null) {
					spriteSheets[1] = GameDisplay.loadData(spriteIds[1], false);
				}
				if (spriteLayers[2] != null) {
					spriteLayers[2] = SpriteLayer.load(cellTable[7], cellTable[8]);
					layerFlags[2] = 1;
				}
				if (spriteLayers[3] != null) {
					spriteLayers[3] = SpriteLayer.load(cellTable[10], cellTable[11]);
					layerFlags[3] = 1;
				}
				GameDisplay.clearResourceCache();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Counts the available languages.
	 */
	private static void countLanguages() {
		int count = 0;
		try {
			Event text;
			do {
				// Counts languages until getText returns null or throws. 0 means none.
				text = Ui.getText(count, 0, null);
				if (text != null) {
					count++;
				}
			} while (text != null);
		} catch (Exception e) {
		}
		languageCount = count;
	}

	/**
	 * Shows or hides the loading indicator (layer 4).
	 *
	 * @param loading true to show it
	 */
	private static void setLoading(boolean loading) {
		showLoading = loading;
		if (loading) {
			int slot = 4;
			// Restarts the indicator animation each time it is shown. runMessage(2) hides it again
			// on the worker.
			if (spriteLayers[slot] != null) {
				layerFlags[slot] = spriteLayers[slot].encodeDefault(0);
			}
		}
	}

	/**
	 * Adds an action to the current action frame and assigns it.
	 *
	 * @param action action code
	 */
	public static void appendByte(int action) {
		byte count = actionBuffer[actionCount];
		// The action goes into slot actionCount + 1 + count of the current frame. With frame size
		// 3, only two actions fit per frame.
		actionBuffer[actionCount + 1 + count] = (byte) action;
		actionBuffer[actionCount]++;
		GameDisplay.assignAction(action);
	}

	/**
	 * Assigns action 0 or 1 when the text equals one of texts 122 to 125.
	 */
	public static void updateActionsForText(Event text) {
		if (text == null) {
			return;
		}
		// Texts 122 and 124 map to action 0, texts 123 and 125 to action 1, anything else to none.
		if (0 != text.compareTo(Ui.getText(122, null)) && 0 != text.compareTo(Ui.getText(124, null))) {
			if (0 == text.compareTo(Ui.getText(123, null)) || 0 == text.compareTo(Ui.getText(125, null))) {
				appendByte(1);
			}
			return;
		}
		appendByte(0);
	}

	/**
	 * Clears the current action frame.
	 */
	public static void resetActions() {
		actionBuffer[actionCount] = 0;
		GameDisplay.resetActions();
	}

	/**
	 * Loads the action sprites and the default action table.
	 */
	private static void initActions() {
		loadGroup(4);
		GameDisplay.setActionTable(actionDefaults);
	}

	/**
	 * Reassigns actions 2 and 5 once after the pause overlay was left.
	 */
	public static void restoreActions() {
		// Runs once after an overlay was left, since leaveSub sets restorePending. It assigns 2
		// and 5 only with no overlay open and when they are not assigned already.
		if (!restorePending) {
			return;
		}
		restorePending = !restorePending;
		try {
			int action1 = GameDisplay.getAction(0);
			int action2 = GameDisplay.getAction(1);
			if ((action1 != 5 || action2 != 2) && subScreen == -1) {
				appendByte(2);
				appendByte(5);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Checks the last command.
	 *
	 * @return true if it equals the given command
	 */
	public static boolean isCommand(int command) {
		if (command == GameDisplay.savedAction) {
			return true;
		}
		return false;
	}

	/**
	 * Maps an action to its sprite layer.
	 */
	private static int mapSprite(int action) {
		int index;
		// Actions 0-5 use layers 63-68 when group 1 is loaded, otherwise layers 53 + action from
		// group 4.
		if (action < 6 && spriteLayers[action + 63] != null) {
			index = action + 63;
		} else {
			index = action + 53;
		}
		return index;
	}

	/**
	 * Runs a posted message.
	 */
	private static void runMessage(int message) {
		switch (message) {
			case 1:
				BoardGame.chooseMove();
				return;
			case 2:
				if (viewMode == 0) {
					Screen.start();
				} else {
					BoardGame.initialize();
				}
				// Game update and render start only after this, through threadReady.
				setLoading(false);
				threadReady = true;
				break;
		}
	}

	/**
	 * Runs a message on the worker thread, waiting until the worker is free.
	 */
	public static void postMessage(int message) {
		if (message == 2) {
			setLoading(true);
		}
		synchronized (lock) {
			// On the worker thread itself the message runs inline, because waiting here would
			// block the only thread that clears pendingMessage.
			if (Thread.currentThread() == workerThread) {
				runMessage(message);
			} else {
				synchronized (lock) {
					// Waits until the worker has started and no earlier message is pending; wait()
					// releases the lock meanwhile. This returns as soon as the message is posted,
					// not when it has run.
					while (pendingMessage > 0 || !workerRunning) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				pendingMessage = message;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Returns true when no message is pending.
	 */
	public static boolean isIdle() {
		if (pendingMessage == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Frees the map animation states.
	 */
	public static void releaseMapStates() {
		mapStates = null;
	}

	/**
	 * Reads a tile map and sets the map size in pixels.
	 */
	public static void loadMap(DataInputStream stream) {
		try {
			int columns = stream.readUnsignedShort();
			int rows = stream.readUnsignedShort();
			int tileWidth = stream.readUnsignedByte();
			int tileHeight = stream.readUnsignedByte();
			int tileCount = stream.readUnsignedByte();
			// Two header bytes are skipped.
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int animationCount = stream.readUnsignedByte();
			int sheetCount = stream.readUnsignedByte();
			SpriteSheet[] sheets = new SpriteSheet[sheetCount];
			SpriteLayer[] animations = new SpriteLayer[animationCount];
			int animationIndex = 0;
			byte[] tiles = new byte[tileCount * 2];
			int tileIndex = 0;
			for (int s = 0; s < sheetCount; s++) {
				sheets[s] = GameDisplay.loadData(GameDisplay.readPackedInt(stream), false);
				for (int f = 0; f < sheets[s].getCount(); f++) {
					tiles[tileIndex << 1] = (byte) s;
					tiles[(tileIndex << 1) + 1] = (byte) f;
					tileIndex++;
				}
				int sheetAnimations = stream.readUnsignedByte();
				for (int n = 0; n < sheetAnimations; n++) {
					int frames = stream.readUnsignedByte();
					SpriteLayer animation = new SpriteLayer(frames, frames, 1, 0);
					for (int f = 0; f < frames; f++) {
						animation.setCell(f, f, stream.readByte(), stream.readUnsignedShort(), 0, 0);
					}
					// Animated tiles store -(sheet + 1) and the animation index. Example: an
					// animation on sheet 0 is stored as -1. Plain tiles store sheet and frame.
					tiles[tileIndex << 1] = (byte) (-s - 1);
					tiles[(tileIndex << 1) + 1] = (byte) animationIndex;
					tileIndex++;
					animations[animationIndex] = animation;
					animationIndex++;
				}
			}
			byte[] map = new byte[rows * columns];
			for (int i = 0; i < map.length; i++) {
				map[i] = (byte) stream.readUnsignedByte();
			}
			mapStates = new int[animations.length];
			for (int i = 0; i < mapStates.length; i++) {
				mapStates[i] = 1;
			}
			// Map size in pixels. Example: 20 columns of 16 px give 320.
			viewportW = columns * tileWidth;
			viewportH = rows * tileHeight;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a random value in min..max.
	 */
	public static int randomRange(int min, int max) {
		// Example: min 0 and max 3 take the remainder of nextInt by 4 (-3..3), and abs folds it
		// into 0..3.
		return Math.abs(random.nextInt() % (max - min + 1)) + min;
	}

	/**
	 * Sets the current draw color.
	 *
	 * @param color ARGB color
	 */
	public static void setColor(int color) {
		if (GameDisplay.graphics != null) {
			GameDisplay.graphics.setColor(color);
		}
	}

	/**
	 * Draws a sprite frame aligned by anchor flags.
	 */
	private static void drawSheetAligned(SpriteSheet sheet, int index, int x, int y, int extraFlags) {
		// Handles only HCENTER/RIGHT and VCENTER/BOTTOM. Other flags draw from the top-left
		// corner.
		if ((extraFlags & (1 | 8)) != 0) {
			int w = sheet.getWidth(index);
			if ((extraFlags & 8) != 0) {
				x -= w;
			} else {
				x -= w >>> 1;
			}
		}
		if ((extraFlags & (2 | 32)) != 0) {
			int h = sheet.getHeight(index);
			if ((extraFlags & 32) != 0) {
				y -= h;
			} else {
				y -= h >>> 1;
			}
		}
		sheet.drawFrame(index, x, y);
	}

	/**
	 * Counts the set bits in the lowest byte of a value.
	 *
	 * @param value bitmask value
	 *
	 * @return bit count
	 */
	public static int bitCount(int value) {
		// Classic pairwise popcount without the final multiply, so only the lowest byte's count
		// survives the & 0x7f. Example: 0xFF gives pairs 0xAA, nibbles 0x44, result 8; 0x100 gives
		// 0.
		int pairs = value - (value >>> 1 & 0x55555555);
		int nibbles = (pairs & 0x33333333) + (pairs >>> 2 & 0x33333333);
		return (nibbles + (nibbles >>> 4) & 0xf0f0f0f) & 0x7f;
	}

	/**
	 * Resets the viewport to the full canvas.
	 */
	public static void resetViewport() {
		clipX = 0;
		clipY = 0;
		viewWidth = GameDisplay.width;
		viewHeight = GameDisplay.height;
		GameDisplay.setClip(clipX, clipY, viewWidth, viewHeight);
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
	}

	/**
	 * Fills the viewport with an ARGB color.
	 *
	 * @param color ARGB color
	 */
	public static void fillBackground(int color) {
		GameDisplay.fillFramebuffer(color);
		GameDisplay.drawFilledRect(0, 0, viewWidth, viewHeight);
	}

}
