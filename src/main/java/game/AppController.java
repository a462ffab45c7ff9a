/*
 * Switches a MIDlet between scenes on one shared MainCanvas. The constructor creates that canvas
 * and the Screen layout, then registers itself as the static instance that scenes use to call
 * navigate. start launches the canvas thread and shows the canvas on the first call, or restores
 * the game on later calls. navigate turns an action code into a scene built by the abstract create
 * methods, keeping the menu and game scenes and rebuilding the others. Game state is saved through
 * the abstract saveGame on pause and on exit.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class AppController {
	/** MIDlet container. */
	private MIDlet midlet;
	/**
	 * Set by the constructor and read by MenuScreen and SplashScreen to call navigate, so a
	 * controller must exist before any scene reacts to keys or updates.
	 */
	public static AppController instance = null;
	// 动作！
	public static final byte actionNone = 0;
	/**
	 * navigate compares these codes only by value, so actionLeaderboard (11) and actionMainMenu
	 * (12) can sit out of numeric order.
	 */
	public static final byte actionTitle = 1;
	public static final byte actionMenu = 2;
	public static final byte actionMainMenu = 12;
	public static final byte actionNewGame = 3;
	public static final byte actionContinue = 4;
	public static final byte actionHelp = 5;
	public static final byte actionOptions = 6;
	public static final byte actionTopScores = 7;
	public static final byte actionLeaderboard = 11;
	public static final byte actionAbout = 8;
	public static final byte actionExit = 9;
	public static final byte actionExitTitle = 10;

	private MenuScreen menuScreen;
	private Scene titleScreen;
	private Scene aboutScreen;
	private Scene helpScreen;
	private Scene optionsScreen;
	private Scene topScoresScreen;
	private Scene gameScreen;
	public Display display;
	/**
	 * Nothing shown changes state from 0, so each call of start also navigates to the title scene.
	 */
	private int state;
	// The only game canvas.
	public static MainCanvas canvas;
	private Thread gameThread;
	/**
	 * Passed to the canvas in start; 18 fps gives a frame delay of 1000 / 18 = 55 ms. A subclass
	 * must change it before start runs.
	 */
	protected int frameRate = 18;
	public static Screen screenLayout;

	public AppController(MIDlet midlet) {
		this.midlet = midlet;
		// The canvas must exist before Screen, which is built from it.
		canvas = new MainCanvas();
		screenLayout = new Screen(canvas);
		instance = this;
		state = 0;
	}

	public final void exitApp() {
		midlet.notifyDestroyed();
	}

	public void start() {
		// A null display marks the first start, or a start after clearScreens, and is the only
		// path that creates and starts the canvas thread.
		if (display == null) {
			canvas.setFrameRate(frameRate);
			gameThread = new Thread(canvas);
			gameThread.start();

			display = Display.getDisplay(midlet);
			display.setCurrent(canvas);
		} else {
			// Reloads what onPauseApp saved before the canvas is shown again.
			restoreGame();
			display.setCurrent(canvas);
		}

		// With state 0, the first navigation shows the scene from createTitleScreen.
		if (state == 0)
			navigate(actionTitle);
	}

	public void onPauseApp() {
		saveGame();
	}

	public void clearScreens(boolean hard) {
		menuScreen = null;
		gameScreen = null;
		topScoresScreen = null;
		optionsScreen = null;
		helpScreen = null;
		aboutScreen = null;
		titleScreen = null;
		// With display cleared, the next start takes the first-start branch.
		display = null;
	}

	public void showDisplayable(Displayable d) {
		display.setCurrent(d);
	}

	// 跳转
	public void navigate(int action) {
		switch (action) {
		case actionTitle:
			titleScreen = createTitleScreen();
			canvas.setScreen(titleScreen);
			break;
		case actionMainMenu:
			// Resets an existing menu to its five-entry main mode before the shared menu code
			// shows it.
			if (menuScreen != null) {
				menuScreen.showMainMenu();
			}
			// falls through to show the menu
		case actionMenu:
			if (menuScreen == null) {
				menuScreen = createMenuScreen();
				canvas.setScreen(menuScreen);
			} else {
				menuScreen.onReturn();
				canvas.setScreen(menuScreen);
			}
			// Going back to the menu drops the cached scenes except the game scene.
			topScoresScreen = null;
			optionsScreen = null;
			helpScreen = null;
			aboutScreen = null;
			titleScreen = null;
			break;
		case actionNewGame:
			// A new game needs menuScreen to exist already, so that the menu offers Continue. It
			// rebuilds gameScreen from createGameScreen every time.
			menuScreen.showSubMenu();
			gameScreen = createGameScreen();
			canvas.setScreen(gameScreen);
			break;
		case actionContinue:
			// The game scene is reused, and onEnter runs on every visit.
			if (gameScreen == null) {
				gameScreen = createGameScreen();
				gameScreen.onEnter();
				canvas.setScreen(gameScreen);
			} else {
				gameScreen.onEnter();
				canvas.setScreen(gameScreen);
			}
			break;
		case actionHelp:
			helpScreen = createHelpScreen();
			canvas.setScreen(helpScreen);
			break;
		case actionOptions:
			optionsScreen = createOptionsScreen();
			canvas.setScreen(optionsScreen);
			break;
		case actionAbout:
			aboutScreen = createAboutScreen();
			canvas.setScreen(aboutScreen);
			break;
		case actionTopScores:
		case actionLeaderboard:
			topScoresScreen = createTopScoresScreen();
			canvas.setScreen(topScoresScreen);
			break;
		case actionExitTitle:
			titleScreen = createExitTitleScreen();
			canvas.setScreen(titleScreen);
			break;
		case actionExit:
			// The canvas scene is cleared before notifyDestroyed, so no scene receives updates or
			// keys after saveGame.
			saveGame();
			gameThread = null;
			canvas.setScreen(null);
			exitApp();
			break;
		case actionNone:
		default:
			break;
		}
	}

	/**
	 * Except for the menu and game scenes, each navigation calls a create method again, so each
	 * call should return a fresh scene.
	 */
	public abstract MenuScreen createMenuScreen();

	public abstract Scene createTitleScreen();

	public abstract Scene createExitTitleScreen();

	public abstract Scene createHelpScreen();

	public abstract Scene createAboutScreen();

	public abstract Scene createOptionsScreen();

	public abstract Scene createTopScoresScreen();

	public abstract Scene createGameOverScreen();

	public abstract Scene createGameScreen();

	/**
	 * Called from onPauseApp and from actionExit; restoreGame is called only by a start that finds
	 * display already set.
	 */
	public abstract void saveGame();

	public abstract void restoreGame();
}
