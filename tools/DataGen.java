/*
 * Builds every numbered archive entry in memory, then packs them into one archive file and writes
 * the loose sound and logo files beside it. The exits table from readTiles is read first because
 * it is used twice: tileSheet draws roads from it, and it is stored raw as entry 284. levels turns
 * a line-based text format into one encrypted record per pack. writeArchive adds a directory of
 * ids and offsets to the entries, pads the result, scrambles it in byte pairs and stores it
 * uncompressed in a zip.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the game's data: jammer2.csd (the archive ResourceLoader reads) and the au/ sounds into
 * the start folder, the two logos under res/ into the class folder. Levels and tile exits come
 * from data/levels.txt and data/tiles.txt, the resource bank from BankGen; art and sounds are
 * placeholders (flat colours, silence).
 * Usage: java DataGen dataDir gameDir classesDir
 */
public class DataGen {
    public static void main(String[] args) throws IOException {
        File data = new File(args[0]), game = new File(args[1]), classes = new File(args[2]);
        byte[] exits = readTiles(new File(data, "tiles.txt"));
        // A TreeMap keeps the ids in ascending order, so writeArchive lays out the directory and
        // the data in id order.
        Map<Integer, byte[]> entries = new TreeMap<>();
        entries.put(261, png(tileSheet(exits)));
        entries.put(263, png(digits()));
        entries.put(265, png(flat(200, 47, 0xff000000)));
        // A transparent strip of seven 16-pixel cells. Cell type - 1 gets carColour(type), so type
        // 1 fills x 0..15 and type 7 fills x 96..111.
        BufferedImage footer = flat(112, 16, 0);
        for (int type = 1; type <= 7; type++)
            fill(footer, (type - 1) * 16, 0, 16, 16, carColour(type));
        entries.put(267, png(footer));
        for (int i = 0; i < 7; i++) {
            BufferedImage icon = flat(64, 48, 0);
            Graphics2D g = icon.createGraphics();
            g.setColor(Color.WHITE);
            // Odd icons start their oval 8 pixels lower and draw it 8 pixels shorter, so the
            // 300..306 icons alternate between two shapes.
            g.fillOval(0, 8 * (i & 1), 64, 48 - 8 * (i & 1));
            g.dispose();
            entries.put(300 + i, png(icon));
        }
        entries.put(280, levels(new File(data, "levels.txt")));
        entries.put(284, exits);
        entries.put(290, BankGen.build(data));
        game.mkdirs();
        writeArchive(new File(game, "jammer2.csd"), entries);

        File au = new File(game, "au");
        au.mkdirs();
        for (String name : new String[] {"click", "carBad", "carGood", "pickup", "thud", "whoosh"}) {
            // Sun .au: header (magic, header size, data size, 8-bit mu-law, 8000 Hz, mono), then
            // a tenth of a second of mu-law silence.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(0x2e736e64);
            out.writeInt(24);
            // The data size must match the 800 sample bytes written below.
            out.writeInt(800);
            out.writeInt(1);
            out.writeInt(8000);
            out.writeInt(1);
            for (int i = 0; i < 800; i++)
                out.write(0xff);
            Files.write(new File(au, name + ".au").toPath(), bytes.toByteArray());
        }
        File res = new File(classes, "res");
        res.mkdirs();
        // ImageIO reduces these opaque flat images to GIF's indexed colour.
        ImageIO.write(flat(128, 64, 0xff3050a0), "gif", new File(res, "cslogo.gif"));
        ImageIO.write(flat(96, 48, 0xffa05030), "gif", new File(res, "jp.gif"));
    }

    /** Car types and piece kinds: bit 0 red, bit 1 green, bit 2 blue. */
    static int carColour(int type) {
        // Each bit lifts one channel from 0x30 to 0xb0. For example, type 5 (bits 0 and 2) gives
        // 0xff303030 | 0xb00000 | 0xb0 = 0xffb030b0.
        return 0xff303030 | ((type & 1) != 0 ? 0xb00000 : 0) | ((type & 2) != 0 ? 0xb000 : 0) | ((type & 4) != 0 ? 0xb0 : 0);
    }

