/*
 * Edges and center of a 300 by 270 box centred on the screen, all derived from ScreenLayout; the A
 * and B fields repeat the same four edges.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface GridLayout {
    public static final int gridCenterX = ScreenLayout.screenWidth >> 1;
    /**
     * Shift binds more loosely than subtraction, so this is (480 - 270) >> 1 = 105; likewise
     * gridLeft is 250, gridRight 550 and gridBottom 375.
     */
    public static final int gridTop = ScreenLayout.screenHeight - 270 >> 1;
    public static final int gridLeft = ScreenLayout.screenWidth - 300 >> 1;
    public static final int gridTopA = GridLayout.gridTop;
    public static final int gridRight = ScreenLayout.screenWidth + 300 >> 1;
    public static final int gridTopB = GridLayout.gridTop;
    public static final int gridBottom = ScreenLayout.screenHeight + 270 >> 1;
    public static final int gridLeftA = GridLayout.gridLeft;
    public static final int gridBottomA = GridLayout.gridBottom;
    public static final int gridRightA = GridLayout.gridRight;
    public static final int gridBottomB = GridLayout.gridBottom;
    public static final int gridLeftB = GridLayout.gridLeft;
    public static final int gridCenterY = ScreenLayout.screenHeight >> 1;
    public static final int gridRightB = GridLayout.gridRight;
}
