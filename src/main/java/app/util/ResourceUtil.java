/*
 * Static helpers for drawing text with a one-pixel drop shadow, loading images stored as
 * length-prefixed blocks in resource files, and pulling bracketed fields out of strings such as
 * the record-store entries. Both image loaders read a four-byte big-endian length and then that
 * many bytes of image data. loadSizedImage skips to an offset in a freshly opened stream, while
 * loadStreamedImage keeps one stream open across calls and walks through it.
 */
package app.util;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceUtil {

    /**
     * Gives the static methods an object whose class can open resources with getResourceAsStream.
     */
    private static ResourceUtil instance = new ResourceUtil();
    
    public static void drawShadowedString(Graphics target, String str, int x, int y, int anchor, int rgb,  int rgb2) {
        // The shadow is drawn first, one pixel down and right in rgb2, so the main text drawn
        // afterwards in rgb covers it.
        target.setColor(rgb2);
        target.drawString(str, x + 1, y + 1, anchor);
        target.setColor(rgb);
        target.drawString(str, x, y, anchor);
    }

    /**
     * 从单一文件中加载图片，数据前4字节为图片长度
     */
    public static Image loadSizedImage(String fileName, long offset) {
        InputStream stream = null;
        byte[] buffer = null;
        int imgSize;
        try {
            stream = instance.getClass().getResourceAsStream(fileName);
            stream.skip(offset);
            // The four bytes form a big-endian int: 00 00 01 00 gives 256 bytes to read.
            imgSize = ((stream.read() & 0xff) << 24) |
                      ((stream.read() & 0xff) << 16) |
                      ((stream.read() & 0xff) << 8 ) |
                      ((stream.read() & 0xff));
            buffer = new byte[imgSize];
            // readFully either fills the whole buffer or throws, so a truncated file ends in the
            // catch block and a null result.
            new DataInputStream(stream).readFully(buffer);
            stream.close();
            stream = null;
        } catch(Exception e) {
            stream = null;
            buffer = null;
            e.printStackTrace();
            return null;
        }
        return Image.createImage(buffer, 0, buffer.length);
    }
    
    static InputStream cachedStream = null;
    
    /**
     * Each call reads the next length-prefixed image from one shared stream. fileName is only used
     * when no stream is open. close true closes the stream, so the next call starts again at the
     * front of the file.
     */
    public static Image loadStreamedImage(String fileName, boolean close) {
        int imageSize;
        byte[] imageData = null;
        if(cachedStream == null) {
            cachedStream = instance.getClass().getResourceAsStream(fileName);
        }
        try {
            imageSize = ((cachedStream.read() & 0xff) << 24) |
                        ((cachedStream.read() & 0xff) << 16) |
                        ((cachedStream.read() & 0xff) << 8 ) |
                        ((cachedStream.read() & 0xff));
            imageData = new byte[imageSize];
            new DataInputStream(cachedStream).readFully(imageData);
            if(close) {
                cachedStream.close();
                cachedStream = null;
            }
        } catch(Exception e) {
            // With the stream dropped, the next call reopens the file and starts at its first
            // image.
            cachedStream = null;
            imageData = null;
            e.printStackTrace();
            return null;
        }
        return Image.createImage(imageData, 0, imageData.length);
    }

    // 取第n个[]中的内容，找不到时返回空串
    public static String extractBracketField(String buffer, int n)
    {
        int prev = 0;
        int cur = 0;
        String res = null;
        // Each pass moves prev to the next '[' after the last ']' found, and cur to the following
        // ']'. Once cur is -1 the loop stops and the result is "". For "[0][1]" with n=2, pass one
        // gives 0 and 2 and pass two gives 3 and 5, so the result is "1".
        for (int i=0; i<n && cur>=0; i++)
        {
           prev = buffer.indexOf("[",cur);
           cur = buffer.indexOf("]",cur+1);

        }
        if((prev>=0) && (cur>=0))
           res = buffer.substring(prev+1,cur);
        else
           res = "";
        return res;
    }
}
