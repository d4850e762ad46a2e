/*
 * Loads the game's data in initialize and then runs it one frame at a time, with update doing the
 * logic and paint doing the drawing. Initialize reads texts, fonts, sprites, the map, particles
 * and sounds, each from the pack opened just before. The game moves through a small state machine:
 * the sound question, the main menu, play, the in-game menu and a leave confirmation. showMenu
 * sets gameState, menuScreen, the menu ids and the first selection. After a select key, update
 * holds the pressed button for 400 ms, then hands the chosen id to choose. Other classes read the
 * shared statics (state, screen, toggle, flags).
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import android.util.Log;

import com.solsatra.android.wrapper.Renderable;

import framework.core.device.Platform;

import java.nio.charset.StandardCharsets;

/**
 * Loads the game's data, then runs it a frame at a time: the sound question, the main menu, play
 * (a scrolling tile map, an animated hero, particles, sounds) and the in-game menu.
 */
final class GameEngine
{
    /**
     * paint draws the map for every state from STATE_PLAY up, so the in-game menu and the leave
     * confirmation are drawn over the world.
     */
    static final int STATE_SOUND = 0, STATE_MENU = 1, STATE_PLAY = 10, STATE_PLAY_MENU = 11, STATE_LEAVE = 12;
    /**
     * showMenu puts these ids into menus and choose acts on them; choose treats NO, and any other
     * id it has no branch for, as a return to the in-game menu.
     */
    private static final int YES = 1, NO = 2, PLAY = 3, SOUND = 4, RESUME = 5, MAIN_MENU = 6;

    /**
     * Selects the texts pack entry that initialize reads, so it must be set before initialize
     * runs.
     */
    static int languageId = 0;
    /** Item values per menu row; item value v highlights layout element v + 1. */
    static int[][] menuItems = {{0, 1}, {0, 1}, null, null, null, null, null, null, {0, 1}, {0, 1}};
    /** On the sound screen the two buttons show toggleValue (1 yes, 0 no) instead of the selection. */
    static boolean toggleMode;
    /**
     * 1 means yes and 0 means no; in toggle mode update derives it again from the selection on
     * every frame.
     */
    static int toggleValue = 1;
    /**
     * Stays -1 until initialize calls showMenu(STATE_SOUND).
     */
    static int gameState = -1;
    /** The layout file shown, -1 for none. */
    static int menuScreen = -1;
    /**
     * choose sets this on the sound screen; playSound does nothing while it is false.
     */
    static boolean soundOn = true;
    /**
     * Set once in update when NetworkStatus reports the transition to online; no shown code clears
     * it.
     */
    static boolean online;

    /**
     * The NUL-separated strings of the current language, indexed by text id.
     */
    private static String[] texts;
    /**
     * Room for 40 screens of 24 elements with 2 kinds each, 1920 entries, indexed by getFlagId;
     * the largest id, screen 39, element 23, kind 1, is 1919.
     */
    private static final boolean[] flags = new boolean[40 * 24 * 2];

    private final Platform platform;
    private Sprite hero;
    /**
     * Index into flags of the button shown as pressed, -1 when none; while it is 0 or more, update
     * only counts down.
     */
    private int pressedFlag = -1;
    private int pressTime;
    /**
     * Captured at press time because choose only runs about 400 ms later.
     */
    private int chosen;
    /**
     * Horizontal map offset in pixels, kept between 0 and the end computed in updatePlay.
     */
    private int scrollX;
    private int scrollStep = 1;
    /**
     * Starts at 0, so the first play frame already spawns an emitter.
     */
    private int emitTime;
    /**
     * Taken from the EnableOnline property; it is null when the property is absent or "0", and
     * update clears it after one connect.
     */
    private String onlineUrl;

    GameEngine(GloftAVEN app, Platform platform)
    {
        this.platform = platform;
    }

    static String getText(int id)
    {
        return texts[id];
    }

