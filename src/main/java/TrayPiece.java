/*
 * Adds a kind and an owner widget to the inherited byte fields; a piece can be cloned, read from a
 * DataReader or flipped.
 */
import java.io.IOException;

public class TrayPiece extends BoardPiece {
    public byte kind = (byte) -1;
    public Widget owner = null;

    TrayPiece() {
        // Replaces the -1 status set by the superclass constructor with 0.
        this.status = (byte) 0;
    }

    public Object clone() {
        TrayPiece copy = new TrayPiece();
        copy.kind = this.kind;
        // A clone never keeps the owner.
        copy.owner = null;
        copy.status = this.status;
        copy.mode = this.mode;
        copy.offsetX = this.offsetX;
        copy.offsetY = this.offsetY;
        return copy;
    }

    static TrayPiece read(DataReader reader) {
        try {
            TrayPiece state = new TrayPiece();
            state.mode = reader.readByte();
            state.kind = reader.readByte();
            state.offsetX = (byte) -1;
            state.offsetY = (byte) 0;
            return state;
        } catch (IOException e) {
            // Any IOException yields null rather than a partly read piece.
            return null;
        }
    }

    void flip() {
        // Only modes 0 and 2 swap; any other mode is left unchanged.
        if (this.mode == 2) {
            this.mode = (byte) 0;
        } else if (this.mode == 0) {
            this.mode = (byte) 2;
        }
    }
}
