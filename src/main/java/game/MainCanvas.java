/*
 * Runs the frame loop on its own thread and forwards updates, painting and key events to the
 * current Scene. AppController sets the frame rate and starts the thread; setScreen swaps scenes
 * under the canvas lock while paused is raised. Each frame updates the scene with the length of
 * the previous frame, requests a repaint and sleeps for the rest of the frame delay, at least 3
 * ms.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Static timing shared by every canvas: frameDelayMs defaults to 1000 / 16 = 62 ms until
	 * setFrameRate runs, and the other two hold the latest frame's measurements.
	 */
	public static long frameDelayMs = 1000 / 16, renderTimeMs = 0, frameTimeMs = 0;
	public long sleepTimeMs = 0;

	private Scene screen;
	boolean hasScreen;
	// 暂停
	protected volatile boolean paused;

	protected boolean stopped = false;

	public MainCanvas() {
		paused = true;
		hasScreen = false;
	}

	public void setFrameRate(int fps) {
		// Integer division, so 18 fps gives 55 ms; an fps of 0 throws ArithmeticException.
		frameDelayMs = 1000 / fps;
	}

	public void setScreen(Scene s) {
		paused = true;// true means thread in onIdle state
		synchronized (this) {
			if (s != null) {
				// 获取当前screen!!!
				screen = s;
				hasScreen = true;
			} else {
				// The old scene stays referenced, but with hasScreen false no updates, painting or
				// keys reach it.
				hasScreen = false;
			}
		}
		paused = false;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}

	protected void updateScreen(long deltaTime) {
		if (hasScreen) {
			screen.update(deltaTime);
		}
	}

	protected void paint(Graphics g) {
		if (hasScreen) {
			screen.render(g);
		}
	}

	// 按下按键
	protected void keyPressed(int keyCode) {
		if (hasScreen) {
			screen.onKeyPressed(keyCode);
		}
	}

	protected void keyRepeated(int keyCode) {
		if (hasScreen) {
			screen.onKeyRepeated(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		if (hasScreen) {
			screen.onKeyReleased(keyCode);
		}
	}

	protected void onIdle() {
	}

	// run 游戏流程控制
	public void run() {
		long deltaTime = 0, frameStart, lastFrameStart = System.currentTimeMillis();
		renderTimeMs = 0;
		frameTimeMs = 0;
		sleepTimeMs = 0;
		while (!stopped) {
			try {
				// While paused the loop calls onIdle again and again without sleeping.
				if (paused) {
					onIdle();
					continue;
				}

				frameStart = System.currentTimeMillis();
				// frameTimeMs is reset before the loop, so the first update gets a delta of 0.
				updateScreen(frameTimeMs);

				if (!stopped && isShown()) {
					repaint();
				}

				renderTimeMs = System.currentTimeMillis() - frameStart;

				// With a 55 ms delay, a 10 ms frame sleeps 45 ms; a 60 ms frame gives -5, raised
				// to 3.
				sleepTimeMs = frameDelayMs - renderTimeMs;
				if (sleepTimeMs < 3)
					sleepTimeMs = 3;
				Thread.sleep(sleepTimeMs);

				// Frame time is measured between the starts of consecutive frames.
				deltaTime = frameStart - lastFrameStart;
				// The delta includes the sleep, so scenes see the real wall-clock time between
				// frames.
				lastFrameStart = frameStart;

				frameTimeMs = deltaTime;
			} catch (Exception e) {
				System.out.println(this.getClass().getName());
				e.printStackTrace();
			}
		}
	}
}
