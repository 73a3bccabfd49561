/**
 * Plain holder of four public byte fields, status, mode, offsetX and offsetY, all starting at -1.
 */
public class BoardPiece {
    public byte status;
    public byte mode;
    public byte offsetX;
    public byte offsetY;

    public BoardPiece() {
        this.status = (byte) -1;
        this.mode = (byte) -1;
        this.offsetX = (byte) -1;
        this.offsetY = (byte) -1;
    }
}
