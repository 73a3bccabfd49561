import java.applet.Applet;

/** (skeleton: issue "renderer") */
class Bitmap {
    int width;
    int height;
    int[] pixels;
    int alpha = 256;
    int flags;

    int getPixel(int x, int y) { return pixels[y * width + x]; }
    void setPixel(int x, int y, int c) { pixels[y * width + x] = c; }
    void combine(Bitmap shade) {}
    static Bitmap create(byte[] data, int off, int len, int flags, Applet applet) { return null; }
    static void finishLoading() {}
}
