/*
 * Draws onto a bitmap through an Android Canvas and one shared Paint, whose colour and style each
 * method sets before drawing. The clip lives in four fields and is re-applied from the save taken
 * in the constructor. Axis-aligned shapes become filled rectangles, and image regions are placed
 * by a matrix built from a table of transforms.
 */
package a.a.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import platform.ui.graphics.FeatureFlags;

/**
 * 2D graphics over an android.graphics.Canvas. Colours are ARGB as given, the clip is kept as one
 * rectangle, anchors are 1 hcenter, 2 vcenter, 4 left, 8 right, 16 top, 32 bottom, and image
 * transforms are 0 none, 1 vertical mirror, 2 mirror, 3 rot180, 4 transpose, 5 rot90, 6 rot270,
 * 7 mirror then rot90.
 */
public final class Graphics
{
    private final Canvas canvas;
    private final Paint paint = new Paint();
    /**
     * Save count from the constructor; setClip rolls the canvas back to it so clips never stack
     * up.
     */
    private final int saveCount;
    private int clipX, clipY, clipW, clipH;

    private static final int[][] TRANSFORMS = {
        {1, 0, 0, 0, 0, 1, 0, 0}, {1, 0, 0, 0, 0, -1, 0, 1}, {-1, 0, 1, 0, 0, 1, 0, 0}, {-1, 0, 1, 0, 0, -1, 0, 1},
        {0, 1, 0, 0, 1, 0, 0, 0}, {0, -1, 0, 1, 1, 0, 0, 0}, {0, 1, 0, 0, -1, 0, 1, 0}, {0, -1, 0, 1, -1, 0, 1, 0}};

    public Graphics(Bitmap target)
    {
        canvas = new Canvas(target);
        saveCount = canvas.save();
        paint.setAntiAlias(false);
        paint.setColor(0xFF000000);
        setClip(0, 0, target.getWidth(), target.getHeight());
    }

    public void setColor(int argb)
    {
        paint.setColor(argb);
    }

    public int getColor()
    {
        return paint.getColor();
    }

    public void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        // Negative sizes become an empty clip.
        clipW = Math.max(w, 0);
        clipH = Math.max(h, 0);
        // Restoring and saving again drops the old clip, so the new rectangle replaces it instead
        // of intersecting with it.
        canvas.restoreToCount(saveCount);
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
    }

    public void clipRect(int x, int y, int w, int h)
    {
        // Intersects with the current clip. For a clip of 0,0,100,100 and 50,50,100,100 the result
        // is 50,50,50,50; with no overlap, right - left goes negative and setClip makes it zero.
        int left = Math.max(x, clipX), top = Math.max(y, clipY);
        int right = Math.min(x + w, clipX + clipW), bottom = Math.min(y + h, clipY + clipH);
        setClip(left, top, right - left, bottom - top);
    }

    public int getClipX()
    {
        return clipX;
    }

    public int getClipY()
    {
        return clipY;
    }

    public int getClipWidth()
    {
        return clipW;
    }

    public int getClipHeight()
    {
        return clipH;
    }

    public void fillRect(int x, int y, int w, int h)
    {
        if (w > 0 && h > 0)
        {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + w, y + h, paint);
        }
    }

    /** The outline covers w + 1 by h + 1 pixels. */
    public void drawRect(int x, int y, int w, int h)
    {
        if (w >= 0 && h >= 0)
        {
            // Top and bottom rows are w + 1 wide and the sides fill only the h - 1 rows between
            // them, so no pixel is drawn twice; with h of 0 or 1 the side bars are skipped by
            // fillRect.
            fillRect(x, y, w + 1, 1);
            fillRect(x, y + h, w + 1, 1);
            fillRect(x, y + 1, 1, h - 1);
            fillRect(x + w, y + 1, 1, h - 1);
        }
    }

    /** Both end points are drawn. */
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        if (x1 == x2 || y1 == y2)
        {
            // From 2,5 to 6,5 this fills 5 by 1 at 2,5.
            fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        // Width 0 is a one-pixel hairline, and the 0.5 offsets put it through pixel centres.
        paint.setStrokeWidth(0);
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
        // Adds the end pixel so both end points appear.
        canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
    }

    /** Angles in degrees, 0 at three o'clock, counter-clockwise. */
    public void drawArc(int x, int y, int w, int h, int start, int sweep)
    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        // Canvas angles run clockwise, so negating start and sweep makes them counter-clockwise.
        canvas.drawArc(new RectF(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f), -start, -sweep, false, paint);
    }

    public void fillArc(int x, int y, int w, int h, int start, int sweep)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -sweep, true, paint);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /** Fills with a linear gradient from one colour to the other, across (horizontal) or down. */
    public void fillGradient(int x, int y, int w, int h, int from, int to, boolean horizontal)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(x, y, horizontal ? x + w : x, horizontal ? y : y + h, from, to, Shader.TileMode.CLAMP));
        canvas.drawRect(x, y, x + w, y + h, paint);
        // Later fills use the plain colour again.
        paint.setShader(null);
    }

    public void drawImage(FeatureFlags image, int x, int y, int anchor)
    {
        drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    public void drawRegion(FeatureFlags image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        boolean swap = transform >= 4;
        // Transforms 4 to 7 swap axes, so the drawn box is h wide and w high.
        int dw = swap ? h : w, dh = swap ? w : h;
        // For a 40 by 20 box anchored 1 | 32 at 100,100, the box starts at 80,80.
        x -= (anchor & 1) != 0 ? dw / 2 : (anchor & 8) != 0 ? dw : 0;
        y -= (anchor & 2) != 0 ? dh / 2 : (anchor & 32) != 0 ? dh : 0;
        // destination x = a * u + b * v + c * w + d * h and y likewise, for u, v within the region
        int[] m = TRANSFORMS[transform & 7];
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {m[0], m[1], m[2] * w + m[3] * h + x, m[4], m[5], m[6] * w + m[7] * h + y, 0, 0, 1});
        // Puts the region's corner at u, v = 0.
        matrix.preTranslate(-sx, -sy);
        canvas.save();
        // Keeps image pixels outside the region undrawn.
        canvas.clipRect(x, y, x + dw, y + dh);
        canvas.drawBitmap(image.bitmap, matrix, paint);
        canvas.restore();
    }

    /** Draws w by h pixels of argb, rows scan apart; without processAlpha every pixel is opaque. */
    public void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha)
    {
        if (w <= 0 || h <= 0)
            return;
        int[] pixels = new int[w * h];
        // Packs scan-spaced rows tightly: with offset 0, scan 10 and w 4, row 1 copies
        // argb[10..13] to pixels[4..7].
        for (int row = 0; row < h; row++)
            System.arraycopy(argb, offset + row * scan, pixels, row * w, w);
        if (!processAlpha)
            for (int k = 0; k < pixels.length; k++)
                pixels[k] |= 0xFF000000;
        canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), x, y, null);
    }
}
