import java.io.IOException;

class LoaderTrigger extends Component2 {
    Bitmap target;

    boolean load(DataReader dr, ResourceSource res) {
        try {
            short id = dr.readShort();
            // The second short is read only to advance the stream; its value is unused.
            dr.readShort();
            this.content = res.getWidget(id);
            this.target = res.getBitmap(id);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The target is passed on only when content is a Layout. Otherwise nothing happens.
     */
    void apply(EventDispatcher dispatcher) {
        if (this.content instanceof Layout) {
            ((Layout) this.content).bitmap = this.target;
        }
    }
}
