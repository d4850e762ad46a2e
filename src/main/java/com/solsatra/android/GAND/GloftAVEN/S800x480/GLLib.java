package com.solsatra.android.GAND.GloftAVEN.S800x480;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.solsatra.android.wrapper.Renderable;

import framework.core.device.Platform;
import platform.ui.graphics.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * The game's library: drawing helpers on a.a.b.Graphics, the effect table and its pixel work, fixed-point
 * maths, packed data, app properties, HTTP requests, keys and the frame loop.
 */
final class GLLib implements Runnable, View.OnKeyListener
{
    /** The current graphics context: the screen while the frame loop paints. */
    static a.a.b.Graphics graphics;
    /** Milliseconds taken by the last frame. */
    static int frameTime;
    /** True while the app is paused. */
    static boolean isInterrupted;
    /** Set when a frame threw; the loop stops then. */
    static Throwable error;
    static Bitmap screen;

    private static GameEngine engine;
    private static Platform display;
    private static Thread loop;
    private static volatile int pendingKey;
    private static int currentKey;

    // ---------------------------------------------------------------- frame loop and keys

    /** Makes the screen, shows it on the display and takes the display's keys. */
    static void init(GameEngine game, Platform platform)
    {
        engine = game;
        display = platform;
        FeatureFlags image = FeatureFlags.create(ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        screen = image.bitmap;
        graphics = image.getGraphics();
        platform.setOnKeyListener(new GLLib());
        platform.show(screen);
    }

    static void startLoop()
    {
        if (loop == null)
        {
            loop = new Thread(new GLLib(), "frames");
            loop.start();
        }
    }

    static void stopLoop()
    {
        Thread running = loop;
        loop = null;
        if (running != null && running != Thread.currentThread())
        {
            try
            {
                running.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Each frame takes the key pressed since the last one, updates the engine and paints. */
    @Override
    public void run()
    {
        int period = 1000 / ScreenConfig.frameRate;
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread())
        {
            long now = System.currentTimeMillis();
            frameTime = (int)(now - last);
            last = now;
            currentKey = pendingKey;
            pendingKey = 0;
            try
            {
                synchronized (screen)
                {
                    engine.update();
                    engine.paint(graphics);
                }
            }
            catch (RuntimeException e)
            {
                Log.e("GLLib", "frame failed", e);
                error = e;
                loop = null;
            }
            display.postInvalidate();
            long wait = last + period - System.currentTimeMillis();
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        int key = toKey(keyCode);
        if (key != 0 && event.getAction() == KeyEvent.ACTION_DOWN)
            pendingKey = key;
        return key != 0;
    }

    /** 1 up, 2 down, 3 left, 4 right, 5 select, digits 0-9 as 6-15, 0 for other keys. */
    static int toKey(int keyCode)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return 5;
            default:
                return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? keyCode - KeyEvent.KEYCODE_0 + 6 : 0;
        }
    }

    /** The key pressed this frame, 0 for none. */
    static int getPressedKey()
    {
        return currentKey;
    }

    /** A broken assertion. */
    static void fail()
    {
        throw new IllegalStateException("assertion failed");
    }

    // ---------------------------------------------------------------- drawing

    private static int alphaColor;

    static void setColor(a.a.b.Graphics g, int rgb)
    {
        g.setColor(0xFF000000 | rgb);
    }

    static void setAlphaColor(int argb)
    {
        alphaColor = argb;
    }

    static void fillRectAlpha(a.a.b.Graphics g, int x, int y, int w, int h)
    {
        int color = g.getColor();
        g.setColor(alphaColor);
        g.fillRect(x, y, w, h);
        g.setColor(color);
    }

    static void drawRectArgb(a.a.b.Graphics g, int x, int y, int w, int h, int argb)
    {
        int color = g.getColor();
        g.setColor(argb);
        g.drawRect(x, y, w, h);
        g.setColor(color);
    }

    static void drawRect(a.a.b.Graphics g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    static void fillRect(a.a.b.Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static void drawLine(a.a.b.Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawArc(a.a.b.Graphics g, int x, int y, int w, int h, int start, int sweep)
    {
        g.drawArc(x, y, w, h, start, sweep);
    }

    static void fillArc(a.a.b.Graphics g, int x, int y, int w, int h, int start, int sweep)
    {
        g.fillArc(x, y, w, h, start, sweep);
    }

    static void fillTriangle(a.a.b.Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** from lies on the side that direction names: 4 left, 8 right, 16 top, 32 bottom. */
    static void fillGradientRect(a.a.b.Graphics g, int x, int y, int w, int h, int from, int to, int direction)
    {
        boolean reverse = direction == 8 || direction == 32;
        g.fillGradient(x, y, w, h, reverse ? to : from, reverse ? from : to, direction == 4 || direction == 8);
    }

    static void drawImage(a.a.b.Graphics g, ImageHolder image, int x, int y, int anchor)
    {
        g.drawImage(image.image, x, y, anchor);
    }

    static void drawImageRegion(a.a.b.Graphics g, ImageHolder image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        g.drawRegion(image.image, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Draws w by h ARGB pixels. With flip, flags (1 mirror, 2 flip, 4 rotate 90) transform them
     * first, and a rotation draws them h wide.
     */
    static void drawRgbEx(a.a.b.Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha,
                          boolean transparent, int flags, int blitFlags, boolean flip)
    {
        if (flip && (flags & 7) != 0)
        {
            rgb = flip(rgb, w, h, flags);
            w = flipped[0];
            h = flipped[1];
            offset = 0;
            scan = w;
        }
        g.drawRGB(rgb, offset, scan, x, y, w, h, alpha || transparent);
    }

    private static final int[] flipped = new int[2];

    /** w by h pixels with flags applied (Layer.flipPixels); their new size goes to flipped. */
    private static int[] flip(int[] pixels, int w, int h, int flags)
    {
        boolean turn = (flags & 4) != 0;
        flipped[0] = turn ? h : w;
        flipped[1] = turn ? w : h;
        return (flags & 7) == 0 ? pixels : Layer.flipPixels(pixels, flipped[0], flipped[1], flags);
    }

    static ImageHolder createImage(int[] pixels, int w, int h, boolean alpha)
    {
        return ImageHolder.createFromPixels(pixels, w, h, alpha);
    }

    static int getClipX(a.a.b.Graphics g)
    {
        return g.getClipX();
    }

    static int getClipY(a.a.b.Graphics g)
    {
        return g.getClipY();
    }

    static int getClipWidth(a.a.b.Graphics g)
    {
        return g.getClipWidth();
    }

    static int getClipHeight(a.a.b.Graphics g)
    {
        return g.getClipHeight();
    }

    static void setClip(a.a.b.Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    static void clipRect(a.a.b.Graphics g, int x, int y, int w, int h)
    {
        g.clipRect(x, y, w, h);
    }

    static boolean isValidGraphics(a.a.b.Graphics g)
    {
        return g != null;
    }

    /** Drawing tests against the clip unless effect 15 is on. */
    static boolean isClipTestEnabled(a.a.b.Graphics g)
    {
        return g != null && !isEffectEnabled(15);
    }

    static int getViewWidth()
    {
        return Layer.screenWidth;
    }

    static int getViewHeight()
    {
        return Layer.screenHeight;
    }

    // ---------------------------------------------------------------- effects

    /**
     * Effects: 9 colour filter (param 0 the filter colour), 12 alpha (param 1, 0-255), 13 scale and
     * rotation (param 1 scale percent, 2 rotation in degrees, 3 non-zero when positions scale too),
     * 14 fill colour (param 0), 15 no clip test.
     */
    private static final boolean[] effectOn = new boolean[16];
    private static final int[][] effectParams = new int[16][4];
    private static int lastEffect = 13;
    private static int pivotX;
    private static int pivotY;
    private static final int[] rotated = new int[2];

    static boolean effectHasAlpha;
    static int effectX;
    static int effectY;
    static int effectWidth;
    static int effectHeight;

    static
    {
        resetEffects();
    }

    static boolean isEffectEnabled(int effect)
    {
        return effectOn[effect];
    }

    static void enableEffect(int effect)
    {
        effectOn[effect] = true;
        lastEffect = effect;
    }

    /** Turns the effect off and puts its parameters back to their defaults. */
    static void disableEffect(int effect)
    {
        effectOn[effect] = false;
        Arrays.fill(effectParams[effect], 0);
        if (effect == 13)
            effectParams[13][1] = 100;
    }

    static void resetEffects()
    {
        for (int effect = 0; effect < effectOn.length; effect++)
            disableEffect(effect);
    }

    static int getEffectParam(int effect, int param)
    {
        return effectParams[effect][param];
    }

    static void setEffectParam(int effect, int param, int value)
    {
        effectParams[effect][param] = value;
    }

    /** Sets the level (param 1) of the effect enabled last. */
    static void setEffectLevel(int level)
    {
        effectParams[lastEffect][1] = level;
    }

    /** Makes the scale of effect 13 apply to positions as well. */
    static void applyEffects(boolean positions)
    {
        effectParams[13][3] = positions ? 1 : 0;
    }

    static boolean scalesPositions()
    {
        return effectParams[13][3] != 0;
    }

    static void setScalePercent(int percent)
    {
        effectParams[13][1] = percent;
    }

    static int getScaleX()
    {
        return effectParams[13][1];
    }

    static int getScaleY()
    {
        return effectParams[13][1];
    }

    static int getRotation()
    {
        return effectParams[13][2];
    }

    static void setPivotX(int x)
    {
        pivotX = x;
    }

    static void setPivotY(int y)
    {
        pivotY = y;
    }

    static int getPivotX()
    {
        return pivotX;
    }

    static int getPivotY()
    {
        return pivotY;
    }

    /** Multiplies each colour channel by the filter colour's, keeping alpha. */
    static int filterColor(int argb)
    {
        int filter = effectParams[9][0];
        int r = (argb >> 16 & 0xFF) * (filter >> 16 & 0xFF) / 255;
        int g = (argb >> 8 & 0xFF) * (filter >> 8 & 0xFF) / 255;
        int b = (argb & 0xFF) * (filter & 0xFF) / 255;
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Non-zero while an enabled effect changes pixels: bit 1 filter, 2 alpha, 4 scale or rotation, 8 fill. */
    static int getEffectMode()
    {
        int mode = 0;
        if (effectOn[9])
            mode |= 1;
        if (effectOn[12] && effectParams[12][1] != 255)
            mode |= 2;
        if (effectOn[13] && (effectParams[13][1] != 100 || effectParams[13][2] % 360 != 0))
            mode |= 4;
        if (effectOn[14])
            mode |= 8;
        return mode;
    }

    /**
     * Returns w by h pixels with flags, scale, rotation (about the centre, into the rotated box),
     * fill colour, colour filter and alpha applied, and sets effectX/Y/Width/Height/HasAlpha to
     * where and how they are to be drawn.
     */
    static int[] applyEffect(a.a.b.Graphics g, int[] pixels, int x, int y, int w, int h, int flags, boolean transparent,
                             boolean hasAlpha, boolean draw)
    {
        pixels = flip(pixels, w, h, flags);
        w = flipped[0];
        h = flipped[1];
        boolean alpha = transparent || hasAlpha;
        int[] out = Arrays.copyOf(pixels, w * h);
        if (effectOn[13])
        {
            int scaledW = Math.max(1, w * effectParams[13][1] / 100);
            int scaledH = Math.max(1, h * effectParams[13][1] / 100);
            int angle = normalizeAngle(effectParams[13][2]);
            int cos = cos(angle), sin = sin(angle);
            int outW = scaledW, outH = scaledH;
            if (angle != 0)
            {
                computeRotatedSize(cos, sin, scaledW, scaledH, rotated);
                outW = Math.max(1, rotated[0]);
                outH = Math.max(1, rotated[1]);
                alpha = true;
            }
            int[] result = new int[outW * outH];
            for (int dy = 0; dy < outH; dy++)
            {
                for (int dx = 0; dx < outW; dx++)
                {
                    // back through the rotation to the scaled box, then to the source pixel
                    int cx = 2 * dx + 1 - outW, cy = 2 * dy + 1 - outH;
                    int sx = (cx * cos + cy * sin) / 256 + scaledW >> 1;
                    int sy = (cy * cos - cx * sin) / 256 + scaledH >> 1;
                    if (sx >= 0 && sy >= 0 && sx < scaledW && sy < scaledH)
                        result[dy * outW + dx] = out[sy * h / scaledH * w + sx * w / scaledW];
                }
            }
            out = result;
            w = outW;
            h = outH;
        }
        for (int k = 0; k < out.length; k++)
        {
            int pixel = out[k];
            if (effectOn[14] && (pixel & 0xFF000000) != 0)
                pixel = pixel & 0xFF000000 | effectParams[14][0] & 0xFFFFFF;
            if (effectOn[9])
                pixel = filterColor(pixel);
            if (effectOn[12])
                pixel = (pixel >>> 24) * effectParams[12][1] / 255 << 24 | pixel & 0xFFFFFF;
            out[k] = pixel;
        }
        effectHasAlpha = alpha || effectOn[12];
        effectX = x;
        effectY = y;
        effectWidth = w;
        effectHeight = h;
        return out;
    }

    static int[] applyImageEffect(a.a.b.Graphics g, ImageHolder image, int x, int y, int w, int h, int flags,
                                  boolean transparent, boolean hasAlpha, boolean draw)
    {
        int[] pixels = new int[w * h];
        image.image.bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return applyEffect(g, pixels, x, y, w, h, flags, transparent, hasAlpha, draw);
    }

    static int[] applyIndexedEffect(a.a.b.Graphics g, byte[] indices, int[] palette, int x, int y, int w, int h, int flags,
                                    boolean transparent, boolean hasAlpha, boolean draw)
    {
        int[] pixels = new int[w * h];
        for (int k = 0; k < pixels.length; k++)
            pixels[k] = palette[indices[k] & 0xFF];
        return applyEffect(g, pixels, x, y, w, h, flags, transparent, hasAlpha, draw);
    }

    // ---------------------------------------------------------------- maths (angles in degrees)

    private static final Random random = new Random();

    static int abs(int value)
    {
        return value < 0 ? -value : value;
    }

    /** Never negative. */
    static int random()
    {
        return random.nextInt() & 0x7FFFFFFF;
    }

    /** From low up to but not including high. */
    static int randomBetween(int low, int high)
    {
        return high > low ? low + random() % (high - low) : low;
    }

    static int cos(int angle)
    {
        return (int)Math.round(Math.cos(Math.toRadians(angle)) * 256);
    }

    static int sin(int angle)
    {
        return (int)Math.round(Math.sin(Math.toRadians(angle)) * 256);
    }

    static int fromFixed(int value)
    {
        return value >> 8;
    }

    /** Into 0-359. */
    static int normalizeAngle(int angle)
    {
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }

    static int toAngle(int degrees)
    {
        return normalizeAngle(degrees);
    }

    static int addAngle(int angle, int delta)
    {
        return normalizeAngle(angle + delta);
    }

    /** out[0], out[1]: the size of the box that holds w by h turned by the angle of cos and sin (x256). */
    static void computeRotatedSize(int cos, int sin, int w, int h, int[] out)
    {
        out[0] = abs(w * cos) + abs(h * sin) + 255 >> 8;
        out[1] = abs(w * sin) + abs(h * cos) + 255 >> 8;
    }

    static void rotatePoint(int angle, int x, int y, int[] out)
    {
        int cos = cos(angle), sin = sin(angle);
        out[0] = x * cos - y * sin >> 8;
        out[1] = x * sin + y * cos >> 8;
    }

    /** Design units (an 800 by 480 screen) to screen pixels across. */
    static int scale(int value)
    {
        return value * ScreenConfig.screenWidth / 800;
    }

    /** Design units to screen pixels down. */
    static int scaleAngle(int value)
    {
        return value * ScreenConfig.screenHeight / 480;
    }

    // ---------------------------------------------------------------- data

    private static final String[] mediaTypes = {"application/octet-stream", "audio/x-wav", "audio/midi", "audio/mpeg"};
    private static final HashMap<String, byte[]> packs = new HashMap<String, byte[]>();
    private static byte[] pack;
    /** The type of the pack entry read last: 0 data, 1 WAV, 2 MIDI, 3 MP3. */
    static int lastDataType;

    static byte readByte(byte[] data, int pos)
    {
        return data[pos];
    }

    static short readShort(byte[] data, int pos)
    {
        return (short)(data[pos] & 0xFF | data[pos + 1] << 8);
    }

    private static int readInt(byte[] data, int pos)
    {
        return readShort(data, pos) & 0xFFFF | readShort(data, pos + 2) << 16;
    }

    /** Makes the asset pack name the one readPackData reads. */
    static void openPack(String name)
    {
        pack = loadPack(name);
    }

    /**
     * A pack: u16 count, a type byte per entry, count + 1 u32 offsets from the end of that table,
     * then the entries.
     */
    static byte[] readPackData(int index)
    {
        return readEntry(pack, index);
    }

    /** Bytes of menu layout file file. */
    static byte[] readLayoutFile(int file)
    {
        return readEntry(loadPack("menus"), file);
    }

    private static byte[] readEntry(byte[] data, int index)
    {
        int count = readShort(data, 0) & 0xFFFF;
        int table = 2 + count;
        int start = table + (count + 1) * 4;
        lastDataType = data[2 + index];
        return Arrays.copyOfRange(data, start + readInt(data, table + index * 4), start + readInt(data, table + index * 4 + 4));
    }

    private static synchronized byte[] loadPack(String name)
    {
        byte[] data = packs.get(name);
        if (data == null)
        {
            try (InputStream in = Renderable.getContext().getAssets().open(name))
            {
                data = readAll(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("pack " + name, e);
            }
            packs.put(name, data);
        }
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The media type of the sound players created next. */
    static void setMediaType(int type)
    {
        a.a.c.PlayerFactory.type = mediaTypes[type];
    }

    static String getProperty(String name)
    {
        return GloftAVEN.instance.getProperty(name);
    }

    // ---------------------------------------------------------------- requests

    private static HttpURLConnection request;
    /** The body of the last answer, null when the request failed. */
    static String response;

    static void openRequest()
    {
        closeRequest();
        response = null;
    }

    /** Sends a GET, or a POST of body, with Renderable.userAgent as the User-Agent, and reads the answer. */
    static void writeRequest(String url, String body) throws UnsupportedEncodingException
    {
        byte[] data = body == null ? null : body.getBytes("UTF-8");
        try
        {
            request = (HttpURLConnection)new URL(url).openConnection();
            request.setConnectTimeout(5000);
            request.setReadTimeout(5000);
            if (Renderable.userAgent != null)
                request.setRequestProperty("User-Agent", Renderable.userAgent);
            if (data != null)
            {
                request.setDoOutput(true);
                try (OutputStream out = request.getOutputStream())
                {
                    out.write(data);
                }
            }
            try (InputStream in = request.getInputStream())
            {
                response = new String(readAll(in), "UTF-8");
            }
        }
        catch (IOException e)
        {
            response = null;
        }
    }

    static void closeRequest()
    {
        if (request != null)
            request.disconnect();
        request = null;
    }
}
