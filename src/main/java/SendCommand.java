import java.io.IOException;

class SendCommand extends Behavior {

    // reads a 16-bit value and passes it to the dispatcher
    short value;

    boolean load(DataReader r, ResourceSource context) {
        try {
            value = r.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The short is sign-extended to int, so negative values stay negative in sendCommand.
     */
    void apply(EventDispatcher dispatcher) {
        dispatcher.sendCommand(value);
    }

}
