/**
 * A text label drawn with a BitmapFont inside its image, laid out by the font's style bits. The
 * wavy draw shifts glyphs up and down by offset.
 */
class Animation extends Widget {
    BitmapFont font;
    byte[] data;
    int style;
    Bitmap sprite;
    int offset;
    int flags2;

    Animation(Bounds image, BitmapFont font, byte[] data) {
        super(image);
        this.font = font;
        this.data = data;
    }

    Animation(Bounds image, BitmapFont font, String text) {
        this(image, font, BitmapFont.toNullTerminated(text));
    }

    /**
     * Like Widget.copy; the font and text are shared.
     */
    Widget copy() {
        Animation copy = (Animation) copyInto(new Animation(image.copy(), font, data));
        copy.style = style;
        copy.sprite = sprite;
        copy.offset = offset;
        copy.flags2 = flags2;
        return copy;
    }

    void setText(byte[] text) {
        data = text;
    }

    void setText(String text) {
        data = BitmapFont.toNullTerminated(text);
    }

    void update(int dt) {
        advance(dt);
        super.update(dt);
    }

    /**
     * Called on every update before the positions are set.
     */
    void advance(int dt) {}

    void paintSelf(Renderer g) {
        if (font != null && data != null) {
            font.drawWrappedWavyText(g, data, style, position.x, position.y, image.width, image.height, 1.0f, offset);
        }
    }
}
