/*
 * Reads a short event id and a looping flag, where any nonzero byte means true, and resolves the
 * id through the source; apply later passes both to the dispatcher's route, and load returns false
 * on a read error.
 */
import java.io.IOException;

class QueueEvent extends Behavior {
    Event event;
    boolean looping;

    boolean load(DataReader reader, ResourceSource source) {
        try {
            short id = reader.readShort();
            if (reader.readByte() == 0) {
                looping = false;
            } else {
                looping = true;
            }

            event = source.getEvent(id);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    void apply(EventDispatcher dispatcher) {
        dispatcher.route(event, looping);
    }
}
