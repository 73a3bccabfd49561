/**
 * Receives the value passed to EventDispatcher.sendCommand.
 */
public interface CommandListener {

    public abstract void onCommand(int command);
}
