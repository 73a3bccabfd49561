/*
 * Decodes a level pack in place inside the DataReader's buffer, then parses it into a name split
 * at its last '/', a caption and up to 255 puzzles. read returns null on any IOException or failed
 * puzzle. setFlipped flips every puzzle when the pack's flipped state changes.
 */
import java.io.IOException;

public class LevelPack {
    byte[] name = null;
    byte[] nameTail = null;
    byte[] caption = null;
    int puzzleCount = 0;
    Puzzle[] puzzles = null;
    /**
     * Starts with all 32 bits set, while solvedMask starts with none.
     */
    int availableMask = -1;
    int solvedMask = 0;
    /**
     * Starts true and the constructor keeps it, so setFlipped(true) on a new pack does nothing.
     */
    boolean flipped = true;

    /**
     * Rotates the low 8 bits right, bit 0 moving to bit 7 each step. Example: 0x03 rotated once
     * gives 0x81. value must be 0 to 255, as higher bits would shift into the low byte.
     */
    static int rotateRight(int value, int times) {
        for (int step = 0; step < times; ++step) {
            value = (value >> 1) | ((value & 0x1) << 7);
        }
        return value;
    }

    static LevelPack read(DataReader reader) {
        try {
            // Decodes from the current position to the reader's end, so the pack must fill the
            // rest of the reader.
            int fileSize = reader.end - reader.position;
            int dataStart = reader.position;
            reader.skip(4); // the first 4 bytes are not encrypted
            // Each byte is decoded with the previous decoded byte as cipher, seeded with 97, so
            // bytes can only be decoded in order from the start.
            int cipher = 97;
            // decrypt the remaining bytes in place
            for (int position = 0; position < (fileSize - 4); ++position) {
                int encrypted = reader.readByte() & 255;
                // Example: for the first byte, 679 ^ 8 = 687 and (687 >> 4) & 7 = 2, so that byte
                // is rotated right by 2.
                int shift = (cipher * 7) ^ (cipher / 11);
                shift = (shift >> 4) & 7;
                int xorKey = 91;
                int decrypted = rotateRight(encrypted, shift) ^ xorKey;
                decrypted += cipher;
                decrypted -= position * 11;
                decrypted &= 255;
                cipher = decrypted;
                // Steps back over the byte just read so writeByte replaces it; because the buffer
                // changes in place, running read twice on the same bytes decodes them twice.
                reader.skip(-1);
                reader.writeByte((byte) decrypted);
            }
            // Parsing restarts at the 4 bytes left as they were.
            reader.seek(dataStart);
        } catch (IOException error) {
            return null;
        }
        LevelPack pack = new LevelPack();
        try {
            // These 4 bytes and the following word are read past without being kept.
            reader.readInt();
            reader.readWord();
            byte nameLength = reader.readByte();
            pack.name = new byte[nameLength + 1];
            for (int k = 0; k < nameLength; ++k) {
                pack.name[k] = reader.readByte();
            }
            pack.name[nameLength] = 0;
            // split the name at its last '/'
            int lastSlash;
            for (lastSlash = nameLength - 1; (lastSlash >= 0) && (pack.name[lastSlash] != '/'); --lastSlash) {
            }
            if (lastSlash >= 0) {
                int tailStart = lastSlash + 1;
                // The copy includes the terminator. Example: for "a/bc", lastSlash is 1, so 'b',
                // 'c' and 0 are copied and name is cut to "a".
                int tailLength = nameLength - tailStart + 1;
                pack.nameTail = new byte[tailLength + 1];
                for (int l = 0; l < tailLength; ++l) {
                    pack.nameTail[l] = pack.name[tailStart + l];
                }
                pack.name[tailStart - 1] = 0;
            } else {
                // With no slash, nameTail holds only the terminator.
                pack.nameTail = new byte[1];
                pack.nameTail[0] = 0;
            }
            byte fileNameLength = reader.readByte();
            pack.caption = new byte[fileNameLength + 1];
            for (int k = 0; k < fileNameLength; ++k) {
                pack.caption[k] = reader.readByte();
            }
            pack.caption[fileNameLength] = 0;
            pack.puzzleCount = reader.readByte() & 255;
            pack.puzzles = new Puzzle[pack.puzzleCount];
            for (int k = 0; k < pack.puzzleCount; ++k) {
                pack.puzzles[k] = null;
            }
            int i = 0;
            // A single failed puzzle makes the whole read fail.
            while (i < pack.puzzleCount) {
                if (null != (pack.puzzles[i] = Puzzle.read(reader))) {
                    ++i;
                } else {
                    return null;
                }
            }
            return pack;
        } catch (IOException e) {
            return null;
        }
    }

    LevelPack() {
        name = null;
        caption = null;
        puzzleCount = 0;
        puzzles = null;
        availableMask = -1;
        solvedMask = 0;
    }

    /**
     * Each change of state flips every puzzle once, and asking for the current state does
     * nothing.
     */
    void setFlipped(boolean flipped) {
        if (this.flipped == flipped) {
            return;
        }
        for (int i = 0; i < puzzleCount; ++i) {
            puzzles[i].flip();
        }
        this.flipped = flipped;
    }
}
