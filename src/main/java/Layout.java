/**
 * Draws the frame region of a bitmap (the whole bitmap when frame is null) stretched over its
 * image. With a null bitmap it draws the look its ClippedContainer publishes (Widget.hoverSprite,
 * region Widget.focusImage), so a button shows its state.
 */
class Layout extends Widget {
    Bitmap bitmap;
    Bounds frame;

    Layout(Bounds image, Bitmap bitmap, Bounds frame) {
        super(image);
        this.bitmap = bitmap;
        this.frame = frame;
    }

    /**
     * Like Widget.copy; the bitmap and frame are shared.
     */
    Widget copy() {
        return copyInto(new Layout(image.copy(), bitmap, frame));
    }

    void paintSelf(Renderer g) {
        Bitmap b = bitmap;
        Bounds f = frame;
        if (b == null) {
            b = Widget.hoverSprite;
            f = Widget.focusImage;
        }
        if (b == null) {
            return;
        }
        int x = position.x;
        int y = position.y;
        if (f == null) {
            g.drawImage(b, x, y, x + image.width, y + image.height, 0, 0, b.width, b.height);
        } else {
            g.drawImage(b, x, y, x + image.width, y + image.height, f.x, f.y, f.x + f.width, f.y + f.height);
        }
    }
}
