public abstract class Behavior {
    abstract boolean load(DataReader r, ResourceSource rs);

    abstract void apply(EventDispatcher ds);

    /**
     * Maps a type code to a new behavior. Unknown codes return null, so callers must check the
     * result before calling load.
     */
    static Behavior create(short entityType) {
        switch (entityType) {
            case 1:
                return new LoaderTrigger();
            case 2:
                return new ViewportLoader();
            case 3:
                return new TintedEntity();
            case 4:
                return new BehaviorType4();
            case 5:
                return new ValueElement();
            case 6:
                return new BehaviorType6();
            case 7:
                return new BehaviorType7();
            case 8:
                return new ArchiveLoader2();
            case 4096:
                return new ShortLoader();
            case 4097:
                return new BehaviorType4097();
            case 8192:
                return new ResourceItem();
            default:
                return null;
        }
    }

    /**
     * Walks the whole subtree depth-first, root included. Setting command to -1 makes findAt and
     * trigger pass over each widget.
     */
    static void clearChildren(Widget root) {
        Widget n = root.firstChild;
        while (n != null) {
            Behavior.clearChildren(n);
            n = n.nextSibling;
        }
        root.command = -1;
        root.oneShot = 0;
    }
}
