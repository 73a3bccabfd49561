import java.awt.Point;
import java.net.URL;

/** (skeleton: issue "application") */
class Application {
    static long frameTime;
    static Object running;
    static URL baseUrl;
    static Widget root;
    static InputHandler mouse = new InputHandler();

    static void attach(GameApplet applet) {}
    static void prepare(GameApplet applet) {}
    static void start(GameApplet applet) {}
    static void beginLoop() {}
    static void tick() {}
    static void startSession() {}
    static void resetSession() {}
    static int getTicks() { return 0; }
    static int nextRandom() { return 0; }
    static int nextInt() { return 0; }
    static float nextFloat() { return 0; }
    static float random(float max) { return 0; }
}
