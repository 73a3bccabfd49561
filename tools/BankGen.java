/*
 * Compiles the UI script into the binary resource bank. parse reads each line once: top-level
 * statements fill the art, bounds, font, look, event and item tables, indented lines under an
 * event or item become its body, and widget lines form trees by indentation. write then draws the
 * art into PNG bitmaps, numbers everything and writes the sections as big-endian values via
 * DataOutputStream. The field line holds the script line being handled in both passes so errors
 * can name it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the resource bank (archive entry 290, in the format ResourceSource documents) from the
 * UI script data/bank.txt, whose header describes its syntax. The bitmaps are placeholder art
 * drawn here: flat colours and simple shapes, and font pages drawn with a JDK font.
 */
public class BankGen {
    /**
     * A widget's type code is its index in this list (layout 1, label 2, up to shape 6), and
     * writeWidget switches on those codes, so the order must not change.
     */
    static final List<String> TYPES = List.of("widget", "layout", "label", "wobble", "box", "button", "shape");
    /**
     * The only words accepted in key=value form on a widget line.
     */
    static final List<String> KEYS = List.of("flags", "cmd", "tag", "bmp", "frame", "font", "style", "rgb", "look", "shape", "stroke", "dir");

    /**
     * One widget as parsed: id stays -1 until assignIds numbers it, flags stay 3 and tag stays -1
     * unless set, and rect holds the four numbers from its line.
     */
    static class Widget {
        int type, id = -1, flags = 3, oneShot, tag = -1, line;
        int[] rect = new int[4];
        String name, cmd, text;
        Widget parent;
        Map<String, String> keys = new HashMap<>();
    }

    /**
     * An event or item header with its indented lines; body and lines run in parallel so each
     * error names its own line.
     */
    static class Block {
        String ref;
        int index = -1, line;
        List<String[]> body = new ArrayList<>();
        List<Integer> lines = new ArrayList<>();
    }

    /**
     * The TreeMap writes bitmaps in ascending id order and holds both font pages and drawn art;
     * the LinkedHashMap keeps bounds in script order.
     */
    final Map<Integer, byte[]> bitmaps = new TreeMap<>();
    final List<String[]> art = new ArrayList<>();
    final Map<String, int[]> bounds = new LinkedHashMap<>();
    final List<byte[]> fonts = new ArrayList<>();
    final Map<String, String[]> looks = new HashMap<>();
    final List<Widget> widgets = new ArrayList<>();
    final List<Block> events = new ArrayList<>();
    final List<Block> items = new ArrayList<>();
    final Map<String, Integer> widgetIds = new HashMap<>(), boundsIds = new HashMap<>(),
            eventIds = new HashMap<>(), itemIndex = new HashMap<>();
    int line;

    /**
     * Reads the script as US-ASCII; parse has to run before write.
     */
    static byte[] build(File dataDir) throws IOException {
        BankGen g = new BankGen();
        g.parse(Files.readAllLines(new File(dataDir, "bank.txt").toPath(), StandardCharsets.US_ASCII));
        return g.write();
    }

    IllegalArgumentException error(String what) {
        return new IllegalArgumentException("bank.txt:" + line + ": " + what);
    }

    // ---- parsing ----

