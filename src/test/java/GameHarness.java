import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

/**
 * Starts the game the way GameApplet.runGameLoop joins it (Application, LoadingScreen, GameScreen
 * on a real applet, the generated archive at the start folder), but steps its frames from the
 * test, and feeds the mouse through Application.mouse.
 */
class GameHarness {
    static final File GAME_DIR = new File(System.getProperty("game.dir", "target/game"));
    static Main applet;
    static GameScreen screen;

    /** A Main applet in a frame, its code base the given folder. */
    static Main applet(final File codeBase) throws Exception {
        final URL base = codeBase.toURI().toURL();
        Main main = new Main();
        main.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return "gid".equals(name) ? "7" : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        Frame frame = new Frame();
        main.setSize(GameApplet.width, GameApplet.height);
        frame.add(main);
        frame.pack();
        main.initGraphics();
        return main;
    }

    static void boot() throws Exception {
        if (screen != null) {
            return;
        }
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        applet = applet(GAME_DIR);
        GameApplet.loader = new LoadingScreen(applet, "test", "Loading Game Code", 512, 384, false);
        Application.attach(applet);
        Application.prepare(applet);
        applet.renderer.graphics.clear();
        Application.start(applet);
        screen = new GameScreen(applet);
        screen.waitFor();
        applet.invalidateFrame();
        Application.beginLoop();
        SoundBank.setSoundEnabled(true);
    }

    /** One frame as runGameLoop runs it, 20 ms. */
    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            Widget.tooltipShown = false;
            screen.tick(20, true);
            Renderer g = applet.renderer.begin();
            screen.render(g);
            screen.update(g);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Steps until the condition holds; false if it did not within the given frames. */
    static boolean stepUntil(Condition c, int frames) {
        for (int i = 0; i < frames; i++) {
            if (c.holds()) {
                return true;
            }
            step(1);
        }
        return c.holds();
    }

    static void mouse(int id, int x, int y, int button) {
        MouseEvent e = new MouseEvent(applet, id, 0L, 0, x, y, 1, false, button);
        if (id == MouseEvent.MOUSE_PRESSED) {
            Application.mouse.mousePressed(e);
        } else if (id == MouseEvent.MOUSE_RELEASED) {
            Application.mouse.mouseReleased(e);
        } else {
            Application.mouse.mouseMoved(e);
        }
    }

    static void click(int x, int y, int button) {
        mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
        step(1);
        mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
        step(1);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
        step(1);
    }

    static void drag(int x1, int y1, int x2, int y2) {
        mouse(MouseEvent.MOUSE_MOVED, x1, y1, 0);
        step(1);
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1);
        step(1);
        mouse(MouseEvent.MOUSE_MOVED, x2, y2, 0);
        step(1);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2, MouseEvent.BUTTON1);
        step(1);
    }

    /** Screen point of the centre of a board cell. */
    static int cellX(int col) {
        return Puzzle.offset.x + col * 50 + 25;
    }

    static int cellY(int row) {
        return Puzzle.offset.y + row * 38 + 19;
    }

    /** Drags tray piece i onto a board cell, as a player would. */
    static void place(int piece, int col, int row) {
        drag(4 + 25 * piece + 12, 362, cellX(col), cellY(row));
    }

    /** Places the puzzle's solution (its bonus slots hold it). */
    static void solve() {
        Puzzle p = Puzzle.active;
        for (int i = 0; i < p.slotCount; i++) {
            for (int n = 0; n < Puzzle.trayCount; n++) {
                if (Puzzle.trayPieces[n] == p.getSlotPiece(i)) {
                    place(n, p.getSlotColumn(i), p.getSlotRow(i));
                }
            }
        }
    }

    static void click(Widget w) {
        click(w.position.x + w.image.width / 2, w.position.y + w.image.height / 2, MouseEvent.BUTTON1);
    }

    static Widget widget(int id) {
        return ResourceLoader.dataBank.getWidget(id);
    }

    static boolean shown(int id) {
        Widget w = widget(id);
        return w.isDescendantOf(Application.root) && (w.flags & 1) != 0;
    }

    /** The clickable widget on screen whose item sends the game command, or null. */
    static Widget sender(int command) {
        return sender(Application.root, command);
    }

    private static Widget sender(Widget w, int command) {
        if ((w.flags & 3) != 3) {
            return null;
        }
        if (w.command >= 0 && sends(ResourceLoader.dataBank.getItem(w.command), command)) {
            return w;
        }
        for (Widget c = w.firstChild; c != null; c = c.nextSibling) {
            Widget hit = sender(c, command);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    static boolean sends(Item item, int command) {
        if (item != null) {
            for (Behavior b : item.behaviors) {
                if (b instanceof SendCommand && ((SendCommand) b).value == command) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean menuShown() {
        return GameScreen.phase == 0 && widget(36).isDescendantOf(Application.root);
    }

    /** From the menu: picks the puzzle in the level picker, presses Play and closes the intro. */
    static void play(int pack, int puzzle) {
        LevelPanel picker = screen.levelPicker;
        while (picker.levelIndex < pack) {
            click(widget(340));
        }
        while (picker.levelIndex > pack) {
            click(widget(338));
        }
        click(picker.slots[puzzle].firstChild.nextSibling);
        send(38);
        stepUntil(() -> GameScreen.phase == 1 && screen.fade >= 1.0F && sender(61) != null, 400);
        send(61);
        step(5);
    }

    /** What the action writes to standard output. */
    static String printed(Runnable action) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /** Clicks the widget that sends the command, as a player would. */
    static void send(int command) {
        Widget w = sender(command);
        if (w == null) {
            throw new AssertionError("no widget on screen sends command " + command);
        }
        click(w);
    }
}
