import java.io.IOException;

/**
 * Detaches a widget from its parent.
 */
class BehaviorType6 extends Component2 {
    boolean load(DataReader r, ResourceSource rs) {
        try {
            target = rs.getWidget(r.readShort());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventDispatcher d) {
        target.detach();
    }
}