    /** kind 1 is the pressed flag of a layout element. */
    static int getFlagId(int screen, int element, int kind)
    {
        // Example: screen 2, element 1, kind 1 gives (48 + 1) * 2 + 1 = 99.
        return (screen * 24 + element) * 2 + kind;
    }

    static boolean isFlagSet(int id)
    {
        return flags[id];
    }

    void initialize()
    {
        // GLLib must be set up before any pack is opened, and each readPackData below reads from
        // the pack opened most recently, so the order of these steps matters.
        GLLib.init(this, platform);
        GLLib.openPack("texts");
        // The entry for languageId holds every string of that language, decoded as UTF-8 and split
        // on NUL.
        texts = new String(GLLib.readPackData(languageId), StandardCharsets.UTF_8).split("\0");

        LevelRenderer.initArrays();
        GLLib.openPack("fonts");
        // Each font takes two pack entries, the image at entry and its char map at entry + 1, so
        // fonts 0 and 2 use entries 0 to 3.
        Layer small = loadFont(0);
        Layer large = loadFont(2);
        LevelRenderer.setFont(0, small);
        LevelRenderer.setFont(1, large);
        LevelRenderer.setFont(2, large);

        GLLib.openPack("sprites");
        GameWorld.sprites = new Layer[10];
        for (int i = 0; i < GameWorld.sprites.length; i++)
        {
            byte[] data = GLLib.readPackData(i);
            // An empty entry leaves its slot null; later code uses slot 0 as the layout image, 1
            // for the hero, 2 for the map tiles and 3 for the trees.
            if (data.length > 0)
            {
                GameWorld.sprites[i] = new Layer();
                GameWorld.sprites[i].load(data, 0);
            }
        }
        LevelRenderer.setImage(0, GameWorld.sprites[0]);
        // These are the four values showMenu can give menuScreen (0 sound, 1 menu, 2 in-game menu,
        // 8 leave).
        for (int file : new int[] {0, 1, 2, 8})
            LevelRenderer.loadSprites(file);

        Sprite.initArrays(ScreenConfig.screenWidth, ScreenConfig.screenHeight, 0, 0);
        GLLib.openPack("map");
        Sprite.loadSprite(0, GLLib.readPackData(0), GLLib.readPackData(1), GLLib.readPackData(2), GameWorld.sprites[2], 0, 0, 0, 0);

        GLLib.openPack("particles");
        ParticleSystem.parseEmitterData(GLLib.readPackData(0));
        // The owners are created only after parseEmitterData has read the emitter data.
        GameWorld.emitterActors = ParticleSystem.createEmitterOwners();
        ParticleSystem.resetEmitters();

        Sprite.init(0);
        // Sounds 0 to 3 are used by playSound as the move click, the press, the play loop and the
        // emitter sound.
        for (int sound = 0; sound < 4; sound++)
            Sprite.loadSound("sounds", sound);

        ApiTables.initTables();
        onlineUrl = GLLib.getProperty("EnableOnline");
        if ("0".equals(onlineUrl))
            onlineUrl = null;

        // The hero stands at the same scaled y (336) as the trees and the spawned emitters.
        hero = new Sprite(GameWorld.sprites[1], GLLib.scale(200), GLLib.scale(336));
        hero.selectSequence(0, -1);
        showMenu(STATE_SOUND);
    }

    private static Layer loadFont(int entry)
    {
        Layer font = new Layer();
        font.load(GLLib.readPackData(entry), 0);
        byte[] map = GLLib.readPackData(entry + 1);
        // Two bytes per char code; a trailing odd byte is dropped.
        short[] charMap = new short[map.length / 2];
        for (int i = 0; i < charMap.length; i++)
            charMap[i] = GLLib.readShort(map, i * 2);
        font.setCharMap(charMap);
        return font;
    }

    void resume()
    {
        // The interrupted flag is cleared before the players and the loop restart; pause sets it
        // before stopping them.
        GLLib.isInterrupted = false;
        for (int channel = 0; channel < 6; channel++)
            Sprite.resumePlayer(channel);
        GLLib.startLoop();
    }

