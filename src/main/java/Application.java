import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

/**
 * The services every part of the game shares: the code base, the screen's root widget, the
 * mouse, the frame clock and the one random sequence.
 */
class Application {
    /**
     * Milliseconds between the last two ticks; GameApplet's catch-up loop consumes it.
     */
    static long frameTime;
    /**
     * The game thread, set once the loop runs; GameApplet.stop closes the stats only then.
     */
    static Object running;
    /**
     * The applet's code base. Callers append file names to its text, so that ends in '/'.
     */
    static URL baseUrl;
    static Widget root;
    static InputHandler mouse = new InputHandler();
    private static long startTime = System.currentTimeMillis();
    private static long lastTick = startTime;
    /**
     * One generator for all callers: Scenery's backdrops depend on the order of the calls.
     */
    private static Random generator = new Random(startTime);

    static void attach(GameApplet applet) {
        running = null;
        URL codeBase = applet.getCodeBase();
        String text = codeBase.toString();
        try {
            baseUrl = text.endsWith("/") ? codeBase : new URL(text + "/");
        } catch (MalformedURLException ex) {
            baseUrl = codeBase;
        }
        // The root sits at the absolute origin and covers the 512 x 384 screen.
        root = new Widget(new Bounds(0, 0, 512, 384));
        mouse = new InputHandler();
        applet.addInputListeners(mouse);
        Widget.reset();
    }

    /**
     * Seeds the random sequence, once per run.
     */
    static void prepare(GameApplet applet) {
        generator.setSeed(System.currentTimeMillis());
    }

    /**
     * Starts the clock that getTicks reads.
     */
    static void start(GameApplet applet) {
        startTime = System.currentTimeMillis();
        lastTick = startTime;
        frameTime = 0L;
    }

    /**
     * The first tick measures from here, so the time spent loading is not caught up.
     */
    static void beginLoop() {
        lastTick = System.currentTimeMillis();
        frameTime = 0L;
        running = Thread.currentThread();
    }

    static void tick() {
        long now = System.currentTimeMillis();
        frameTime = now - lastTick;
        lastTick = now;
    }

    /**
     * Entering a game: the root is emptied and the script attaches the game's widgets.
     */
    static void startSession() {
        while (root.firstChild != null) {
            root.firstChild.detach();
        }
    }

    /**
     * Back to the menu: the root is emptied and the script attaches the menu.
     */
    static void resetSession() {
        startSession();
    }

    /**
     * Milliseconds since start.
     */
    static int getTicks() {
        return (int)(System.currentTimeMillis() - startTime);
    }

    static int nextRandom() {
        return generator.nextInt();
    }

    static int nextInt() {
        return generator.nextInt();
    }

    /**
     * From 0 up to, not including, 1.
     */
    static float nextFloat() {
        return generator.nextFloat();
    }

    /**
     * From 0 up to, not including, max.
     */
    static float random(float max) {
        return generator.nextFloat() * max;
    }
}
