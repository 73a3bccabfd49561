/**
 * Base of the loadable behaviors: create maps a type code to a new subclass instance, load fills
 * it from a DataReader and reports success, and apply then acts on an EventDispatcher.
 */
public abstract class Behavior {
    abstract boolean load(DataReader r, ResourceSource rs);

    abstract void apply(EventDispatcher ds);

    /**
     * Only the eleven listed codes give an instance; any other code returns null.
     */
    static Behavior create(short entityType) {
        switch (entityType) {
            case 1:
                return new SetBitmap();
            case 2:
                return new SetFrame();
            case 3:
                return new SetTint();
            case 4:
                return new AttachWidget();
            case 5:
                return new SetCommand();
            case 6:
                return new DetachWidget();
            case 7:
                return new SetFlags();
            case 8:
                return new ClearCommands();
            case 4096:
                return new SendCommand();
            case 4097:
                return new DispatchItem();
            case 8192:
                return new QueueEvent();
            default:
                return null;
        }
    }

    /**
     * Recurses into each child before resetting the parent, so every widget in the subtree ends
     * with command -1 and oneShot 0.
     */
    static void clearCommands(Widget root) {
        Widget n = root.firstChild;
        while (n != null) {
            Behavior.clearCommands(n);
            n = n.nextSibling;
        }
        root.command = -1;
        root.oneShot = 0;
    }
}
