/*
 * Downloads an archive on a background thread, unpacks its first zip entry when there is one,
 * descrambles the bytes in place and parses an entry table so resources can be found by id. start
 * opens the URL and launches run. Other threads poll getState and getProgress until the state
 * turns 0 (ready) or -1 (failed); it is 1 while downloading and 2 while unzipping. Lookups and
 * loadBitmap then read offsets and sizes from the table into the shared data buffer.
 */
import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveLoader implements Runnable {
    private int initialBufferSize = 16384;
    private int growStep = 65536;
    private int streamBufferSize = 16384;
    private int readBlockSize = 16384;
    private Thread loaderThread = null;
    private int expectedSize = 0;
    /**
     * volatile so that a polling thread sees each change; it stays -1 until start succeeds.
     */
    private volatile int state;
    private volatile float progress;
    private BufferedInputStream input = null;
    private byte[] data = null;
    private int dataLength = 0;
    private int entryCount = 0;
    private ArchiveEntry[] entries = null;

    public ArchiveLoader() {
        state = -1;
    }

    public int getState() {
        return state;
    }

    public float getProgress() {
        return progress;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Linear search in which the first entry with the id wins; -1 means the id is absent or the
     * table is not loaded yet.
     */
    public int getEntryOffset(int id) {
        for(int idx = 0; idx < entryCount; ++idx) {
            ArchiveEntry entry = entries[idx];
            if (entry.id == id) {
                return entry.offset;
            }
        }

        return -1;
    }

    public int getEntrySize(int id) {
        for(int n = 0; n < entryCount; ++n) {
            ArchiveEntry entry = entries[n];
            if (entry.id == id) {
                return entry.size;
            }
        }

        return -1;
    }

    /**
     * A missing offset or size becomes an IOException before Bitmap.create is reached.
     */
    Bitmap loadBitmap(int id, int flags, Applet applet) throws IOException {
        int offset = getEntryOffset(id);
        if (offset < 0) {
            throw new IOException();
        } else {
            int size = getEntrySize(id);
            if (size < 0) {
                throw new IOException();
            } else {
                return Bitmap.create(data, offset, size, flags, applet);
            }
        }
    }

    /**
     * Sizes the first buffer one byte past expectedBytes. When the URL cannot be opened it returns
     * false and leaves the state as it was.
     */
    public boolean start(URL url, int expectedBytes) {
        try {
            initialBufferSize = expectedBytes + 1;
            expectedSize = expectedBytes;
            input = new BufferedInputStream(url.openStream(), streamBufferSize);
            state = 1;
            loaderThread = new Thread(this);
            loaderThread.setPriority(6);
            loaderThread.setName("pkl");
            loaderThread.start();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public void run() {
        try {
            progress = 0.0F;
            state = 1;
            dataLength = initialBufferSize;
            data = new byte[initialBufferSize];
            int total = 0;
            int n = 0;

            float ratio;
            // read returns -1 at the end of the stream, which ends the loop; a return of 0 just
            // loops again.
            while(n >= 0) {
                ratio = (float)total / (float)expectedSize;
                if (ratio > 1.0F) {
                    ratio = 1.0F;
                }

                progress = ratio;
                // Grows by 64 KiB whenever a full block might not fit. For example, expectedBytes
                // 100000 gives a 100001-byte buffer, which grows to 165537 once total passes
                // 83617.
                if (total + readBlockSize > dataLength) {
                    int newLength = dataLength + growStep;
                    byte[] grown = new byte[newLength];
                    for(int k = 0; k < dataLength; ++k) {
                        grown[k] = data[k];
                    }

                    data = grown;
                    dataLength = newLength;
                    System.gc();
                }

                n = input.read(data, total, readBlockSize);
                if (n > 0) {
                    total += n;
                }
            }

            progress = 1.0F;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, total);
            BufferedInputStream bufferedStream = new BufferedInputStream(byteStream);
            ZipInputStream zipStream = new ZipInputStream(bufferedStream);
            ZipEntry zipEntry = zipStream.getNextEntry();
            // With no entry, data stays the raw download buffer and is descrambled as is.
            if (zipEntry != null) {
                state = 2;
                progress = 0.0F;
                int size = (int)zipEntry.getSize();
                // An entry written with a data descriptor states no size (-1): it is read whole.
                byte[] unzipped = size < 0 ? zipStream.readAllBytes() : new byte[size];
                int remaining = size;
                size = unzipped.length;
                int filled = 0;
                int spare = 0;

                while(remaining > 0) {
                    progress = (float)filled / (float)size;
                    int read = zipStream.read(unzipped, filled, remaining);
                    if (read > 0) {
                        remaining -= read;
                        filled += read;
                    }
                }

                data = null;
                data = unzipped;
                dataLength = size;
                unzipped = null;
            }

            zipStream.close();
            DataReader reader = DataReader.wrap(data);

            // Descramble the payload two bytes at a time.
            for(int pos = 0; pos < reader.length; pos += 2) {
                // Four rounds each add a constant to one byte, XOR the result into the other byte,
                // and rotate right by 0 to 7 bits worked out from the byte being mixed in; + binds
                // tighter than &, which binds tighter than ^. The pair is replaced by the last two
                // rounds. Each step reads pos + 1, so reader.length must be even.
                int left = reader.buffer[pos] & 255;
                int right = reader.buffer[pos + 1] & 255;
                int mixed1 = left ^ 241 + right & 255;
                int shift1 = right + right * right + 3 * (right >> 4) & 7;
                int round1 = (mixed1 >> shift1 | mixed1 << 8 - shift1) & 255;
                int mixed2 = right ^ 132 + round1 & 255;
                int shift2 = round1 + round1 * round1 + 3 * (round1 >> 4) & 7;
                int round2 = (mixed2 >> shift2 | mixed2 << 8 - shift2) & 255;
                int mixed3 = round1 ^ 159 - round2 & 255;
                int shift3 = round2 + round2 * round2 + 3 * (round2 >> 4) & 7;
                int round3 = (mixed3 >> shift3 | mixed3 << 8 - shift3) & 255;
                int mixed4 = round2 ^ 217 - round3 & 255;
                int shift4 = round3 + round3 * round3 + 3 * (round3 >> 4) & 7;
                int round4 = (mixed4 >> shift4 | mixed4 << 8 - shift4) & 255;
                reader.buffer[pos] = (byte)round3;
                reader.buffer[pos + 1] = (byte)round4;
            }

            // The first int is skipped. The next short is the entry count, and the int after it is
            // a payload size that, rounded up to a multiple of 16, must equal the buffer length;
            // 1000 needs 1008.
            reader.readInt();
            int count = reader.readShort();
            if ((reader.readInt() + 15 & -16) != dataLength) {
                throw new IOException();
            }

            entries = new ArchiveEntry[count];
            ArchiveEntry last = null;

            int idx;
            // Each record is a short id and an int offset. An entry's size is the gap to the next
            // record's offset, and the last entry runs to the end of the buffer, so offsets 10 and
            // 50 with 80 bytes give sizes 40 and 30.
            for(idx = 0; idx < count; ++idx) {
                ArchiveEntry entry = new ArchiveEntry();
                entries[idx] = entry;
                entry.id = reader.readShort();
                entry.offset = reader.readInt();
                if (last != null) {
                    last.size = entry.offset - last.offset;
                }

                last = entry;
            }

            if (last != null) {
                last.size = dataLength - last.offset;
            }

            // Counted only once the table is whole, so a lookup from another thread meanwhile
            // finds nothing.
            entryCount = count;
            state = 0;
        } catch (IOException ex) {
            data = null;
            dataLength = 0;
            entryCount = 0;
            entries = null;
            state = -1;
        } finally {
            try {
                input.close();
                input = null;
            } catch (IOException ignored) {
            }

            loaderThread = null;
        }
        System.gc();
    }
}
