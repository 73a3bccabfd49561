/**
 * Keeps the static frame buffer shared by every subclass: an ARGB int array and a parallel short
 * array, both indexed y * stride + x, with the clip box, origin offset and fill color. Subclasses
 * supply the three bitmap draws, while fillRect and drawLine work here on the same fields.
 * saveBuffer and saveRegion copy into arrays allocated on first use at stride * height, and
 * restoreBuffer copies them back, so stride and height must be set before the first save.
 */
abstract class PixelSurface {

    abstract void drawRows(Bitmap src, int x, int y);

    abstract void drawRect(Bitmap src, int x, int y, int x2, int y2, int w, int h);

    abstract void drawScaled(Bitmap src, int dx, int dy, int dw, int dh, int dx2, int sx, int dy2);


    static boolean useAlpha = false; // whether alphaPixels is saved and restored along with pixels
    static int renderMode; // 2 = drawing also writes alphaPixels
    static int[] pixels; // output 32-bit 'frame' buffer

    // per-pixel values that the blitters compare against alphaLimit
    static short[] alphaPixels;

    static int stride; // pixels per row
    static int height; // total rows
    static int originX; // offset added to fillRect and drawLine coordinates
    static int originY; // ^
    static int clipX;
    static int clipWidth;
    static int clipY;
    static int clipHeight;
    static int fillColor; // ARGB color used by fillRect and drawLine
    static short alphaLimit; // compared against and written to alphaPixels by the blitters

    static int[] savedPixels;
    static short[] savedAlpha;

    static void saveBuffer() {
        if (savedPixels == null)
            savedPixels = new int[stride * height];
        if (savedAlpha == null && useAlpha)
            savedAlpha = new short[stride * height];
        System.arraycopy(pixels, 0, savedPixels, 0, stride * height);
        if (useAlpha)
            System.arraycopy(alphaPixels, 0, savedAlpha, 0, stride * height);
    }

    /**
     * Copies a rectangle into the saved arrays at the same offsets, so a later restoreBuffer also
     * brings back this region. Nothing is clipped here, so the rectangle must already lie inside
     * the buffer.
     */
    static void saveRegion(int x, int y, int w, int h) {
        if (savedPixels == null)
            savedPixels = new int[stride * height];
        if (savedAlpha == null && useAlpha)
            savedAlpha = new short[stride * height];
        int x2 = x + w;
        int y2 = y + h;
        int i;
        int j;
        if (useAlpha) {
            i = y;
            while (i < y2) {
                j = x;
                while (j < x2) {
                    int z = i * stride + j;
                    savedPixels[z] = pixels[z];
                    savedAlpha[z] = alphaPixels[z];
                    j++;
                }
                i++;
            }
        } else {
            i = y;
            while (i < y2) {
                j = x;
                while (j < x2) {
                    int z = i * stride + j;
                    savedPixels[z] = pixels[z];
                    j++;
                }
                i++;
            }
        }
    }

    /**
     * The alpha snapshot is copied back only when both the static useAlpha and this parameter are
     * true and a snapshot exists. If nothing was saved, the buffer is left as is.
     */
    static void restoreBuffer(boolean useAlpha) {
        if (savedPixels != null)
            System.arraycopy(savedPixels, 0, pixels, 0, stride * height);
        if (PixelSurface.useAlpha && useAlpha && savedAlpha != null)
            System.arraycopy(savedAlpha, 0, alphaPixels, 0, stride * height);
    }


    void fillRect(int x, int y, int w, int h) {
        x += originX;
        y += originY;
        // Left and top edges clamp to 0, while right and bottom edges clamp to the clip box's far
        // edge and then to the buffer. If clipping leaves w or h at zero or below, the loops draw
        // nothing.
        if (x < 0) {
            w += x;
            x = 0;
        } else if (x > clipX + clipWidth)
            return;
        int x2 = (clipX + clipWidth) - (x + w);
        if (x2 < 0)
            w += x2;
        if (y < 0) {
            h += y;
            y = 0;
        } else if (y > clipY + clipHeight)
            return;
        int y2 = (clipY + clipHeight) - (y + h);
        if (y2 < 0)
            h += y2;
        x2 = stride - (x + w);
        if (x2 < 0)
            w += x2;
        x2 = height - (y + h);
        if (x2 < 0)
            h += x2;
        int j = y * stride + x;
        int k = j + stride * h;
        // An alpha of 220 or more paints solid, 17 to 219 blends half and half, and 16 or less
        // draws nothing.
        int a = (fillColor >> 24) & 0xff;
        if (a >= 220) {
            while (j < k) {
                x = j + w;
                for (int idx = j; idx < x; idx++) // solid fill
                    pixels[idx] = fillColor;
                j += stride;
            }
        } else if (a > 16) {
            // Clearing each channel's low bit and the alpha byte lets all channels be summed and
            // halved at once without bits crossing channels. For example, red 0x80 and 0x40 give
            // 0x60, and the result's alpha byte is zero.
            int blend = fillColor & 0xfefefe;

            while (j < k) {
                x = j + w;
                for (int idx = j; idx < x; idx++) { // 50% translucent
                    int dst = pixels[idx] & 0xfefefe;
                    pixels[idx] = dst + blend >> 1;
                }

                j += stride;
            }
        }
    }

