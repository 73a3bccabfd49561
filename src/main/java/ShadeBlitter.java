/**
 * Copies bitmap pixels into the shared PixelSurface buffers, letting each source pixel raise the
 * required alphaPixels level by the low six bits of its top byte. A pixel is written only if its
 * top bit is set and the stored entry is at least alphaLimit plus that offset; in renderMode 2 the
 * entry is then set to that sum. The three draw methods differ only in how source and destination
 * indices advance.
 */
class ShadeBlitter extends PixelSurface
{

    void drawRows(Bitmap src, int x, int y)
    {
        int i = src.width;
        int j = src.height;
        int k = x + y * stride;
        int srcIndex = 0;
        int rowCount = 0;
        int[] srcPixels = src.pixels;
        if(renderMode == 2)
        {
            while(rowCount < j)
            {
                int rowEnd = k + i;
                for(int dst = k; dst < rowEnd; dst++)
                {
                    int color = srcPixels[srcIndex];
                    // Bits 24 to 29 of the color add 0 to 63. With alphaLimit 100 and a top byte
                    // of 0x85 the offset is 5, so b is 105; the pixel needs a stored entry of 105
                    // or more, and that entry then becomes 105.
                    int b = alphaLimit + ((color >> 24) & 0x3f);
                    // The AND is negative only when the stored entry is at least b and the color's
                    // top bit is set, and >> 31 makes that a -1 or 0 mask for both writes.
                    int z = ((b - alphaPixels[dst] - 1) & color) >> 31;
                    pixels[dst] += (color - pixels[dst]) & z;
                    alphaPixels[dst] += (b - alphaPixels[dst]) & z;
                    srcIndex++;
                }

                k += stride;
                rowCount++;
            }
        } else
        {
            while(rowCount < j)
            {
                int rowEnd = k + i;
                for(int dst = k; dst < rowEnd; dst++)
                {
                    int color = srcPixels[srcIndex];
                    // This is the same test with the threshold inlined, and alphaPixels is left
                    // unchanged here.
                    int z = ((alphaLimit + ((color >> 24) & 0x3f) - alphaPixels[dst] - 1) & color) >> 31;
                    pixels[dst] += (color - pixels[dst]) & z;
                    srcIndex++;
                }

                k += stride;
                rowCount++;
            }
        }
    }

    void drawRect(Bitmap src, int i, int j, int x, int y, int w, int h)
    {
        int k = i + j * stride;
        int end = k + stride * h;
        int l = x + y * src.width;
        // Source step from the end of one copied row to column x of the next; j is reused as each
        // destination row's end.
        int skip = src.width - w;
        int[] srcPixels = src.pixels;
        if(renderMode == 2)
        {
            while(k < end)
            {
                j = k + w;
                for(int dst = k; dst < j; dst++)
                {
                    int color = srcPixels[l];
                    int b = alphaLimit + ((color >> 24) & 0x3f);
                    int z = ((b - alphaPixels[dst] - 1) & color) >> 31;
                    pixels[dst] += (color - pixels[dst]) & z;
                    alphaPixels[dst] += (b - alphaPixels[dst]) & z;
                    l++;
                }

                l += skip;
                k += stride;
            }
        } else
        {
            while(k < end)
            {
                j = k + w;
                for(int dst = k; dst < j; dst++)
                {
                    int color = srcPixels[l];
                    int z = ((alphaLimit + ((color >> 24) & 0x3f) - alphaPixels[dst] - 1) & color) >> 31;
                    pixels[dst] += (color - pixels[dst]) & z;
                    l++;
                }

                l += skip;
                k += stride;
            }
        }
    }

    void drawScaled(Bitmap src, int dx, int dy, int dw, int dh, int dx2, int sx, int dy2)
    {
        int pos = dx + dy * stride;
        int end = pos + dh * stride;
        // pos ends each row dw past its start, so this step reaches the next row.
        int deltaX = stride - dw;
        int k = 0;
        if(renderMode == 2)
        {
            while(pos < end)
            {
                // k carries 8 fraction bits. Masked to whole rows and multiplied by src.width, it
                // becomes a row offset in the same 8.8 units as sx, so i >> 8 indexes src.pixels.
                int i = sx + (k & ~0xff) * src.width; // fixed-point source index
                int l = pos + dw;
                while(pos < l)
                {
                    int color = src.pixels[i >> 8];
                    int b = alphaLimit + ((color >> 24) & 0x3f);
                    int z = ((b - alphaPixels[pos] - 1) & color) >> 31;
                    pixels[pos] += (color - pixels[pos]) & z;
                    alphaPixels[pos] += (b - alphaPixels[pos]) & z;
                    pos++;
                    i += dx2;
                }

                pos += deltaX;
                k += dy2;
            }
        } else
        {
            while(pos < end)
            {
                int i = sx + (k & ~0xff) * src.width; // fixed-point source index
                int l = pos + dw;
                while(pos < l)
                {
                    int color = src.pixels[i >> 8];
                    int z = ((alphaLimit + ((color >> 24) & 0x3f) - alphaPixels[pos] - 1) & color) >> 31;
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
