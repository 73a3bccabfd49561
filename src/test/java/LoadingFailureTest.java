/*
 * Checks what happens when the game starts from a directory with no archive. The loader should end
 * in state -2, the loading screen should draw something in the highlight colour, and the thread
 * blocked in GameScreen.waitFor should still be waiting. The test polls both conditions every 50
 * ms for up to 10 seconds, asserts them, and then interrupts the waiting thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import org.junit.Test;

public class LoadingFailureTest {
    /**
     * Only the low 24 bits are compared, so the back buffer's alpha plays no part. The scan stops
     * at the first match and reads the whole frame only when the colour is absent.
     */
    static boolean showsFailure(GameApplet applet) {
        BufferedImage frame = (BufferedImage) applet.backBuffer;
        int wanted = Colors.highlight.getRGB() & 0xFFFFFF;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if ((frame.getRGB(x, y) & 0xFFFFFF) == wanted) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Job 1: a missing archive leaves the loading screen showing the failure. */
    @Test
    public void missingArchiveLeavesTheFailureOnTheLoadingScreen() throws Exception {
        // A fresh, empty temp directory gives the loader a base URL that has nothing to find.
        final Main applet = GameHarness.applet(Files.createTempDirectory("empty").toFile());
        GameApplet.loader = new LoadingScreen(applet, "test", "Loading Game Code", 512, 384, false);
        Application.attach(applet);
        // waitFor blocks, so it runs on its own thread; the interrupt at the end unblocks it and
        // the swallowed InterruptedException lets the thread end quietly.
        Thread loading = new Thread() {
            public void run() {
                try {
                    new GameScreen(applet).waitFor();
                } catch (InterruptedException e) {
                }
            }
        };
        loading.start();
        long end = System.currentTimeMillis() + 10000;
        // The loop leaves early once the state and the drawn failure both hold; otherwise the
        // asserts below report whichever one is missing after the deadline.
        while (System.currentTimeMillis() < end && !(ResourceLoader.getState() == -2 && showsFailure(applet))) {
            Thread.sleep(50);
        }
        assertEquals(-2, ResourceLoader.getState());
        assertTrue(showsFailure(applet));
        assertTrue("still waiting on the loading screen", loading.isAlive());
        loading.interrupt();
    }
}
