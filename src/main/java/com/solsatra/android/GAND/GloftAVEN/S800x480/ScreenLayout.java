/*
 * Layout values derived from the screen size. The 800x480 size is copied from ScreenConfig when
 * this interface initializes; some fields derive directly from it, and the rest are GLLib.scale
 * results, some produced by helper methods. Fields initialize in declaration order, and none is a
 * compile-time constant, so a field that reads one declared later sees 0. Changing ScreenConfig
 * after initialization changes none of these values.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

interface ScreenLayout {
    /**
     * The other layout interfaces take the screen size from these fields, not from ScreenConfig.
     */
    public static final int screenWidth = ScreenConfig.screenWidth;
    public static final int screenHeight = ScreenConfig.screenHeight;
    /**
     * 400 and 240 at 800x480; halfHeight repeats centerY.
     */
    public static final int centerX = ScreenLayout.screenWidth >> 1;
    public static final int centerY = ScreenLayout.screenHeight >> 1;
    public static final int halfHeight = ScreenLayout.screenHeight >> 1;
    /**
     * 240 + 90 = 330.
     */
    public static final int lowerCenterY = (ScreenLayout.screenHeight >> 1) + 90;
    /**
     * Sizes given in 800x480 terms go through GLLib.scale, so the stored result depends on that
     * method.
     */
    public static final int titleY = GLLib.scale(375);
    /**
     * Each helper returns the value of its last GLLib.scale call.
     */
    public static final int menuHeight = ScreenLayout.initMenuHeight();
    public static final int iconSize = GLLib.scale(90);
    public static final int barHeight = ScreenLayout.initBarHeight();
    public static final int bannerY = GLLib.scale(180);
    public static final int layoutWidth = ScreenLayout.screenWidth;
    public static final int layoutHeight = ScreenLayout.screenHeight;
    /**
     * Rounds up and adds a margin: (800 + 23) / 24 = 34, plus 2 gives 36 columns; rowCount is (480
     * + 23) / 24 = 20, plus 4 gives 24.
     */
    public static final int columnCount = (ScreenLayout.layoutWidth + 23) / 24 + 2;
    public static final int rowCount = (ScreenLayout.layoutHeight + 23) / 24 + 4;
    public static final int cellSize = GLLib.scale(24);
    public static final int tileSize = GLLib.scale(30);
    /**
     * 755 and 435 at 800x480.
     */
    public static final int rightMargin = ScreenLayout.screenWidth - 45;
    public static final int bottomMargin = ScreenLayout.screenHeight - 45;
    /**
     * 480 - 20 = 460.
     */
    public static final int statusY = ScreenLayout.initStatusY();
    /**
     * 240 + 40 = 280.
     */
    public static final int infoY = (ScreenLayout.screenHeight >> 1) + 40;
    public static final int buttonRowY = ScreenLayout.initButtonRowY();
    public static final int labelWidth = GLLib.scale(30);
    public static final int labelHeight = GLLib.scale(22);
    public static final int scoreY = ScreenLayout.initScoreY();
    /**
     * zeroOffset is whatever GLLib.scale returns for 0.
     */
    public static final int zeroOffset = GLLib.scale(0);
    public static final int smallOffsetY = ScreenLayout.initSmallOffsetY();
    public static final int tinyGap = GLLib.scale(7);
    public static final int gapSmall = ScreenLayout.initGapSmall();
    public static final int listY = ScreenLayout.initListY();
    public static final int pointerY = ScreenLayout.initPointerY();
    public static final int panelY = ScreenLayout.initPanelY();
    public static final int sideGap = GLLib.scale(70);
    public static final int hudY = ScreenLayout.initHudY();
    public static final int healthY = ScreenLayout.initHealthY();
    public static final int ammoY = ScreenLayout.initAmmoY();
    public static final int backgroundWidth = GLLib.scale(1200);
    public static final int mapY = ScreenLayout.initMapY();
    public static final int tileWidth = GLLib.scale(75);
    public static final int tileHeight = GLLib.scale(75);
    public static final int bigWidth = GLLib.scale(150);
    public static final int bigHeight = GLLib.scale(375);
    public static final int smallSpan = GLLib.scale(22);
    public static final int spacingY = GLLib.scale(60);
    public static final int spacingX = GLLib.scale(45);
    /**
     * Scaling happens before negation, so this equals TopMargin.topMarginNeg.
     */
    public static final int negativeOffset = -GLLib.scale(10);
    public static final int footerRowY = ScreenLayout.initFooterRowY();
    public static final int padY = GLLib.scale(15);
    public static final int padWidth = GLLib.scale(60);
    public static final int padHeight = GLLib.scale(30);
    public static final int detailY = ScreenLayout.initDetailY();
    public static final int iconWidth = GLLib.scale(112);
    public static final int iconHeight = GLLib.scale(52);
    /**
     * initLayoutReady's GLLib.scale calls run during this interface's initialization, and it
     * always yields true.
     */
    public static final boolean layoutReady = ScreenLayout.initLayoutReady();

    /**
     * menuHeight is GLLib.scale(525).
     */
    static int initMenuHeight() {
        GLLib.scale(720);
        return GLLib.scale(525);
    }

    /**
     * barHeight is GLLib.scale(120).
     */
    static int initBarHeight() {
        GLLib.scale(112);
        GLLib.scale(255);
        return GLLib.scale(120);
    }

    /**
     * Reads screenHeight, which is declared earlier and so is already set.
     */
    static int initStatusY() {
        GLLib.scale(30);
        return ScreenLayout.screenHeight - 20;
    }

    /**
     * buttonRowY is GLLib.scale(52).
     */
    static int initButtonRowY() {
        GLLib.scaleAngle(135);
        GLLib.scale(36);
        GLLib.scale(192);
        GLLib.scale(3);
        GLLib.scale(96);
        return GLLib.scale(52);
    }

    /**
     * scoreY is GLLib.scale(15).
     */
    static int initScoreY() {
        GLLib.scale(18);
        GLLib.scale(37);
        return GLLib.scale(15);
    }

    /**
     * smallOffsetY scales -3 directly, while negativeOffset negates after scaling.
     */
    static int initSmallOffsetY() {
        GLLib.scale(10);
        GLLib.scale(3);
        GLLib.scale(3);
        GLLib.scale(-3);
        return GLLib.scale(-3);
    }

    /**
     * gapSmall is GLLib.scale(3).
     */
    static int initGapSmall() {
        GLLib.scale(3);
        return GLLib.scale(3);
    }

    /**
     * listY is GLLib.scale(127).
     */
    static int initListY() {
        GLLib.scale(210);
        return GLLib.scale(127);
    }

    /**
     * pointerY is GLLib.scale(9).
     */
    static int initPointerY() {
        GLLib.scale(45);
        return GLLib.scale(9);
    }

    /**
     * panelY is GLLib.scale(300).
     */
    static int initPanelY() {
        GLLib.scale(22);
        GLLib.scale(4);
        return GLLib.scale(300);
    }

    /**
     * hudY is GLLib.scale(22).
     */
    static int initHudY() {
        GLLib.scale(45);
        GLLib.scale(22);
        GLLib.scale(90);
        GLLib.scale(37);
        GLLib.scale(150);
        GLLib.scale(5);
        return GLLib.scale(22);
    }

    /**
     * healthY is GLLib.scale(48).
     */
    static int initHealthY() {
        GLLib.scale(24);
        GLLib.scale(30);
        GLLib.scale(30);
        GLLib.scale(15);
        GLLib.scale(142);
        return GLLib.scale(48);
    }

    /**
     * ammoY is GLLib.scale(150).
     */
    static int initAmmoY() {
        GLLib.scale(24);
        GLLib.scale(91);
        GLLib.scale(105);
        GLLib.scale(54);
        return GLLib.scale(150);
    }

    /**
     * mapY is GLLib.scale(1050).
     */
    static int initMapY() {
        GLLib.scale(30);
        GLLib.scale(135);
        return GLLib.scale(1050);
    }

    /**
     * footerRowY is GLLib.scale(60).
     */
    static int initFooterRowY() {
        GLLib.scale(1080);
        GLLib.scale(1080);
        GLLib.scale(1500);
        GLLib.scale(52);
        GLLib.scale(15);
        return GLLib.scale(60);
    }

    /**
     * detailY is GLLib.scale(225).
     */
    static int initDetailY() {
        GLLib.scale(225);
        GLLib.scale(120);
        GLLib.scale(150);
        GLLib.scale(225);
        GLLib.scale(45);
        GLLib.scale(75);
        GLLib.scale(15);
        GLLib.scale(15);
        GLLib.scale(90);
        GLLib.scale(67);
        GLLib.scale(40);
        GLLib.scale(36);
        GLLib.scale(165);
        GLLib.scale(135);
        GLLib.scale(150);
        GLLib.scale(225);
        GLLib.scale(22);
        GLLib.scale(75);
        GLLib.scale(30);
        GLLib.scale(360);
        GLLib.scale(100);
        GLLib.scale(15);
        GLLib.scale(375);
        return GLLib.scale(225);
    }

    /**
     * Runs GLLib.scale for each listed value and then returns true.
     */
    static boolean initLayoutReady() {
        GLLib.scale(36);
        GLLib.scale(30);
        GLLib.scale(82);
        GLLib.scale(60);
        GLLib.scale(3);
        GLLib.scale(30);
        GLLib.scale(90);
        GLLib.scale(45);
        GLLib.scale(36);
        GLLib.scale(300);
        GLLib.scale(450);
        GLLib.scale(15);
        GLLib.scale(90);
        GLLib.scale(9);
        GLLib.scale(45);
        GLLib.scale(300);
        GLLib.scale(225);
        GLLib.scale(150);
        GLLib.scale(112);
        GLLib.scale(15);
        GLLib.scale(375);
        GLLib.scale(37);
        GLLib.scale(7);
        GLLib.scale(300);
        GLLib.scale(30);
        GLLib.scale(90);
        GLLib.scale(120);
        GLLib.scale(45);
        GLLib.scale(1050);
        GLLib.scale(675);
        GLLib.scale(300);
        GLLib.scale(150);
        GLLib.scale(300);
        GLLib.scale(120);
        GLLib.scale(105);
        GLLib.scale(15);
        GLLib.scale(375);
        GLLib.scale(7);
        GLLib.scale(150);
        GLLib.scale(30);
        GLLib.scale(600);
        GLLib.scale(300);
        GLLib.scale(675);
        GLLib.scale(120);
        GLLib.scale(105);
        GLLib.scale(15);
        GLLib.scale(375);
        GLLib.scale(7);
        GLLib.scale(180);
        GLLib.scale(90);
        GLLib.scale(15);
        GLLib.scale(150);
        GLLib.scale(50);
        GLLib.scale(300);
        GLLib.scale(150);
        GLLib.scale(300);
        GLLib.scale(300);
        GLLib.scale(120);
        GLLib.scale(22);
        GLLib.scale(750);
        GLLib.scale(15);
        GLLib.scale(750);
        GLLib.scale(15);
        GLLib.scale(150);
        GLLib.scale(30);
        GLLib.scale(120);
        GLLib.scale(225);
        GLLib.scale(270);
        GLLib.scale(375);
        GLLib.scale(60);
        return true;
    }
}
