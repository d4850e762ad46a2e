/*
 * Robolectric tests of the J2ME-style Graphics in a.a.b drawing into FeatureFlags bitmaps. They
 * cover shapes, drawRegion transforms and anchors, drawRGB with and without alpha, clipping, and
 * the a.a.c sound player states. Most cases paint onto a white image, then assertOnly checks that
 * the changed pixels are exactly the expected rectangles.
 */
package a.a.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.solsatra.android.GAND.GloftAVEN.S800x480.RunGame;
import com.solsatra.android.wrapper.Renderable;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.ui.graphics.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest
{
    /**
     * Opaque ARGB colours; W is the background every drawing test starts from.
     */
    private static final int W = 0xFFFFFFFF, RED = 0xFFFF0000, GREEN = 0xFF00FF00;

    private static FeatureFlags white(int w, int h)
    {
        FeatureFlags image = FeatureFlags.create(w, h);
        image.bitmap.eraseColor(W);
        return image;
    }

    /** The set of pixels that differ from white must be exactly the rectangles given (x, y, w, h). */
    private static void assertOnly(Bitmap b, int... rects)
    {
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
            {
                boolean in = false;
                for (int k = 0; k < rects.length; k += 4)
                    in |= x >= rects[k] && y >= rects[k + 1] && x < rects[k] + rects[k + 2] && y < rects[k + 1] + rects[k + 3];
                assertEquals("pixel " + x + "," + y, in, b.getPixel(x, y) != W);
            }
    }

    @Test
    public void filledAndOutlinedShapes()
    {
        FeatureFlags image = white(60, 60);
        Graphics g = image.getGraphics();
        g.setColor(RED);
        g.fillRect(5, 5, 10, 4);
        g.drawRect(20, 5, 10, 5);
        // fillRect covers exactly 10 x 4, while drawRect(20, 5, 10, 5) outlines 11 x 6: rows y 5
        // and 10 from x 20 to 30, and columns x 20 and 30 for y 6 to 9.
        assertOnly(image.bitmap, 5, 5, 10, 4, 20, 5, 11, 1, 20, 10, 11, 1, 20, 6, 1, 4, 30, 6, 1, 4);
        assertEquals(RED, image.bitmap.getPixel(30, 10));
        g.fillTriangle(5, 20, 25, 20, 5, 40);
        assertEquals(RED, image.bitmap.getPixel(7, 22));
        // (22, 37) lies beyond the hypotenuse from (25, 20) to (5, 40), where x + y = 45, since 22
        // + 37 = 59.
        assertEquals(W, image.bitmap.getPixel(22, 37));
        // 0 degrees at three o'clock, counter-clockwise: 0..90 is the top right quarter
        g.fillArc(30, 30, 20, 20, 0, 90);
        // The arc's box spans 30 to 50 with centre (40, 40), so only (45, 35) is in the upper
        // right quarter.
        assertEquals(RED, image.bitmap.getPixel(45, 35));
        assertEquals(W, image.bitmap.getPixel(35, 35));
        assertEquals(W, image.bitmap.getPixel(45, 45));
        assertEquals(W, image.bitmap.getPixel(35, 45));
    }

    /** J2ME drawRegion: each transform places every pixel of a 3x2 region as the spec says, at the anchor. */
    @Test
    public void regionTransformsAndAnchors()
    {
        int[] src = new int[5 * 4];
        for (int k = 0; k < src.length; k++)
            src[k] = 0xFF000000 | k * 0x0B0701;
        FeatureFlags image = FeatureFlags.createFromPixels(src, 5, 4, false);
        int rw = 3, rh = 2;
        // MIDP anchors: 20 is TOP|LEFT, 40 BOTTOM|RIGHT, 3 HCENTER|VCENTER, 24 TOP|RIGHT, 36
        // BOTTOM|LEFT.
        int[] anchors = {20, 40, 3, 24, 36, 20, 40, 3};
        for (int t = 0; t < 8; t++)
        {
            FeatureFlags dst = white(12, 12);
            dst.getGraphics().drawRegion(image, 1, 1, rw, rh, t, 6, 6, anchors[t]);
            // MIDP transforms 4 to 7 swap the region's axes, so the drawn box is rh by rw.
            int dw = t >= 4 ? rh : rw, dh = t >= 4 ? rw : rh, a = anchors[t];
            // Example: t = 1 with anchor 40 gives dw 3 and dh 2, so the box starts at (6 - 3, 6 -
            // 2) = (3, 4).
            int ox = 6 - ((a & 1) != 0 ? dw / 2 : (a & 8) != 0 ? dw : 0);
            int oy = 6 - ((a & 2) != 0 ? dh / 2 : (a & 32) != 0 ? dh : 0);
            for (int v = 0; v < rh; v++)
                for (int u = 0; u < rw; u++)
                {
                    // Destination of source (u, v) for each MIDP transform in order: none,
                    // MIRROR_ROT180, MIRROR, ROT180, MIRROR_ROT270, ROT90, ROT270, MIRROR_ROT90.
                    int[][] at = {{u, v}, {u, rh - 1 - v}, {rw - 1 - u, v}, {rw - 1 - u, rh - 1 - v},
                        {v, u}, {rh - 1 - v, u}, {v, rw - 1 - u}, {rh - 1 - v, rw - 1 - u}};
                    assertEquals("transform " + t + " pixel " + u + "," + v, src[(v + 1) * 5 + u + 1],
                            dst.bitmap.getPixel(ox + at[t][0], oy + at[t][1]));
                }
            assertOnly(dst.bitmap, ox, oy, dw, dh);
        }
    }

    @Test
    public void argbArrayWithAndWithoutAlpha()
    {
        // With offset 1 and scan length 4, row 0 is argb[1..3] and row 1 is argb[5..7]; the 7s are
        // padding that is never drawn.
        int[] argb = {7, 0x80FF0000, 0, GREEN, 7, 0x0000FF, 0x80FF0000, GREEN, 7};
        FeatureFlags opaque = white(6, 4), blended = white(6, 4);
        opaque.getGraphics().drawRGB(argb, 1, 4, 2, 1, 3, 2, false);
        blended.getGraphics().drawRGB(argb, 1, 4, 2, 1, 3, 2, true);
        assertOnly(opaque.bitmap, 2, 1, 3, 2);
        int[] o = new int[6];
        opaque.bitmap.getPixels(o, 0, 3, 2, 1, 3, 2);
        // Without alpha every pixel is forced opaque: 0x80FF0000 becomes RED, 0 becomes black,
        // 0x0000FF becomes opaque blue.
        assertArrayEquals(new int[] {RED, 0xFF000000, GREEN, 0xFF0000FF, RED, GREEN}, o);
        // With alpha the fully transparent pixels at (3, 1) and (2, 2) leave white, so only the
        // two half reds and the green column change.
        assertOnly(blended.bitmap, 2, 1, 1, 1, 4, 1, 1, 2, 3, 2, 1, 1);
        assertEquals(GREEN, blended.bitmap.getPixel(4, 2));
        int half = blended.bitmap.getPixel(3, 2);
        // Half red over white keeps red at FF and brings green and blue near 0x7F, within 2.
        assertTrue(Integer.toHexString(half), half >>> 16 == 0xFFFF && Math.abs((half >> 8 & 0xFF) - 0x7F) <= 2 && Math.abs((half & 0xFF) - 0x7F) <= 2);
    }

    private static String clip(Graphics g)
    {
        return g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight();
    }

    @Test
    public void clipNarrowsReadsBackAndBoundsEveryDraw()
    {
        FeatureFlags image = white(40, 40);
        Graphics g = image.getGraphics();
        assertEquals("0,0,40,40", clip(g));
        g.setClip(10, 10, 20, 20);
        // clipRect intersects with the current clip: x 10..30 with 20..40 gives 20..30, and y
        // 10..30 with 5..15 gives 10..15.
        g.clipRect(20, 5, 20, 10);
        assertEquals("20,10,10,5", clip(g));
        g.setColor(RED);
        g.fillRect(0, 0, 40, 40);
        // The region, the RGB block and the triangle below all reach outside the clip, yet only
        // the clip area may change.
        g.drawRegion(FeatureFlags.createFromPixels(new int[] {GREEN}, 1, 1, false), 0, 0, 1, 1, 5, 0, 0, 20);
        g.drawRGB(new int[40 * 40], 0, 40, 0, 0, 40, 40, false);
        g.fillTriangle(0, 0, 39, 0, 0, 39);
        assertOnly(image.bitmap, 20, 10, 10, 5);
        g.clipRect(0, 0, 5, 5);
        // A disjoint clipRect leaves an empty clip, and the fill after it changes nothing.
        assertEquals(0, g.getClipWidth() + g.getClipHeight());
        g.fillRect(0, 0, 40, 40);
        assertOnly(image.bitmap, 20, 10, 10, 5);
        // setClip replaces the clip rather than intersecting it, so the full fill reaches the
        // corner again.
        g.setClip(0, 0, 40, 40);
        g.fillRect(0, 0, 40, 40);
        assertEquals(RED, image.bitmap.getPixel(0, 39));
    }

    /** A sound player made from a stream: prefetched 300, started 400, stopped 300, closed 0; loops count. */
    @Test
    public void soundPlayerStates()
    {
        // Media must be registered and an activity created before a player can be made.
        RunGame.registerMedia();
        Robolectric.buildActivity(Renderable.class).create();
        byte[] wav = "RIFF\0\0\0\0WAVEfmt ".getBytes();
        a.a.c.Player player = a.a.c.PlayerFactory.createPlayer(new ByteArrayInputStream(wav));
        assertNotNull(player);
        player.prefetch();
        // MIDP Player states: PREFETCHED 300, STARTED 400, CLOSED 0.
        assertEquals(300, player.getState());
        player.start();
        assertEquals(400, player.getState());
        player.stop();
        assertEquals(300, player.getState());
        player.close();
        assertEquals(0, player.getState());

        a.a.c.Player twice = a.a.c.PlayerFactory.createPlayer(new ByteArrayInputStream(wav));
        twice.setLoopCount(2);
        twice.start();
        // With loop count 2 the player is still started after 350 ms of main-looper time and back
        // to prefetched after 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(400, twice.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(300, twice.getState());
        twice.close();
    }
}