    void pause()
    {
        GLLib.isInterrupted = true;
        GLLib.stopLoop();
        for (int channel = 0; channel < 6; channel++)
            Sprite.pausePlayer(channel);
    }

    private void playSound(int channel, int sound, int loops)
    {
        if (soundOn)
            Sprite.playSound(channel, sound, loops, 0, channel);
    }

    private void showMenu(int state)
    {
        gameState = state;
        toggleMode = state == STATE_SOUND;
        // Maps the state to its layout file: STATE_SOUND to 0, STATE_MENU to 1, STATE_PLAY_MENU to
        // 2 and STATE_LEAVE to 8.
        menuScreen = state == STATE_PLAY_MENU ? 2 : state == STATE_LEAVE ? 8 : state;
        // The sound question and the leave confirmation both offer YES and NO, but only the sound
        // question uses toggle mode.
        int[] ids = state == STATE_MENU ? new int[] {PLAY, SOUND} : state == STATE_PLAY_MENU ? new int[] {RESUME, MAIN_MENU} : new int[] {YES, NO};
        LevelRenderer.clearWidgets(menuScreen);
        LevelRenderer.setMenu(menuScreen, ids, ids.length);
        // The in-game menu reads row 9 of menuItems although its layout is screen 2.
        int[] row = menuItems[state == STATE_PLAY_MENU ? 9 : menuScreen];
        // Reopening the sound question after choosing no (toggleValue 0) starts on row[1], the
        // second item, so it shows the current answer.
        LevelRenderer.selectedIndex = toggleMode && toggleValue == 0 ? row[1] : row[0];
    }

    /** One frame: a pressed button finishes its sequence before its choice takes effect. */
    void update()
    {
        // Connects once, only after Renderable has loaded the user agent on the UI thread, then
        // drops the URL so later frames skip this.
        if (onlineUrl != null && Renderable.userAgent != null)
        {
            ApiTables.connect(onlineUrl, true);
            onlineUrl = null;
            NetworkStatus.setSession(GLLib.response);
        }
        if (NetworkStatus.consumeOnlineTransition())
        {
            online = true;
            Log.i("GameEngine", "online");
        }
        // While a pressed button is shown, keys and play are ignored; once pressTime runs out the
        // flag is cleared and then the stored choice is applied.
        if (pressedFlag >= 0)
        {
            pressTime -= GLLib.frameTime;
            if (pressTime <= 0)
            {
                flags[pressedFlag] = false;
                pressedFlag = -1;
                choose(chosen);
            }
            return;
        }
        int key = GLLib.getPressedKey();
        if (gameState == STATE_PLAY)
        {
            updatePlay(key);
            return;
        }
        int selected = LevelRenderer.selectedIndex;
        LevelRenderer.moveSelection();
        if (toggleMode)
            toggleValue = LevelRenderer.selectedIndex == menuItems[0][0] ? 1 : 0;
        // The click plays only when moveSelection actually changed the selection.
        if (selected != LevelRenderer.selectedIndex)
            playSound(0, 0, 1);
        LevelRenderer.syncLastIndex();
        if (key == 5 || key == 11)
        {
            // In toggle mode yes highlights element 0 and no element 1; otherwise item value v
            // highlights element v + 1.
            int element = toggleMode ? (toggleValue != 0 ? 0 : 1) : LevelRenderer.selectedIndex + 1;
            pressedFlag = getFlagId(menuScreen, element, 1);
            flags[pressedFlag] = true;
            pressTime = 400;
            chosen = LevelRenderer.getCurrentId();
            playSound(1, 1, 1);
        }
    }