    void drawLine(int x1, int y1, int x3, int y3, int thickness) {
        x1 += originX;
        x3 += originX;
        y1 += originY;
        y3 += originY;

        if (x3 < x1) {
            int t = x1;
            x1 = x3;
            x3 = t;
            t = y1;
            y1 = y3;
            y3 = t;
        }

        // c is half the thickness; the clip box shrinks by c on every side so the band drawn
        // around the line stays inside it.
        int c = thickness >> 1;
        int left = clipX + c;
        int right = clipX + clipWidth - c;
        int top = clipY + c;
        int bottom = clipY + clipHeight - c;
        if (x1 >= right || x3 < left)
            return;
        // clip horizontally, moving the y values along the line (8.8 fixed point)
        if (x1 < left) {
            // Because << binds looser than -, this is ((left - x1) << 8) / (x3 - x1) as an 8.8
            // fraction. For x1 -10, x3 30, y1 0, y3 40 and left 0 it is 64, which moves y1 by 40 *
            // 64 >> 8 = 10.
            y1 += (y3 - y1) * ((left - x1 << 8) / (x3 - x1)) >> 8;
            x1 = left;
        }
        if (x3 >= right) {
            y3 += (y1 - y3) * ((x3 - right - 1 << 8) / (x3 - x1)) >> 8;
            x3 = right - 1;
        }
        if (y3 < y1) {
            // line rises from left to right
            if (y1 < top || y3 >= bottom)
                return;
            // In a rising line (x3, y3) is the upper end, so it is clipped to the top and x3
            // slides back toward x1 by the same fraction.
            if (y3 < top) {
                int ratio = (top - y3 << 8) / (y1 - y3);
                y3 = top;
                x3 += (x1 - x3) * ratio >> 8;
            }
            if (y1 >= bottom) {
                int ratio = (y1 - bottom - 1 << 8) / (y1 - y3);
                y1 = bottom - 1;
                x1 += (x3 - x1) * ratio >> 8;
            }
            int dy = y1 - y3;
            int dx = x3 - x1;
            // Shallow lines step one column at a time with an 8.8 row position and draw thickness
            // pixels downward from pos >> 8. Steep lines step one row at a time, upward here, and
            // draw thickness pixels to the right. The end column or row itself is not drawn.
            if (dx >= dy) {
                if (dx == 0)
                    return;
                int start = y1 - c;
                int end = y3 - c;
                // The step is negative because y falls as x grows; dy 5 and dx 10 give -128, half
                // a row per column.
                int step = -(dy << 8) / dx;
                int pos = start << 8;
                for (int x = x1; x < x3; x++) {
                    for (int w = 0; w < thickness; w++)
                        pixels[((pos >> 8) + w) * stride + x] = fillColor;

                    pos += step;
                }

                return;
            }
            if (dy == 0)
                return;
            int start = x1 - c;
            int end = x3 - c;
            int step = (dx << 8) / dy;
            int pos = start << 8;
            for (int y = y1; y > y3; y--) {
                for (int w = 0; w < thickness; w++)
                    pixels[y * stride + (pos >> 8) + w] = fillColor;

                pos += step;
            }

            return;
        }
        // line falls from left to right
        if (y3 < top || y1 >= bottom)
            return;
        // In a falling line (x1, y1) is the upper end, so the clipping mirrors the rising case.
        if (y1 < top) {
            int ratio = (top - y1 << 8) / (y3 - y1);
            y1 = top;
            x1 += (x3 - x1) * ratio >> 8;
        }
        if (y3 >= bottom) {
            int ratio = (y3 - bottom - 1 << 8) / (y3 - y1);
            y3 = bottom - 1;
            x3 += (x1 - x3) * ratio >> 8;
        }
        int dy = y3 - y1;
        int dx = x3 - x1;
        if (dx >= dy) {
            if (dx == 0)
                return;
            int start = y1 - c;
            int end = y3 - c;
            int step = (dy << 8) / dx;
            int pos = start << 8;
            for (int x = x1; x < x3; x++) {
                for (int w = 0; w < thickness; w++)
                    pixels[((pos >> 8) + w) * stride + x] = fillColor;

                pos += step;
            }

            return;
        }
        if (dy == 0)
            return;
        int start = x1 - c;
        int end = x3 - c;
        int step = (dx << 8) / dy;
        int pos = start << 8;
        for (int y = y1; y < y3; y++) {
            for (int w = 0; w < thickness; w++)
                pixels[y * stride + (pos >> 8) + w] = fillColor;

            pos += step;
        }
    }
}
