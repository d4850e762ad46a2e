/*
 * footerY copies ScreenLayout.centerX, which is 400 at the default 800 width.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface FooterLayout {
    public static final int footerY = ScreenLayout.centerX;
}
