/*
 * Mutable screen size that ScreenLayout copies once, when it initializes, plus a frameRate of 6.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

final class ScreenConfig {
    public static int screenWidth = 800;
    public static int screenHeight = 480;
    public static int frameRate = 6;
}
