import java.io.IOException;

class SetBitmap extends WidgetBehavior {
    Bitmap bitmap;

    boolean load(DataReader dr, ResourceSource res) {
        try {
            short id = dr.readShort();
            // The second short is read only to advance the stream; its value is unused.
            dr.readShort();
            this.widget = res.getWidget(id);
            this.bitmap = res.getBitmap(id);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The bitmap is passed on only when the widget is a Layout. Otherwise nothing happens.
     */
    void apply(EventDispatcher dispatcher) {
        if (this.widget instanceof Layout) {
            ((Layout) this.widget).bitmap = this.bitmap;
        }
    }
}
