/*
 * Reads a widget index and a command value; apply gives that widget the command with oneShot 0, so
 * Widget.trigger clears it after one use.
 */
import java.io.IOException;

class SetCommand extends WidgetBehavior {
    short value;

    boolean load(DataReader r, ResourceSource rs) {
        try {
            short index = r.readShort();
            value = r.readShort();
            widget = rs.getWidget(index);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    void apply(EventDispatcher ds) {
        widget.oneShot = 0;
        widget.command = value;
    }
}
