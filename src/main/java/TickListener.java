/**
 * Receives the value passed to EventDispatcher.fireTick.
 */
public interface TickListener {

    public abstract void onTick(int tick);
}
