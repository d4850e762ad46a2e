package com.solsatra.android.GAND.GloftAVEN.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.solsatra.android.wrapper.Renderable;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.ui.graphics.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class LayerTest
{
    private static final int O = 30, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;

    @After
    public void resetEffects()
    {
        GLLib.resetEffects();
    }

    private static final class Bytes
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int... v) { for (int x : v) out.write(x); return this; }

        Bytes s(int... v) { for (int x : v) b(x, x >> 8); return this; }

        Bytes i(int... v) { for (int x : v) s(x, x >> 16); return this; }
    }

    /** Modules 0 image 3x2 (red, green, ..., blue), 1-9 one of each shape; frames 0-9 one module each,
     *  10 image + rect + two markers with two collision rects, 11 image mirrored; anims 0 and 1. */
    private static Layer sprite()
    {
        Bytes d = new Bytes().s(0).i(0x1009410).s(10);
        d.b(0).s(3, 2);
        d.b(255).i(BLUE).s(10, 6);
        d.b(254).i(GREEN).s(10, 6);
        d.b(252).i(YELLOW).s(20, 20, 0, 360);
        d.b(251).i(0xFFFF00FF).s(20, 20, 0, 90);
        d.b(250).i(0xFF00FFFF).s(20, 0, 0, 20);
        d.b(249).i(0xFFFF8000).s(20, 0, 0, 20);
        d.b(248).i(0xFFFFFFFF).s(10, 10);
        d.b(247).i(RED).i(BLUE).b(0).s(20, 4);
        d.b(253).s(0, 0);
        d.s(15);
        for (int m = 0; m < 10; m++)
            d.b(m).s(0, 0).b(0);
        d.b(0).s(5, 3).b(0).b(2).s(-10, -6).b(0).b(9).s(4, -8).b(0).b(9).s(-3, 7).b(0).b(0).s(0, 0).b(1);
        d.s(2).s(-4, -5, 8, 10, 1, 2, 3, 4);
        d.s(12);
        for (int f = 0; f < 10; f++)
            d.b(1).s(f).b(0);
        d.b(4).s(10).b(2).b(1).s(14).b(0);
        d.s(4).b(0, 3, 4, 2, 0, 0, 7, 4, 2, 1, 10, 1, 2, 1, 0, 10, 2, 0, 0, 1);
        d.s(2).b(2).s(0).b(2).s(2);
        d.s(-30584).b(2, 4).i(0, RED, GREEN, BLUE, 0, BLUE, YELLOW, 0);
        d.s(22018).s(6).b(1, 2, 2, 2, 2, 3).s(0, 0, 0, 0, 0, 0, 0, 0, 0);
        Layer layer = new Layer();
        layer.load(d.out.toByteArray(), 0);
        return layer;
    }

    private static Layer font() throws Exception
    {
        Robolectric.buildActivity(Renderable.class).create();
        GLLib.openPack("fonts");
        Method load = GameEngine.class.getDeclaredMethod("loadFont", int.class);
        load.setAccessible(true);
        return (Layer) load.invoke(null, 0);
    }

    private static int[] img(int w, int h, Consumer<a.a.b.Graphics> draw)
    {
        FeatureFlags image = FeatureFlags.create(w, h);
        draw.accept(image.getGraphics());
        int[] px = new int[w * h + 1];
        image.bitmap.getPixels(px, 0, w, 0, 0, w, h);
        px[w * h] = w;
        return px;
    }

    private static int[] img(Consumer<a.a.b.Graphics> draw)
    {
        return img(60, 60, draw);
    }

    /** Pixel at (O + dx, O + dy) of a 60x60 image. */
    private static int at(int[] px, int dx, int dy)
    {
        return px[(O + dy) * 60 + O + dx];
    }

    /** Inked box: min x, min y, max x, max y. */
    private static int[] ink(int[] px)
    {
        int w = px[px.length - 1];
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int k = 0; k < px.length - 1; k++)
            if (px[k] >>> 24 != 0)
                box = new int[] {Math.min(box[0], k % w), Math.min(box[1], k / w), Math.max(box[2], k % w), Math.max(box[3], k / w)};
        return box;
    }

    private static int[] shift(int[] box, int dx, int dy)
    {
        return new int[] {box[0] + dx, box[1] + dy, box[2] + dx, box[3] + dy};
    }

    private static void near(int expected, int actual)
    {
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(expected >>> shift & 0xFF, actual >>> shift & 0xFF, 8);
    }

    /** Inked pixels in the box (O + x0, O + y0) to (O + x1, O + y1). */
    private static int inked(int[] px, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                n += at(px, x, y) == 0 ? 0 : 1;
        return n;
    }

    @Test
    public void modulesOfEveryTypeDrawInFramesAtTheirOffsets()
    {
        Layer s = sprite();
        int[] b = img(g -> s.drawFrame(g, 0, O, O, 0));
        assertArrayEquals(new int[] {RED, GREEN, BLUE, 0}, new int[] {at(b, 0, 0), at(b, 1, 0), at(b, 2, 1), at(b, 3, 0)});
        b = img(g -> s.drawFrame(g, 1, O, O, 0));
        assertArrayEquals(new int[] {BLUE, BLUE, 0, 0}, new int[] {at(b, 0, 0), at(b, 9, 5), at(b, 2, 2), at(b, 10, 5)});
        b = img(g -> s.drawFrame(g, 2, O, O, 0));
        assertArrayEquals(new int[] {GREEN, GREEN, 0, 0}, new int[] {at(b, 0, 0), at(b, 9, 5), at(b, 10, 5), at(b, 9, 6)});
        b = img(g -> s.drawFrame(g, 3, O, O, 0));
        assertArrayEquals(new int[] {YELLOW, YELLOW, 0}, new int[] {at(b, 10, 0), at(b, 0, 10), at(b, 10, 10)});
        b = img(g -> s.drawFrame(g, 4, O, O, 0));
        assertArrayEquals(new int[] {0xFFFF00FF, 0, 0}, new int[] {at(b, 15, 5), at(b, 5, 5), at(b, 15, 15)});
        b = img(g -> s.drawFrame(g, 5, O, O, 0));
        assertArrayEquals(new int[] {0xFF00FFFF, 0xFF00FFFF, 0}, new int[] {at(b, 15, 0), at(b, 0, 15), at(b, 3, 3)});
        b = img(g -> s.drawFrame(g, 6, O, O, 0));
        assertArrayEquals(new int[] {0xFFFF8000, 0}, new int[] {at(b, 3, 3), at(b, 17, 12)});
        b = img(g -> s.drawFrame(g, 7, O, O, 0));
        assertEquals(-1, at(b, 10, 10));
        assertTrue(inked(b, 0, 0, 4, 4) > 2 && inked(b, 6, 0, 10, 4) == 0 && inked(b, 0, 6, 4, 10) == 0);
        b = img(g -> s.drawFrame(g, 8, O, O, 0));
        near(RED, at(b, 0, 1));
        near(BLUE, at(b, 19, 1));
        assertEquals(-1, ink(img(g -> s.drawFrame(g, 9, O, O, 0)))[2]);
        b = img(g -> s.drawFrame(g, 10, O, O, 0));
        assertArrayEquals(new int[] {RED, BLUE, GREEN, GREEN, 0}, new int[] {at(b, 5, 3), at(b, 7, 4), at(b, -10, -6), at(b, -1, -1), at(b, 0, 0)});
    }

    @Test
    public void flipsMoveAnAsymmetricImageAndShapes()
    {
        Layer s = sprite();
        int[][] expected = {{-1, 0, -3, 1}, {0, -1, 2, -2}, {-1, 0, -2, 2}};
        for (int k = 0; k < 3; k++)
        {
            int flags = 1 << k;
            int[] b = img(g -> s.drawFrame(g, 0, O, O, flags)), e = expected[k];
            assertEquals("flags " + flags, RED, at(b, e[0], e[1]));
            assertEquals("flags " + flags, BLUE, at(b, e[2], e[3]));
        }
        int[] b = img(g -> s.drawFrame(g, 11, O, O, 0));
        assertArrayEquals(new int[] {RED, BLUE}, new int[] {at(b, 2, 0), at(b, 0, 1)});
        b = img(g -> s.drawFrame(g, 4, O, O, 1));
        assertArrayEquals(new int[] {0xFFFF00FF, 0}, new int[] {at(b, -15, 5), at(b, -5, 5)});
        b = img(g -> s.drawFrame(g, 4, O, O, 2));
        assertArrayEquals(new int[] {0xFFFF00FF, 0}, new int[] {at(b, 15, -5), at(b, 15, -15)});
        b = img(g -> s.drawModuleSized(g, 6, O, O, 1, 0, 0));
        assertArrayEquals(new int[] {0xFFFF8000, 0}, new int[] {at(b, 17, 12), at(b, 3, 13)});
        b = img(g -> s.drawModuleSized(g, 7, O, O, 1, 10, 10));
        assertTrue(inked(b, 6, 0, 10, 4) > 2 && inked(b, 0, 0, 4, 4) == 0 && inked(b, 0, 6, 4, 10) > 2);
        b = img(g -> s.drawModuleSized(g, 8, O, O, 1, 20, 4));
        near(BLUE, at(b, 0, 1));
        near(RED, at(b, 19, 1));
    }

    @Test
    public void animationsPlaceFramesByAFrameOffsetsAndFlags()
    {
        Layer s = sprite();
        assertArrayEquals(new int[] {2, 2, 3, 7, 10}, new int[] {s.getAFrameCount(0), s.getAFrameCount(1), s.getAFrameTime(0, 0),
                s.getAFrameTime(0, 1), s.getAFrameId(1, 1)});
        int[][] cases = {{0, 0, 4, 2, 6, 3}, {1, 0, 3, 2, 1, 3}, {0, 1, -5, 2, -7, 3}, {1, 1, -4, 2, -2, 3}, {0, 2, 4, -3, 6, -4}};
        for (int[] c : cases)
        {
            int[] b = img(g -> s.drawAFrame(g, 0, c[0], O, O, c[1]));
            assertEquals(Arrays.toString(c), RED, at(b, c[2], c[3]));
            assertEquals(Arrays.toString(c), BLUE, at(b, c[4], c[5]));
        }
    }

    @Test
    public void boundsCollisionRectsAndMarkers()
    {
        Layer s = sprite();
        int[] out = new int[4];
        assertArrayEquals(new int[] {-10, -8, 18, 15, 0, 0, 20, 20}, new int[] {s.getFrameX(10), s.getFrameY(10), s.getFrameWidth(10),
                s.getFrameHeight(10), s.getFrameX(4), s.getFrameY(4), s.getFrameWidth(4), s.getFrameHeight(4)});
        s.getFrameBounds(out, 10, 5, 5, 0);
        assertArrayEquals(new int[] {-5, -3, 13, 12}, out);
        s.getFrameBounds(out, 10, 5, 5, 1);
        assertArrayEquals(new int[] {-3, -3, 15, 12}, out);
        s.getAFrameBounds(out, 1, 0, 0, 0, 0);
        assertArrayEquals(new int[] {-8, -7, 10, 8}, out);
        s.getAFrameBounds(out, 1, 0, 0, 0, 1);
        assertArrayEquals(new int[] {-10, -7, 8, 8}, out);
        // anim, aframe, rect, flags, then the expected rect
        int[][] cases = {{0, 0, 0, -4, -5, 8, 10}, {0, 1, 0, 1, 2, 3, 4}, {0, 1, 1, -4, 2, 3, 4}, {0, 1, 2, 1, -6, 3, 4},
                {1, 1, 0, -4, 2, 3, 4}, {1, 1, 1, 1, 2, 3, 4}, {0, 2, 0, 0, 0, 0, 0}};
        for (int[] c : cases)
        {
            s.getAFrameCollisionRect(1, c[0], c[1], out, c[2]);
            assertArrayEquals(Arrays.toString(c), Arrays.copyOfRange(c, 3, 7), out);
        }
        s.getAFrameCollisionRect(0, 0, 0, out, 0);
        assertArrayEquals(new int[4], out);
        assertArrayEquals(new int[] {2, 2, 0, 0}, new int[] {s.countMarkers(10, -1), s.countMarkers(10, 9), s.countMarkers(10, 0), s.countMarkers(0, -1)});
        assertArrayEquals(new int[] {4, -8, -3, 7}, s.getMarkerPositions(10, -1, null));
        assertNull(s.getMarkerPositions(0, -1, new int[2]));
    }

    @Test
    public void palettesAndBlendPalettesRecolourImageModules()
    {
        Layer s = sprite();
        s.setPalette(1);
        int[] b = img(g -> s.drawFrame(g, 0, O, O, 0));
        assertArrayEquals(new int[] {BLUE, YELLOW, 0}, new int[] {at(b, 0, 0), at(b, 1, 0), at(b, 2, 1)});
        s.setPalette(2);
        s.setPalette(-1);
        assertEquals(1, s.getCurrentPalette());
        s.setPalette(0);
        int blend = s.createBlendPalette(0, 1, 0, false, false);
        assertEquals(2, blend);
        s.setPalette(blend);
        assertEquals(RED, at(img(g -> s.drawFrame(g, 0, O, O, 0)), 0, 0));
        s.setBlendLevel(128);
        b = img(g -> s.drawFrame(g, 0, O, O, 0));
        near(0xFF800080, at(b, 0, 0));
        near(0xFF80FF00, at(b, 1, 0));
        s.setBlendLevel(255);
        near(BLUE, at(img(g -> s.drawFrame(g, 0, O, O, 0)), 0, 0));
        s.setPalette(0);
        assertEquals(RED, at(img(g -> s.drawFrame(g, 0, O, O, 0)), 0, 0));
        // from palette 1 toward a colour, made twice in a row
        s.createBlendPalette(1, 0, 0xFFFFFFFF, true, false);
        s.setPalette(s.createBlendPalette(1, 0, 0xFFFFFFFF, true, false));
        assertEquals(BLUE, at(img(g -> s.drawFrame(g, 0, O, O, 0)), 0, 0));
        s.setBlendLevel(255);
        near(0xFFFFFFFF, at(img(g -> s.drawFrame(g, 0, O, O, 0)), 0, 0));
    }

    @Test
    public void effectsScaleImagesAndRecolourShapes()
    {
        Layer s = sprite();
        GLLib.enableEffect(13);
        GLLib.setScalePercent(200);
        int[] b = img(g -> s.drawFrame(g, 0, O, O, 0));
        assertArrayEquals(new int[] {RED, RED, GREEN, BLUE, 0, 0}, new int[] {at(b, 0, 0), at(b, 1, 1), at(b, 2, 0), at(b, 5, 3), at(b, 6, 0), at(b, 0, 4)});
        b = img(g -> s.drawFrame(g, 10, O, O, 0));
        assertArrayEquals(new int[] {RED, GREEN, GREEN, 0}, new int[] {at(b, 11, 7), at(b, -20, -12), at(b, -1, -1), at(b, -21, -12)});
        GLLib.disableEffect(13);
        GLLib.enableEffect(12);
        GLLib.setEffectLevel(128);
        near(0x8000FF00, at(img(g -> s.drawFrame(g, 2, O, O, 0)), 0, 0));
        GLLib.disableEffect(12);
        GLLib.enableEffect(14);
        GLLib.setEffectParam(14, 0, 0xFF0000);
        b = img(g -> s.drawFrame(g, 1, O, O, 0));
        assertArrayEquals(new int[] {RED, RED}, new int[] {at(b, 0, 0), at(b, 9, 5)});
    }

    private static int[] text(Layer f, String s, int x, int y, int anchor)
    {
        return img(200, 120, g -> f.drawString(g, s, x, y, anchor));
    }

    private static int width(Layer f, String s)
    {
        f.measureString(s);
        return Layer.getTextWidth();
    }

    @Test
    public void shippedFontMapsCharsAndAnchorsTextAsMeasured() throws Exception
    {
        Layer f = font();
        int[] a = text(f, "a", 20, 10, 20);
        assertArrayEquals(img(200, 120, g -> f.drawFrame(g, 'a' - 30, 20, 10, 0)), a);
        assertFalse(Arrays.equals(text(f, "!", 20, 10, 20), a));
        int[] unknown = img(200, 120, g -> f.drawFrame(g, 1, 20, 10, 0));
        assertArrayEquals(unknown, text(f, "\u263A", 20, 10, 20));
        assertArrayEquals(unknown, text(f, "\u00A1", 20, 10, 20));
        assertTrue(ink(unknown)[2] > 0);

        int w = width(f, "Hello");
        assertEquals(24, Layer.getTextHeight());
        int[] base = ink(text(f, "Hello", 100, 60, 20));
        assertArrayEquals(shift(base, -(w >> 1), 0), ink(text(f, "Hello", 100, 60, 17)));
        assertArrayEquals(shift(base, -w, -24), ink(text(f, "Hello", 100, 60, 40)));
        assertArrayEquals(shift(base, -(w >> 1), -12), ink(text(f, "Hello", 100, 60, 3)));

        assertEquals(w, width(f, "Hello\nHi"));
        assertEquals(24 + 4 + 24, Layer.getTextHeight());
        assertArrayEquals(img(200, 120, g -> {
            f.drawString(g, "Hello", 10, 10, 20);
            f.drawString(g, "Hi", 10, 38, 20);
        }), text(f, "Hello\nHi", 10, 10, 20));
    }

    @Test
    public void escapesMakeBoldUnderlinedAndRecolouredText() throws Exception
    {
        Layer f = font();
        int[] plain = ink(text(f, "abc", 10, 10, 20)), bold = ink(text(f, "\\^abc\\^", 10, 10, 20));
        assertEquals(width(f, "abc") + 3, width(f, "\\^abc\\^"));
        assertArrayEquals(new int[] {plain[0], plain[1], plain[2] + 3, plain[3]}, bold);
        assertEquals(width(f, "ab"), width(f, "\\_ab\\_"));
        assertTrue(ink(text(f, "\\_ab\\_", 10, 10, 20))[3] > ink(text(f, "ab", 10, 10, 20))[3]);

        int split = 10 + width(f, "l");
        int[] px = text(f, "l\\1l", 10, 10, 20);
        int[] counts = new int[4];
        for (int k = 0; k < px.length - 1; k++)
            if (px[k] == -1 || px[k] == 0xFFFFD84A)
                counts[(k % 200 < split ? 0 : 2) + (px[k] == -1 ? 0 : 1)]++;
        assertTrue(Arrays.toString(counts), counts[0] > 0 && counts[1] == 0 && counts[2] == 0 && counts[3] > 0);
        assertEquals(0, f.getCurrentPalette());
        assertArrayEquals(text(f, "\\1ab", 10, 10, 20), text(f, "\u0001\u0001ab", 10, 10, 20));
    }

    @Test
    public void lineBreaksWrapAtSpacesAndInLongWords() throws Exception
    {
        Layer f = font();
        int a = width(f, "a"), w3 = width(f, "aaa"), space = width(f, " ");
        assertEquals(3 * a, w3);
        String t = "aaa aaa aaa";
        assertArrayEquals(new short[] {2, 8, (short) (2 * w3 + space), 11, (short) w3},
                Arrays.copyOf(f.computeLineBreaks(t, 2 * w3 + space, 0), 5));
        assertArrayEquals(new short[] {3, 3, (short) w3, 6, (short) w3, 8, (short) (2 * a)},
                Arrays.copyOf(f.computeLineBreaks("aaaaaaaa", 3 * a, 0), 7));
        assertArrayEquals(new short[] {2, 2, (short) (2 * a), 5, (short) (2 * a)},
                Arrays.copyOf(f.computeLineBreaks("aa\naa", 500, 0), 5));
        short[] breaks = f.computeLineBreaks(t, 2 * w3 + space - 1, 0);
        assertArrayEquals(new short[] {3, 4, (short) w3, 8, (short) w3, 11, (short) w3}, Arrays.copyOf(breaks, 7));

        assertArrayEquals(img(200, 120, g -> {
            for (int line = 0; line < 3; line++)
                f.drawString(g, "aaa", 10, 10 + 28 * line, 20);
        }), img(200, 120, g -> f.drawWrappedString(g, t, breaks, 10, 10, 0, -1, 20)));
        assertArrayEquals(img(200, 120, g -> {
            for (int line = 0; line < 3; line++)
                f.drawString(g, "aaa", 190 - w3, 110 - 24 - 28 * line, 20);
        }), img(200, 120, g -> f.drawWrappedString(g, t, breaks, 190, 110, 0, -1, 40)));
        assertArrayEquals(text(f, "aaa", 10, 10, 20), img(200, 120, g -> f.drawWrappedString(g, t, breaks, 10, 10, 1, 1, 20)));
        assertArrayEquals(img(200, 120, g -> {
            f.drawString(g, "aa", 100, 46, 3);
            f.drawString(g, "aaaa", 100, 74, 3);
        }), img(200, 120, g -> f.drawStringCentered(g, "aa\naaaa", 100, 60, 3)));
    }

    /** drawStringScaled at (20, 60) top-left: the text is twice the size, its box starting there. */
    @Test
    public void scaledTextIsDrawnAtItsPositionAndAnchor() throws Exception
    {
        Layer f = font();
        int[] plain = ink(text(f, "aa", 20, 60, 20));
        int[] scaled = ink(img(200, 120, g -> f.drawStringScaled(g, "aa", 20, 60, 20, 200)));
        int[] expected = {20 + 2 * (plain[0] - 20), 60 + 2 * (plain[1] - 60), 20 + 2 * (plain[2] - 20), 60 + 2 * (plain[3] - 60)};
        for (int k = 0; k < 4; k++)
            assertEquals(Arrays.toString(scaled), expected[k], scaled[k], 3);
    }

}
