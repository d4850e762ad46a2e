package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface PanelLayout {
    /**
     * 800 - 20 = 780. panelRight below comes to 800 - 30 = 770.
     */
    public static final int panelLeft = PanelLayout.initPanelLeft();
    public static final int panelInset = ScreenLayout.screenHeight - 70;
    public static final int panelEdge = ScreenLayout.screenHeight - 20;
    /**
     * This must stay below panelInset and panelEdge, because fields initialize in textual order
     * and would still read 0 before those lines run. Here 460 - 410 = 50.
     */
    public static final int panelWidth = PanelLayout.initPanelWidth();
    /**
     * 460 - 410 - 10 - 20 = 20.
     */
    public static final int panelGap = PanelLayout.panelEdge - PanelLayout.panelInset - 10 - 20;
    public static final int panelRight = PanelLayout.initPanelRight();
    public static final boolean panelReady = PanelLayout.initPanelReady();

    static int initPanelLeft() {
        int n = ScreenLayout.screenWidth;
        return ScreenLayout.screenWidth - 20;
    }

    static int initPanelWidth() {
        int n = ScreenLayout.screenWidth;
        int n2 = ScreenLayout.screenHeight;
        n = ScreenLayout.screenWidth;
        return panelEdge - panelInset;
    }

    static int initPanelRight() {
        int n = ScreenLayout.screenWidth;
        n = ScreenLayout.centerX;
        n = ScreenLayout.screenHeight;
        return ScreenLayout.screenWidth - 30;
    }

    static boolean initPanelReady() {
        int n = ScreenLayout.screenHeight;
        n = ScreenLayout.screenWidth;
        return true;
    }
}
