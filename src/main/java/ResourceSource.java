import java.applet.Applet;
import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

/**
 * The resource bank (archive entry 290): bitmaps, bounds, fonts, widgets, events and items.
 * Big-endian; all ids are shorts. Tables by id are sparse: short count, then count records that
 * each begin with their short id (a missing id reads as null). The sections, in order:
 * 1. Bitmaps: short count; each: short id, int length, length bytes of PNG/GIF.
 * 2. Bounds: short count; each: short id, short x, y, width, height.
 * 3. Fonts: FontList.load's format (short count; each font: BitmapFont.load's stream, then one
 *    short bitmap id per page). getFont(i) is table index i.
 * 4. Widgets: short count; each: short type, short id, short parentId (-1: none), short x, y,
 *    width, height, short flags, short command, short oneShot, short tag, then the type's own
 *    fields:
 *      0 Widget: none
 *      1 Layout: short bitmapId (-1: null, draws the look its ClippedContainer publishes),
 *        short frameBoundsId (-1: whole bitmap)
 *      2 Animation / 3 OscillatingLayer: short fontIndex, short style, short textLength,
 *        textLength bytes
 *      4 ColoredSprite: byte r, g, b
 *      5 ClippedContainer: 12 shorts: normalAnim bitmap, normalSprite bitmap, normalLook bounds,
 *        pressedAnim, pressedSprite, pressedLook, hoverAnim, hoverSprite2, hoverLook,
 *        disabledAnim, disabledSprite, disabledLook (-1: null)
 *      6 ShapeNode: byte shapeType, byte strokeWidth, byte flags2, byte r, g, b
 *    Widgets are made in file order; one with parentId >= 0 becomes the last child of that
 *    earlier widget. Widgets with parentId -1 stay detached until the script attaches them.
 * 5. Events: short count; each: short id, short entryCount, then entries: short step (100 ms
 *    steps from the start), short itemIndex.
 * 6. Items: ItemList.load's format: short count; each item: short behaviourCount; each behaviour:
 *    short type (Behavior.create), then that behaviour's own load() fields:
 *      1 SetBitmap: short widgetId, short unused (the bitmap of the same id)
 *      2 SetFrame: short widgetId, short boundsId
 *      3 SetTint: short widgetId, byte r, g, b
 *      4 AttachWidget: short widgetId, short parentId (-1: Application.root)
 *      5 SetCommand: short widgetId, short value (the widget's command)
 *      6 DetachWidget: short widgetId
 *      7 SetFlags: short widgetId, short mask, short value
 *      8 ClearCommands: short widgetId
 *      4096 SendCommand: short value (the command)
 *      4097 DispatchItem: short itemIndex
 *      8192 QueueEvent: short eventId, byte looping
 *    getItem(i) is item index i. A widget's command is an item index; commands from 28672 up go
 *    straight to sendCommand.
 */
class ResourceSource {
    Bitmap[] bitmaps = new Bitmap[0];
    Bounds[] bounds = new Bounds[0];
    FontList fonts = new FontList();
    Widget[] widgets = new Widget[0];
    Event[] events = new Event[0];
    ItemList items = new ItemList();

    /**
     * Returns false on a read error or an unknown widget or behaviour type.
     */
    boolean load(DataReader r, Applet applet) {
        try {
            int count = r.readShort();
            for (int i = 0; i < count; i++) {
                int id = r.readShort();
                int length = r.readInt();
                bitmaps = put(bitmaps, id, Bitmap.create(r.buffer, r.position, length, 1, applet));
                // A length past the end makes the next read fail.
                r.skip(length);
            }
            count = r.readShort();
            for (int i = 0; i < count; i++) {
                int id = r.readShort();
                bounds = put(bounds, id, new Bounds(r.readShort(), r.readShort(), r.readShort(), r.readShort()));
            }
            if (!fonts.load(r, this)) {
                return false;
            }
            count = r.readShort();
            for (int i = 0; i < count; i++) {
                if (readWidget(r) == null) {
                    return false;
                }
            }
            count = r.readShort();
            for (int i = 0; i < count; i++) {
                int id = r.readShort();
                Event e = new Event();
                int n = r.readShort();
                e.steps = new short[n];
                e.items = new short[n];
                for (int j = 0; j < n; j++) {
                    e.steps[j] = r.readShort();
                    e.items[j] = r.readShort();
                }
                events = put(events, id, e);
            }
            return items.load(r, this);
        } catch (IOException e) {
            return false;
        }
    }

