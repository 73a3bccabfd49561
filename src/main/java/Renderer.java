import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * The game's software renderer over PixelSurface's static frame. Depth: a smaller value is nearer,
 * and a pixel is drawn where the stored depth is at least the current one. Layer 3 is the
 * backdrop (fills overwrite), layer 2 the board (depth written), layers 0 and 1 what is drawn
 * each frame (depth tested only). The clip is in frame coordinates; translate does not move it.
 */
class Renderer {
    static ParticleSystem particles;
    static final Dimension board = new Dimension(400, 342);

    private final PixelCopier copier = new PixelCopier();
    private final CopyBlitter translucent = new CopyBlitter(); // PixelSurface's own 50% fill
    private final AlphaBlitter alphaBlitter = new AlphaBlitter();
    private final ShadeBlitter shadeBlitter = new ShadeBlitter();
    private final ColorBlender colorBlender = new ColorBlender();
    private final AlphaBlendRenderer blendRenderer = new AlphaBlendRenderer();
    private final Bitmap mirror = new Bitmap();

    private int width;
    private int height;
    private int[] pixels;
    private short[] depth;
    private boolean autoClear = true;
    private int layer;
    private int depthMode;
    private int blendMode;
    private boolean tinted;
    private int tint;
    private int alpha = 256;
    private boolean dimmed;
    private boolean sorted;
    private PoolNode queue; // the sorted batch, farthest first

    Renderer(int width, int height) {
        setSize(width, height);
        setMode();
    }

    /**
     * Starts a frame: resets translation and clip, then clears, or with auto clear off restores
     * the saved picture and its depth.
     */
    void setSize(int width, int height) {
        if (pixels == null || width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            pixels = new int[width * height];
            depth = new short[width * height];
            PixelSurface.savedPixels = null;
            PixelSurface.savedAlpha = null;
        }
        PixelSurface.pixels = pixels;
        PixelSurface.alphaPixels = depth;
        PixelSurface.stride = width;
        PixelSurface.height = height;
        PixelSurface.originX = 0;
        PixelSurface.originY = 0;
        setClip(0, 0, width, height);
        if (autoClear)
            clear();
        else
            PixelSurface.restoreBuffer(true);
    }

    void clear() {
        java.util.Arrays.fill(pixels, 0);
        java.util.Arrays.fill(depth, (short) 32767);
    }

    int[] getPixels() { return pixels; }

    /** Whether the saved picture keeps its depth. */
    void setOpaque(boolean opaque) { PixelSurface.useAlpha = opaque; }

    void setLayer(int layer) {
        this.layer = layer;
        setMode();
    }

    private void setMode() {
        PixelSurface.renderMode = layer == 3 ? 0 : layer == 2 && depthMode == 0 ? 2 : 1;
    }

    /** Saves the whole frame as the picture each frame starts from. */
    void flush() { PixelSurface.saveBuffer(); }

    /** Saves this rectangle of the frame into that picture. */
    void invalidate(int x, int y, int w, int h) {
        x += PixelSurface.originX;
        y += PixelSurface.originY;
        int x2 = Math.min(x + w, width);
        int y2 = Math.min(y + h, height);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (x2 > x && y2 > y)
            PixelSurface.saveRegion(x, y, x2 - x, y2 - y);
    }

    void setAutoClear(boolean autoClear) { this.autoClear = autoClear; }
    void setDepth(int depth) { PixelSurface.alphaLimit = (short) depth; }

    /** 1: draw without writing depth, until mode 0. */
    void setDepthMode(int mode) {
        depthMode = mode;
        setMode();
    }

    /** While on, drawImage queues its draws; flushSorted draws them farthest first. */
    void setSorted(boolean sorted) { this.sorted = sorted; }

    void flushSorted() {
        short limit = PixelSurface.alphaLimit;
        while (queue != null) {
            PoolNode n = queue;
            queue = n.next;
            PixelSurface.alphaLimit = n.flags;
            draw(n.sprite, n.xStart, n.yStart, n.xStart + n.width, n.yStart + n.height, n.offsetX, n.offsetY, n.originX, n.originY);
            n.sprite = null;
            PoolNode.recycle(n);
        }
        PixelSurface.alphaLimit = limit;
    }

    /** 2: bitmaps draw with their depth offsets (ShadeBlitter). */
    void setBlendMode(int mode) { blendMode = mode; }

    /** Mode 1 blends the colour into the frame, weighted by each source pixel; mode 0 ends it. */
    void setBlend(int mode, int color) { setTint(mode, color); }

    void setTint(int mode, int color) {
        tinted = mode != 0;
        tint = color;
    }

    /** Dimmed bitmaps draw at half their opacity. */
    void setDimmed(boolean dimmed) { this.dimmed = dimmed; }

    /** Bitmap opacity 0..256; below 256 they are added to the frame at that level. */
    void setAlpha(int alpha) { this.alpha = alpha; }

    void setColor(Color color) { PixelSurface.fillColor = color.getRGB(); }

    /** Colours with alpha 220 and up fill solidly and depth-tested, others at 50%. */
    void fillRect(int x, int y, int w, int h) {
        // The fills clip the right and bottom edges themselves, the left and top only at 0.
        int left = PixelSurface.clipX - PixelSurface.originX;
        int top = PixelSurface.clipY - PixelSurface.originY;
        if (x < left) {
            w -= left - x;
            x = left;
        }
        if (y < top) {
            h -= top - y;
            y = top;
        }
        (PixelSurface.fillColor >>> 24 >= 220 ? copier : translucent).fillRect(x, y, w, h);
    }

