/*
 * Republishes ScreenLayout's width and height, 800 and 480 by default.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface ScreenCenter {
    public static final int centerWidth = ScreenLayout.screenWidth;
    public static final int centerHeight = ScreenLayout.screenHeight;
}
