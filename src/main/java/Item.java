import java.io.IOException;

/**
 * A list of behaviours applied together.
 */
class Item {
    Behavior[] behaviors = new Behavior[0];

    /**
     * Returns false on a read error or an unknown behaviour type.
     */
    boolean load(DataReader r, ResourceSource rs) {
        try {
            behaviors = new Behavior[Math.max(r.readShort(), 0)];
            for (int i = 0; i < behaviors.length; i++) {
                behaviors[i] = Behavior.create(r.readShort());
                if (behaviors[i] == null || !behaviors[i].load(r, rs)) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    void apply(EventDispatcher d) {
        for (int i = 0; i < behaviors.length; i++) {
            behaviors[i].apply(d);
        }
    }
}
