import java.io.IOException;

/**
 * Attaches a widget as the last child of a parent, or of Application.root when the parent id is
 * -1, detaching it first from any other parent.
 */
class BehaviorType4 extends Component2 {
    boolean load(DataReader r, ResourceSource rs) {
        try {
            target = rs.getWidget(r.readShort());
            content = rs.getWidget(r.readShort());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventDispatcher d) {
        Widget parent = (content != null) ? content : Application.root;
        if (target.parent != parent) {
            target.detach();
        }
        parent.addChild(target);
    }
}
