/**
 * Copies source pixels whose top bit is set and leaves the frame pixel unchanged otherwise. No
 * clipping is done; the area must lie inside the frame.
 */
class CopyBlitter extends PixelSurface {

    void drawRows(Bitmap src, int x, int y) {
        int dw = src.width;
        int dh = src.height;

        // Start and end offsets into 32-bit output 'frame' array
        int i = x + y * stride;
        int j = i + stride * dh;
        int k = 0;

        // Source ARGB pixel-data
        int[] srcPixels = src.pixels;

        // Iterate over rows
        while (i < j) {
            // Destination offset of this row's end
            int l = i + dw;
            for (int x1 = i; x1 < l; x1++) {
                int mask = srcPixels[k] >> 31; // all ones if the source pixel's top bit is set
                // With mask -1 the sum wraps to exactly the source value; with mask 0 nothing
                // changes, so no branch is needed.
                pixels[x1] += (srcPixels[k] - pixels[x1]) & mask; // pick one of two ARGB colors
                k++;
            }
            i += stride;
        }
    }

    void drawRect(Bitmap src, int dx, int dy, int sx, int sy, int sw, int sh) {
        int dw = src.width;

        // Start and end offsets into 32-bit output 'frame' array
        int i = dx + dy * stride;
        int j = i + stride * sh;
        int k = sx + sy * src.width;
        // Source pixels to skip after each row of sw to reach the next row's sx.
        int skip = dw - sw;

        // Source ARGB pixel-data
        int[] srcPixels = src.pixels;

        // Iterate over rows
        while (i < j) {
            // Destination offset of this row's end
            int l = i + sw;
            for (int x1 = i; x1 < l; x1++) {
                int mask = srcPixels[k] >> 31; // all ones if the source pixel's top bit is set
                pixels[x1] += (srcPixels[k] - pixels[x1]) & mask; // pick one of two ARGB colors
                k++;
            }
            k += skip;
            i += stride;
        }
    }

    // Draws src stretched into a dw x dh area at (dx, dy). The source index sx and
    // the steps dx2 and dy2 are fixed-point values with 8 fractional bits.
    void drawScaled(Bitmap src, int dx, int dy, int dw, int dh, int dx2, int sx, int dy2) {
        // Start and end output index, row skip, and fixed-point source row
        int pos = dx + dy * stride;
        int end = pos + dh * stride;
        int deltaX = stride - dw;
        int k = 0;

        // Iterate over rows
        while (pos < end) {
            int l = pos + dw;
            // Clearing the fraction of k gives the whole source row times 256, matching i's 8.8
            // format: k = 0x180 selects row 1.
            int i = sx + (k & ~0xff) * src.width; // row offset into source image
            for (; pos < l; pos++) {
                int mask = src.pixels[i >> 8] >> 31; // all ones if the source pixel's top bit is set
                pixels[pos] += (src.pixels[i >> 8] - pixels[pos]) & mask; // pick one of two ARGB colors
                i += dx2;
            }
            pos += deltaX; // skip to the start of the next row
            k += dy2; // advance the source row
        }
    }

}
