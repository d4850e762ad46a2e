/*
 * playerOffset is the screen width less 150, which is 650 at the default 800.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface PlayerLayout {
    public static final int playerOffset = ScreenLayout.screenWidth - 150;
}
