package game;

import javax.microedition.lcdui.Canvas;

/**
 * The size of the shared canvas, read once when the controller is built. x and y are the centre;
 * centerX and originX are the centre x under the names other callers use.
 */
public class Screen {
	public static int width, height, x, y, centerX, originX;

	public Screen(Canvas canvas) {
		width = canvas.getWidth();
		height = canvas.getHeight();
		x = width / 2;
		y = height / 2;
		centerX = x;
		originX = x;
	}
}
