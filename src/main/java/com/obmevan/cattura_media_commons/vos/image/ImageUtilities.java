package com.obmevan.cattura_media_commons.vos.image;

import java.awt.image.BufferedImage;

/**
 * Helpers over images.
 */
public final class ImageUtilities {
    private ImageUtilities() {}

    /** The image's pixels, row by row, as 0xAARRGGBB ints. */
    public static int[] getPixels(BufferedImage $img) {
        int w = $img.getWidth(), h = $img.getHeight();
        return $img.getRGB(0, 0, w, h, null, 0, w);
    }
}
