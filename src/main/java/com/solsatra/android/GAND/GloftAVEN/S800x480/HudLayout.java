/*
 * HUD x positions from ScreenLayout.centerX: 400 for hudLeft and hudCenter, and 250 for hudRight.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface HudLayout {
    public static final int hudLeft = ScreenLayout.centerX;
    public static final int hudRight = ScreenLayout.centerX - 150;
    public static final int hudCenter = ScreenLayout.centerX;
}
