/*
 * Tests sprite animation, palette and scaled drawing, tile-map scrolling through an off-screen
 * buffer, and sound channels. The layers come from the shipped packs or are encoded in memory by
 * layer and put. layer writes the binary form that Layer.load reads: a header, modules, frames and
 * sequences, then optional palettes with one-byte pixel images. px reads pixels from FeatureFlags
 * images, and await polls the conditions the sound checks wait on. setUp and tearDown reset
 * GLLib's effects and interrupted flag, restore the saved graphics and clear Sprite's thread, so
 * that no state passes between tests.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import static org.junit.Assert.*;

import com.solsatra.android.wrapper.Renderable;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import platform.ui.graphics.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest
{
    /**
     * Saved at construction so tearDown can put back the graphics that tests replace.
     */
    private final a.a.b.Graphics savedGraphics = GLLib.graphics;

    /** modules {w, h, argb} (with palettes: images of index 1), frames of {module, x, y}, anims of {frame, time}. */
    static Layer layer(int[][] modules, int[][][] frames, int[][][] anims, int[][] palettes)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Header: two zero bytes, a four-byte flag word whose 0x1000000 bit is set only when
        // palettes are given, and a two-byte module count.
        put(b, 2, 0, 4, 0x1410 | (palettes != null ? 0x1000000 : 0), 2, modules.length);
        for (int[] m : modules)
            put(b, 1, palettes != null ? 0 : 254, palettes != null ? 0 : 4, m[2], 2, m[0], 2, m[1]);
        // Frames and sequences share one layout: a two-byte total of elements, every element of
        // every list, then a two-byte list count and, per list, its length and its first element's
        // index.
        for (int[][][] list : new int[][][][] {frames, anims})
        {
            put(b, 2, Arrays.stream(list).mapToInt(e -> e.length).sum());
            for (int[][] e : list)
                for (int[] v : e)
                    put(b, 1, v[0], list == frames ? 2 : 1, v[1], 2, list == frames ? v[2] : 0, 1, 0);
            put(b, 2, list.length);
            // first sums the lengths of the lists before list k: for lists of 3 and 2 elements it
            // is 0 and then 3.
            for (int k = 0, first = 0; k < list.length; first += list[k++].length)
                put(b, 1, list[k].length, 2, first);
        }
        if (palettes != null)
        {
            // Palette block: a fixed two-byte tag, the palette count and the colour count per
            // palette, taken from the first palette, then four bytes per colour.
            put(b, 2, -30584, 1, palettes.length, 1, palettes[0].length);
            for (int[] p : palettes)
                for (int c : p)
                    put(b, 4, c);
            // Then another two-byte tag and, per module, its pixel count followed by that many
            // bytes of index 1, so each module shows colour 1 of the palette in use.
            put(b, 2, 22018);
            for (int[] m : modules)
            {
                put(b, 2, m[0] * m[1]);
                for (int k = 0; k < m[0] * m[1]; k++)
                    b.write(1);
            }
        }
        Layer layer = new Layer();
        layer.load(b.toByteArray(), 0);
        return layer;
    }

    /** Pairs of byte count and little-endian value. */
    private static void put(ByteArrayOutputStream b, int... sizeAndValue)
    {
        // Writes each value little-endian in its byte count: put(b, 2, 300) writes 44 then 1,
        // since write keeps the low eight bits.
        for (int i = 0; i < sizeAndValue.length; i += 2)
            for (int k = 0; k < sizeAndValue[i]; k++)
                b.write(sizeAndValue[i + 1] >> 8 * k);
    }

    static int px(FeatureFlags image, int x, int y)
    {
        return image.bitmap.getPixel(x, y);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms and fails after 5 s; the sound checks use it to wait for a state to
        // show.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp()
    {
        GLLib.resetEffects();
        GLLib.isInterrupted = false;
    }

    @After
    public void tearDown() throws Exception
    {
        GLLib.graphics = savedGraphics;
        GLLib.resetEffects();
        GLLib.isInterrupted = false;
        // Sprite's private static thread is cleared first and then joined for up to 2 s, so a
        // thread started in one test is not left running into the next.
        Field f = Sprite.class.getDeclaredField("thread");
        f.setAccessible(true);
        Thread thread = (Thread)f.get(null);
        f.set(null, null);
        if (thread != null)
            thread.join(2000);
    }

    /** Job 6: frame timing (one step per call, time 0 holds), finite and endless loops, reselection, setFrame wrap, bad sequences. */
    @Test
    public void sequencesAdvanceByFrameTimeAndLoop()
    {
        // Three frames of one 10x10 module at x 0, 1 and 2; sequence 0 has times 1, 2, 1 and
        // sequence 1 has times 0 and 1.
        Layer l = layer(new int[][] {{10, 10, 0xFFFF0000}}, new int[][][] {{{0, 0, 0}}, {{0, 1, 0}}, {{0, 2, 0}}},
                new int[][][] {{{0, 1}, {1, 2}, {2, 1}}, {{0, 0}, {1, 1}}}, null);
        Sprite p = new Sprite(l, 0, 0);
        // A sprite with no sequence selected counts as done.
        assertTrue(p.isDone());
        p.selectSequence(0, 2);
        // Two passes of sequence 0 in 62 ms steps show frames 0,0,1,1,2 and then 0,1,1,2; after
        // that the sprite is done, and further steps stay on frame 2.
        for (int frame : new int[] {0, 0, 1, 1, 2, 0, 1, 1, 2})
        {
            assertEquals(frame, p.getFrameIndex());
            assertFalse(p.isDone());
            p.advance(62);
        }
        assertTrue(p.isDone());
        p.advance(62);
        assertEquals(2, p.getFrameIndex());

        // A count of -1 loops without end.
        p.selectSequence(0, -1);
        assertEquals(0, p.getFrameIndex());
        // Even a 1000 ms step moves only one frame per call.
        p.advance(1000);
        p.advance(1000);
        assertEquals(1, p.getFrameIndex());
        p.advance(1000);
        assertEquals(2, p.getFrameIndex());
        // Choosing the same sequence again keeps the current frame, and the sprite is still not
        // done after twenty more steps.
        p.selectSequence(0, 1);
        assertEquals(2, p.getFrameIndex());
        for (int k = 0; k < 20; k++)
            p.advance(1000);
        assertFalse(p.isDone());

        // setFrame wraps by the frame count 3, so 3 gives 0 and 5 gives 2, and it returns the
        // frame it set.
        assertEquals(0, p.setFrame(3));
        assertEquals(0, p.getFrameIndex());
        assertEquals(2, p.setFrame(5));
        assertEquals(2, p.getFrameIndex());

        // The first frame of sequence 1 has time 0, which holds it on frame 0 however many steps
        // pass.
        p.selectSequence(1, 1);
        for (int k = 0; k < 5; k++)
            p.advance(1000);
        assertEquals(0, p.getFrameIndex());

        // A missing sequence 2, a count of 0 and a sprite with no layer all throw.
        assertThrows(IllegalStateException.class, () -> p.selectSequence(2, 1));
        assertThrows(IllegalStateException.class, () -> p.selectSequence(0, 0));
        assertThrows(IllegalStateException.class, () -> new Sprite().selectSequence(0, 1));
    }

    /** Job 6: render draws the current frame; override palette and blend scale hold only for the paint. */
    @Test
    public void renderAppliesOverrideAndBlendOnlyForThePaint()
    {
        // One 4x4 module of colour index 1; palette 0 maps it to red and palette 1 to blue.
        Layer l = layer(new int[][] {{4, 4, 0}}, new int[][][] {{{0, 0, 0}}}, new int[][][] {{{0, 1}}},
                new int[][] {{0, 0xFFFF0000}, {0, 0xFF0000FF}});
        FeatureFlags image = FeatureFlags.create(40, 40);
        GLLib.graphics = image.getGraphics();
        Sprite p = new Sprite(l, 2, 2);
        p.selectSequence(0, -1);
        // Override 1 draws blue over 2..5, yet the layer's own palette is still 0 afterwards.
        p.setOverride(1);
        p.render();
        assertEquals(0xFF0000FF, px(image, 3, 3));
        assertEquals(0, l.getCurrentPalette());
        // -1 clears the override, so the layer's palette 0 gives red.
        p.setOverride(-1);
        p.setPosition(10, 2);
        p.render();
        assertEquals(0xFFFF0000, px(image, 11, 3));

        // Blend 200 draws the 4x4 module at twice the size, so 20..27 is red and 28 is clear, and
        // effect 13 is not left on.
        p.setBlend(200);
        p.setPosition(20, 20);
        p.render();
        assertEquals(0xFFFF0000, px(image, 27, 27));
        assertEquals(0, px(image, 28, 28));
        assertFalse(GLLib.isEffectEnabled(13));

        // With effect 13 already on, the same sprite covers only 30..33 by 2..5, its unscaled
        // size, and the effect stays on.
        GLLib.enableEffect(13);
        p.setPosition(30, 2);
        p.render();
        assertEquals(0xFFFF0000, px(image, 33, 5));
        assertEquals(0, px(image, 34, 6));
        assertTrue(GLLib.isEffectEnabled(13));
    }

    /** Job 7 as the engine joins it: the shipped map scrolls through the buffer with trees drawn into it. */
    @Test
    public void shippedMapScrollsWithTreesInTheBuffer()
    {
        // The activity is created before the packs are opened.
        Robolectric.buildActivity(Renderable.class).create();
        GLLib.openPack("sprites");
        Layer tiles = new Layer(), tree = new Layer();
        tiles.load(GLLib.readPackData(2), 0);
        tree.load(GLLib.readPackData(3), 0);
        Sprite.initArrays(800, 480, 0, 0);
        GLLib.openPack("map");
        // Map layer 0 is built from the three entries of the map pack and drawn with the tile set.
        Sprite.loadSprite(0, GLLib.readPackData(0), GLLib.readPackData(1), GLLib.readPackData(2), tiles, 0, 0, 0, 0);
        FeatureFlags screen = FeatureFlags.create(800, 480);
        a.a.b.Graphics g = screen.getGraphics();
        GLLib.graphics = g;
        // Each step sets the scroll and updates the buffer with a null graphics. It then draws a
        // tree every 400 map pixels into the buffer and copies the buffer to the screen under a
        // full clip.
        for (int scroll = 0; scroll <= 1000; scroll += 50)
        {
            Sprite.setOffset(0, scroll, 0);
            Sprite.drawLayerTiles(null, 0, 0, 0);
            // getLayerWidth times 24 pixels per tile gives the map width in pixels.
            for (int x = 150; x < Sprite.getLayerWidth(0) * 24; x += 400)
                Sprite.drawLayer(0, tree, 0, x, 336, 0, false);
            GLLib.setClip(g, 0, 0, 800, 480);
            Sprite.drawLayerTiles(g, 0, 0, 0);
        }
        // The last scroll is 1000, so trees at map x 1350 and 1750 show at 350 and 750, with sky
        // between them.
        int trunk = 0xFF78350F, sky = 0xFF7DD3FC;
        assertEquals(trunk, px(screen, 350, 320));
        assertEquals(trunk, px(screen, 750, 320));
        assertEquals(sky, px(screen, 550, 320));
        assertEquals(0xFF22C55E, px(screen, 550, 345));
        // Screen point 467,444 is map point 1467,444, which is tile column 1467 / 24 = 61 and row
        // 444 / 24 = 18; its colour depends on that tile's value.
        assertEquals(Sprite.getTileValue(0, 61, 18) == 3 ? 0xFF6B7280 : 0xFF92400E, px(screen, 467, 444));
    }

    /** Job 7 rules: packed flags, tile queries, clamped offset, only new columns redrawn, sprites only into them. */
    @Test
    public void scrollingRedrawsOnlyNewColumnsAndSpritesGoIntoThem()
    {
        int red = 0xFFFF0000, green = 0xFF00FF00, blue = 0xFF0000FF, white = 0xFFFFFFFF, dot = 0xFFFFFF00;
        // Four plain 24x24 tiles, red, green, blue and white, with no frames or sequences.
        Layer set = layer(new int[][] {{24, 24, red}, {24, 24, green}, {24, 24, blue}, {24, 24, white}}, new int[0][][], new int[0][][], null);
        Layer sprite = layer(new int[][] {{4, 4, dot}}, new int[][][] {{{0, 0, 0}}}, new int[0][][], null);
        // A 5x2 map in row order: index k is column k % 5, row k / 5.
        byte[] tiles = {0, 1, 2, 3, 0, 1, 1, 1, 1, 1};
        byte[] flags = {1, 2, 3, 0, 2, 1, 0, 3, 3, 2};
        Sprite.initArrays(48, 24, 0, 0);
        // The size bytes are little-endian 5 and 2; flags is passed as a copy, keeping the
        // originals to compare against.
        Sprite.loadSprite(0, new byte[] {5, 0, 2, 0}, tiles, flags.clone(), set, 0, 0, 0, 0);
        for (int k = 0; k < 10; k++)
        {
            // getTileIndex returns the flag and getTileValue returns the tile.
            assertEquals(flags[k], Sprite.getTileIndex(0, k % 5, k / 5));
            assertEquals(tiles[k], Sprite.getTileValue(0, k % 5, k / 5));
        }
        // Offsets are clamped: below zero to 0, and above to the map size minus the view size
        // minus 1, so 120 - 48 - 1 = 71 across and 48 - 24 - 1 = 23 down.
        Sprite.setOffset(0, -5, -5);
        assertEquals(0, Sprite.getOffsetX(0));
        assertEquals(0, Sprite.getOffsetY(0));
        Sprite.setOffset(0, 500, 500);
        assertEquals(120 - 48 - 1, Sprite.getOffsetX(0));
        assertEquals(48 - 24 - 1, Sprite.getOffsetY(0));

        FeatureFlags view = FeatureFlags.create(48, 24);
        a.a.b.Graphics g = view.getGraphics();
        Sprite.setOffset(0, 0, 0);
        Sprite.drawLayerTiles(g, 0, 0, 0);
        assertEquals(red, px(view, 12, 12));
        assertEquals(green, px(view, 36, 12));

        // Changing the map after the first draw shows which columns get redrawn: column 2 was
        // already in the buffer, and column 3 was not.
        tiles[2] = 0;
        tiles[3] = 1;
        Sprite.setOffset(0, 48, 0);
        // Scrolling by 48 updates the buffer; the two sprites go to map x 80, in column 3, and map
        // x 56, in column 2.
        Sprite.drawLayerTiles(null, 0, 0, 0);
        Sprite.drawLayer(0, sprite, 0, 80, 4, 0, false);
        Sprite.drawLayer(0, sprite, 0, 56, 4, 0, false);
        Sprite.drawLayerTiles(g, 0, 0, 0);
        // Column 2 keeps its old blue although tiles[2] is now 0, while column 3 shows the new
        // green. The sprite at 80 shows at 33,5, and the one at 56 is absent at 9,5.
        assertEquals(blue, px(view, 12, 12));
        assertEquals(green, px(view, 36, 12));
        assertEquals(dot, px(view, 33, 5));
        assertEquals(blue, px(view, 9, 5));
    }

    /** Job 8: sounds from the pack play on channels by priority, pause, resume, stop; nothing starts while interrupted. */
    @Test
    public void soundChannelsPlayByPriorityPauseResumeAndStop() throws Exception
    {
        // Every sound gets a 100000 ms duration, so none ends during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        Robolectric.buildActivity(Renderable.class).create();
        Sprite.init(0);
        for (int sound = 0; sound < 4; sound++)
            Sprite.loadSound("sounds", sound);
        // Sound 2 goes on channel 2 with last argument 2, and sound 3 on channel 4 with last
        // argument 4.
        Sprite.playSound(2, 2, 0, 0, 2);
        Sprite.playSound(4, 3, 0, 0, 4);
        await(() -> Sprite.isPlaying(2) && Sprite.getPlayingId(2) == 2 && Sprite.isPlaying(4));

        // A request with last argument 5 leaves sound 2 on channel 2, while the later one with 1
        // replaces it with sound 1.
        Sprite.playSound(2, 1, 1, 0, 5);
        Sprite.pausePlayer(2);
        await(() -> !Sprite.isPlaying(2));
        assertEquals(2, Sprite.getPlayingId(2));
        Sprite.resumePlayer(2);
        await(() -> Sprite.isPlaying(2));
        Sprite.playSound(2, 1, 1, 0, 1);
        await(() -> Sprite.getPlayingId(2) == 1 && Sprite.isPlaying(2));

        // While interrupted, a request on channel 4 starts nothing, so sound 3 stays there,
        // paused, and it resumes once the flag is cleared.
        GLLib.isInterrupted = true;
        Sprite.playSound(4, 0, 1, 0, 0);
        Sprite.pausePlayer(4);
        await(() -> !Sprite.isPlaying(4));
        assertEquals(3, Sprite.getPlayingId(4));
        GLLib.isInterrupted = false;
        Sprite.resumePlayer(4);
        await(() -> Sprite.isPlaying(4));

        Sprite.stopAll();
        await(() -> !Sprite.isPlaying(2) && !Sprite.isPlaying(4));
    }
}
