import java.io.IOException;

/**
 * Sets a widget's flag bits: the bits in mask take their values from value.
 */
class BehaviorType7 extends Component2 {
    short mask;
    short value;

    boolean load(DataReader r, ResourceSource rs) {
        try {
            target = rs.getWidget(r.readShort());
            mask = r.readShort();
            value = r.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventDispatcher d) {
        target.flags = (short) (target.flags & ~mask | value);
    }
}
