/*
 * Reads one frame record from a DataReader: a stored type code remapped to an internal one, a
 * point count, and that many x, y pairs rescaled as they are read. flip later rewrites only the x
 * value of each pair in place.
 */
import java.io.IOException;

class SpriteFrame {
    short typeCode;
    short pointCount;
    short[] coords;

    SpriteFrame() {
        typeCode = 0;
        pointCount = 0;
        coords = null;
    }

    static SpriteFrame read(DataReader reader) throws IOException {
        SpriteFrame frame = new SpriteFrame();
        short type = reader.readShort();
        // Map the stored type code to the internal one
        switch (type) {
            // Codes 0 to 6 become 1 to 7, and 7 to 15 become 40 to 48. Code 17 becomes 49, and 18
            // to 29 keep their value. Codes 52 to 61 become 30 to 39 with 54 and 55 swapped, and
            // 62 to 71 become 8 to 17 with 64 and 65 swapped.
            case 0:
                type = 1;
                break;
            case 1:
                type = 2;
                break;
            case 2:
                type = 3;
                break;
            case 3:
                type = 4;
                break;
            case 4:
                type = 5;
                break;
            case 5:
                type = 6;
                break;
            case 6:
                type = 7;
                break;
            case 7:
                type = 40;
                break;
            case 8:
                type = 41;
                break;
            case 9:
                type = 42;
                break;
            case 10:
                type = 43;
                break;
            case 11:
                type = 44;
                break;
            case 12:
                type = 45;
                break;
            case 13:
                type = 46;
                break;
            case 14:
                type = 47;
                break;
            case 15:
                type = 48;
                break;
            case 17:
                type = 49;
                break;
            case 18:
                type = 18;
                break;
            case 19:
                type = 19;
                break;
            case 20:
                type = 20;
                break;
            case 21:
                type = 21;
                break;
            case 22:
                type = 22;
                break;
            case 23:
                type = 23;
                break;
            case 24:
                type = 24;
                break;
            case 25:
                type = 25;
                break;
            case 26:
                type = 26;
                break;
            case 27:
                type = 27;
                break;
            case 28:
                type = 28;
                break;
            case 29:
                type = 29;
                break;
            case 52:
                type = 30;
                break;
            case 53:
                type = 31;
                break;
            case 54:
                type = 33;
                break;
            case 55:
                type = 32;
                break;
            case 56:
                type = 34;
                break;
            case 57:
                type = 35;
                break;
            case 58:
                type = 36;
                break;
            case 59:
                type = 37;
                break;
            case 60:
                type = 38;
                break;
            case 61:
                type = 39;
                break;
            case 62:
                type = 8;
                break;
            case 63:
                type = 9;
                break;
            case 64:
                type = 11;
                break;
            case 65:
                type = 10;
                break;
            case 66:
                type = 12;
                break;
            case 67:
                type = 13;
                break;
            case 68:
                type = 14;
                break;
            case 69:
                type = 15;
                break;
            case 70:
                type = 16;
                break;
            case 71:
                type = 17;
                break;
            // Any other code, including 16 and negative values, maps to 0.
            default:
                type = 0;
        }
        frame.typeCode = type;
        frame.pointCount = reader.readShort();
        // Coordinates are interleaved, with x at index 2i and y at 2i+1, so the array holds two
        // shorts per point.
        frame.coords = new short[frame.pointCount * 2];
        for (int i = 0; i < frame.pointCount; i++) {
            // x is scaled by 50/64 and y by 38/48, and the cast truncates toward zero. Raw x 64
            // becomes 50, raw x 10 becomes 7 (from 7.8125), and raw y 48 becomes 38.
            frame.coords[i * 2] = (short) (reader.readShort() * 50.0f / 64.0f);
            frame.coords[i * 2 + 1] = (short) (reader.readShort() * 38.0f / 48.0f);
        }
        return frame;
    }

    /**
     * Shifts each x by 400 toward the other sign: a negative x gains 400 and any other x loses
     * 400, so -100 becomes 300 and 100 becomes -300. y values are untouched.
     */
    void flip() {
        for (int i = 0; i < this.pointCount; i++) {
            short x = this.coords[(i * 2) + 0];
            // The local y holds the new x value, not a y coordinate.
            short y;
            if (x < 0) {
                y = (short) (x + 400);
            } else {
                y = (short) (-(400 - x));
            }
            this.coords[(i * 2) + 0] = y;
        }
    }
}
