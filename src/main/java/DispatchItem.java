/*
 * A behaviour that reads an item id as a short and, when applied, passes that id on.
 */
import java.io.IOException;

/**
 * Dispatches another item.
 */
class DispatchItem extends Behavior {
    short item;

    boolean load(DataReader r, ResourceSource rs) {
        try {
            item = r.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The id goes to the dispatcher, so applying one item can trigger another.
     */
    void apply(EventDispatcher d) {
        d.dispatch(item);
    }
}
