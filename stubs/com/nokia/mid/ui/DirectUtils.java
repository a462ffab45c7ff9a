/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * image factory the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A mutable image of the given size, every pixel set to argb.
     */
    public static Image createImage(int width, int height, int argb) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        Image image = Image.createImage(width, height);
        image.getGraphics().drawRGB(pixels, 0, width, 0, 0, width, height, true);
        return image;
    }
}
