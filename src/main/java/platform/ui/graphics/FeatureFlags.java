package platform.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image over android.graphics.Bitmap. Images made by create are mutable and drawn into
 * through getGraphics().
 */
public final class FeatureFlags
{
    public final Bitmap bitmap;

    private FeatureFlags(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public static FeatureFlags create(int w, int h)
    {
        return new FeatureFlags(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    /** Uses the first w * h values of argb; without alpha every pixel is opaque. */
    public static FeatureFlags createFromPixels(int[] argb, int w, int h, boolean alpha)
    {
        int[] pixels = new int[w * h];
        for (int k = 0; k < pixels.length; k++)
            pixels[k] = alpha ? argb[k] : argb[k] | 0xFF000000;
        return new FeatureFlags(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
    }

    /** Decodes an encoded image (PNG). */
    public static FeatureFlags createFromBytes(byte[] data, int offset, int length)
    {
        return new FeatureFlags(BitmapFactory.decodeByteArray(data, offset, length));
    }

    public int getWidth()
    {
        return bitmap.getWidth();
    }

    public int getHeight()
    {
        return bitmap.getHeight();
    }

    public a.a.b.Graphics getGraphics()
    {
        return new a.a.b.Graphics(bitmap);
    }
}