    static BufferedImage flat(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, w, h, argb);
        return image;
    }

    /**
     * Fills the rectangle pixel by pixel, with no clipping, so the caller must keep it inside the
     * image.
     */
    static void fill(BufferedImage image, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                image.setRGB(i, j, argb);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The exits table, 16 bytes a tile value: sub-cell (x, y) at y * 4 + x, bit h = heading h. */
    static byte[] readTiles(File file) throws IOException {
        // The table starts empty and grows to (tile + 1) * 16 bytes for the highest tile seen.
        // Tiles missing from the text keep all-zero entries, and tile 0 stays zero unless the text
        // lists it.
        byte[] exits = new byte[0];
        int tile = -1, row = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            String[] f = line.trim().split("\\s+");
            // Comment lines and blank lines are skipped. f[0] is empty only when the line holds
            // nothing but whitespace.
            if (line.startsWith("#") || f[0].isEmpty())
                continue;
            if (f[0].equals("tile")) {
                tile = Integer.parseInt(f[1]);
                row = 0;
                if (exits.length < tile * 16 + 16)
                    exits = Arrays.copyOf(exits, tile * 16 + 16);
                continue;
            }
            // A row line gives four sub-cells, one per column. Each character other than '.' is a
            // heading digit 0..7 whose bit is set, so "26" sets bits 2 and 6. Each tile needs
            // exactly four row lines.
            for (int x = 0; x < 4; x++)
                for (char c : f[x].toCharArray())
                    if (c != '.')
                        exits[tile * 16 + row * 4 + x] |= 1 << c - '0';
            row++;
        }
        return exits;
    }

    /** Tiles 1..20, 4 a row: grass, with a road stripe along each exit of each sub-cell. */
    static BufferedImage tileSheet(byte[] exits) {
        // The sheet is 4 columns of 50 pixels by 5 rows of 38 pixels, which makes room for the 20
        // tiles.
        BufferedImage sheet = flat(200, 190, 0xff5fa85f);
        Graphics2D g = sheet.createGraphics();
        g.setStroke(new BasicStroke(11, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Index h holds the step for heading h: 0 is up, and the headings go clockwise through the
        // eight neighbours.
        int[] dx = {0, 1, 1, 1, 0, -1, -1, -1}, dy = {-1, -1, 0, 1, 1, 1, 0, -1};
        for (int tile = 1; tile < exits.length / 16; tile++) {
            // For example, tile 6 sits at column 5 % 4 = 1 and row 5 / 4 = 1, so its cell starts
            // at (50, 38).
            int x = (tile - 1) % 4 * 50, y = (tile - 1) / 4 * 38;
            // Clipping keeps the round-capped stripes from bleeding into neighbouring tiles.
            g.setClip(x, y, 50, 38);
            g.setColor(new Color(tile >= 12 ? 0xa08060 : tile >= 7 ? 0xb8a860 : 0x8c8c8c));
            for (int sub = 0; sub < 16; sub++)
                for (int h = 0; h < 8; h++)
                    if ((exits[tile * 16 + sub] >> h & 1) != 0) {
                        // Each sub-cell is 12.5 by 9.5 pixels. A stripe runs from a sub-cell's
                        // centre to the centre of the neighbour in heading h.
                        double cx = x + (sub % 4 + 0.5) * 12.5, cy = y + (sub / 4 + 0.5) * 9.5;
                        g.draw(new Line2D.Double(cx, cy, cx + dx[h] * 12.5, cy + dy[h] * 9.5));
                    }
        }
        g.dispose();
        return sheet;
    }

    /** FlipCounter's digits: row d holds digit d in its four 16 x 16 frames; row 10 is blank. */
    static BufferedImage digits() {
        // The sheet is 4 frames of 16 pixels wide by 11 rows of 16 pixels high. Row 10 is never
        // drawn on, so it stays background.
        BufferedImage sheet = flat(64, 176, 0xff202020);
        int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] rects = {{0, 0, 8, 2}, {6, 0, 2, 7}, {6, 5, 2, 7}, {0, 10, 8, 2}, {0, 5, 2, 7}, {0, 0, 2, 7}, {0, 5, 8, 2}};
        for (int d = 0; d < 10; d++)
            for (int frame = 0; frame < 4; frame++)
                for (int s = 0; s < 7; s++)
                    if ((segments[d] >> s & 1) != 0)
                        fill(sheet, frame * 16 + 4 + rects[s][0], d * 16 + 2 + rects[s][1], rects[s][2], rects[s][3], 0xffffffff);
        return sheet;
    }

    /** Entry 280: short pack count, then per pack an unsigned short length and its record. */
    static byte[] levels(File file) throws IOException {
        List<String[]> names = new ArrayList<>();
        List<ByteArrayOutputStream> packs = new ArrayList<>();
        List<Integer> puzzleCounts = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        DataOutputStream pack = null;
        boolean inPuzzle = false;
        ByteArrayOutputStream board = null, units = null, pieces = null;
        int[] counts = null; // units, pieces, hints
        int[] slots = null; // slotPieces, slotMask, slotColumns, slotRows
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
        // The sentinel "end" triggers the flush below for the last puzzle, whose record is
        // otherwise completed only by the next puzzle or pack line.
        lines.add("end");
        for (String line : lines) {
            if (line.startsWith("#") || line.isBlank())
                continue;
            String key = line.split("\\s+")[0];
            String[] f = line.trim().split("\\s+");
            // Everything after the keyword, split on '|'. For pack lines this gives the two names,
            // and for puzzle lines three texts and a number.
            String[] text = line.substring(key.length()).trim().split("\\|");
            // A puzzle's parts can come in any order, so its record is assembled only when the
            // next puzzle, pack or end line closes it.
            if (inPuzzle && (key.equals("puzzle") || key.equals("pack") || key.equals("end"))) {
                // the rest of the record, now that its parts are known
                byte[] cells = board.toByteArray();
                int id = 0;
                for (int i = 0; i < cells.length; i++)
                    id += (cells[i] + 1) * (i / 8) * (i % 8);
                // Puzzle.id identifies a solved puzzle in the save
                if (cells.length != 72 || !ids.add(id))
                    throw new IOException("a board of 9 rows of 8 with an id of its own expected: " + line);
                pack.write(cells);
                pack.writeShort(0); // no backdrop sprites
                pack.writeByte(counts[1]);
                pack.write(pieces.toByteArray());
                pack.writeShort(slots[0]);
                pack.writeInt(slots[1]);
                pack.writeShort(slots[2]);
                pack.writeShort(slots[3]);
                pack.writeByte(counts[0]);
                pack.write(units.toByteArray());
                pack.writeByte(0); // no backdrop entries
                inPuzzle = false;
            }
            if (key.equals("end")) {
                break;
            } else if (key.equals("pack")) {
                names.add(text);
                packs.add(new ByteArrayOutputStream());
                pack = new DataOutputStream(packs.get(packs.size() - 1));
                puzzleCounts.add(0);
            } else if (key.equals("puzzle")) {
                inPuzzle = true;
                // A puzzle line before any pack line has no pack to count into or write to.
                puzzleCounts.set(packs.size() - 1, puzzleCounts.get(packs.size() - 1) + 1);
                writeText(pack, text[0]);
                writeText(pack, text[1]);
                writeText(pack, text[2]);
                pack.writeByte(Integer.parseInt(text[3].trim()));
                board = new ByteArrayOutputStream();
                units = new ByteArrayOutputStream();
                pieces = new ByteArrayOutputStream();
                counts = new int[3];
                slots = new int[4];
            } else if (key.equals("row")) {
                for (int i = 1; i < f.length; i++)
                    board.write(f[i].equals(".") ? 0 : Integer.parseInt(f[i]));
            } else if (key.equals("unit")) {
                DataOutputStream out = new DataOutputStream(units);
                out.writeByte(Integer.parseInt(f[1]));
                out.writeByte(Integer.parseInt(f[2]));
                out.writeByte(Integer.parseInt(f[3]));
                // Fields 4 and 8 are parsed as hexadecimal and written as ints. The other fields
                // are decimal bytes, except field 7, which is a short.
                out.writeInt(Integer.parseInt(f[4], 16));
                out.writeByte(Integer.parseInt(f[5]));
                out.writeByte(Integer.parseInt(f[6]));
                out.writeShort(Integer.parseInt(f[7]));
                out.writeInt(Integer.parseInt(f[8], 16));
                out.writeByte(Integer.parseInt(f[9]));
                out.writeByte(Integer.parseInt(f[10]));
                counts[0]++;
            } else if (key.equals("piece")) {
                pieces.write(Integer.parseInt(f[1]));
                pieces.write(Integer.parseInt(f[2]));
                counts[1]++;
            } else if (key.equals("hint")) {
                // Hint n takes the nibble at bits 4n in the three short fields and 8 bits at 8n in
                // the int mask. The second hint therefore shifts by 4 and 8. This allows four
                // hints in a short and four in the int.
                int nibble = 4 * counts[2];
                slots[0] |= Integer.parseInt(f[2]) << nibble;
                slots[1] |= Integer.parseInt(f[1]) << 2 * nibble;
                slots[2] |= Integer.parseInt(f[3]) << nibble;
                slots[3] |= Integer.parseInt(f[4]) << nibble;
                counts[2]++;
            } else {
                throw new IOException("unknown line: " + line);
            }
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entry);
        out.writeShort(packs.size());
        for (int i = 0; i < packs.size(); i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream record = new DataOutputStream(bytes);
            // These first four bytes, a plain int 0, are the bytes encrypt leaves untouched.
            record.writeInt(0);
            record.writeShort(1);
            writeText(record, names.get(i)[0]);
            writeText(record, names.get(i)[1]);
            // The per-pack puzzle count must fit in one byte.
            record.writeByte(puzzleCounts.get(i));
            record.write(packs.get(i).toByteArray());
            byte[] plain = bytes.toByteArray();
            encrypt(plain);
            // The record length is written before encryption's output but equals it, since
            // encryption keeps the length unchanged.
            out.writeShort(plain.length);
            out.write(plain);
        }
        return entry.toByteArray();
    }

    static void writeText(DataOutputStream out, String text) throws IOException {
        // The length prefix is a single byte, so text is expected to stay within 255 ISO-8859-1
        // bytes.
        byte[] bytes = text.trim().getBytes(StandardCharsets.ISO_8859_1);
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    /** The inverse of LevelPack.read's cipher, from byte 4 on; each key is the previous plain byte. */
    static void encrypt(byte[] record) {
        // The first key is 97. After that, each byte's key is the previous byte's plain value,
        // which the reader can recover once it has decrypted that byte.
        int cipher = 97;
        for (int p = 0; p < record.length - 4; p++) {
            int plain = record[p + 4] & 255;
            int shift = (cipher * 7 ^ cipher / 11) >> 4 & 7;
            // The offset subtracts the key, adds 11 per position, wraps to a byte and is XORed
            // with 91, before a left rotation by a key-derived amount of 0..7.
            int x = (plain - cipher + p * 11 & 255) ^ 91;
            record[p + 4] = (byte) (x << shift | x >> 8 - shift);
            cipher = plain;
        }
    }

    static int shift(int v) {
        // Addition and multiplication bind tighter than &, so the whole sum is masked to 0..7. For
        // example, v = 16 gives 16 + 256 + 3 = 275, which masks to 3.
        return v + v * v + 3 * (v >> 4) & 7;
    }

    static int rotateLeft(int v, int s) {
        // This is an 8-bit rotation. With s = 0, v >> 8 is 0 for byte values, so v comes back
        // unchanged.
        return (v << s | v >> 8 - s) & 255;
    }

    /**
     * The archive: a zip whose one entry is the payload (int, short entry count, int size, then
     * short id and int offset per entry), scrambled two bytes at a time so that ArchiveLoader's
     * descrambling gives it back.
     */
    static void writeArchive(File file, Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        // The header is 10 bytes (int, short, int), plus 6 per directory entry (short id, int
        // offset). The first entry's data starts right after it, and size ends as the payload's
        // total length.
        int offset = 10 + 6 * entries.size(), size = offset;
        for (byte[] e : entries.values())
            size += e.length;
        out.writeInt(0);
        out.writeShort(entries.size());
        out.writeInt(size);
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            out.writeShort(e.getKey());
            out.writeInt(offset);
            offset += e.getValue().length;
        }
        for (byte[] e : entries.values())
            out.write(e);
        // Padding with zeros up to the next multiple of 16 (size 100 becomes 112) also guarantees
        // an even length for the pair loop.
        byte[] p = Arrays.copyOf(payload.toByteArray(), size + 15 & -16);
        // Each pair goes through four rounds in which one byte is rotated by a shift taken from
        // the other and XORed with a constant offset by it. The rounds run from the last to the
        // first, so applying them forwards gives the pair back.
        for (int i = 0; i < p.length; i += 2) {
            int round3 = p[i] & 255, round4 = p[i + 1] & 255;
            int round2 = rotateLeft(round4, shift(round3)) ^ (217 - round3 & 255);
            int round1 = rotateLeft(round3, shift(round2)) ^ (159 - round2 & 255);
            int right = rotateLeft(round2, shift(round1)) ^ (132 + round1 & 255);
            p[i] = (byte) (rotateLeft(round1, shift(right)) ^ (241 + right & 255));
            p[i + 1] = (byte) right;
        }
        ZipEntry entry = new ZipEntry("jammer2");
        // A stored zip entry must have its size and CRC set before putNextEntry, or
        // ZipOutputStream rejects it.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(p.length);
        CRC32 crc = new CRC32();
        crc.update(p);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(entry);
            zip.write(p);
            zip.closeEntry();
        }
    }
}