    void drawLine(int x1, int y1, int x2, int y2, int thickness) {
        copier.drawLine(x1, y1, x2, y2, thickness);
    }

    /**
     * Draws the source rectangle into the destination one, scaled when the sizes differ. A
     * reversed source span (sx1 > sx2) mirrors: columns sx1 down to sx2 + 1 are drawn.
     */
    void drawImage(Bitmap b, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
        dx1 += PixelSurface.originX;
        dx2 += PixelSurface.originX;
        dy1 += PixelSurface.originY;
        dy2 += PixelSurface.originY;
        if (!sorted) {
            draw(b, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
            return;
        }
        PoolNode n = PoolNode.obtain();
        n.sprite = b;
        n.xStart = dx1;
        n.yStart = dy1;
        n.width = dx2 - dx1;
        n.height = dy2 - dy1;
        n.offsetX = sx1; // source corners
        n.offsetY = sy1;
        n.originX = sx2;
        n.originY = sy2;
        n.flags = PixelSurface.alphaLimit; // depth
        PoolNode prev = null;
        PoolNode p = queue;
        while (p != null && p.flags >= n.flags) {
            prev = p;
            p = p.next;
        }
        n.next = p;
        if (prev == null)
            queue = n;
        else
            prev.next = n;
    }

    void drawRegion(Bitmap b, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
        drawImage(b, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
    }

    void drawScaled(Bitmap b, int x, int y, int w, int h) {
        drawImage(b, x, y, x + w, y + h, 0, 0, b.width, b.height);
    }

    /** Destination in frame coordinates. */
    private void draw(Bitmap b, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
        int level = alpha * b.alpha >> 8;
        if (dimmed)
            level >>= 1;
        if (sx1 > sx2) {
            // a mirrored copy of the span; what lies outside the bitmap stays blank
            int w = sx1 - sx2;
            int h = sy2 - sy1;
            if (h <= 0)
                return;
            if (mirror.pixels == null || mirror.pixels.length < w * h)
                mirror.pixels = new int[w * h];
            mirror.width = w;
            mirror.height = h;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int u = sx1 - x;
                    int v = sy1 + y;
                    mirror.pixels[y * w + x] = u >= 0 && u < b.width && v >= 0 && v < b.height ? b.pixels[v * b.width + u] : 0;
                }
            b = mirror;
            sx1 = 0;
            sy1 = 0;
            sx2 = w;
            sy2 = h;
        }
        int sw = sx2 - sx1;
        int sh = sy2 - sy1;
        int dw = dx2 - dx1;
        int dh = dy2 - dy1;
        if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
            return;
        // source steps per destination pixel and source position, 8.8 fixed point
        int stepX = (sw << 8) / dw;
        int stepY = (sh << 8) / dh;
        int fx = sx1 << 8;
        int fy = sy1 << 8;
        if (dx1 < PixelSurface.clipX) {
            fx += (PixelSurface.clipX - dx1) * stepX;
            dx1 = PixelSurface.clipX;
        }
        if (dy1 < PixelSurface.clipY) {
            fy += (PixelSurface.clipY - dy1) * stepY;
            dy1 = PixelSurface.clipY;
        }
        dx2 = Math.min(dx2, PixelSurface.clipX + PixelSurface.clipWidth);
        dy2 = Math.min(dy2, PixelSurface.clipY + PixelSurface.clipHeight);
        if (dx2 <= dx1 || dy2 <= dy1)
            return;
        PixelSurface p;
        if (tinted) {
            ColorBlender.setTint(tint);
            p = colorBlender;
        } else if (level < 256) {
            RenderConfig.blendLevel = level;
            p = blendRenderer;
        } else
            p = blendMode == 2 ? shadeBlitter : alphaBlitter;
        if (sw == dw && sh == dh)
            p.drawRect(b, dx1, dy1, fx >> 8, fy >> 8, dx2 - dx1, dy2 - dy1);
        else // the scaled draws start at row 0, so the first row goes into the start index
            p.drawScaled(b, dx1, dy1, dx2 - dx1, dy2 - dy1, stepX, ((fy >> 8) * b.width << 8) + fx, stepY);
    }

    void translate(int x, int y) {
        PixelSurface.originX += x;
        PixelSurface.originY += y;
    }

    Rectangle getClip() {
        return new Rectangle(PixelSurface.clipX, PixelSurface.clipY, PixelSurface.clipWidth, PixelSurface.clipHeight);
    }

    /** Replaces the clip, kept inside the frame. */
    void setClip(int x, int y, int w, int h) {
        int x2 = Math.min(x + w, width);
        int y2 = Math.min(y + h, height);
        PixelSurface.clipX = Math.max(x, 0);
        PixelSurface.clipY = Math.max(y, 0);
        PixelSurface.clipWidth = Math.max(x2 - PixelSurface.clipX, 0);
        PixelSurface.clipHeight = Math.max(y2 - PixelSurface.clipY, 0);
    }

    /** Narrows the clip to its overlap with this rectangle. */
    void clipRect(int x, int y, int w, int h) {
        int x2 = Math.min(x + w, PixelSurface.clipX + PixelSurface.clipWidth);
        int y2 = Math.min(y + h, PixelSurface.clipY + PixelSurface.clipHeight);
        x = Math.max(x, PixelSurface.clipX);
        y = Math.max(y, PixelSurface.clipY);
        setClip(x, y, x2 - x, y2 - y);
    }
}
