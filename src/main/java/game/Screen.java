package game;

import javax.microedition.lcdui.Canvas;

/**
 * The size of the shared canvas, read once when the controller is built. x and y are the centre;
 * centerX is the centre x under the name other callers use.
 */
public class Screen {
	public static int width, height, x, y, centerX;

	public Screen(Canvas canvas) {
		width = canvas.getWidth();
		height = canvas.getHeight();
		x = width / 2;
		y = height / 2;
		centerX = x;
	}
}
