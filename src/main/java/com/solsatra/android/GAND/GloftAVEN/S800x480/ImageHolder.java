package com.solsatra.android.GAND.GloftAVEN.S800x480;

import platform.ui.graphics.FeatureFlags;

/**
 * Holds one FeatureFlags image. Each factory passes its arguments straight to the matching
 * FeatureFlags factory.
 */
public class ImageHolder
{
    FeatureFlags image;

    /**
     * Leaves image null until something assigns it.
     */
    public ImageHolder() {
    }

    private ImageHolder(final FeatureFlags image) {
        super();
        this.image = image;
    }

    public static ImageHolder create(final int n, final int n2) {
        return new ImageHolder(FeatureFlags.create(n, n2));
    }

    public static ImageHolder createFromPixels(final int[] array, final int n, final int n2, final boolean b) {
        return new ImageHolder(FeatureFlags.createFromPixels(array, n, n2, b));
    }

    public static ImageHolder createFromBytes(final byte[] array, final int n, final int n2) {
        return new ImageHolder(FeatureFlags.createFromBytes(array, n, n2));
    }
}
