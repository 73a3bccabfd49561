/**
 * Copies bitmap pixels into the shared PixelSurface buffers, writing one only when the source
 * color's top bit is set and its alphaPixels entry is at least alphaLimit. drawRows copies the
 * whole bitmap, drawRect a w by h sub-rectangle and drawScaled a stretched copy stepped in 8.8
 * fixed point; each walks destination rows by stride. In renderMode 2 each written pixel also sets
 * its alphaPixels entry to alphaLimit, and otherwise alphaPixels is only read.
 */
class AlphaBlitter extends PixelSurface {

    void drawRows(Bitmap src, int x, int y) {
        int i = src.width;
        int j = src.height;
        int k = x + y * stride;
        int srcIndex = 0;
        int rowCount = 0;
        int[] srcPixels = src.pixels;
        if (renderMode == 2) {
            while (rowCount < j) {
                int rowEnd = k + i;
                for (int dst = k; dst < rowEnd; dst++) {
                    int color = srcPixels[srcIndex];
                    short limit = alphaLimit;
                    // The AND is negative only when the stored entry is at least limit and the
                    // color's top bit is set, and >> 31 turns that into a -1 or 0 mask. With limit
                    // 5, stored 7 gives -3 and the pixel is copied, while stored 4 gives 0 and it
                    // is skipped.
                    int z = ((limit - alphaPixels[dst] - 1) & color) >> 31;
                    pixels[dst] += (color - pixels[dst]) & z;
                    alphaPixels[dst] += (limit - alphaPixels[dst]) & z;
                    srcIndex++;
                }
                k += stride;
                rowCount++;
            }
        } else {
            while (rowCount < j) {
                int rowEnd = k + i;
                for (int dst = k; dst < rowEnd; dst++) {
                    int color = srcPixels[srcIndex];
                    int z = ((alphaLimit - alphaPixels[dst] - 1) & color) >> 31;
                    pixels[dst] += (color - pixels[dst]) & z;
                    srcIndex++;
                }
                k += stride;
                rowCount++;
            }
        }
    }

    void drawRect(Bitmap src, int i, int j, int x, int y, int w, int h) {
        int k = i + j * stride;
        int end = k + stride * h;
        int l = x + y * src.width;
        // These are the source words left over after each copied row, so l lands on column x of
        // the next source row; j is reused below as each destination row's end.
        int skip = src.width - w;
        int[] srcPixels = src.pixels;
        if (renderMode == 2) {
            while (k < end) {
                j = k + w;
                for (int dst = k; dst < j; dst++) {
                    int color = srcPixels[l];
                    short limit = alphaLimit;
                    int z = ((limit - alphaPixels[dst] - 1) & color) >> 31;
                    pixels[dst] += (color - pixels[dst]) & z;
                    alphaPixels[dst] += (limit - alphaPixels[dst]) & z;
                    l++;
                }
                l += skip;
                k += stride;
            }
        } else {
            while (k < end) {
                j = k + w;
                for (int dst = k; dst < j; dst++) {
                    int color = srcPixels[l];
                    int z = ((alphaLimit - alphaPixels[dst] - 1) & color) >> 31;
                    pixels[dst] += (color - pixels[dst]) & z;
                    l++;
                }
                l += skip;
                k += stride;
            }
        }
    }

    void drawScaled(Bitmap src, int dx, int dy, int dw, int dh, int dx2, int sx, int dy2) {
        int pos = dx + dy * stride;
        int end = pos + dh * stride;
        // pos ends each row dw past its start, so adding this reaches the next row's start.
        int deltaX = stride - dw;
        int k = 0;
        if (renderMode == 2) {
            while (pos < end) {
                // k & ~0xff is k's whole row times 256, so the sum stays in 8.8 units and i >> 8
                // is a pixel index; with k 384, width 10 and sx 0 it reads index 10, the start of
                // row 1.
                int i = sx + (k & ~0xff) * src.width; // fixed-point source index
                int l = pos + dw;
                while (pos < l) {
                    int color = src.pixels[i >> 8];
                    short limit = alphaLimit;
                    int z = ((limit - alphaPixels[pos] - 1) & color) >> 31;
                    pixels[pos] += (color - pixels[pos]) & z;
                    alphaPixels[pos] += (limit - alphaPixels[pos]) & z;
                    pos++;
                    i += dx2;
                }
                pos += deltaX;
                k += dy2;
            }
        } else {
            while (pos < end) {
                int i = sx + (k & ~0xff) * src.width; // fixed-point source index
                int l = pos + dw;
                while (pos < l) {
                    int color = src.pixels[i >> 8];
                    int z = ((alphaLimit - alphaPixels[pos] - 1) & color) >> 31;
                    pixels[pos] += (color - pixels[pos]) & z;
                    pos++;
                    i += dx2;
                }
                pos += deltaX;
                k += dy2;
            }
        }
    }
}
