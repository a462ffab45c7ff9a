package game;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. MainCanvas shows one scene at a time: it calls update and render once a
 * frame and hands the scene every key.
 */
public interface Scene {
	void update(long delta);

	void render(Graphics graphics);

	/** Called by AppController each time the scene is opened again. */
	void onEnter();

	void onKeyPressed(int keyCode);

	void onKeyReleased(int keyCode);

	void onKeyRepeated(int keyCode);
}
