/*
 * Shows a series of logo images, each for frameInterval ms, then moves on. The constructor loads
 * the frames and plays the start tone; update counts down remainingTime and steps through the
 * frames. When the time runs out or a key is pressed, skipToNext navigates to the menu, or exits
 * the app if looping is set.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 开场动画的实现, 播放动画序列,
public class SplashScreen implements Scene {
	/** Transition interval (ms) between frames. */
	private long totalTime = 0, frameInterval = 2000;
	/**
	 * remainingTime starts at totalTime, which is 2000 ms per frame: three logos give 6000 ms.
	 */
	private long remainingTime, elapsedTime;
	private boolean looping;
	/** frames. */
	private Image[] frames;
	private Image currentFrame;
	private int frameCount;
	private int frameIndex = 0;
	private int slotWidth, slotX, slotY;
	private int slotIndex;

	SoundPlayer sound;

	/** Creates a splash screen with given frames; afterwards the menu screen
	 * is shown, or the application exits if looping is set.
	 */
	public SplashScreen(String[] logoNames, boolean looping) {
		this.looping = looping;
		try {
			if (logoNames != null) {
				frameCount = logoNames.length;
				totalTime = frameInterval * frameCount;
				remainingTime = totalTime;
				elapsedTime = 0;

				frames = new Image[frameCount];
				for (int i = 0; i < frameCount; i++) {
					// An IOException stops loading and leaves later frames null; update then keeps
					// showing the previous frame.
					frames[i] = Image.createImage(logoNames[i]);
				}
			} else {
				// Without names, this navigates away at once, while the scene is still being
				// built.
				skipToNext();
			}
		} catch (IOException e) {
			System.out.println(this.getClass().getName());
			e.printStackTrace();
		}
		if (frames != null)
			currentFrame = frames[0];

		sound = SoundPlayer.instance;
		sound.restart();
		sound.playStart();
	}

	public void update(long delta) {
		remainingTime -= delta;
		elapsedTime += delta;

		if (elapsedTime >= frameInterval) {
			// Wraps back to the first frame, though with only frameCount intervals the time
			// usually runs out first.
			frameIndex++;
			if (frameIndex >= frameCount)
				frameIndex = 0;
			if (frames[frameIndex] != null)
				currentFrame = frames[frameIndex];
			// Reset to 0 rather than reduced by frameInterval, so time beyond the interval is
			// dropped.
			elapsedTime = 0;
		}

		if (remainingTime <= 0) {
			skipToNext();
		}
	}

	public void render(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
		// A frame that failed to load leaves the screen blank.
		if (currentFrame != null)
			graphics.drawImage(currentFrame, Screen.x, Screen.y,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	public void onEnter() {
	}

	public void onKeyPressed(int keyCode) {
		skipToNext();
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onKeyRepeated(int keyCode) {
		skipToNext();
	}

	// 跳过下一个界面
	public void skipToNext() {
		// Drops the images before leaving the scene.
		frames = null;
		if (looping) {
			AppController.instance.navigate(AppController.actionExit);
		} else {
			AppController.instance.navigate(AppController.actionMenu);
		}
	}

}
