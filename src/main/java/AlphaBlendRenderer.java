/**
 * Adds a scaled copy of a source Bitmap onto the shared PixelSurface pixel array, either as a
 * whole bitmap, as a sub-rectangle, or stretched in 8.8 fixed-point steps. Each pixel is scaled by
 * RenderConfig.blendLevel out of 256 and dropped unless its bit 31 is set. It is then added
 * channel by channel, with carries caught in each channel's cleared low bit. No variant clips, so
 * callers must keep every read and write inside both arrays.
 */
class AlphaBlendRenderer extends PixelSurface {
    // Scales each source pixel by the blend level and adds it to the target with per-channel saturation.
    void drawRows(Bitmap source, int x, int y) {
        if (RenderConfig.blendLevel < 8) {
            return;
        }
        int width = source.width;
        int height = source.height;
        // dst moves one stride per row, while src runs straight through the source because whole
        // rows are copied.
        int dst = y * PixelSurface.stride + x;
        int dstEnd = dst + PixelSurface.stride * height;
        int src = 0;
        int[] srcPixels = source.pixels;
        for (; dst < dstEnd; dst += PixelSurface.stride) {
            int rowEnd = dst + width;
            int p = dst;
            while (p < rowEnd) {
                int s = srcPixels[src];
                // Red and blue are scaled in one multiply and green in another, for example red
                // 200 at level 128 gives 200 * 128 >> 8 = 100. The 0xfe masks clear each channel's
                // low bit, and s >> 31 is all ones only when bit 31 is set, so other pixels add
                // zero.
                int blended = ((s & 0xff00ff) * RenderConfig.blendLevel >> 8 & 0xfe00fe) + ((s & 0xff00) * RenderConfig.blendLevel >> 8 & 0xfe00) & s >> 31;
                int sum = (PixelSurface.pixels[p] & 0xfefefe) + blended;
                // 16843008 is 0x1010100, the positions where carries land; subtracting the shifted
                // carries sets the bits of each channel that overflowed.
                PixelSurface.pixels[p] = sum | 16843008 - ((sum & 0x1010100) >> 7);
                p++;
                src++;
            }
        }
    }

    void drawRect(Bitmap source, int x, int y, int srcX, int srcY, int rectWidth, int rectHeight) {
        if (RenderConfig.blendLevel < 8) {
            return;
        }
        int width = source.width;
        int dst = y * PixelSurface.stride + x;
        int dstEnd = dst + PixelSurface.stride * rectHeight;
        int src = srcX + srcY * source.width;
        int[] srcPixels = source.pixels;
        // Jumps from the end of one copied row to the start of the rectangle's next row; a
        // 100-wide source with a 30-wide rectangle skips 70.
        int srcSkip = width - rectWidth;
        for (; dst < dstEnd; dst += PixelSurface.stride) {
            int rowEnd = dst + rectWidth;
            int p = dst;
            while (p < rowEnd) {
                int s = srcPixels[src];
                int blended = ((s & 0xff00ff) * RenderConfig.blendLevel >> 8 & 0xfe00fe) + ((s & 0xff00) * RenderConfig.blendLevel >> 8 & 0xfe00) & s >> 31;
                int sum = (PixelSurface.pixels[p] & 0xfefefe) + blended;
                PixelSurface.pixels[p] = sum | 16843008 - ((sum & 0x1010100) >> 7);
                p++;
                src++;
            }
            src += srcSkip;
        }
    }

    void drawScaled(Bitmap source, int x, int y, int width, int height, int stepX, int srcX, int stepY) {
        if (RenderConfig.blendLevel < 8) {
            return;
        }
        int dst = x + y * PixelSurface.stride;
        int dstEnd = dst + height * PixelSurface.stride;
        int dstSkip = PixelSurface.stride - width;
        int fracY = 0;
        int[] srcPixels = source.pixels;
        while (dst < dstEnd) {
            // fracY keeps only its whole row times 256, so multiplying by source.width lands in
            // the same 8.8 units as src; stepY 128 with fracY 384 picks source row 1.
            int src = srcX + (fracY & ~0xff) * source.width;
            int rowEnd = dst + width;
            while (dst < rowEnd) {
                int s = srcPixels[src >> 8];
                int blended = ((s & 0xff00ff) * RenderConfig.blendLevel >> 8 & 0xfe00fe) + ((s & 0xff00) * RenderConfig.blendLevel >> 8 & 0xfe00) & s >> 31;
                int sum = (PixelSurface.pixels[dst] & 0xfefefe) + blended;
                PixelSurface.pixels[dst] = sum | 16843008 - ((sum & 0x1010100) >> 7);
                dst++;
                src += stepX;
            }
            dst += dstSkip;
            fracY += stepY;
        }
    }
}
