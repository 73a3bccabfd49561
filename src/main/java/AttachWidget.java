import java.io.IOException;

/**
 * Attaches a widget as the last child of a parent, or of Application.root when the parent id is
 * -1, detaching it first from any other parent.
 */
class AttachWidget extends WidgetBehavior {
    Widget parent;

    boolean load(DataReader r, ResourceSource rs) {
        try {
            widget = rs.getWidget(r.readShort());
            parent = rs.getWidget(r.readShort());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventDispatcher d) {
        Widget to = (parent != null) ? parent : Application.root;
        if (widget.parent != to) {
            widget.detach();
        }
        to.addChild(widget);
    }
}
