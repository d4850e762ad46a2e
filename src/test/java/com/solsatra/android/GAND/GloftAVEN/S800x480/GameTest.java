/*
 * Runs the game activity under Robolectric and checks what it draws by reading pixels from the
 * shared GLLib.screen bitmap. start and stop reset the engine's static fields on both sides of a
 * test, and tearDown always calls stop, so each test begins from the same sound-question state.
 * The game advances only through RunGame.runFor, which waitFor calls in 20 ms steps until a
 * condition holds or its deadline passes. selectionRules skips the activity: it sets the private
 * GLLib.currentKey through reflection and calls LevelRenderer.moveSelection directly.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import static org.junit.Assert.*;

import android.content.Intent;

import com.solsatra.android.wrapper.Renderable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    /**
     * Opaque ARGB colours compared exactly against pixels: BG is the background at (10, 10),
     * NORMAL and HIGH are a button without and with the highlight, and PRESSED is a selected
     * button.
     */
    static final int BG = 0xFF0F172A, NORMAL = 0xFF1E3A8A, HIGH = 0xFF2563EB, PRESSED = 0xFFC2410C, WHITE = 0xFFFFFFFF;

    /**
     * Each test assigns this so tearDown can stop it; it stays null in tests that build no
     * activity, which stop accepts.
     */
    private ActivityController<Renderable> game;

    static ActivityController<Renderable> start(Intent intent)
    {
        RunGame.registerMedia();
        // The sound question expects toggleValue 1 with soundOn, which puts the highlight on the
        // left button at x = 170.
        GameEngine.toggleValue = 1;
        GameEngine.soundOn = true;
        GLLib.error = null;
        // setup() runs create, start and resume, so the engine exists and is running when this
        // returns.
        return Robolectric.buildActivity(Renderable.class, intent).setup();
    }

    static void stop(ActivityController<Renderable> c)
    {
        // The activity is torn down before the statics are cleared; the statics are reset even
        // when the test never started a game.
        if (c != null)
            c.pause().stop().destroy();
        GloftAVEN.engine = null;
        GameEngine.toggleValue = 1;
        GameEngine.soundOn = true;
        // -1 in gameState and menuScreen is the value the other tests expect to find before a
        // start.
        GameEngine.gameState = -1;
        GameEngine.menuScreen = -1;
        GLLib.error = null;
    }

    @After
    public void tearDown()
    {
        stop(game);
    }

    /**
     * Checks the condition before each 20 ms step and gives up only after a failed check past the
     * deadline, so the last step can overrun by one step; ms = 5000 gives about 250 steps.
     */
    static boolean waitFor(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            RunGame.runFor(20);
        }
        return true;
    }

    static int px(int x, int y)
    {
        // Takes the same lock as the drawing loop in menuScreensFromLayoutFiles, so a read cannot
        // land in the middle of a frame.
        synchronized (GLLib.screen)
        {
            return GLLib.screen.getPixel(x, y);
        }
    }

    /** Pixels of row y from x0 to x1 (exclusive) that pass the test. */
    static int count(int y, int x0, int x1, java.util.function.IntPredicate test)
    {
        int n = 0;
        for (int x = x0; x < x1; x++)
            if (test.test(px(x, y)))
                n++;
        return n;
    }

    static int[] region(int x, int y, int w, int h)
    {
        // Row-major copy with stride w; tests compare two copies with Arrays.equals to detect
        // motion.
        int[] out = new int[w * h];
        synchronized (GLLib.screen)
        {
            GLLib.screen.getPixels(out, 0, w, x, y, w, h);
        }
        return out;
    }

    static boolean bright(int argb)
    {
        // Each RGB channel must exceed 180 and alpha is ignored: WHITE passes, but HIGH fails
        // because its red channel is 0x25 = 37.
        return (argb >> 16 & 0xFF) > 180 && (argb >> 8 & 0xFF) > 180 && (argb & 0xFF) > 180;
    }

    /** Job 1: the engine starts with the activity, pause stops its frames, resume restarts the same engine. */
    @Test
    public void startPauseResume()
    {
        game = start(new Intent());
        GameEngine engine = GloftAVEN.engine;
        assertNotNull(engine);
        assertFalse(GLLib.isInterrupted);
        // frameTime > 0 proves that at least one frame ran before the pause.
        assertTrue(waitFor(() -> GLLib.frameTime > 0 && px(10, 10) == BG, 5000));
        game.pause();
        assertTrue(GLLib.isInterrupted);
        synchronized (GLLib.screen)
        {
            // Clearing the screen to 0 means any frame drawn while paused would repaint (10, 10)
            // with BG; the check on the next lines shows none was drawn.
            GLLib.screen.eraseColor(0);
        }
        RunGame.runFor(600);
        assertEquals(0, px(10, 10));
        game.resume();
        // Resuming must reuse the existing engine, not build a new one.
        assertSame(engine, GloftAVEN.engine);
        assertFalse(GLLib.isInterrupted);
        assertTrue(waitFor(() -> px(10, 10) == BG, 5000));
        assertNull(GLLib.error);
    }

    /** Job 2: the sound question and the main menu as their layout files draw them. */
    @Test
    public void menuScreensFromLayoutFiles()
    {
        game = start(new Intent());
        assertTrue(waitFor(() -> px(170, 300) == HIGH && px(450, 300) == NORMAL, 5000));
        // The question box starts exactly at x = 140: white there, background two pixels to the
        // left.
        assertEquals(WHITE, px(140, 160));
        assertEquals(BG, px(138, 160));
        // the question wraps onto a second line inside its 480-wide box, nothing past it
        assertTrue(count(112, 160, 640, GameTest::bright) > 0);
        assertTrue(count(136, 160, 640, GameTest::bright) > 0);
        assertEquals(0, count(112, 0, 140, GameTest::bright) + count(112, 661, 800, GameTest::bright));

        // Confirming the question leads to the main menu.
        RunGame.perform(game, "select");
        assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_MENU && px(300, 220) == HIGH, 5000));
        assertEquals(BG, px(100, 300));
        int panel = px(220, 300);
        int[] blend = {panel >> 16 & 0xFF, panel >> 8 & 0xFF, panel & 0xFF};
        // Expected panel colour is a 160/255 blend from BG toward (30, 41, 59); red is 15 + 15 *
        // 160 / 255 = 24, and each channel may differ by 2.
        int[] expected = {15 + (30 - 15) * 160 / 255, 23 + (41 - 23) * 160 / 255, 42 + (59 - 42) * 160 / 255};
        for (int i = 0; i < 3; i++)
            assertEquals("panel " + Integer.toHexString(panel), expected[i], blend[i], 2);
        assertEquals(0xFF16A34A, px(540, 100));
        assertTrue(count(95, 300, 500, c -> c == 0xFFFFD84A) > 0);
        int[] before = region(210, 375, 380, 30);
        // The strip at y = 375 must change within 3 s, which shows that the animated text is
        // moving.
        assertTrue(waitFor(() -> !Arrays.equals(before, region(210, 375, 380, 30)), 3000));
        boolean[] discs = new boolean[2];
        // Both disc colours must show at (260, 95) at some point, which requires the animation to
        // move past its first frame.
        assertTrue("the 205 logo (anim 2) never leaves its first frame", waitFor(() -> {
            int c = px(260, 95);
            discs[0] |= c == 0xFFDC2626;
            discs[1] |= c == 0xFFFACC15;
            return discs[0] && discs[1];
        }, 3000));
        // more scrolling texts than offset slots between two resets
        synchronized (GLLib.screen)
        {
            // Ten extra draws within one frame; the test passes only if no GLLib.error is
            // recorded.
            for (int i = 0; i < 10; i++)
                LevelRenderer.drawSprites(GameEngine.menuScreen);
        }
        assertNull(GLLib.error);
    }

    /** Job 3: keys through the sound question, the main menu, play and the in-game menu. */
    @Test
    public void navigationByKeys()
    {
        game = start(new Intent());
        assertTrue(waitFor(() -> px(170, 300) == HIGH, 5000));
        RunGame.perform(game, "right");
        assertTrue(waitFor(() -> GameEngine.toggleValue == 0 && px(450, 300) == HIGH && px(170, 300) == NORMAL, 3000));
        RunGame.perform(game, "left");
        assertTrue(waitFor(() -> GameEngine.toggleValue == 1 && px(170, 300) == HIGH && px(450, 300) == NORMAL, 3000));

        // The flag must be set while the button shows PRESSED and cleared once the menu has been
        // entered.
        int flag = GameEngine.getFlagId(0, 0, 1);
        RunGame.perform(game, "select");
        assertTrue(waitFor(() -> GameEngine.isFlagSet(flag), 3000));
        assertTrue(waitFor(() -> px(170, 300) == PRESSED, 3000));
        assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_MENU, 3000));
        assertFalse(GameEngine.isFlagSet(flag));
        assertTrue(GameEngine.soundOn);
        assertEquals(0, LevelRenderer.selectedIndex);

        RunGame.perform(game, "down");
        assertTrue(waitFor(() -> LevelRenderer.selectedIndex == 1 && px(300, 310) == HIGH && px(300, 220) == NORMAL, 3000));
        RunGame.perform(game, "up");
        assertTrue(waitFor(() -> LevelRenderer.selectedIndex == 0 && px(300, 220) == HIGH, 3000));
        RunGame.perform(game, "select");
        assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_PLAY, 3000));
        // More than 400 of the 800 pixels on row 5 must be sky and on row 348 must be ground
        // before play counts as drawn.
        assertTrue(waitFor(() -> count(5, 0, 800, c -> c == 0xFF7DD3FC) > 400 && count(348, 0, 800, c -> c == 0xFF22C55E) > 400, 3000));
        // the hero's body and the particles of sprite 8 over the map
        java.util.List<Integer> sparks = Arrays.asList(0xFFFDE047, 0xFFFB923C, 0xFFEF4444, 0xFF991B1B);
        assertTrue(waitFor(() -> {
            int[] sky = region(0, 100, 800, 236);
            return px(200, 300) == 0xFFDC2626 && Arrays.stream(sky).anyMatch(sparks::contains);
        }, 5000));

        // In play, select opens menu screen 2 with its first row selected.
        RunGame.perform(game, "select");
        assertTrue(waitFor(() -> GameEngine.gameState == GameEngine.STATE_PLAY_MENU && GameEngine.menuScreen == 2, 3000));
        assertEquals(0, LevelRenderer.selectedIndex);
        RunGame.perform(game, "down");
        assertTrue(waitFor(() -> LevelRenderer.selectedIndex == 1 && px(300, 310) == HIGH, 3000));
        RunGame.runFor(400);
        assertNull(GLLib.error);
    }

    /** Job 3 rules: -1 after setMenu takes no key, row 8 ignores up/down, only rows 0 and 8 take left/right. */
    @Test
    public void selectionRules() throws Exception
    {
        // Private static field that moveSelection reads as the current key; the finally block
        // restores it to 0 because statics outlive the test.
        Field current = GLLib.class.getDeclaredField("currentKey");
        current.setAccessible(true);
        try
        {
            GameEngine.gameState = GameEngine.STATE_SOUND;
            LevelRenderer.setMenu(0, new int[] {1, 2}, 2);
            assertEquals(-1, LevelRenderer.selectedIndex);
            // With selectedIndex -1 after setMenu, none of keys 1 to 4 selects a row.
            for (int key : new int[] {1, 2, 3, 4})
                assertEquals(-1, press(current, key));

            LevelRenderer.setMenu(8, new int[] {1, 2}, 2);
            LevelRenderer.selectedIndex = 0;
            // Pairs of {key, expected index}: in menu 8, keys 4 and 12 move from 0 to 1 and keys 3
            // and 10 move back, while 2, 14 and 1 change nothing.
            int[][] steps = {{2, 0}, {4, 1}, {14, 1}, {1, 1}, {4, 1}, {10, 0}, {3, 0}, {12, 1}};
            for (int[] step : steps)
                assertEquals("key " + step[0], step[1], press(current, step[0]));
            // Index 1 of {1, 2} gives id 2.
            assertEquals(2, LevelRenderer.getCurrentId());

            GameEngine.gameState = GameEngine.STATE_MENU;
            LevelRenderer.setMenu(1, new int[] {3, 4}, 2);
            LevelRenderer.selectedIndex = 0;
            // In menu 1 the moving keys are different: 2 moves to 1 and 8 moves back, while 4, 14,
            // 3 and 1 leave the index unchanged.
            int[][] menu = {{4, 0}, {2, 1}, {14, 1}, {3, 1}, {8, 0}, {1, 0}};
            for (int[] step : menu)
                assertEquals("key " + step[0], step[1], press(current, step[0]));
            assertEquals(3, LevelRenderer.getCurrentId());
        }
        finally
        {
            current.set(null, 0);
            GameEngine.gameState = -1;
        }
    }

    /**
     * Sets the key and runs one selection step; returns the resulting index.
     */
    private static int press(Field current, int key) throws Exception
    {
        current.set(null, key);
        LevelRenderer.moveSelection();
        return LevelRenderer.selectedIndex;
    }
}
