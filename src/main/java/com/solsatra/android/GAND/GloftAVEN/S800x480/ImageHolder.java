/*
 * Wraps a platform FeatureFlags image in a package-visible field. The three static factories
 * forward their arguments to the matching FeatureFlags factories and wrap the result, while the
 * public no-argument constructor leaves the field null.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import platform.ui.graphics.FeatureFlags;

public class ImageHolder
{
    FeatureFlags image;

    public ImageHolder() {
    }

    private ImageHolder(final FeatureFlags image) {
        super();
        this.image = image;
    }

    public static ImageHolder create(final int w, final int h) {
        return new ImageHolder(FeatureFlags.create(w, h));
    }

    public static ImageHolder createFromPixels(final int[] argb, final int w, final int h, final boolean alpha) {
        return new ImageHolder(FeatureFlags.createFromPixels(argb, w, h, alpha));
    }

    public static ImageHolder createFromBytes(final byte[] data, final int offset, final int length) {
        return new ImageHolder(FeatureFlags.createFromBytes(data, offset, length));
    }
}
