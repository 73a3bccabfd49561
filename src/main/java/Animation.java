/** (skeleton: issue "resource bank") */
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

    void setText(byte[] text) { data = text; }
    void setText(String text) { data = BitmapFont.toNullTerminated(text); }
    void advance(int dt) {}
}
