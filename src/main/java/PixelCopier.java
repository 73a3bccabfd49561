/**
 * Copies bitmap pixels and solid fills into the shared PixelSurface buffers as opaque values.
 * drawRows, drawRect and drawScaled walk the source as the tinting draws do but store the source
 * pixel itself, and they do no clipping; fillRect clips its rectangle before filling with
 * fillColor. Masked writes happen only where the alphaPixels entry is at least alphaLimit, and
 * renderMode 2 also sets that entry to alphaLimit.
 */
class PixelCopier extends PixelSurface {
    /**
     * Copies the whole bitmap to (x, y), reading the source straight through, bitmap.width pixels
     * per surface row.
     */
    void drawRows(Bitmap bitmap, int x, int y) {
        int bitmapWidth = bitmap.width;
        int bitmapHeight = bitmap.height;
        int surfaceOffset = x + y * PixelSurface.stride;
        int surfaceEnd = surfaceOffset + PixelSurface.stride * bitmapHeight;
        int sourceOffset = 0;
        int[] srcPixels = bitmap.pixels;
        int i;
        int j;
        int mask;
        if (renderMode == 2) {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + bitmapWidth;
                for (j = surfaceOffset; j < i; sourceOffset++) {
                    // The extra -1 makes this an at-least test. Example: limit 5 and entry 5 give
                    // -1 >> 31 = -1, a write; entry 4 gives 0, no write.
                    mask = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j] - 1) >> 31;
                    // The masked add selects the source pixel where the mask is all ones and keeps
                    // the surface pixel elsewhere.
                    PixelSurface.pixels[j] += ((srcPixels[sourceOffset] - PixelSurface.pixels[j]) & mask);
                    // The stamped entry equals alphaLimit and still passes the at-least test, so a
                    // later copy at the same limit can overwrite this pixel.
                    PixelSurface.alphaPixels[j] += ((PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) & mask);
                    ++j;
                }
                surfaceOffset += PixelSurface.stride;
            }
        } else {
            // Modes other than 2 do the same masked copy but leave alphaPixels unchanged.
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + bitmapWidth;
                for (j = surfaceOffset; j < i; sourceOffset++) {
                    mask = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j] - 1) >> 31;
                    PixelSurface.pixels[j] += ((srcPixels[sourceOffset] - PixelSurface.pixels[j]) & mask);
                    ++j;
                }
                surfaceOffset += PixelSurface.stride;
            }
        }
    }


    void drawRect(Bitmap bitmap, int x, int y, int srcX, int srcY, int width, int height) {
        int surfaceOffset = x + y * PixelSurface.stride;
        int surfaceEnd = surfaceOffset + PixelSurface.stride * height;
        int sourceOffset = srcX + srcY * bitmap.width;
        // Skips the source columns beside the rectangle between rows. Example: bitmap.width 16 and
        // width 5 skip 11.
        int sourceStride = bitmap.width - width;
        int[] srcPixels = bitmap.pixels;
        int i;
        int j;
        int mask;
        if (renderMode == 2) {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + width;
                for (j = surfaceOffset; j < i; sourceOffset++) {
                    mask = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j] - 1) >> 31;
                    PixelSurface.pixels[j] += ((srcPixels[sourceOffset] - PixelSurface.pixels[j]) & mask);
                    PixelSurface.alphaPixels[j] += ((PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) & mask);
                    ++j;
                }
                surfaceOffset += PixelSurface.stride;
                sourceOffset += sourceStride;
            }
        } else {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + width;
                for (j = surfaceOffset; j < i; sourceOffset++) {
                    mask = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j] - 1) >> 31;
                    PixelSurface.pixels[j] += ((srcPixels[sourceOffset] - PixelSurface.pixels[j]) & mask);
                    ++j;
                }
                surfaceOffset += PixelSurface.stride;
                sourceOffset += sourceStride;
            }
        }
    }


    /**
     * Fixed point with 8 fractional bits: srcX and scaleX step along a row and scaleY through
     * rows, so 256 is one source pixel per destination pixel.
     */
    void drawScaled(Bitmap bitmap, int x, int y, int width, int height, int scaleX, int srcX, int scaleY) {
        int surfaceOffset = x + y * PixelSurface.stride;
        int surfaceEnd = surfaceOffset + PixelSurface.stride * height;
        int surfaceStride = PixelSurface.stride - width;
        int scaleYProgress = 0;
        int mask;
        int scaledColor;
        int k;
        if (renderMode == 2) {
            while (surfaceOffset < surfaceEnd) {
                // Clearing the low 8 bits keeps the source row times 256; times bitmap.width that
                // is the row start in srcX's fixed point.
                scaledColor = srcX + (scaleYProgress & ~0xff) * bitmap.width;
                k = surfaceOffset + width;
                while (surfaceOffset < k) {
                    mask = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[surfaceOffset] - 1) >> 31;
                    PixelSurface.pixels[surfaceOffset] += ((bitmap.pixels[scaledColor >> 8] - PixelSurface.pixels[surfaceOffset]) & mask);
                    PixelSurface.alphaPixels[surfaceOffset] += ((PixelSurface.alphaLimit - PixelSurface.alphaPixels[surfaceOffset]) & mask);
                    ++surfaceOffset;
                    scaledColor += scaleX;
                }
                surfaceOffset += surfaceStride;
                scaleYProgress += scaleY;
            }
        } else {
            while (surfaceOffset < surfaceEnd) {
                scaledColor = srcX + (scaleYProgress & ~0xff) * bitmap.width;
                k = surfaceOffset + width;
                while (surfaceOffset < k) {
                    mask = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[surfaceOffset] - 1) >> 31;
                    PixelSurface.pixels[surfaceOffset] += ((bitmap.pixels[scaledColor >> 8] - PixelSurface.pixels[surfaceOffset]) & mask);
                    ++surfaceOffset;
                    scaledColor += scaleX;
                }
                surfaceOffset += surfaceStride;
                scaleYProgress += scaleY;
            }
        }
    }


    /**
     * x and y are shifted by originX and originY, then clipped: left and top are clamped at 0,
     * right and bottom at the clip rectangle's far edge and at the surface's stride and height.
     * Example: x -5, width 20 and originX 0 give left 0 and width 15; a clip right edge of 10 cuts
     * that to 10.
     */
    void fillRect(int x, int y, int width, int height) {
        int left = x;
        left += PixelSurface.originX;
        int top = y;
        top += PixelSurface.originY;
        if (left < 0) {
            width += left;
            left = 0;
        } else {
            // A start past the clip's right edge draws nothing; one exactly on it continues with a
            // width the next step brings to 0 or below.
            if (left > PixelSurface.clipX + PixelSurface.clipWidth) {
                return;
            }
        }
        int clipRight = PixelSurface.clipX + PixelSurface.clipWidth - (left + width);
        if (clipRight < 0) {
            width += clipRight;
        }
        if (top < 0) {
            height += top;
            top = 0;
        } else {
            if (top > PixelSurface.clipY + PixelSurface.clipHeight) {
                return;
            }
        }
        int clipBottom = PixelSurface.clipY + PixelSurface.clipHeight - (top + height);
        if (clipBottom < 0) {
            height += clipBottom;
        }
        int widthOverflow = PixelSurface.stride - (left + width);
        if (widthOverflow < 0) {
            width += widthOverflow;
        }
        int heightOverflow = PixelSurface.height - (top + height);
        if (heightOverflow < 0) {
            height += heightOverflow;
        }
        int surfaceOffset = top * PixelSurface.stride + left;
        // A width or height of 0 or less fills nothing, as the row loop or the row range is then
        // empty.
        int surfaceEnd = surfaceOffset + PixelSurface.stride * height;
        int i;
        int j;
        int mask;
        if (renderMode == 2) {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + width;
                for (j = surfaceOffset; j < i; ++j) {
                    mask = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j] - 1) >> 31;
                    PixelSurface.pixels[j] += ((PixelSurface.fillColor - PixelSurface.pixels[j]) & mask);
                    PixelSurface.alphaPixels[j] += ((PixelSurface.alphaLimit - PixelSurface.alphaPixels[j]) & mask);
                }
                surfaceOffset += PixelSurface.stride;
            }
        } else if (renderMode == 1) {
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + width;
                for (j = surfaceOffset; j < i; ++j) {
                    mask = (PixelSurface.alphaLimit - PixelSurface.alphaPixels[j] - 1) >> 31;
                    PixelSurface.pixels[j] += ((PixelSurface.fillColor - PixelSurface.pixels[j]) & mask);
                }
                surfaceOffset += PixelSurface.stride;
            }
        } else {
            // Any other mode writes every pixel in the rectangle without the alphaPixels test and
            // sets each entry to alphaLimit.
            while (surfaceOffset < surfaceEnd) {
                i = surfaceOffset + width;
                for (j = surfaceOffset; j < i; ++j) {
                    PixelSurface.alphaPixels[j] = PixelSurface.alphaLimit;
                    PixelSurface.pixels[j] = PixelSurface.fillColor;
                }
                surfaceOffset += PixelSurface.stride;
            }
        }
    }
}
