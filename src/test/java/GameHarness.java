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
            screen.setState(20, true);
            Graphics2 g = applet.renderer.begin();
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
                if (b instanceof ShortLoader && ((ShortLoader) b).value == command) {
                    return true;
                }
            }
        }
        return false;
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
