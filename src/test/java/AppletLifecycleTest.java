/*
 * Starts one Main applet for the whole class, with standard error copied into a shared buffer,
 * then checks the lifecycle by polling that buffer for log text and by reading the game's static
 * state. The tests run in name order and depend on it. a waits for the menu, b starts a second
 * applet in the same JVM, and c stops the first game, which restore stops once more after the
 * class.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The applet started by its host: Main.start runs GameApplet.run and the game loop on its own thread. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppletLifecycleTest {
    /**
     * Holds every byte written to standard error since startGame. It is locked on itself because
     * the game thread writes while the tests read.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static PrintStream err;
    static Main game;

    @BeforeClass
    public static void startGame() throws Exception {
        err = System.err;
        // Each byte goes to the buffer and then to the saved stream, so the output still reaches
        // the console.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (log) {
                    log.write(b);
                }
                err.write(b);
            }
        }, true));
        // Points user.home at a new temporary folder, so each run starts with an empty home.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        game = GameHarness.applet(GameHarness.GAME_DIR);
        game.start();
    }

    @AfterClass
    public static void restore() {
        game.stop();
        System.setErr(err);
    }

    /**
     * Polls the log every 50 ms until it holds the text or the time is up. The do-while checks at
     * least once, even for 0 ms, and 1000 ms gives about 20 checks.
     */
    static boolean logged(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            synchronized (log) {
                if (log.toString().contains(text)) {
                    return true;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Job 1: the banner, the loading phases, then the menu on the backdrop. */
    @Test
    public void a_startShowsTheMenu() throws Exception {
        assertTrue(logged("Detected JAVA version", 1000));
        long end = System.currentTimeMillis() + 20000;
        // The null checks come first because the game thread sets these statics while loading.
        while (System.currentTimeMillis() < end && !(Application.running != null && ResourceLoader.dataBank != null
                && ResourceLoader.dataBank.getWidget(36).isDescendantOf(Application.root))) {
            Thread.sleep(50);
        }
        assertTrue("menu shown", ResourceLoader.dataBank.getWidget(36).isDescendantOf(Application.root));
        assertTrue(GameScreen.phase == 0 && ResourceLoader.getState() == 0);
    }

    /** Job 12: a second game in the same JVM shows the error instead of starting. */
    @Test
    public void b_secondGameShowsAlreadyRunning() throws Exception {
        LoadingScreen loader = GameApplet.loader;
        // Same game folder, run as a plain Runnable on a thread of its own.
        Thread second = new Thread(GameHarness.applet(GameHarness.GAME_DIR));
        second.start();
        assertTrue(logged("Already running...", 3000));
        second.interrupt();
        second.join(3000);
        // The check relies on a second load replacing the static loader.
        assertSame("the second game did not start loading", loader, GameApplet.loader);
    }

    /** Job 11: the frame rate is recorded each second and the log is closed on stop. */
    @Test
    public void c_statsRecordedAndClosed() throws Exception {
        assertTrue(logged("fps", 5000));
        // Checked before stop, so close must not show up while the game runs.
        assertFalse(log.toString().contains("close"));
        game.stop();
        assertTrue(logged("close", 3000));
    }
}
