import java.io.IOException;

class ViewportLoader extends Component2 {

    Bounds area;

    /**
     * Reads the widget id, then the bounds id; returns false on a read error.
     */
    boolean load(DataReader r, ResourceSource context) {
        try {
            short id = r.readShort();
            short area = r.readShort();
            target = context.getWidget(id);
            this.area = context.getBounds(area);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Sets the loaded bounds as the viewport of the target layout
    void apply(EventDispatcher event) {
        // Non-Layout or null targets are ignored.
        if (target instanceof Layout)
            ((Layout) target).frame = area;
    }
}
