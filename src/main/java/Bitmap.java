import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * An image as the blitters read it: a drawn pixel is 0x80000000 | rgb (the low 6 bits of its top
 * byte are ShadeBlitter's depth offset), a transparent one is 0.
 */
class Bitmap {
    int width;
    int height;
    int[] pixels;
    int alpha = 256; // opacity 0..256, multiplied into the renderer's
    int flags;

    int getPixel(int x, int y) { return pixels[y * width + x]; }
    void setPixel(int x, int y, int c) { pixels[y * width + x] = c; }

    /**
     * Joins a shade bitmap of the same size: the brightness of each shade pixel, 0 to 63, becomes
     * the depth offset of the drawn pixel under it, so those parts sit behind what is drawn near
     * them. A transparent shade pixel adds nothing.
     */
    void combine(Bitmap shade) {
        for (int i = 0; i < pixels.length; i++)
            if (pixels[i] < 0)
                pixels[i] |= (shade.pixels[i] & 0xff) >> 2 << 24;
    }

    /**
     * Decodes GIF or PNG bytes; a pixel with alpha 128 or more is drawn. Returns null when the
     * bytes are no image.
     */
    static Bitmap create(byte[] data, int off, int len, int flags, Applet applet) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data, off, len));
        } catch (IOException e) {
            return null;
        }
        if (image == null)
            return null;
        Bitmap b = new Bitmap();
        b.width = image.getWidth();
        b.height = image.getHeight();
        b.flags = flags;
        b.pixels = image.getRGB(0, 0, b.width, b.height, null, 0, b.width);
        for (int i = 0; i < b.pixels.length; i++)
            b.pixels[i] = b.pixels[i] < 0 ? 0x80000000 | b.pixels[i] & 0xffffff : 0;
        return b;
    }

    /** Nothing is left to do once the bitmaps are decoded. */
    static void finishLoading() {}
}