    static List<String> split(String s) {
        // Words split on spaces only, and a # outside quotes ends the line. A quoted word keeps
        // its quotes and its inner spaces, and each two-character \n in it becomes a newline.
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '#') {
                break;
            } else if (c == ' ') {
                i++;
            } else if (c == '"') {
                int end = s.indexOf('"', i + 1);
                out.add(s.substring(i, end + 1).replace("\\n", "\n"));
                i = end + 1;
            } else {
                int end = i;
                while (end < s.length() && s.charAt(end) != ' ') {
                    end++;
                }
                out.add(s.substring(i, end));
                i = end;
            }
        }
        return out;
    }

    static boolean isNumber(String s) {
        return s.matches("-?\\d+");
    }

    void parse(List<String> text) {
        Block block = null;
        List<Object[]> stack = new ArrayList<>();
        for (line = 1; line <= text.size(); line++) {
            String raw = text.get(line - 1);
            List<String> t = split(raw);
            if (t.isEmpty()) {
                continue;
            }
            // Only spaces precede the first word, so the position of its first character is the
            // line's indent.
            int indent = raw.indexOf(t.get(0).charAt(0));
            String[] a = t.toArray(new String[0]);
            // Indented lines right after an event or item header join its body, and any unindented
            // line closes the block. An indented widget line placed right after a block header
            // would therefore become a body line.
            if (indent > 0 && block != null) {
                block.body.add(a);
                block.lines.add(line);
                continue;
            }
            block = null;
            switch (a[0]) {
            case "bitmap":
                art.add(a);
                break;
            case "bounds":
                // A bounds statement gives a name and four numbers; names that are numbers keep
                // that number as their id later.
                bounds.put(a[1], new int[] { num(a[2]), num(a[3]), num(a[4]), num(a[5]) });
                break;
            case "font":
                // The index must equal the count so far, so fonts come as 0, 1, 2 in order. A
                // fourth word of bold gives a bold font; any other word gives plain.
                if (num(a[1]) != fonts.size()) {
                    throw error("fonts must come in index order");
                }
                fonts.add(font(num(a[2]), a[3], a[4].equals("bold") ? Font.BOLD : Font.PLAIN, num(a[5])));
                break;
            case "look":
                looks.put(a[1], a);
                break;
            case "event":
            case "item":
                block = new Block();
                block.ref = a[1];
                block.line = line;
                if (a[0].equals("event")) {
                    events.add(block);
                } else {
                    // An optional third word gives the item's index once its first character is
                    // dropped; without it the index is chosen later.
                    block.index = a.length > 2 ? num(a[2].substring(1)) : -1;
                    items.add(block);
                }
                break;
            default:
                if (!TYPES.contains(a[0])) {
                    throw error("unknown statement " + a[0]);
                }
                // Popping every entry at this indent or deeper leaves the nearest shallower widget
                // on top as the parent. After widget A at 0 and B at 2, a C at 2 pops B and
                // becomes A's child.
                while (!stack.isEmpty() && (int) stack.get(stack.size() - 1)[0] >= indent) {
                    stack.remove(stack.size() - 1);
                }
                if (indent > 0 && stack.isEmpty()) {
                    throw error("indented widget without a parent");
                }
                Widget w = widget(a, stack.isEmpty() ? null : (Widget) stack.get(stack.size() - 1)[1]);
                stack.add(new Object[] { indent, w });
            }
        }
    }

    int num(String s) {
        if (!isNumber(s)) {
            throw error("number expected: " + s);
        }
        return Integer.parseInt(s);
    }

    Widget widget(String[] a, Widget parent) {
        Widget w = new Widget();
        w.type = TYPES.indexOf(a[0]);
        w.parent = parent;
        w.line = line;
        int i = 1;
        int numbers = 0;
        // This counts the numbers after the type word. Exactly four means no reference word, so
        // "box 0 0 10 10" has none, while "box 7 0 0 10 10" (five numbers) takes 7 as its id.
        while (i + numbers < a.length && isNumber(a[i + numbers])) {
            numbers++;
        }
        if (numbers != 4) {
            String ref = a[i++];
            int colon = ref.indexOf(':');
            // A reference may be "12", "name" or "12:name"; a bare number sets only the id, and a
            // bare name sets only the name, to be numbered later.
            if (isNumber(colon < 0 ? ref : ref.substring(0, colon))) {
                w.id = num(colon < 0 ? ref : ref.substring(0, colon));
            }
            w.name = colon < 0 ? (w.id < 0 ? ref : null) : ref.substring(colon + 1);
        }
        for (int k = 0; k < 4; k++) {
            w.rect[k] = num(a[i++]);
        }
        for (; i < a.length; i++) {
            if (a[i].startsWith("\"")) {
                w.text = a[i].substring(1, a[i].length() - 1);
                for (char c : w.text.toCharArray()) {
                    if ((c < 32 || c > 126) && c != '\n') {
                        throw error("text must be plain ASCII");
                    }
                }
            } else if (a[i].equals("once")) {
                w.oneShot = -1;
            } else if (a[i].indexOf('=') > 0 && KEYS.contains(a[i].substring(0, a[i].indexOf('=')))) {
                w.keys.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
            } else {
                throw error("unknown word " + a[i]);
            }
        }
        w.flags = w.keys.containsKey("flags") ? num(w.keys.get("flags")) : 3;
        w.tag = w.keys.containsKey("tag") ? num(w.keys.get("tag")) : -1;
        w.cmd = w.keys.get("cmd");
        // Turns the once mark into the stored value: 1 for a widget with a command and no once, 0
        // otherwise, a command with once included.
        w.oneShot = (w.cmd != null && w.oneShot == 0) ? 1 : 0;
        widgets.add(w);
        // A button gets a look and, with text, a caption, both appended right after it, so a
        // parent always precedes its children in the written list. The caption shares the look's
        // rect array and copies every key, but its cmd field stays null, so it writes no command.
        if (w.type == 5) {
            // a button shows its look through a layout, then its caption
            Widget look = new Widget();
            look.type = 1;
            look.parent = w;
            look.flags = 1;
            look.line = line;
            look.rect = new int[] { 0, 0, w.rect[2], w.rect[3] };
            widgets.add(look);
            if (w.text != null) {
                Widget caption = new Widget();
                caption.type = 2;
                caption.parent = w;
                caption.flags = 1;
                caption.line = line;
                caption.rect = look.rect;
                caption.text = w.text;
                caption.keys.putAll(w.keys);
                widgets.add(caption);
            }
        }
        return w;
    }

    // ---- ids ----

    static int assign(Map<String, Integer> ids, String name, int first) {
        Integer id = ids.get(name);
        if (id == null) {
            id = first;
            while (ids.containsValue(id)) {
                id++;
            }
            ids.put(name, id);
        }
        return id;
    }

    void assignIds() {
        // Widgets with explicit ids are registered first so numbers handed out later from 1100
        // avoid them; unnamed numbered ones are keyed as "#" plus their id.
        for (Widget w : widgets) {
            if (w.id >= 0) {
                if (widgetIds.containsValue(w.id)) {
                    line = w.line;
                    throw error("widget id " + w.id + " used twice");
                }
                widgetIds.put(w.name != null ? w.name : "#" + w.id, w.id);
            }
        }
        // The remaining widgets, each button's look and caption included, are numbered from 1100
        // upward; each unnamed one gets its own "#anonymous" key and so its own id.
        int anonymous = 0;
        for (Widget w : widgets) {
            if (w.id < 0) {
                if (w.name != null && widgetIds.containsKey(w.name)) {
                    line = w.line;
                    throw error("widget name " + w.name + " used twice");
                }
                w.id = assign(widgetIds, w.name != null ? w.name : "#anonymous" + anonymous++, 1100);
            }
        }
        // Bounds, events and items follow the same pattern: numeric names or explicit indexes keep
        // their values, and the rest are numbered from 200, 100 and 0 respectively.
        for (String name : bounds.keySet()) {
            if (isNumber(name)) {
                boundsIds.put(name, Integer.parseInt(name));
            }
        }
        for (String name : bounds.keySet()) {
            assign(boundsIds, name, 200);
        }
        for (Block e : events) {
            if (isNumber(e.ref)) {
                eventIds.put(e.ref, Integer.parseInt(e.ref));
            }
        }
        for (Block e : events) {
            assign(eventIds, e.ref, 100);
        }
        for (Block it : items) {
            if (it.index >= 0) {
                if (itemIndex.containsValue(it.index)) {
                    line = it.line;
                    throw error("item index " + it.index + " used twice");
                }
                itemIndex.put(it.ref, it.index);
            }
        }
        // An item without an index whose name is already known is a duplicate; one with an index
        // finds its own entry and keeps it.
        for (Block it : items) {
            if (itemIndex.containsKey(it.ref) && it.index < 0) {
                line = it.line;
                throw error("item " + it.ref + " named twice");
            }
            it.index = assign(itemIndex, it.ref, 0);
        }
    }

    /**
     * "-" means none and gives -1. Besides a name, a number is accepted if it is an id already
     * handed out, so an anonymous widget can be reached as 1100.
     */
    int ref(Map<String, Integer> ids, String s, String what) {
        if (s.equals("-")) {
            return -1;
        }
        Integer id = ids.get(s);
        if (id == null && isNumber(s) && ids.containsValue(Integer.parseInt(s))) {
            id = Integer.parseInt(s);
        }
        if (id == null) {
            throw error("unknown " + what + " " + s);
        }
        return id;
    }

    /**
     * Bitmaps are referred to by number only, and only after write has drawn the art or a font has
     * added its page.
     */
    int bitmap(String s) {
        if (s.equals("-")) {
            return -1;
        }
        if (!bitmaps.containsKey(num(s))) {
            throw error("unknown bitmap " + s);
        }
        return num(s);
    }

    /** Widget references: ids, names and ranges A..B of ids. */
    List<Integer> widgetRefs(String[] a, int from) {
        List<Integer> out = new ArrayList<>();
        for (int i = from; i < a.length; i++) {
            int dots = a[i].indexOf("..");
            if (dots > 0) {
                // Ranges include both ends, so 1100..1102 gives three ids, each of which must
                // exist.
                for (int id = num(a[i].substring(0, dots)); id <= num(a[i].substring(dots + 2)); id++) {
                    out.add(ref(widgetIds, Integer.toString(id), "widget"));
                }
            } else {
                out.add(ref(widgetIds, a[i], "widget"));
            }
        }
        return out;
    }

    // ---- writing ----

    byte[] write() throws IOException {
        // Art is drawn before any widget is written, since writing checks bitmap numbers against
        // this map.
        for (String[] a : art) {
            bitmaps.put(Integer.parseInt(a[1]), png(draw(a)));
        }
        assignIds();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Each bitmap is written as its id, its byte length, then the PNG bytes.
        o.writeShort(bitmaps.size());
        for (Map.Entry<Integer, byte[]> e : bitmaps.entrySet()) {
            o.writeShort(e.getKey());
            o.writeInt(e.getValue().length);
            o.write(e.getValue());
        }
        o.writeShort(bounds.size());
        for (Map.Entry<String, int[]> e : bounds.entrySet()) {
            // Each bounds entry is written as its id, then its four values as shorts.
            o.writeShort(boundsIds.get(e.getKey()));
            for (int v : e.getValue()) {
                o.writeShort(v);
            }
        }
        o.writeShort(fonts.size());
        for (byte[] f : fonts) {
            o.write(f);
        }
        o.writeShort(widgets.size());
        for (Widget w : widgets) {
            line = w.line;
            writeWidget(o, w);
        }
        o.writeShort(events.size());
        for (Block e : events) {
            line = e.line;
            // Each event is written as its id and its line count, then a number and an item index
            // for each body line.
            o.writeShort(eventIds.get(e.ref));
            o.writeShort(e.body.size());
            for (int i = 0; i < e.body.size(); i++) {
                line = e.lines.get(i);
                o.writeShort(num(e.body.get(i)[0]));
                o.writeShort(ref(itemIndex, e.body.get(i)[1], "item"));
            }
        }
        // Items are written by index from 0 to the highest one, and gaps become items with no
        // operations. Indexes 0 and 3 give four entries, of which 1 and 2 are empty.
        Block[] byIndex = new Block[itemIndex.values().stream().max(Integer::compare).orElse(-1) + 1];
        for (Block it : items) {
            byIndex[it.index] = it;
        }
        o.writeShort(byIndex.length);
        for (Block it : byIndex) {
            // Each item goes to its own buffer first because its operation count has to precede
            // the operations.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int n = it == null ? 0 : writeItem(new DataOutputStream(b), it);
            o.writeShort(n);
            b.writeTo(o);
        }
        return bytes.toByteArray();
    }

    void writeWidget(DataOutputStream o, Widget w) throws IOException {
        // The common header is type, id, parent id (-1 for a root), the four rect values, flags,
        // command item index or -1, the once value and tag. The rest depends on type, and type 0
        // adds nothing.
        o.writeShort(w.type);
        o.writeShort(w.id);
        o.writeShort(w.parent == null ? -1 : w.parent.id);
        for (int v : w.rect) {
            o.writeShort(v);
        }
        o.writeShort(w.flags);
        o.writeShort(w.cmd == null ? -1 : ref(itemIndex, w.cmd, "item"));
        o.writeShort(w.oneShot);
        o.writeShort(w.tag);
        Map<String, String> k = w.keys;
        switch (w.type) {
        case 1:
            // Layout: a bitmap and a bounds frame, where "-" gives -1.
            o.writeShort(bitmap(k.getOrDefault("bmp", "-")));
            o.writeShort(ref(boundsIds, k.getOrDefault("frame", "-"), "bounds"));
            break;
        case 2:
        case 3:
            // Label and wobble: font (0 for labels and 1 for wobbles by default), style (5 by
            // default), then the ASCII text after its length.
            o.writeShort(num(k.getOrDefault("font", w.type == 3 ? "1" : "0")));
            o.writeShort(num(k.getOrDefault("style", "5")));
            byte[] text = (w.text == null ? "" : w.text).getBytes(StandardCharsets.US_ASCII);
            o.writeShort(text.length);
            o.write(text);
            break;
        case 4:
            // Box: each colour part as one byte; writeByte keeps the low eight bits.
            for (String c : k.getOrDefault("rgb", "0,0,0").split(",")) {
                o.writeByte(num(c));
            }
            break;
        case 5:
            // Button: the look statement's third word names the bitmap and its next four words
            // name bounds, written as four triples of -1, bitmap and bounds.
            String[] look = looks.get(k.getOrDefault("look", ""));
            if (look == null) {
                throw error("a button needs look=");
            }
            for (int i = 3; i < 7; i++) {
                o.writeShort(-1);
                o.writeShort(bitmap(look[2]));
                o.writeShort(ref(boundsIds, look[i], "bounds"));
            }
            break;
        case 6:
            // Shape: three single-byte settings, each with its default, then the colour bytes.
            o.writeByte(num(k.getOrDefault("shape", "2")));
            o.writeByte(num(k.getOrDefault("stroke", "1")));
            o.writeByte(num(k.getOrDefault("dir", "0")));
            for (String c : k.getOrDefault("rgb", "0,0,0").split(",")) {
                o.writeByte(num(c));
            }
            break;
        }
    }

    /**
     * Writes each body line as an operation code followed by its arguments, and returns how many
     * operations were written. Detach, clear and the show family write one operation per widget
     * listed.
     */
    int writeItem(DataOutputStream o, Block it) throws IOException {
        int n = 0;
        for (int i = 0; i < it.body.size(); i++) {
            String[] a = it.body.get(i);
            line = it.lines.get(i);
            switch (a[0]) {
            case "attach":
                o.writeShort(4);
                o.writeShort(ref(widgetIds, a[1], "widget"));
                o.writeShort(a.length > 2 ? ref(widgetIds, a[2], "widget") : -1);
                n++;
                break;
            case "detach":
            case "clear":
                for (int id : widgetRefs(a, 1)) {
                    o.writeShort(a[0].equals("detach") ? 6 : 8);
                    o.writeShort(id);
                    n++;
                }
                break;
            case "show":
            case "hide":
            case "enable":
            case "disable":
                // show and hide use mask 1, enable and disable mask 2; the value is the mask to
                // set the bits or 0 to clear them, so "hide 5" writes 7, 5, 1, 0.
                int mask = a[0].equals("show") || a[0].equals("hide") ? 1 : 2;
                int value = a[0].equals("show") || a[0].equals("enable") ? mask : 0;
                for (int id : widgetRefs(a, 1)) {
                    o.writeShort(7);
                    o.writeShort(id);
                    o.writeShort(mask);
                    o.writeShort(value);
                    n++;
                }
                break;
            case "flags":
                o.writeShort(7);
                o.writeShort(ref(widgetIds, a[1], "widget"));
                o.writeShort(num(a[2]));
                o.writeShort(num(a[3]));
                n++;
                break;
            case "command":
                o.writeShort(5);
                o.writeShort(ref(widgetIds, a[1], "widget"));
                o.writeShort(ref(itemIndex, a[2], "item"));
                n++;
                break;
            case "tint":
                o.writeShort(3);
                o.writeShort(ref(widgetIds, a[1], "widget"));
                for (int c = 2; c < 5; c++) {
                    o.writeByte(num(a[c]));
                }
                n++;
                break;
            case "bitmap":
                o.writeShort(1);
                o.writeShort(ref(widgetIds, a[1], "widget"));
                o.writeShort(0);
                n++;
                break;
            case "frame":
                o.writeShort(2);
                o.writeShort(ref(widgetIds, a[1], "widget"));
                o.writeShort(ref(boundsIds, a[2], "bounds"));
                n++;
                break;
            case "send":
                o.writeShort(4096);
                o.writeShort(num(a[1]));
                n++;
                break;
            case "do":
                o.writeShort(4097);
                o.writeShort(ref(itemIndex, a[1], "item"));
                n++;
                break;
            case "run":
                o.writeShort(8192);
                o.writeShort(ref(eventIds, a[1], "event"));
                // Run writes the event, then a byte that is 1 when the word loop follows and 0
                // otherwise.
                o.writeByte(a.length > 2 && a[2].equals("loop") ? 1 : 0);
                n++;
                break;
            default:
                throw error("unknown behaviour " + a[0]);
            }
        }
        return n;
    }

    // ---- placeholder art ----

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    Color color(String[] a, int i) {
        return new Color(num(a[i]), num(a[i + 1]), num(a[i + 2]));
    }

    static Color ink(Color c) {
        // Weighted brightness with weights 3, 6 and 1 (at most 2550): above 1500 the ink is dark,
        // else white, so (200, 200, 200) gives 2000 and dark ink.
        return c.getRed() * 3 + c.getGreen() * 6 + c.getBlue() > 1500 ? new Color(32, 32, 32) : Color.WHITE;
    }

    BufferedImage draw(String[] a) {
        // On a bitmap line, words 2 and 3 are width and height, word 4 is the kind, and colours
        // come as three numbers starting at word 5.
        int w = num(a[2]);
        int h = num(a[3]);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        switch (a[4]) {
        case "fill":
            g.setColor(color(a, 5));
            g.fillRect(0, 0, w, h);
            // A border colour is read from words 9 to 11 when the line has more than eight words.
            if (a.length > 8) {
                g.setColor(color(a, 9));
                g.drawRect(0, 0, w - 1, h - 1);
            }
            break;
        case "cells":
            int cw = num(a[5]);
            int ch = num(a[6]);
            // One colour per cell, filling rows left to right, w / cw cells wide. With w 64 and cw
            // 16, the colour at i = 5 fills column 1 of row 1.
            for (int i = 0; 7 + 3 * i < a.length; i++) {
                g.setColor(color(a, 7 + 3 * i));
                g.fillRect(i % (w / cw) * cw, i / (w / cw) * ch, cw, ch);
            }
            break;
        case "pieces":
            // row kind - 1, column mode: an arrow pointing right, down, left or up
            for (int kind = 0; kind < 7; kind++) {
                Color c = color(a, 5 + 3 * kind);
                for (int mode = 0; mode < 4; mode++) {
                    // Each 32-pixel cell gets its own clipped graphics, so the rotation by mode
                    // quarter turns about (16, 16) touches only that cell.
                    Graphics2D p = (Graphics2D) g.create(mode * 32, kind * 32, 32, 32);
                    p.setColor(c);
                    p.fillRoundRect(2, 2, 28, 28, 10, 10);
                    p.setColor(c.darker().darker());
                    p.drawRoundRect(2, 2, 27, 27, 10, 10);
                    p.rotate(mode * Math.PI / 2, 16, 16);
                    p.setColor(ink(c));
                    p.fillPolygon(new Polygon(new int[] { 7, 16, 16, 25, 16, 16, 7 }, new int[] { 13, 13, 8, 16, 24, 19, 19 }, 7));
                    p.dispose();
                }
            }
            break;
        case "car":
            // heading 0..7 clockwise from up: the dark dot is the front
            Color body = color(a, 5);
            for (int heading = 0; heading < 8; heading++) {
                int x = heading * 26;
                g.setColor(body.darker().darker());
                g.fillOval(x + 4, 4, 18, 18);
                g.setColor(body);
                g.fillOval(x + 5, 5, 16, 16);
                // Frames sit 26 pixels apart, and the dot sits 6 pixels from the body's centre.
                // Heading 2 is 90 degrees, with sin 1 and cos 0, so the dot is drawn at x + 16,
                // 10, on the right.
                double angle = heading * Math.PI / 4;
                g.setColor(ink(body) == Color.WHITE ? new Color(24, 24, 24) : new Color(80, 80, 80));
                g.fillOval(x + 10 + (int) Math.round(Math.sin(angle) * 6), 10 - (int) Math.round(Math.cos(angle) * 6), 6, 6);
            }
            break;
        case "particle":
            // rows shrink with age, columns alternate in size
            Color spark = color(a, 5);
            for (int frame = 0; frame < 28; frame++) {
                // The radius falls by 1.5 per row of four frames and by 1 on odd frames, never
                // below 2. Frame 0 gives 12, frame 9 gives 12 - 3 - 1 = 8, and frame 27 gives 2.
                int r = Math.max(2, 12 - frame / 4 * 3 / 2 - frame % 2);
                g.setColor(spark);
                g.fillOval(frame % 4 * 32 + 16 - r, frame / 4 * 32 + 16 - r, 2 * r, 2 * r);
                g.setColor(spark.brighter());
                g.fillOval(frame % 4 * 32 + 16 - r / 2, frame / 4 * 32 + 16 - r / 2, r, r);
            }
            break;
        case "units":
            Color wall = color(a, 5);
            // Four copies 50 pixels apart: a wall block, a darker triangle above it, an outline
            // and a dark rectangle at its foot.
            for (int mode = 0; mode < 4; mode++) {
                int x = mode * 50;
                g.setColor(wall);
                g.fillRect(x + 6, 12, 38, 32);
                g.setColor(wall.darker());
                g.fillPolygon(new int[] { x + 2, x + 25, x + 48 }, new int[] { 14, 2, 14 }, 3);
                g.drawRect(x + 6, 12, 37, 31);
                g.fillRect(x + 20, 28, 10, 16);
            }
            break;
        case "blink":
            g.setColor(color(a, 5));
            int[] thickness = { 1, 2, 3, 2 };
            // Four outlines stacked 25 pixels apart, drawn as 1, 2, 3 and 2 nested rectangles.
            for (int frame = 0; frame < 4; frame++) {
                for (int i = 0; i < thickness[frame]; i++) {
                    g.drawRect(i, frame * 25 + i, 20 - 2 * i, 24 - 2 * i);
                }
            }
            break;
        case "sprites":
            Color base = color(a, 5);
            // Draws an oval inside each bounds numbered from word 8 to word 9, so those bounds
            // must be named by their numbers; the colours cycle through base, brighter and darker
            // by id % 3.
            for (int id = num(a[8]); id <= num(a[9]); id++) {
                int[] r = bounds.get(Integer.toString(id));
                if (r == null) {
                    throw error("sprites need bounds " + id);
                }
                Color c = id % 3 == 0 ? base : id % 3 == 1 ? base.brighter() : base.darker();
                g.setColor(c.darker());
                g.fillOval(r[0], r[1], r[2], r[3]);
                g.setColor(c);
                g.fillOval(r[0] + 1, r[1] + 1, r[2] - 3, r[3] - 3);
            }
            break;
        default:
            throw error("unknown art " + a[4]);
        }
        g.dispose();
        return image;
    }

    /**
     * One font of BitmapFont.load's stream followed by its page's bitmap id: the printable ASCII
     * glyphs in white with a dark shadow, drawn into bitmap page.
     */
    byte[] font(int page, String family, int style, int size) {
        Font font = new Font(family, style, size);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics m = probe.getFontMetrics(font);
        // The extra row below the descent leaves room for the shadow drawn a pixel lower.
        int height = m.getAscent() + m.getDescent() + 1;
        int[][] cells = new int[127][];
        int x = 0;
        int y = 0;
        for (int c = 33; c < 127; c++) {
            // Cells are two pixels wider than the glyph's advance, to fit the shadow, and they
            // pack left to right, starting a new row of height pixels at 256.
            int width = m.charWidth(c) + 2;
            if (x + width > 256) {
                x = 0;
                y += height;
            }
            // Cell coordinates are stored as single bytes, so a row starting past 255 cannot be
            // recorded.
            if (y > 255) {
                throw error("font too large for one page");
            }
            cells[c] = new int[] { x, y, width };
            x += width;
        }
        BufferedImage image = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        try {
            o.writeInt(m.getHeight());
            o.writeByte(1);
            o.writeByte(1);
            o.writeByte(0);
            // 95 is the number of glyph records that follow: the space, then codes 33 to 126.
            o.writeByte(95);
            // The space gets an advance but no cell in the page.
            o.write(new byte[] { 32, -1, (byte) m.charWidth(' '), 0, 0, 0, 0, 0, 0 });
            for (int c = 33; c < 127; c++) {
                int[] cell = cells[c];
                String s = String.valueOf((char) c);
                // The dark copy drawn one pixel down and right is the shadow, and the white glyph
                // goes on top of it.
                g.setColor(new Color(16, 16, 32));
                g.drawString(s, cell[0] + 2, cell[1] + m.getAscent() + 1);
                g.setColor(Color.WHITE);
                g.drawString(s, cell[0] + 1, cell[1] + m.getAscent());
                // xOffset -1: the cell starts one pixel left of the pen
                o.write(new byte[] { (byte) c, 0, (byte) m.charWidth(c), -1, 0, (byte) cell[0], (byte) cell[1], (byte) cell[2], (byte) height });
            }
            g.dispose();
            // The page goes into the shared bitmaps map under its id, and that id then ends this
            // font's stream.
            bitmaps.put(page, png(image));
            o.writeShort(page);
        } catch (IOException e) {
            // An IOException from the streams or the PNG encoding becomes unchecked, since parse,
            // which calls this, declares none.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