    private void choose(int action)
    {
        // The sound screen is handled first, so there any action sets soundOn, and YES reaching
        // the later branch can only come from the leave confirmation.
        if (gameState == STATE_SOUND)
        {
            soundOn = action == YES;
            showMenu(STATE_MENU);
        }
        else if (action == PLAY)
        {
            // Starting play resets the scroll and the emitters and starts sound 2 on channel 2,
            // which leaving through YES stops.
            gameState = STATE_PLAY;
            menuScreen = -1;
            scrollX = 0;
            ParticleSystem.resetEmitters();
            playSound(2, 2, 0);
        }
        else if (action == SOUND)
            showMenu(STATE_SOUND);
        else if (action == RESUME)
        {
            // Resume keeps scrollX, so play continues where it paused.
            gameState = STATE_PLAY;
            menuScreen = -1;
        }
        else if (action == MAIN_MENU)
            showMenu(STATE_LEAVE);
        else if (action == YES)
        {
            Sprite.stopPlayer(2);
            showMenu(STATE_MENU);
        }
        else
            showMenu(STATE_PLAY_MENU);
    }

    /** Select opens the in-game menu, left and right turn the walk, the map scrolls to and fro. */
    private void updatePlay(int key)
    {
        if (key == 5 || key == 11)
        {
            // Play does not advance on the frame that opens the menu.
            showMenu(STATE_PLAY_MENU);
            return;
        }
        if (key == 3 || key == 10)
            scrollStep = -1;
        if (key == 4 || key == 12)
            scrollStep = 1;
        // The last scroll position: layer width times 24 minus the screen and one pixel, e.g. 100
        // * 24 - 800 - 1 = 1599.
        int end = Sprite.getLayerWidth(0) * 24 - ScreenConfig.screenWidth - 1;
        // Moves scale(120) pixels per second; with a 50 ms frame and a scale of 120 that is 50 *
        // 120 / 1000 = 6 pixels.
        scrollX += scrollStep * GLLib.frameTime * GLLib.scale(120) / 1000;
        // At either end the offset is clamped and the walk turns: at 0 it heads right, at the end
        // it heads left.
        if (scrollX <= 0 || scrollX >= end)
        {
            scrollX = Math.max(0, Math.min(scrollX, end));
            scrollStep = scrollX == 0 ? 1 : -1;
        }
        Sprite.setOffset(0, scrollX, 0);
        // animFlags is 1 while the walk goes left and 0 while it goes right.
        hero.animFlags = scrollStep < 0 ? 1 : 0;
        hero.advance(GLLib.frameTime);
        emitTime -= GLLib.frameTime;
        if (emitTime <= 0)
        {
            emitTime = 2000;
            // Emitters are placed 8 bits fixed point; the shift applies to the whole sum, placing
            // them scale(600) right of the scroll origin at the hero's y, and the sound plays only
            // if a slot was free.
            if (ParticleSystem.allocateEmitter(scrollX + GLLib.scale(600) << 8, GLLib.scale(336) << 8, 0, null) >= 0)
                playSound(3, 3, 1);
        }
        ParticleSystem.updateEmitters();
    }

    void paint(a.a.b.Graphics g)
    {
        GLLib.setClip(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (gameState >= STATE_PLAY)
        {
            // new tiles go into the buffer, trees into the parts just drawn, then the view to the screen
            Sprite.drawLayerTiles(null, 0, 0, 0);
            // Trees are drawn every scale(400) pixels from scale(150) across the whole layer
            // width.
            for (int tree = GLLib.scale(150); tree < Sprite.getLayerWidth(0) * 24; tree += GLLib.scale(400))
                Sprite.drawLayer(0, GameWorld.sprites[3], 0, tree, GLLib.scale(336), 0, false);
            Sprite.drawLayerTiles(g, 0, 0, 0);
            hero.render();
            for (Actor actor : GameWorld.emitterActors)
                ParticleSystem.renderEmitter(g, actor.stats);
        }
        else
        {
            GLLib.setColor(g, 0x0F172A);
            GLLib.fillRect(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        }
        if (menuScreen >= 0)
        {
            // The layout drawing always starts from scroll index 0.
            LevelRenderer.scrollIndex = 0;
            LevelRenderer.drawSprites(menuScreen);
        }
    }
}
