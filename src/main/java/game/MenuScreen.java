/*
 * Menu scene that shows one icon at a time; arrow keys cycle through the icons and fire picks one.
 * Key callbacks only set flags, and update on the canvas thread uses them to move selectedIndex
 * with wraparound, turns the choice into an action code and calls AppController.navigate. In main
 * mode five icons are shown; after showSubMenu, which AppController calls when a new game starts,
 * all six are shown. render draws the background centred on Screen.x and Screen.y and the selected
 * icon with a small bobbing offset.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements Scene {
	/** Item originX. */
	private final int firstIndex = 0, itemStep = 1;
	/** Color of the highlighting bar. */
	private final int highlightColor = 0xff0000,borderColor=0xff0000;
	/**
	 * Set by onKeyPressed and cleared by every update, so the latest press since the last frame is
	 * acted on once.
	 */
	private boolean leftPressed, rightPressed, firePressed;

	private Image background;
	/**
	 * pendingAction is -1 when no choice is waiting; bobOffset is the icon's vertical shift and
	 * tick counts rendered frames.
	 */
	private int selectedIndex, pendingAction, bobOffset, tick;
	private Image mainIcons[], allIcons[], activeIcons[];

	private int subMenuMode;

	public MenuScreen(String backgroundName) {
		try {
			// Without a resource name, the background is a screen-sized black image with a blue
			// border four pixels wide.
			if (backgroundName != null) {
				background = Image.createImage(backgroundName);
			} else {
				background = Image.createImage(Screen.width, Screen.height);
				Graphics g = background.getGraphics();
				g.setColor(0x000000);
				g.fillRect(0, 0, Screen.width, Screen.height);
				g.setColor(0x0000ff);
				for (int i = 0; i < 4; ++i)
					g.drawRect(i, i, Screen.width - 2 * i, Screen.height - 2
							* i);
			}
		} catch (IOException e) {
			System.out.println(this.getClass().getName());
			e.printStackTrace();
		}

		// Loads /zimu1.png to /zimu6.png; a failure ends the loop and leaves the remaining entries
		// null.
		allIcons = new Image[6];
		try {
			for (int i = 0; i < 6; ++i) {
				allIcons[i] = Image.createImage("/zimu"+(i + 1) + ".png");
			}
		} catch (Exception e) {
			System.out.println("Load menu image err!");
		}

		// Main mode leaves out allIcons[1], so main entry i above 0 is all-icons entry i + 1,
		// which is the shift that update applies.
		mainIcons = new Image[5];
		mainIcons[0] = allIcons[0];
		mainIcons[1] = allIcons[2];
		mainIcons[2] = allIcons[3];
		mainIcons[3] = allIcons[4];
		mainIcons[4] = allIcons[5];

		selectedIndex = 0;
		pendingAction = -1;
		subMenuMode = 0;
		activeIcons = mainIcons;
		firePressed = false;
		rightPressed = false;
		leftPressed = false;
	}

	public void onReturn() {

	}

	/**
	 * The sub menu opens on entry 1, which update maps to Continue.
	 */
	public void showSubMenu() {
		subMenuMode = 1;
		activeIcons = allIcons;
		selectedIndex = 1;
	}

	public void showMainMenu() {
		subMenuMode = 0;
		activeIcons = mainIcons;
		// The main menu opens on its first entry, which also keeps a sub menu index in range.
		selectedIndex = 0;
	}

	public void update(long delta) {
		// While an action waits, presses are dropped, and the flags below are cleared anyway.
		if (pendingAction < 0) {
			// Key handling only available if no action is pending
			if (leftPressed)
				selectedIndex = selectedIndex <= 0 ? activeIcons.length - 1
						: selectedIndex - 1;
			// Wraps around both ways: with five icons, left from 0 goes to 4 and right from 4 goes
			// to 0.
			if (rightPressed)
				selectedIndex = selectedIndex >= activeIcons.length - 1 ? 0
						: selectedIndex + 1;
			if (firePressed)
				pendingAction = selectedIndex;

		}

		firePressed = false;
		rightPressed = false;
		leftPressed = false;

		AppController controller = AppController.instance;

		// In main mode, choices 1 to 4 are shifted up by one so that both modes share one switch.
		// Main entry 2 becomes 3 (Help); entry 0 stays 0 (New game).
		if (subMenuMode == 0 && pendingAction > 0) {
			// In sub mode, choices are used unshifted: 0 new game, 1 continue, 2 options, 3 help,
			// 4 about, 5 exit title.
			pendingAction = pendingAction + 1;
		}

		switch (pendingAction) {
		case 0:
			// Coming back after a new game starts on the second entry.
			selectedIndex = 1;
			// pendingAction is reset before navigate, so the menu is idle again if it is shown
			// later.
			pendingAction = -1;
			controller.navigate(AppController.actionNewGame);
			break;
		case 1:
			pendingAction = -1;
			controller.navigate(AppController.actionContinue);
			break;
		case 2:
			pendingAction = -1;
			controller.navigate(AppController.actionOptions);
			break;
		case 3:
			pendingAction = -1;
			controller.navigate(AppController.actionHelp);
			break;
		case 4:
			pendingAction = -1;
			controller.navigate(AppController.actionAbout);
			break;
		case 5:
			pendingAction = -1;
			controller.navigate(AppController.actionExitTitle);
			break;
		default:
			break;
		}
	}

	protected void exitGame() {
		AppController.instance.navigate(AppController.actionExit);
	}

	public void render(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
		graphics.drawImage(background, Screen.x, Screen.y,
				Graphics.HCENTER | Graphics.VCENTER);

		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				16));

		// The icon is centred horizontally on Screen.x, with its top a third of the background's
		// height below Screen.y.
		graphics.drawImage(activeIcons[selectedIndex], Screen.x,Screen.y+background.getHeight()/3 + bobOffset,
				Graphics.HCENTER | Graphics.TOP);
		tick++;
		// bobOffset goes 0, 2, then 4 is reset to 0, so the icon moves between two positions every
		// 8 frames.
		if (tick % 8 == 0) {
			// Once in 8 frames change the BobOffset.
			bobOffset += 2;
			// tick first goes above 1000 at 1008, a multiple of 8, and restarts from 0 there.
			if (bobOffset > 3)
				bobOffset = 0;
			if (tick > 1000)
				tick = 0;
		}
	}

	public void onEnter() {
	}

	public void onLeave() {
	}

	public void onKeyPressed(int keyCode) {
		// Up acts as left and down as right, so both pairs of keys step through the icons.
		switch (AppController.canvas.getGameAction(keyCode)) {
		case Canvas.LEFT:
		case Canvas.UP:
			leftPressed = true;
			rightPressed = false;
			firePressed = false;
			break;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			leftPressed = false;
			rightPressed = true;
			firePressed = false;
			break;
		case Canvas.FIRE:
			leftPressed = false;
			rightPressed = false;
			firePressed = true;
			break;
		default:
			break;
		}
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onKeyRepeated(int keyCode) {
	}
}
