/*
 * Robolectric tests of GLLib. They cover pixel effects (tint, alpha level, colour fill, scale and
 * rotation), drawRgbEx flags against drawImageRegion, pack and layout reads, Android key mapping
 * with the pending key, and HTTP requests carrying the user agent. Effect settings are static, so
 * resetEffects runs after every test to keep the tests apart.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.view.KeyEvent;

import com.solsatra.android.wrapper.Renderable;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.ui.graphics.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class GLLibTest
{
    @After
    public void resetEffects()
    {
        GLLib.resetEffects();
    }

    /** Pixel (x, y) of w x h src after Layer flags: 1 mirror, 2 flip, then 4 a clockwise quarter turn. */
    private static int[] flipped(int[] src, int w, int h, int flags)
    {
        // Mirror and flip apply first, then the clockwise quarter turn, whose output is h wide;
        // with flags 4 and w 3, h 2, source (0, 0) lands at (1, 0).
        int ow = (flags & 4) != 0 ? h : w, oh = (flags & 4) != 0 ? w : h;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int fx = (flags & 1) != 0 ? w - 1 - x : x, fy = (flags & 2) != 0 ? h - 1 - y : y;
                int dx = (flags & 4) != 0 ? h - 1 - fy : fx, dy = (flags & 4) != 0 ? fx : fy;
                out[dy * ow + dx] = src[y * w + x];
            }
        return out;
    }

    private static int[] fx(int[] px, int x, int y, int w, int h)
    {
        // Also records the result's place and size in effectX, effectY, effectWidth and
        // effectHeight, which box and later asserts read.
        return GLLib.applyEffect(null, px, x, y, w, h, 0, false, false, true);
    }

    private static void box(int w, int h)
    {
        assertEquals(w + "x" + h, GLLib.effectWidth + "x" + GLLib.effectHeight);
    }

    private static int[] read(FeatureFlags image, int x, int y, int w, int h)
    {
        int[] out = new int[w * h];
        image.bitmap.getPixels(out, 0, w, x, y, w, h);
        return out;
    }

    @Test
    public void effectsChangePixelsAndSizes()
    {
        assertEquals(0, GLLib.getEffectMode());
        GLLib.enableEffect(15);
        GLLib.enableEffect(13);
        GLLib.setEffectParam(13, 2, 360);
        GLLib.enableEffect(12);
        GLLib.setEffectLevel(255);
        // Effects at these settings, such as a 360 degree turn and level 255, leave the mode at 0.
        assertEquals(0, GLLib.getEffectMode());
        GLLib.resetEffects();

        int[] px = {0xFF404040, 0x80FFFFFF, 0x00123456};
        GLLib.enableEffect(9);
        GLLib.setEffectParam(9, 0, 0xFF8000);
        assertNotEquals(0, GLLib.getEffectMode());
        // Effect 9 multiplies each channel by the tint and keeps alpha: 0x40 becomes 0x40, 0x20
        // and 0x00, and 0x34 times 0x80 over 255 gives 0x1A.
        assertArrayEquals(new int[] {0xFF402000, 0x80FF8000, 0x00121A00}, fx(px, 0, 0, 3, 1));
        assertFalse(GLLib.effectHasAlpha);
        GLLib.resetEffects();

        GLLib.enableEffect(12);
        GLLib.setEffectLevel(128);
        assertNotEquals(0, GLLib.getEffectMode());
        // Level 128 about halves alpha (FF to 80, 80 to 40) and leaves colour channels alone.
        assertArrayEquals(new int[] {0x80404040, 0x40FFFFFF, 0x00123456}, fx(px, 0, 0, 3, 1));
        assertTrue(GLLib.effectHasAlpha);
        GLLib.disableEffect(12);

        GLLib.enableEffect(14);
        GLLib.setEffectParam(14, 0, 0x00FF00);
        assertNotEquals(0, GLLib.getEffectMode());
        // Effect 14 replaces the colour but keeps alpha; the fully transparent pixel keeps its
        // colour too.
        assertArrayEquals(new int[] {0xFF00FF00, 0x8000FF00, 0x00123456}, fx(px, 0, 0, 3, 1));
        GLLib.disableEffect(14);

        // scale 200 %: each pixel doubled both ways, drawn at the given place
        int a = 0xFF0000AA, b = 0xFF0000BB;
        GLLib.enableEffect(13);
        GLLib.setScalePercent(200);
        assertNotEquals(0, GLLib.getEffectMode());
        // At 200 % the 2 x 1 input becomes 4 x 2, placed at the given (7, 9).
        assertArrayEquals(new int[] {a, a, b, b, a, a, b, b}, fx(new int[] {a, b}, 7, 9, 2, 1));
        assertEquals("7,9", GLLib.effectX + "," + GLLib.effectY);
        box(4, 2);
        assertFalse(GLLib.effectHasAlpha);

        // rotation 90: the same quarter turn as Layer flag 4, with alpha
        int[] src = {a, b, 3, 4, 5, 6};
        GLLib.setScalePercent(100);
        GLLib.setEffectParam(13, 2, 90);
        assertArrayEquals(flipped(src, 3, 2, 4), fx(src, 0, 0, 3, 2));
        box(2, 3);
        assertTrue(GLLib.effectHasAlpha);
        // 45 degrees: the box that holds the turned square, corners left clear
        GLLib.setEffectParam(13, 2, 45);
        int[] square = new int[100];
        Arrays.fill(square, a);
        // At 45 degrees the 10 x 10 square needs a 15 x 15 box; the corner stays transparent and
        // the centre (7, 7) keeps the source colour.
        int[] turned = fx(square, 0, 0, 10, 10);
        box(15, 15);
        assertEquals(0, turned[0]);
        assertEquals(a, turned[7 * 15 + 7]);

        GLLib.disableEffect(13);
        assertFalse(GLLib.isEffectEnabled(13));
        // Disabling effect 13 resets the scale to 100 and the rotation to 0, so enabling it again
        // reports mode 0.
        assertEquals(100, GLLib.getScaleX());
        assertEquals(0, GLLib.getRotation());
        GLLib.enableEffect(13);
        assertEquals(0, GLLib.getEffectMode());
    }

    /** drawRgbEx flags land pixels as Layer.flipPixels defines them, and as drawImageRegion with Layer's transform. */
    @Test
    public void drawRgbExFlagsMatchImageRegions()
    {
        // Maps Layer flags to MIDP transforms: 1 to MIRROR (2), 2 to MIRROR_ROT180 (1), 4 to ROT90
        // (5), 5 to MIRROR_ROT90 (7), and so on.
        int[] rotateTable = {0, 2, 1, 3, 5, 7, 4, 6};
        int[] src = new int[6];
        for (int k = 0; k < 6; k++)
            src[k] = 0xFF102030 + k * 0x111111;
        ImageHolder holder = GLLib.createImage(src, 3, 2, false);
        for (int flags = 0; flags < 8; flags++)
        {
            int ow = (flags & 4) != 0 ? 2 : 3, oh = (flags & 4) != 0 ? 3 : 2;
            FeatureFlags rgb = FeatureFlags.create(8, 8), region = FeatureFlags.create(8, 8);
            GLLib.drawRgbEx(rgb.getGraphics(), src.clone(), 0, 3, 2, 3, 3, 2, false, false, flags, -1, true);
            GLLib.drawImageRegion(region.getGraphics(), holder, 0, 0, 3, 2, rotateTable[flags], 2, 3, 20);
            assertArrayEquals("flags " + flags, flipped(src, 3, 2, flags), read(rgb, 2, 3, ow, oh));
            // Comparing the whole 8 x 8 images also shows that neither call drew outside its box.
            assertArrayEquals("flags " + flags, read(rgb, 0, 0, 8, 8), read(region, 0, 0, 8, 8));
        }
        FeatureFlags plain = FeatureFlags.create(8, 8);
        // With the last argument false, flags 5 do not apply and the pixels land as given.
        GLLib.drawRgbEx(plain.getGraphics(), src, 0, 3, 0, 0, 3, 2, false, false, 5, -1, false);
        assertArrayEquals(src, read(plain, 0, 0, 3, 2));
    }

    /** Pack entries: sounds are WAV (type 1) with exact bounds; ag reads menu files without changing the open pack. */
    @Test
    public void packEntriesAndTypes()
    {
        Robolectric.buildActivity(Renderable.class).create();
        GLLib.openPack("sounds");
        for (int entry = 0; entry < 4; entry++)
        {
            byte[] wav = GLLib.readPackData(entry);
            assertEquals(1, GLLib.lastDataType);
            assertEquals("RIFF", new String(wav, 0, 4, UTF_8));
            // The RIFF size, little-endian at bytes 4 to 7, is the file length minus 8; the low
            // half is masked because readShort is signed.
            assertEquals(wav.length - 8, GLLib.readShort(wav, 4) & 0xFFFF | GLLib.readShort(wav, 6) << 16);
            // Bytes 34 and 35 of the standard WAV fmt chunk hold the bits per sample.
            assertEquals(16, GLLib.readShort(wav, 34));
        }
        GLLib.setMediaType(GLLib.lastDataType);
        assertEquals("audio/x-wav", a.a.c.PlayerFactory.type);

        // readLayoutFile leaves the sounds pack open, as readPackData(2) below still returns a
        // WAV.
        byte[] menu = GLLib.readLayoutFile(0);
        assertEquals(0, GLLib.lastDataType);
        assertEquals(2 * 21 + 17 + 3 * 25, menu.length);
        assertEquals(207, menu[0] & 0xFF);
        assertEquals(260, GLLib.readShort(menu, 3));
        assertEquals(204, GLLib.readLayoutFile(8)[0] & 0xFF);
        assertEquals(0, GLLib.readLayoutFile(5).length);
        assertEquals("RIFF", new String(GLLib.readPackData(2), 0, 4, UTF_8));
        // readShort is little-endian and signed: FE FF is 0xFFFE, which is -2.
        assertEquals(-2, GLLib.readShort(new byte[] {(byte)0xFE, (byte)0xFF}, 0));
    }

    @Test
    public void keyCodesFromAndroidKeys() throws Exception
    {
        // dpad up/down/left/right/centre, enter, 0, 5, 9, endcall, star, back, A
        int[] codes = {19, 20, 21, 22, 23, 66, 7, 12, 16, 6, 17, 4, 29}, keys = {1, 2, 3, 4, 5, 5, 6, 11, 15, 0, 0, 0, 0};
        for (int k = 0; k < codes.length; k++)
            assertEquals("key " + codes[k], keys[k], GLLib.toKey(codes[k]));
        Field pending = GLLib.class.getDeclaredField("pendingKey");
        pending.setAccessible(true);
        GLLib l = new GLLib();
        try
        {
            // The digit keycodes map one lower (12 to 11, 16 to 15), so keycode 15 pends key 14.
            assertTrue(l.onKey(null, 15, new KeyEvent(KeyEvent.ACTION_DOWN, 15)));
            assertEquals(14, pending.getInt(null));
            // A key-up is consumed but leaves the pending key as it was.
            assertTrue(l.onKey(null, 19, new KeyEvent(KeyEvent.ACTION_UP, 19)));
            // Back is not consumed, so Android still handles it, and the pending key is unchanged.
            assertFalse(l.onKey(null, 4, new KeyEvent(KeyEvent.ACTION_DOWN, 4)));
            assertEquals(14, pending.getInt(null));
        }
        finally
        {
            // Clears the static pending key by reflection so later tests start with none.
            pending.setInt(null, 0);
        }
    }

    /** A GET and a POST reach a local server with Renderable.userAgent; failures leave response null. */
    @Test
    public void requestsCarryUserAgent() throws Exception
    {
        List<String> seen = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records method, URI, body and User-Agent per request, and answers with a non-ASCII UTF-8
        // body to check decoding.
        server.createContext("/", x -> {
            seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), UTF_8)
                    + " " + x.getRequestHeaders().getFirst("User-Agent"));
            byte[] answer = "sessionä".getBytes(UTF_8);
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        String saved = Renderable.userAgent;
        Renderable.userAgent = "GloftTest/1.0";
        int closedPort;
        // Takes a free port and closes it at once, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            GLLib.openRequest();
            // A null body sends a GET; a string body sends it as a POST.
            GLLib.writeRequest(base + "/login?id=7", null);
            assertEquals("sessionä", GLLib.response);
            GLLib.closeRequest();
            GLLib.openRequest();
            // openRequest clears the previous response.
            assertNull(GLLib.response);
            GLLib.writeRequest(base + "/score", "n=1&m=é");
            assertEquals("sessionä", GLLib.response);
            GLLib.writeRequest(base + "/login", null);
            // A refused connection leaves response null.
            GLLib.writeRequest("http://127.0.0.1:" + closedPort + "/", null);
            assertNull(GLLib.response);
            // A GET shows as two spaces because its body is empty; the query string stays in the
            // URI.
            assertEquals(Arrays.asList("GET /login?id=7  GloftTest/1.0", "POST /score n=1&m=é GloftTest/1.0",
                    "GET /login  GloftTest/1.0"), seen);
        }
        finally
        {
            // userAgent is static, so it is restored for later tests.
            Renderable.userAgent = saved;
            GLLib.closeRequest();
            server.stop(0);
        }
    }
}
