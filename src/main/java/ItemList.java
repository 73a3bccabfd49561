/*
 * Reads a count and that many items through Item.load, returning false on the first failing item
 * or IOException.
 */
import java.io.IOException;

class ItemList {
    short count = 0;
    Item[] items = null;

    boolean load(DataReader r, ResourceSource rs) {
        try {
            count = r.readShort();

            if (count > 0) {
                items = new Item[count];
            }

            for (short i = 0; i < count; ++i) {
                items[i] = new Item();

                // Items after a failed one stay null while count keeps the read value.
                if (!items[i].load(r, rs)) {
                    return false;
                }
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    Item getItem(int index) {
        return (index < 0 || index >= count)
                ? null : items[index];
    }
}
