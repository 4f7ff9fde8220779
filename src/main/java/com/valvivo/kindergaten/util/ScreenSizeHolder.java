/*
 * Holds the screen width and height set by setScreenSize; ImageUtil's width-fitting loader reads
 * screenWidth.
 */
package com.valvivo.kindergaten.util;

public class ScreenSizeHolder {
    public static int screenWidth;
    public static int screenHeight;

    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }
}
