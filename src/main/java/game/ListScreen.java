/*
 * Draws a full-screen list on black: a blue four-pixel frame, a bold title centred at the top, and
 * the lines below it in small plain text, one per row. Only the right soft key is handled, and it
 * navigates back to the menu through AppController.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A titled list of text lines, used for Help, About and Top scores. The right soft key (-7) goes
 * back to the menu.
 */
public class ListScreen implements Scene {
	private String title;
	private String[] lines;

	public ListScreen(String title, String[] lines) {
		this.title = title;
		this.lines = lines;
	}

	public void update(long delta) {
	}

	public void render(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
		graphics.setColor(0x0000ff);
		// Four one-pixel rectangles, each inset one more pixel, make the four-pixel border.
		for (int i = 0; i < 4; ++i)
			graphics.drawRect(i, i, Screen.width - 2 * i, Screen.height - 2 * i);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		graphics.setFont(font);
		graphics.setColor(0xFDC501);
		graphics.drawString(title, Screen.centerX, 6, Graphics.TOP | Graphics.HCENTER);
		// The first line starts 4 pixels below the title, 6 plus the bold font's height; each
		// later line sits the small font's height plus 2 lower.
		int y = 10 + font.getHeight();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], 8, y, Graphics.TOP | Graphics.LEFT);
			y += font.getHeight() + 2;
		}
	}

	public void onEnter() {
	}

	public void onKeyPressed(int keyCode) {
		if (keyCode == -7) {
			AppController.instance.navigate(AppController.actionMenu);
		}
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onKeyRepeated(int keyCode) {
	}
}
