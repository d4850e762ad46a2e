/*
 * Panel bounds from ScreenLayout: left 780, right 770, inset 410, edge 460, width 50 and gap 460 -
 * 410 - 30 = 20 at 800x480.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface PanelLayout {
    public static final int panelLeft = PanelLayout.initPanelLeft();
    public static final int panelInset = ScreenLayout.screenHeight - 70;
    public static final int panelEdge = ScreenLayout.screenHeight - 20;
    public static final int panelWidth = PanelLayout.initPanelWidth();
    public static final int panelGap = PanelLayout.panelEdge - PanelLayout.panelInset - 10 - 20;
    public static final int panelRight = PanelLayout.initPanelRight();
    public static final boolean panelReady = PanelLayout.initPanelReady();

    static int initPanelLeft() {
        return ScreenLayout.screenWidth - 20;
    }

    static int initPanelWidth() {
        // Reads panelEdge and panelInset, so panelWidth must stay declared after them; placed
        // earlier, it would read both as 0 during initialization.
        return panelEdge - panelInset;
    }

    static int initPanelRight() {
        return ScreenLayout.screenWidth - 30;
    }

    static boolean initPanelReady() {
        return true;
    }
}
