/*
 * menuX is 400 - 30 = 370, and menuItemHeight scales 370 / 3 = 123.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface MenuLayout {
    public static final int menuX = (ScreenLayout.screenWidth >> 1) - 30;
    public static final int menuItemHeight = GLLib.scale(MenuLayout.menuX / 3);
}
