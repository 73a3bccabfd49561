/*
 * A script behaviour that reads one widget id and, when applied, detaches that widget.
 */
import java.io.IOException;

/**
 * Detaches a widget from its parent.
 */
class DetachWidget extends WidgetBehavior {
    /**
     * On a read error this returns false and widget keeps its earlier value.
     */
    boolean load(DataReader r, ResourceSource rs) {
        try {
            widget = rs.getWidget(r.readShort());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventDispatcher d) {
        widget.detach();
    }
}
