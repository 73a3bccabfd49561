import java.io.IOException;

/**
 * Sets a widget's flag bits: the bits in mask take their values from value.
 */
class SetFlags extends WidgetBehavior {
    short mask;
    short value;

    boolean load(DataReader r, ResourceSource rs) {
        try {
            widget = rs.getWidget(r.readShort());
            mask = r.readShort();
            value = r.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventDispatcher d) {
        widget.flags = (short) (widget.flags & ~mask | value);
    }
}
