/*
 * Writes a small bank in big-endian binary with one PNG bitmap, two bounds, a one-glyph font,
 * widgets of several types, an event and some items. It loads the bank through ResourceSource and
 * checks what each getter returns, that TimerQueue and EventDispatcher run the event's items at
 * their times, that dispatching an item set rewires and restyles widgets, and that widgets paint
 * the expected calls into a recording Renderer. A truncated bank, an unknown widget type or an
 * unknown behaviour type must make loading fail.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;

public class ResourceBankTest {
    /**
     * The static stream is shared by the writer helpers, which only work while build has it set.
     */
    static DataOutputStream o;
    ResourceSource bank;
    EventDispatcher d;
    TimerQueue q;
    List<Integer> ticks = new ArrayList<>();
    Widget root = new Widget(new Bounds(0, 0, 512, 384));

    /**
     * Each value is written as a 16-bit short, so -1 goes out as 0xFFFF.
     */
    static void s(int... v) throws IOException {
        for (int x : v) o.writeShort(x);
    }

    static void b(int... v) throws IOException {
        for (int x : v) o.writeByte(x);
    }

    /**
     * Every widget header is 11 shorts, with the eighth always 3; the type-specific data the
     * caller writes next follows it.
     */
    static void widget(int type, int id, int parent, int x, int y, int w, int h, int command, int tag) throws IOException {
        s(type, id, parent, x, y, w, h, 3, command, 0, tag);
    }

    /** The test bank; shapeType and tickType stand for widget 10's type and item 3's behaviour type. */
    static byte[] build(int shapeType, int tickType) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        o = new DataOutputStream(out);
        // Bitmap 3 is stored as its PNG length and bytes; the tests read it back as 4 x 2.
        s(1, 3);
        o.writeInt(png.size());
        png.writeTo(o);
        // Two bounds: id 2 is (1, 0, 2, 2) and id 5 is (0, 1, 3, 1), which is what
        // bankLoadsAndServesEachKind reads back for 5.
        s(2, 2, 1, 0, 2, 2, 5, 0, 1, 3, 1);
        // font 0: line height 8, one page (bitmap 3), glyph 'A': advance 4, 2 x 2 at 0,0
        s(1);
        o.writeInt(8);
        b(1, 1, 0, 1, 'A', 0, 4, 0, 0, 0, 0, 2, 2);
        s(3);
        s(8);
        // Widget 0 has no parent (-1) and tag 7; widgets 3 and 4 name it as their parent, so they
        // load as its first child and its sibling.
        widget(0, 0, -1, 0, 0, 200, 200, -1, 7);
        widget(1, 3, 0, 10, 10, 20, 20, 1, -1);
        s(-1, -1);
        widget(2, 4, 0, 0, 50, 100, 20, -1, -1);
        // Widget 4 uses font 0 and style 5 with 2 text bytes; the loaded data gains a trailing 0,
        // giving {'A', 'A', 0}.
        s(0, 5, 2);
        b('A', 'A');
        widget(3, 6, -1, 0, 0, 20, 20, -1, -1);
        s(0, 0, 1);
        b('A');
        widget(4, 8, -1, 0, 0, 20, 20, -1, -1);
        b(1, 2, 3);
        widget(5, 9, -1, 100, 100, 20, 20, -1, -1);
        // Widget 9 takes bitmap 3 and bounds 2 for its normal look, and the -1 entries leave the
        // other looks, such as pressedSprite, null.
        s(-1, 3, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1);
        widget(1, 11, 9, 0, 0, 20, 20, -1, -1);
        s(-1, -1);
        // Type 6 loads as a ShapeNode with colour (4, 5, 6); the test uses type 7 to make loading
        // fail.
        widget(shapeType, 10, -1, 0, 0, 20, 20, -1, -1);
        b(2, 1, 0, 4, 5, 6);
        // event 4: item 2 at once, item 3 after three steps
        s(1, 4, 2, 0, 2, 3, 3);
        s(4, 11);
        s(4, 4, -1, 4, 6, 0, 6, 3, 7, 10, 2, 4, 5, 10, 2, 3, 8);
        b(9, 9, 9);
        s(1, 3, 0, 2, 3, 5, 8192, 4);
        b(0);
        s(4096, 77, 4097, 3);
        // The last item's behaviour type comes from tickType: 4096 gives the tick of 200 seen in
        // the tests, and 4098 makes loading fail.
        s(1, 4096, 42, 1, 4096, 100, 1, tickType, 200);
        return out.toByteArray();
    }

    static ResourceSource load(byte[] data) {
        ResourceSource rs = new ResourceSource();
        // Returns null on any failed load, so the failure cases can be checked with assertNull.
        return rs.load(DataReader.wrap(data), null) ? rs : null;
    }

    /**
     * The bank is rebuilt before each test because dispatching and painting change its widgets.
     * The queue is the dispatcher's handler, and the listener records every tick value.
     */
    @Before
    public void setUp() throws IOException {
        bank = load(build(6, 4096));
        d = new EventDispatcher(bank);
        q = new TimerQueue(d);
        d.setHandler(q);
        d.setListener(ticks::add);
        Application.root = root;
    }

    @Test
    public void bankLoadsAndServesEachKind() throws IOException {
        assertEquals(4, bank.getBitmap(3).width);
        assertEquals(2, bank.getBitmap(3).height);
        Bounds r = bank.getBounds(5);
        assertEquals(Arrays.asList(0, 1, 3, 1), Arrays.asList(r.x, r.y, r.width, r.height));
        assertSame(bank.getBitmap(3), bank.getFont(0).pages[0]);
        assertEquals(4, bank.getFont(0).glyphs['A'].advance);
        Widget w0 = bank.getWidget(0);
        Layout w3 = (Layout) bank.getWidget(3);
        assertEquals(7, w0.tag);
        assertSame(w0, w3.parent);
        assertEquals(1, w3.command);
        assertEquals(10, w3.image.y);
        Animation w4 = (Animation) bank.getWidget(4);
        assertSame(w4, w3.nextSibling);
        assertSame(bank.getFont(0), w4.font);
        assertEquals(5, w4.style);
        assertArrayEquals(new byte[] {'A', 'A', 0}, w4.data);
        assertNull(((OscillatingLayer) bank.getWidget(6)).parent);
        assertEquals(new Color(1, 2, 3), ((ColoredSprite) bank.getWidget(8)).tint);
        ClippedContainer w9 = (ClippedContainer) bank.getWidget(9);
        assertSame(bank.getBitmap(3), w9.normalSprite);
        assertSame(bank.getBounds(2), w9.normalLook);
        assertNull(w9.pressedSprite);
        assertTrue(w9.firstChild instanceof Layout);
        assertEquals(new Color(4, 5, 6), ((ShapeNode) bank.getWidget(10)).color);
        assertNull(bank.getWidget(1));
        assertNotNull(bank.getEvent(4));
        assertNotNull(bank.getItem(3));
        assertNull(bank.getItem(4));
        // a short read, an unknown widget type, an unknown behaviour type
        byte[] data = build(6, 4096);
        assertNull(load(Arrays.copyOf(data, data.length - 1)));
        assertNull(load(build(7, 4096)));
        assertNull(load(build(6, 4098)));
    }

    @Test
    public void eventRunsItsItemsAtTheirTimesThenLeavesTheQueue() {
        // Item 2 runs at advance(0) and records 100. Item 3 is due after three steps: 250 units is
        // not enough, but the further 50 reaches 300 and records 200. The queue is then empty, so
        // the event can be scheduled again and starts over.
        q.scheduleNow(bank.getEvent(4));
        q.advance(0);
        assertEquals(Arrays.asList(100), ticks);
        q.advance(250);
        assertEquals(Arrays.asList(100), ticks);
        q.advance(50);
        assertEquals(Arrays.asList(100, 200), ticks);
        assertNull(q.ready);
        q.scheduleNow(bank.getEvent(4));
        q.advance(0);
        assertEquals(Arrays.asList(100, 200, 100), ticks);
    }

    @Test
    public void itemBehavioursDoTheirJobs() {
        // Dispatch 0 runs the item set at once: it moves widgets 4 and 3, puts 6 first under 0,
        // sets flags and a command on 10, retints 8, gives 3 a bitmap and frame, queues event 4,
        // and ticks 77 and then 200.
        d.dispatch(0);
        Widget w0 = bank.getWidget(0);
        Widget w6 = bank.getWidget(6);
        assertSame(root, bank.getWidget(4).parent);
        assertNull(bank.getWidget(3).parent);
        assertSame(w6, w0.firstChild);
        assertNull(w6.nextSibling);
        Widget w10 = bank.getWidget(10);
        assertEquals(5, w10.flags);
        assertEquals(2, w10.command);
        assertEquals(new Color(9, 9, 9), ((ColoredSprite) bank.getWidget(8)).tint);
        Layout w3 = (Layout) bank.getWidget(3);
        assertNotNull(w3.bitmap);
        assertSame(bank.getBitmap(3), w3.bitmap);
        assertSame(bank.getBounds(5), w3.frame);
        assertSame(bank.getEvent(4), q.ready.event);
        assertEquals(Arrays.asList(77, 200), ticks);
    }

    @Test
    public void clickOnAWidgetRunsItsCommand() {
        root.addChild(bank.getWidget(0));
        // The point (15, 15) falls inside widget 3 (10 to 30 on both axes), whose command 1 ticks
        // 42. The second click at the same point returns -1 and adds no tick.
        assertEquals(1, root.trigger(new Point(15, 15), d));
        assertEquals(Arrays.asList(42), ticks);
        assertEquals(-1, root.trigger(new Point(15, 15), d));
        assertEquals(Arrays.asList(42), ticks);
    }

    /**
     * Logs each colour, fill and image call as text instead of drawing it, while the clip handling
     * stays the Renderer's own.
     */
    static class Recorder extends Renderer {
        List<String> log = new ArrayList<>();

        Recorder() {
            super(512, 384);
        }

        void setColor(Color c) {
            log.add("color " + c.getRed() + "," + c.getGreen() + "," + c.getBlue());
        }

        void fillRect(int x, int y, int w, int h) {
            log.add("fill " + x + "," + y + "," + w + "," + h);
        }

        void drawImage(Bitmap b, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
            log.add((b == null ? "null" : b.width) + " " + dx1 + "," + dy1 + "," + dx2 + "," + dy2 + " " + sx1 + "," + sy1 + "," + sx2 + "," + sy2);
        }
    }

    @Test
    public void widgetsPaintTheirLook() {
        ((Layout) bank.getWidget(3)).bitmap = bank.getBitmap(3);
        // copies paint as the originals would
        root.addChild(bank.getWidget(0).copy());
        Widget button = bank.getWidget(9).copy();
        button.overlay = new Bounds(0, 0, 5, 5);
        root.addChild(button);
        root.addChild(bank.getWidget(8).copy());
        OscillatingLayer w6 = (OscillatingLayer) bank.getWidget(6);
        w6.active = true;
        root.addChild(w6);
        // One update of 100 moves the active oscillating layer's offset to 2; its last logged draw
        // appears at y 2 because of it.
        root.update(100);
        assertEquals(2, w6.offset);
        Recorder g = new Recorder();
        root.paint(g);
        // The expected order is: widget 3's bitmap scaled into 20 x 20 at (10, 10), then two 'A'
        // glyphs 4 pixels apart, then the button drawn from bounds 2, then the tint fill for
        // widget 8, then widget 6 shifted down 2.
        assertEquals(Arrays.asList(
                "4 10,10,30,30 0,0,4,2",
                "4 47,56,49,58 0,0,2,2",
                "4 51,56,53,58 0,0,2,2",
                "4 100,100,120,120 1,0,3,2",
                "color 1,2,3", "fill 0,0,20,20",
                "4 0,2,2,4 0,0,2,2"), g.log);
        // Painting the button sets a clip for its overlay; the clip must be back to the full 512 x
        // 384 once painting ends.
        assertEquals("the button's overlay clip is undone", new java.awt.Rectangle(0, 0, 512, 384), g.getClip());
    }
}
