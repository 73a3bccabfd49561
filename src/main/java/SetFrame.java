import java.io.IOException;

class SetFrame extends WidgetBehavior {

    Bounds area;

    /**
     * Reads the widget id, then the bounds id; returns false on a read error.
     */
    boolean load(DataReader r, ResourceSource context) {
        try {
            short id = r.readShort();
            short area = r.readShort();
            widget = context.getWidget(id);
            this.area = context.getBounds(area);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Sets the loaded bounds as the frame of the layout
    void apply(EventDispatcher event) {
        // Non-Layout or null widgets are ignored.
        if (widget instanceof Layout)
            ((Layout) widget).frame = area;
    }
}
