/**
 * Blends one tint color into the shared PixelSurface buffers, using each source bitmap pixel only
 * as a coverage level, not as a color. setTint fills the static masks that all three draw methods
 * read; until it runs they are 0 and blending darkens toward black. drawRows covers a whole
 * bitmap, drawRect a sub-rectangle and drawScaled a bitmap stepped in fixed point. Each writes
 * only where the alphaPixels entry is above alphaLimit, and no method clips, so every index must
 * lie inside the surface and the bitmap.
 */
class ColorBlender extends PixelSurface {
    /**
     * Red and blue share one mask and green has its own, so each can be multiplied by an 8-bit
     * weight without spilling into its neighbour.
     */
    static int rgbMask, redBlueMask, greenMask;

    /**
     * Bits above 24 are dropped. Example: 0x12345678 gives rgbMask 0x345678, redBlueMask 0x340078
     * and greenMask 0x5600.
     */
    static void setTint(int color) {
        rgbMask = color & 0xFFFFFF;
        redBlueMask = rgbMask & 0xFF00FF;
        greenMask = rgbMask & 0xFF00;
    }

    /**
     * Draws the whole bitmap with its top-left at (x, y); sourceOffset runs straight through
     * src.pixels, src.width pixels per surface row.
     */
    void drawRows(Bitmap src, int x, int y) {
        int bitmapWidth = src.width;
        int bitmapHeight = src.height;
        int surfaceOffset = x + y * PixelSurface.stride;
        int surfaceEnd = surfaceOffset + PixelSurface.stride * bitmapHeight;
        int sourceOffset = 0;
        int[] srcPixels = src.pixels;
        int i;
        int j;
        int alphaLevel;
        int inverseAlpha;
        int compositeColor;
        int mixMethod;
        // Any renderMode other than 2 takes the second loop, the same blend without updating
        // alphaPixels.
        if (renderMode == 2) {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + bitmapWidth;
                for (j = surfaceOffset; j < i; sourceOffset++) {
                    // All ones when the alphaPixels entry is greater than alphaLimit, else 0.
                    // Example: limit 3 and entry 5 give -2 >> 31 = -1, so the pixel is written;
                    // entry 3 gives 0, so it is not.
                    mixMethod = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) >> 31;
                    // Coverage comes from bits 1 to 7 of the source pixel, 0 to 127, so the old
                    // pixel always keeps at least 128/256 of its weight.
                    alphaLevel = (srcPixels[sourceOffset] >> 1) & 0x7F;
                    inverseAlpha = 0xFF - alphaLevel;
                    // The mask after each shift drops what spilled out of a channel and the sign
                    // bits copied in when a red product passes bit 31. Example: old 0xFFFFFF, tint
                    // 0xFF0000 and source 0xFE give weights 128 and 127, so 0x7F7F7F plus 0x7E0000
                    // is 0xFD7F7F. The weights add to 255, so the sum never carries.
                    compositeColor = ((PixelSurface.pixels[j] & 0xFF00FF) * inverseAlpha >> 8 & 0xFF00FF)
                            + ((PixelSurface.pixels[j] & 0xFF00) * inverseAlpha >> 8 & 0xFF00)
                            + (ColorBlender.redBlueMask * alphaLevel >> 8 & 0xFF00FF)
                            + (ColorBlender.greenMask * alphaLevel >> 8 & 0xFF00);
                    // Adds the difference only where the mask is all ones, so the pixel becomes
                    // compositeColor there and stays as it was elsewhere.
                    PixelSurface.pixels[j] += ((compositeColor - PixelSurface.pixels[j]) & mixMethod);
                    // The entry now equals alphaLimit, so a later blend at the same limit skips
                    // this pixel.
                    PixelSurface.alphaPixels[j] += ((PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) & mixMethod);
                    ++j;
                }
                surfaceOffset += PixelSurface.stride;
            }
        } else {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + bitmapWidth;
                for (j = surfaceOffset; j < i; sourceOffset++) {
                    mixMethod = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) >> 31;
                    alphaLevel = (srcPixels[sourceOffset] >> 1) & 0x7f;
                    inverseAlpha = 0xff - alphaLevel;
                    compositeColor = ((PixelSurface.pixels[j] & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff)
                            + ((PixelSurface.pixels[j] & 0xff00) * inverseAlpha >> 8 & 0xff00)
                            + (ColorBlender.redBlueMask * alphaLevel >> 8 & 0xff00ff)
                            + (ColorBlender.greenMask * alphaLevel >> 8 & 0xff00);
                    PixelSurface.pixels[j] += ((compositeColor - PixelSurface.pixels[j]) & mixMethod);
                    ++j;
                }
                surfaceOffset += PixelSurface.stride;
            }
        }
    }

    void drawRect(Bitmap src, int x, int y, int srcX, int srcY, int width, int height) {
        int surfaceOffset = x + y * PixelSurface.stride;
        int surfaceEnd = surfaceOffset + PixelSurface.stride * height;
        int sourceOffset = srcX + srcY * src.width;
        // Skips the source columns outside the rectangle after each row. Example: src.width 10 and
        // width 4 skip 6 after every 4 pixels.
        int sourceStride = src.width - width;
        int[] srcPixels = src.pixels;
        int i;
        int j;
        int mixMethod;
        int alphaLevel;
        int inverseAlpha;
        int compositeColor;
        if (renderMode == 2) {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + width;
                for (j = surfaceOffset; j < i; sourceOffset++) {
                    mixMethod = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) >> 31;
                    alphaLevel = (srcPixels[sourceOffset] >> 1) & 0x7f;
                    inverseAlpha = 0xff - alphaLevel;
                    compositeColor = ((PixelSurface.pixels[j] & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff)
                            + ((PixelSurface.pixels[j] & 0xff00) * inverseAlpha >> 8 & 0xff00)
                            + (ColorBlender.redBlueMask * alphaLevel >> 8 & 0xff00ff)
                            + (ColorBlender.greenMask * alphaLevel >> 8 & 0xff00);
                    PixelSurface.pixels[j] += ((compositeColor - PixelSurface.pixels[j]) & mixMethod);
                    PixelSurface.alphaPixels[j] += ((PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) & mixMethod);
                    ++j;
                }
                surfaceOffset += PixelSurface.stride;
                sourceOffset += sourceStride;
            }
        } else {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + width;
                for (j = surfaceOffset; j < i; sourceOffset++) {
                    mixMethod = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) >> 31;
                    alphaLevel = (srcPixels[sourceOffset] >> 1) & 0x7f;
                    inverseAlpha = 0xff - alphaLevel;
                    compositeColor = ((PixelSurface.pixels[j] & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff)
                            + ((PixelSurface.pixels[j] & 0xff00) * inverseAlpha >> 8 & 0xff00)
                            + (ColorBlender.redBlueMask * alphaLevel >> 8 & 0xff00ff)
                            + (ColorBlender.greenMask * alphaLevel >> 8 & 0xff00);
                    PixelSurface.pixels[j] += ((compositeColor - PixelSurface.pixels[j]) & mixMethod);
                    ++j;
                }
                surfaceOffset += PixelSurface.stride;
                sourceOffset += sourceStride;
            }
        }
    }

    /**
     * srcX, scaleX and scaleY are in 1/256 of a source pixel; width and height are the destination
     * size. Example: scaleX 128 and scaleY 128 show each source pixel as a 2 by 2 block.
     */
    void drawScaled(Bitmap src, int x, int y, int width, int height, int scaleX, int srcX, int scaleY) {
        int surfaceOffset = x + y * PixelSurface.stride;
        int surfaceEnd = surfaceOffset + PixelSurface.stride * height;
        // After the inner loop surfaceOffset is already width past the row start, so this gap
        // reaches the next row.
        int surfaceStride = PixelSurface.stride - width;
        int scaleYProgress = 0;
        int mixMethod;
        int alphaLevel;
        int inverseAlpha;
        int compositeColor;
        int scaledColor;
        int k;
        if (renderMode == 2) {
            while (surfaceOffset < surfaceEnd) {
                // Clearing the low 8 bits keeps the source row times 256, and times src.width that
                // is the row start in srcX's fixed point. Example: scaleYProgress 600 keeps 512,
                // row 2; with src.width 10 and srcX 0 the start is 5120 >> 8 = 20.
                scaledColor = srcX + (scaleYProgress & ~0xff) * src.width;
                k = surfaceOffset + width;
                while (surfaceOffset < k) {
                    // Holds the source pixel at the integer part of scaledColor until the blend
                    // overwrites it.
                    compositeColor = src.pixels[scaledColor >> 8];
                    mixMethod = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[surfaceOffset]) >> 31;
                    alphaLevel = (compositeColor >> 1) & 0x7f;
                    inverseAlpha = 0xff - alphaLevel;
                    compositeColor = ((PixelSurface.pixels[surfaceOffset] & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff)
                            + ((PixelSurface.pixels[surfaceOffset] & 0xff00) * inverseAlpha >> 8 & 0xff00)
                            + (ColorBlender.redBlueMask * alphaLevel >> 8 & 0xff00ff)
                            + (ColorBlender.greenMask * alphaLevel >> 8 & 0xff00);
                    PixelSurface.pixels[surfaceOffset] += ((compositeColor - PixelSurface.pixels[surfaceOffset]) & mixMethod);
                    PixelSurface.alphaPixels[surfaceOffset] += ((PixelSurface.alphaLimit - PixelSurface.alphaPixels[surfaceOffset]) & mixMethod);
                    ++surfaceOffset;
                    scaledColor += scaleX;
                }
                surfaceOffset += surfaceStride;
                scaleYProgress += scaleY;
            }
        } else {
            while (surfaceOffset < surfaceEnd) {
                scaledColor = srcX + (scaleYProgress & ~0xff) * src.width;
                k = surfaceOffset + width;
                while (surfaceOffset < k) {
                    compositeColor = src.pixels[scaledColor >> 8];
                    mixMethod = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[surfaceOffset]) >> 31;
                    alphaLevel = (compositeColor >> 1) & 0x7f;
                    inverseAlpha = 0xff - alphaLevel;
                    compositeColor = ((PixelSurface.pixels[surfaceOffset] & 0xff00ff) * inverseAlpha >> 8 & 0xff00ff)
                            + ((PixelSurface.pixels[surfaceOffset] & 0xff00) * inverseAlpha >> 8 & 0xff00)
                            + (ColorBlender.redBlueMask * alphaLevel >> 8 & 0xff00ff)
                            + (ColorBlender.greenMask * alphaLevel >> 8 & 0xff00);
                    PixelSurface.pixels[surfaceOffset] += ((compositeColor - PixelSurface.pixels[surfaceOffset]) & mixMethod);
                    ++surfaceOffset;
                    scaledColor += scaleX;
                }
                surfaceOffset += surfaceStride;
                scaleYProgress += scaleY;
            }
        }
    }
}
