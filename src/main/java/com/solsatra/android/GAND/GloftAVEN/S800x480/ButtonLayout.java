/*
 * Button edges derived from ScreenLayout: at 800x480 they give left 110, right 790, top 240 - 60 =
 * 180, bottom 230, and center and mid X both 400.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface ButtonLayout {
    public static final int buttonLeft = ScreenLayout.screenHeight / 4 - 10;
    public static final int buttonRight = ScreenLayout.screenWidth - 10;
    public static final int buttonBottom = ScreenLayout.centerY - 10;
    public static final int buttonCenterX = ScreenLayout.centerX;
    public static final int buttonTop = ScreenLayout.centerY - ScreenLayout.centerY / 4;
    public static final int buttonMidX = ScreenLayout.centerX;
}
