import java.io.IOException;

public class ClassFile {
    byte[] thisName = null;
    byte[] packageName = null;
    byte[] sourceFile = null;
    int constantCount = 0;
    Puzzle[] constants = null;
    int cursor = -1;
    int state = 0;
    boolean enabled = true;

    /**
     * Rotates an 8-bit value right, with bit 0 wrapping to bit 7. Example: 0x01 rotated once is
     * 0x80. Only inputs from 0 to 255 stay in range.
     */
    static int rotateRight(int value, int times) {
        for (int step = 0; step < times; ++step) {
            value = (value >> 1) | ((value & 0x1) << 7);
        }
        return value;
    }

    static ClassFile read(DataReader reader) {
        try {
            int fileSize = reader.end - reader.position;
            int dataStart = reader.position;
            reader.skip(4); // the first 4 bytes are not encrypted
            int cipher = 97;
            // decrypt the remaining bytes in place
            for (int position = 0; position < (fileSize - 4); ++position) {
                int encrypted = reader.readByte() & 255;
                // The rotation amount is always between 0 and 7.
                int shift = (cipher * 7) ^ (cipher / 11);
                shift = (shift >> 4) & 7;
                int xorKey = 91;
                int decrypted = rotateRight(encrypted, shift) ^ xorKey;
                decrypted += cipher;
                decrypted -= position * 11;
                decrypted &= 255;
                // Each byte's key depends on the previous decrypted byte, so the bytes must be
                // processed strictly in order.
                cipher = decrypted;
                // Steps back so the decrypted byte overwrites the one just read.
                reader.skip(-1);
                reader.writeByte((byte) decrypted);
            }
            // Rewinds so that parsing starts at the unencrypted header.
            reader.seek(dataStart);
        } catch (IOException error) {
            return null;
        }
        ClassFile classFile = new ClassFile();
        try {
            // These header values are read and discarded.
            reader.readInt();
            reader.readWord();
            byte nameLength = reader.readByte();
            // One extra byte holds a zero terminator.
            classFile.thisName = new byte[nameLength + 1];
            for (int k = 0; k < nameLength; ++k) {
                classFile.thisName[k] = reader.readByte();
            }
            classFile.thisName[nameLength] = 0;
            // split the name at its last '/'
            int lastSlash;
            for (lastSlash = nameLength - 1; (lastSlash >= 0) && (classFile.thisName[lastSlash] != '/'); --lastSlash) {
            }
            if (lastSlash >= 0) {
                int tailStart = lastSlash + 1;
                // The copy includes the terminator. Example: for "a/bc", lastSlash is 1, so 'b',
                // 'c' and 0 are copied and thisName is cut to "a".
                int tailLength = nameLength - tailStart + 1;
                classFile.packageName = new byte[tailLength + 1];
                for (int l = 0; l < tailLength; ++l) {
                    classFile.packageName[l] = classFile.thisName[tailStart + l];
                }
                classFile.thisName[tailStart - 1] = 0;
            } else {
                // With no slash, packageName holds only the terminator.
                classFile.packageName = new byte[1];
                classFile.packageName[0] = 0;
            }
            byte fileNameLength = reader.readByte();
            classFile.sourceFile = new byte[fileNameLength + 1];
            for (int k = 0; k < fileNameLength; ++k) {
                classFile.sourceFile[k] = reader.readByte();
            }
            classFile.sourceFile[fileNameLength] = 0;
            classFile.constantCount = reader.readByte() & 255;
            classFile.constants = new Puzzle[classFile.constantCount];
            for (int k = 0; k < classFile.constantCount; ++k) {
                classFile.constants[k] = null;
            }
            int i = 0;
            // A single failed constant makes the whole read fail.
            while (i < classFile.constantCount) {
                if (null != (classFile.constants[i] = Puzzle.read(reader))) {
                    ++i;
                } else {
                    return null;
                }
            }
            return classFile;
        } catch (IOException e) {
            return null;
        }
    }

    ClassFile() {
        thisName = null;
        sourceFile = null;
        constantCount = 0;
        constants = null;
        cursor = -1;
        state = 0;
    }

    /**
     * Each change of state rotates every constant once, and asking for the current state does
     * nothing.
     */
    void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        for (int i = 0; i < constantCount; ++i) {
            constants[i].rotate();
        }
        this.enabled = enabled;
    }
}
