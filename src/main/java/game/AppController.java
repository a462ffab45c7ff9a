package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Maps action codes to scenes on a single shared canvas driven by one thread. Subclasses build the
 * scenes.
 */
public abstract class AppController {
	/** MIDlet container. */
	private MIDlet midlet;
	public static AppController instance = null;
	// 动作！
	public static final byte actionNone = 0;
	public static final byte actionMainMenu = 1;
	public static final byte actionNewGame = 2;
	public static final byte actionResume = 12;
	public static final byte actionHelp = 3;
	public static final byte actionOptions = 4;
	public static final byte actionScores = 5;
	public static final byte actionAbout = 6;
	public static final byte actionSettings = 7;
	public static final byte actionLeaderboard = 11;
	public static final byte actionCredits = 8;
	public static final byte actionExit = 9;
	public static final byte actionPause = 10;

	private MenuScreen menuScreen;
	private Scene gameScreen;
	private Scene helpScreen;
	private Scene aboutScreen;
	private Scene scoreScreen;
	private Scene settingsScreen;
	private Scene optionsScreen;
	public Display display;
	private int state;
	// The only game canvas.
	public static MainCanvas canvas;
	private Thread gameThread;
	protected int frameRate = 18;
	public static Screen screenLayout;

	public AppController(MIDlet midlet) {
		this.midlet = midlet;
		canvas = new MainCanvas();
		screenLayout = new Screen(canvas);
		// Scenes reach the controller through this static field, so the latest controller built
		// receives all navigation.
		instance = this;
		state = 0;
	}

	public final void exitApp() {
		midlet.notifyDestroyed();
	}

	public void start() {
		// A null display starts the canvas thread. clearScreens sets display to null, so a start
		// after it takes this branch again.
		if (display == null) {
			canvas.setFrameRate(frameRate);
			gameThread = new Thread(canvas);
			gameThread.start();

			display = Display.getDisplay(midlet);
			display.setCurrent(canvas);
		} else {
			reloadScreens();
			display.setCurrent(canvas);
		}

		// With state 0, the first navigation shows the scene from createGameScreen.
		if (state == 0)
			navigate(actionMainMenu);
	}

	public void onPauseApp() {
		destroyScreens();
	}

	public void clearScreens(boolean hard) {
		menuScreen = null;
		optionsScreen = null;
		settingsScreen = null;
		scoreScreen = null;
		aboutScreen = null;
		helpScreen = null;
		gameScreen = null;
		display = null;
	}

	public void showDisplayable(Displayable d) {
		display.setCurrent(d);
	}

	// 跳转
	public void navigate(int action) {
		switch (action) {
		case actionMainMenu:
			gameScreen = createGameScreen();
			canvas.setScreen(gameScreen);
			break;
		case actionResume:
			if (menuScreen != null) {
				menuScreen.showMainMenu();
			}
			// falls through to show the menu
		case actionNewGame:
			if (menuScreen == null) {
				menuScreen = createMenuScreen();
				canvas.setScreen(menuScreen);
			} else {
				menuScreen.onReturn();
				canvas.setScreen(menuScreen);
			}
			// Going back to the menu drops the cached scenes except the options scene.
			settingsScreen = null;
			scoreScreen = null;
			aboutScreen = null;
			helpScreen = null;
			gameScreen = null;
			break;
		case actionHelp:
			// Help needs menuScreen to exist already. It rebuilds optionsScreen from
			// createScoreScreen every time.
			menuScreen.showSubMenu();
			optionsScreen = null;
			optionsScreen = createScoreScreen();
			canvas.setScreen(optionsScreen);
			break;
		case actionOptions:
			// The options scene is reused, and onEnter runs on every visit.
			if (optionsScreen == null) {
				optionsScreen = createScoreScreen();
				optionsScreen.onEnter();
				canvas.setScreen(optionsScreen);
			} else {
				optionsScreen.onEnter();
				canvas.setScreen(optionsScreen);
			}
			break;
		case actionScores:
			aboutScreen = createOptionsScreen();
			canvas.setScreen(aboutScreen);
			break;
		case actionAbout:
			scoreScreen = createSplashScreen();
			canvas.setScreen(scoreScreen);
			break;
		case actionCredits:
			helpScreen = createInfoScreen();
			canvas.setScreen(helpScreen);
			break;
		case actionSettings:
		case actionLeaderboard:
			settingsScreen = createSettingsScreen();
			canvas.setScreen(settingsScreen);
			break;
		case actionPause:
			gameScreen = createPauseScreen();
			canvas.setScreen(gameScreen);
			break;
		case actionExit:
			// The canvas scene is cleared before notifyDestroyed, so no scene receives updates or
			// keys after destroyScreens.
			destroyScreens();
			gameThread = null;
			canvas.setScreen(null);
			exitApp();
			break;
		case actionNone:
		default:
			break;
		}
	}

	public abstract MenuScreen createMenuScreen();

	public abstract Scene createGameScreen();

	public abstract Scene createPauseScreen();

	public abstract Scene createOptionsScreen();

	public abstract Scene createInfoScreen();

	public abstract Scene createSplashScreen();

	public abstract Scene createSettingsScreen();

	public abstract Scene createGameOverScreen();

	public abstract Scene createScoreScreen();

	public abstract void destroyScreens();

	public abstract void reloadScreens();
}
