import java.io.IOException;

/**
 * Big-endian reader over a slice of a byte array, from position up to end. Reading or writing
 * past end throws IOException.
 */
class DataReader {
    byte[] buffer;
    int position;
    int end;
    int length;

    static DataReader wrap(byte[] data) {
        return wrap(data, 0, data.length);
    }

    static DataReader wrap(byte[] data, int off, int len) {
        DataReader r = new DataReader();
        r.buffer = data;
        r.position = off;
        r.end = off + len;
        r.length = len;
        return r;
    }

    private void need(int n) throws IOException {
        if (position < 0 || position + n > end) {
            throw new IOException("read past end");
        }
    }

    byte readByte() throws IOException {
        need(1);
        return buffer[position++];
    }

    short readShort() throws IOException {
        return (short) readWord();
    }

    int readWord() throws IOException {
        need(2);
        int v = (buffer[position] & 0xFF) << 8 | buffer[position + 1] & 0xFF;
        position += 2;
        return v;
    }

    int readInt() throws IOException {
        return readWord() << 16 | readWord();
    }

    /** The level list's pack count. */
    int readCount() throws IOException {
        return readShort();
    }

    /** The byte length of one level list record. */
    int readLength() throws IOException {
        return readWord();
    }

    void skip(int n) {
        position += n;
    }

    void seek(int pos) {
        position = pos;
    }

    void writeByte(byte b) throws IOException {
        need(1);
        buffer[position++] = b;
    }
}