    private Widget readWidget(DataReader r) throws IOException {
        int type = r.readShort();
        int id = r.readShort();
        int parentId = r.readShort();
        Bounds image = new Bounds(r.readShort(), r.readShort(), r.readShort(), r.readShort());
        short flags = r.readShort();
        short command = r.readShort();
        short oneShot = r.readShort();
        short tag = r.readShort();
        Widget w;
        switch (type) {
            case 0:
                w = new Widget(image);
                break;
            case 1:
                w = new Layout(image, getBitmap(r.readShort()), getBounds(r.readShort()));
                break;
            case 2:
            case 3: {
                BitmapFont font = getFont(r.readShort());
                int style = r.readShort();
                // The bank holds the bytes alone; the terminator the font's loops stop at is added.
                byte[] text = new byte[r.readShort() + 1];
                for (int i = 0; i < text.length - 1; i++) {
                    text[i] = r.readByte();
                }
                Animation a = (type == 2) ? new Animation(image, font, text) : new OscillatingLayer(image, font, text);
                a.style = style;
                w = a;
                break;
            }
            case 4:
                w = new ColoredSprite(image, readColor(r));
                break;
            case 5: {
                ClippedContainer c = new ClippedContainer(image);
                c.normalAnim = getBitmap(r.readShort());
                c.normalSprite = getBitmap(r.readShort());
                c.normalLook = getBounds(r.readShort());
                c.pressedAnim = getBitmap(r.readShort());
                c.pressedSprite = getBitmap(r.readShort());
                c.pressedLook = getBounds(r.readShort());
                c.hoverAnim = getBitmap(r.readShort());
                c.hoverSprite2 = getBitmap(r.readShort());
                c.hoverLook = getBounds(r.readShort());
                c.disabledAnim = getBitmap(r.readShort());
                c.disabledSprite = getBitmap(r.readShort());
                c.disabledLook = getBounds(r.readShort());
                w = c;
                break;
            }
            case 6: {
                byte shape = r.readByte();
                byte stroke = r.readByte();
                byte flags2 = r.readByte();
                w = new ShapeNode(image, shape, stroke, flags2, readColor(r));
                break;
            }
            default:
                return null;
        }
        w.flags = flags;
        w.command = command;
        w.oneShot = oneShot;
        w.tag = tag;
        if (parentId >= 0) {
            getWidget(parentId).addChild(w);
        }
        widgets = put(widgets, id, w);
        return w;
    }

    private static Color readColor(DataReader r) throws IOException {
        int red = r.readByte() & 0xFF;
        int green = r.readByte() & 0xFF;
        return new Color(red, green, r.readByte() & 0xFF);
    }

    private static <T> T[] put(T[] table, int id, T value) {
        if (id >= table.length) {
            table = Arrays.copyOf(table, Math.max(id + 1, table.length * 2));
        }
        table[id] = value;
        return table;
    }

    private static <T> T get(T[] table, int id) {
        return (id < 0 || id >= table.length) ? null : table[id];
    }

    Bitmap getBitmap(int id) { return get(bitmaps, id); }

    Bounds getBounds(int id) { return get(bounds, id); }

    BitmapFont getFont(int index) { return fonts.getFont(index); }

    Widget getWidget(int id) { return get(widgets, id); }

    Event getEvent(int id) { return get(events, id); }

    Item getItem(int index) { return items.getItem(index); }
}
