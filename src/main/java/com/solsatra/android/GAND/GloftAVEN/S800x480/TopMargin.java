/*
 * Scales 10 first and then negates the result.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface TopMargin {
    public static final int topMarginNeg = -GLLib.scale(10);
}
