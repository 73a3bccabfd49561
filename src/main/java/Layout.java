/** (skeleton: issue "resource bank") */
class Layout extends Widget {
    Bitmap bitmap;
    Bounds frame;

    Layout(Bounds image, Bitmap bitmap, Bounds frame) {
        super(image);
        this.bitmap = bitmap;
        this.frame = frame;
    }
}
