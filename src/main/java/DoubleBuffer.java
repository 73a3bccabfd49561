/*
 * Holds a Renderer and an offscreen image sized to GameApplet's width and height; begin hands out
 * the resized Renderer and counts the call, while getGraphics reads from the applet's backBuffer
 * rather than this image.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

public class DoubleBuffer {
    public Renderer graphics = null;
    private Component owner = null;
    private Image image = null;
    private int swapCount = 0;
    /**
     * Read once at construction, so later changes to GameApplet.width or height do not resize this
     * buffer.
     */
    private int width = GameApplet.width;
    private int height = GameApplet.height;

    DoubleBuffer(GameApplet main) {
        this.graphics = new Renderer(this.width, this.height);
        this.owner = main;
        this.image = this.owner.createImage(this.width, this.height);
    }

    Renderer begin() {
        Renderer g = this.graphics;
        if (g != null) {
            g.setSize(this.width, this.height);
        }
        ++swapCount;
        return g;
    }

    public Graphics getGraphics(GameApplet main) {
        if (null == main) {
            return null;
        }
        if (null == main.backBuffer) {
            return null;
        }
        Graphics g = main.backBuffer.getGraphics();
        return g;
    }
}
