import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * The game's software renderer over PixelSurface's static frame. (skeleton: issue "renderer")
 */
class Renderer {
    static ParticleSystem particles;
    static final Dimension board = new Dimension(400, 342);

    Renderer(int width, int height) {
    }

    void setSize(int width, int height) {}
    void clear() {}
    int[] getPixels() { return PixelSurface.pixels; }
    void setOpaque(boolean opaque) {}
    void setLayer(int layer) {}
    void flush() {}
    void invalidate(int x, int y, int w, int h) {}
    void setAutoClear(boolean autoClear) {}
    void setDepth(int depth) {}
    void setDepthMode(int mode) {}
    void setSorted(boolean sorted) {}
    void flushSorted() {}
    void setBlendMode(int mode) {}
    void setBlend(int mode, int color) {}
    void setTint(int mode, int color) {}
    void setDimmed(boolean dimmed) {}
    void setAlpha(int alpha) {}
    void setColor(Color color) {}
    void fillRect(int x, int y, int w, int h) {}
    void drawLine(int x1, int y1, int x2, int y2, int thickness) {}
    void drawImage(Bitmap b, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {}
    void drawRegion(Bitmap b, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {}
    void drawScaled(Bitmap b, int x, int y, int w, int h) {}
    void translate(int x, int y) {}
    Rectangle getClip() { return new Rectangle(); }
    void setClip(int x, int y, int w, int h) {}
    void clipRect(int x, int y, int w, int h) {}
}
