/*
 * Draws into a 16 x 12 Renderer and reads its pixel array back. The tests check image copies with
 * mirroring and scaling, transparent pixels, clipping at every edge and for the blitters' own
 * lines and fills, depth and layer ordering, sorted batches, frames rebuilt from saved layers, and
 * PNG decoding. grid bitmaps store each pixel's own coordinates, so a pixel read back shows which
 * source pixel landed there.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class RendererTest {
    /**
     * JUnit makes a new instance for each test, so every test starts on a fresh renderer.
     */
    private final Renderer g = new Renderer(16, 12);

    /** w x h bitmap whose drawn pixel (x, y) holds rgb 0x01yyxx. */
    private static Bitmap grid(int w, int h) {
        Bitmap b = new Bitmap();
        b.width = w;
        b.height = h;
        b.pixels = new int[w * h];
        for (int i = 0; i < w * h; i++)
            b.pixels[i] = 0x80010000 | i / w << 8 | i % w;
        return b;
    }

    private int px(int x, int y) {
        // The row stride is the renderer's width of 16, and the top byte is masked off, so
        // expected values are plain RGB.
        return g.getPixels()[y * 16 + x] & 0xffffff;
    }

    @Test
    public void drawImageCopiesMirrorsAndScales() {
        Bitmap b = grid(4, 1);
        b.pixels[2] = 0; // transparent
        g.setColor(new Color(0x444444));
        g.fillRect(0, 0, 16, 12);
        // With the (1, 1) translation, destination x from 1 to 5 on row 0 lands on frame x 2 to 5
        // on row 1; source pixel 2 is 0, so (4, 1) keeps the grey background.
        g.translate(1, 1);
        g.drawImage(b, 1, 0, 5, 1, 0, 0, 4, 1);
        g.translate(-1, -1);
        assertEquals(0x10000, px(2, 1));
        assertEquals(0x10001, px(3, 1));
        assertEquals(0x444444, px(4, 1));
        assertEquals(0x10003, px(5, 1));
        // A source span from x 3 to -1 runs backwards: frame x 0 gets source 3, x 1 gets the
        // transparent source 2, and x 3 gets source 0.
        g.drawImage(b, 0, 3, 4, 4, 3, 0, -1, 1);
        assertEquals(0x10003, px(0, 3));
        assertEquals(0x444444, px(1, 3));
        assertEquals(0x10000, px(3, 3));
        // A 4 x 1 source stretched to 8 x 2 gives each source pixel a 2 x 2 block: frame x 2 shows
        // source 1 and x 7 shows source 3, while row 7 lies below the 2 drawn rows.
        g.drawImage(b, 0, 5, 8, 7, 0, 0, 4, 1);
        assertEquals(0x10000, px(1, 6));
        assertEquals(0x10001, px(2, 5));
        assertEquals(0x10003, px(7, 6));
        assertEquals(0x444444, px(0, 7));
    }

    @Test
    public void clipsAtEachEdge() {
        Bitmap b = grid(4, 4);
        // The clip covers x 2 to 11 and y 2 to 7, so the white fill stops one pixel outside each
        // edge, as the six checks show.
        g.setClip(2, 2, 10, 6);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 16, 12);
        assertEquals(0, px(1, 5));
        assertEquals(0, px(5, 1));
        assertEquals(0xffffff, px(2, 2));
        assertEquals(0xffffff, px(11, 7));
        assertEquals(0, px(12, 5));
        assertEquals(0, px(5, 8));
        g.drawImage(b, 0, 0, 4, 4, 0, 0, 4, 4);
        assertEquals(0x10202, px(2, 2));
        // Only the top-left 2 x 2 of this draw falls inside the clip; (11, 7) shows source (1, 1),
        // and the pixels just right of and below it stay black.
        g.drawImage(b, 10, 6, 14, 10, 0, 0, 4, 4);
        assertEquals(0x10101, px(11, 7));
        assertEquals(0, px(12, 7));
        assertEquals(0, px(11, 8));
        // The width is 8 from 4 source pixels, so frame x 2 is 4 pixels into the destination and
        // shows source 4 / 2 = 2.
        g.drawImage(b, -2, 4, 6, 6, 0, 0, 4, 1); // scaled x2, clipped left
        assertEquals(0x10002, px(2, 4));
        // The oversize clip is cut back to the frame, so draws that hang off any side still write
        // only the pixels inside it.
        g.setClip(-4, -4, 40, 40); // kept inside the frame
        g.drawImage(b, 14, 10, 18, 14, 0, 0, 4, 4);
        assertEquals(0x10101, px(15, 11));
        g.drawImage(b, -2, -2, 2, 2, 0, 0, 4, 4);
        assertEquals(0x10202, px(0, 0));

        // lines, through the renderer or drawn by the blitter itself, keep inside a clip box that
        // does not start at 0
        g.setClip(4, 4, 6, 4);
        // These are read before the red line so they can be checked as unchanged just outside the
        // clip box, which spans x 4 to 9 and y 4 to 7.
        int right = px(10, 6), below = px(6, 8);
        g.setColor(Color.RED);
        g.drawLine(0, 6, 16, 6, 1);
        new PixelCopier().drawLine(6, 0, 6, 12, 1);
        assertEquals(0xff0000, px(8, 6));
        assertEquals(0xff0000, px(6, 5));
        assertEquals(right, px(10, 6));
        assertEquals(below, px(6, 8));
        // fills that start off the frame still stop at the clip's right and bottom edges
        g.setClip(0, 0, 8, 6);
        right = px(8, 0);
        below = px(0, 6);
        g.setColor(Color.BLUE);
        // Both blitters fill from (-2, -2), and only the 8 x 6 clip area may turn blue.
        new PixelCopier().fillRect(-2, -2, 16, 12);
        new CopyBlitter().fillRect(-2, -2, 16, 12);
        assertEquals(0x0000ff, px(7, 5));
        assertEquals(right, px(8, 0));
        assertEquals(below, px(0, 6));
    }

    @Test
    public void nearerCoversFarther() {
        Bitmap b = grid(1, 1);
        // A smaller depth value is nearer. The depth 200 draw must not replace the depth 100
        // pixel, but the depth 50 draw replaces it.
        g.setLayer(2);
        g.setDepth(100);
        g.drawImage(b, 0, 0, 1, 1, 0, 0, 1, 1);
        b.pixels[0] = 0x80000002;
        g.setDepth(200);
        g.drawImage(b, 0, 0, 1, 1, 0, 0, 1, 1);
        assertEquals(0x10000, px(0, 0));
        g.setDepth(50);
        g.drawImage(b, 0, 0, 1, 1, 0, 0, 1, 1);
        assertEquals(2, px(0, 0));

        // in blend mode 2 a pixel's low alpha bits set it further back, scaled as well
        Bitmap shaded = grid(1, 1);
        // Alpha byte 0x85 carries 5 in its low bits, so in blend mode 2 the pixel sits at depth
        // 300 + 5 = 305; the later depth 303 draw is nearer and wins at (2, 0).
        shaded.pixels[0] = 0x85000003;
        g.setBlendMode(2);
        g.setDepth(300);
        g.drawImage(shaded, 2, 0, 4, 1, 0, 0, 1, 1);
        g.setBlendMode(0);
        g.setDepth(303);
        g.drawImage(b, 2, 0, 3, 1, 0, 0, 1, 1);
        assertEquals("nearer than the shaded pixel's 305", 2, px(2, 0));
    }

    @Test
    public void sortedBatchDrawsFarthestFirst() {
        Bitmap near = grid(1, 1);
        Bitmap far = grid(1, 1);
        far.pixels[0] = 0x80000002;
        // In sorted mode draws are held until flushSorted, so the pixel is still 0 after both
        // calls. The flush draws depth 10 first and depth 5 last, so the near bitmap ends on top.
        g.setSorted(true);
        g.setDepth(5);
        g.drawImage(near, 0, 0, 1, 1, 0, 0, 1, 1);
        g.setDepth(10);
        g.drawImage(far, 0, 0, 1, 1, 0, 0, 1, 1);
        assertEquals(0, px(0, 0));
        g.flushSorted();
        assertEquals(0x10000, px(0, 0));
    }

    @Test
    public void frameStartsFromSavedLayers() {
        Bitmap b = grid(2, 2);
        // The backdrop is filled on layer 3 at the farthest depth, 32767, and flush saves it.
        g.setOpaque(true);
        g.setLayer(3);
        g.setDepth(32767);
        g.setColor(new Color(0x444444));
        g.fillRect(0, 0, 16, 12);
        g.flush();
        g.setLayer(2);
        g.setDepth(100);
        g.drawImage(b, 4, 4, 6, 6, 0, 0, 2, 2);
        // Only this 2 x 2 area of the layer 2 draw is saved; the later draws at (0, 0) and (10,
        // 10) are not saved.
        g.invalidate(4, 4, 2, 2);
        g.drawImage(b, 0, 0, 2, 2, 0, 0, 2, 2); // not saved: picture and depth go back
        g.setLayer(0);
        g.setDepth(0);
        g.drawImage(b, 10, 10, 12, 12, 0, 0, 2, 2);
        g.setAutoClear(false);
        // With auto-clear off, the new frame starts from the saved layers. (10, 10) is back to the
        // backdrop grey, and (5, 5) keeps the saved board pixel (1, 1).
        g.setSize(16, 12);
        assertEquals(0x444444, px(10, 10));
        assertEquals(0x10101, px(5, 5));
        b.pixels[0] = 0x80000002;
        g.setDepth(200); // behind the board, in front of the backdrop
        g.drawImage(b, 4, 4, 5, 5, 0, 0, 1, 1);
        g.drawImage(b, 0, 0, 1, 1, 0, 0, 1, 1);
        // At (4, 4) the saved board pixel at depth 100 stays in front of the depth 200 draw, while
        // at (0, 0) only the backdrop lies behind it, so the draw shows.
        assertEquals(0x10000, px(4, 4));
        assertEquals(2, px(0, 0));
    }

    @Test
    public void decodesPng() throws Exception {
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xff123456);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three padding bytes before the PNG check that Bitmap.create decodes from the given
        // offset and length.
        out.write(new byte[3]);
        ImageIO.write(img, "png", out);
        byte[] data = out.toByteArray();
        Bitmap b = Bitmap.create(data, 3, data.length - 3, 1, null);
        assertEquals(2, b.width);
        assertEquals(1, b.height);
        // The opaque pixel keeps its RGB with top byte 0x80, and the fully transparent second
        // pixel decodes to 0.
        assertEquals(0x80123456, b.pixels[0]);
        assertEquals(0, b.pixels[1]);
    }
}
