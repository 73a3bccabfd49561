/*
 * Exercises the game's services on their own, without booting the game. It covers the save store's
 * round trip through a file under a temporary user.home, the input handler's latching of mouse
 * events, the semaphore's wakeups and the application clock. The helpers build packs whose puzzles
 * carry only an id.
 */
import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;

public class ServicesTest {
    static Puzzle puzzle(int id) {
        Puzzle p = new Puzzle();
        p.id = id;
        return p;
    }

    /**
     * Each number becomes a puzzle id; puzzleCount is a byte, so packs built here stay small.
     */
    static LevelPack pack(int... checksums) {
        LevelPack c = new LevelPack();
        c.puzzleCount = (byte) checksums.length;
        c.puzzles = new Puzzle[checksums.length];
        for (int i = 0; i < checksums.length; i++) {
            c.puzzles[i] = puzzle(checksums[i]);
        }
        return c;
    }

    /** Job 9: solved puzzles and the mirror, sound and music settings survive a restart. */
    @Test
    public void progressSurvivesARestartThroughTheSaveFile() throws Exception {
        // The save file lands under user.home, so the property points at a fresh temp directory;
        // finally restores it and deletes every file there.
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", dir.getPath());
        try {
            ResourceLoader.levels = new LevelPack[] { pack(0x1234, 0x77, 0xabcdef), pack(0x99, 0x5) };
            ResourceLoader.levelCount = 2;
            ResourceLoader.levels[0].solvedMask = 5;
            ResourceLoader.levels[1].solvedMask = 2;
            Puzzle.flipped = false;
            AudioManager.setEnabled(true);
            GameScreen.musicOn = false;
            SaveStore store = new SaveStore(null, "ServicesTest");
            // Loading before any file exists gives an empty store rather than an error.
            store.load();
            assertNull("no file yet: empty store", store.get("data"));
            store.put("data", "old");
            // The second put replaces "old" under the same key.
            store.put("data", ResourceLoader.buildStatus());
            store.put("other", "x");
            store.save();

            // Clearing the masks means only parseStatus can bring them back.
            ResourceLoader.levels[0].solvedMask = 0;
            ResourceLoader.levels[1].solvedMask = 0;
            // A new store with the same name reads what save wrote; one named "Another" has no
            // such data.
            SaveStore restarted = new SaveStore(null, "ServicesTest");
            restarted.load();
            assertEquals("x", restarted.get("other"));
            assertNull(new SaveStore(null, "Another").get("data"));
            // parseStatus writes the solved masks back into the packs and returns the settings as
            // flags. The returned value changes when mirror, sound and music are switched, as the
            // next check shows.
            int flags = ResourceLoader.parseStatus(restarted.get("data"));
            assertEquals(5, ResourceLoader.levels[0].solvedMask);
            assertEquals(2, ResourceLoader.levels[1].solvedMask);
            assertEquals(0xf1a5000c, flags);

            Puzzle.flipped = true;
            AudioManager.setEnabled(false);
            GameScreen.musicOn = true;
            assertEquals(0xf1a50001, ResourceLoader.parseStatus(ResourceLoader.buildStatus()));

            // Every saved file is overwritten with three bytes that form no valid store; loading
            // must then give an empty store rather than throw.
            for (File f : dir.listFiles()) {
                FileOutputStream out = new FileOutputStream(f);
                out.write(new byte[] { 0, 9, 1 });
                out.close();
            }
            restarted.load();
            assertNull("unreadable file: empty store", restarted.get("other"));
        } finally {
            System.setProperty("user.home", home);
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    /**
     * Builds an event on a throwaway Canvas with a click count of 1.
     */
    static MouseEvent mouse(int id, int x, int y, int button) {
        return new MouseEvent(new Canvas(), id, 0L, 0, x, y, 1, false, button);
    }

    @Test
    public void inputIsLatchedUntilPollAndClearedByIt() {
        InputHandler input = new InputHandler();
        // Presses of buttons 1 and 3 and a release of button 2 are latched; pressed and released
        // stay 0 until poll.
        input.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 10, 20, MouseEvent.BUTTON1));
        input.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 10, 20, MouseEvent.BUTTON3));
        input.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 30, 40, MouseEvent.BUTTON2));
        assertEquals("nothing reaches the game before poll", 0, input.pressed);
        input.poll();
        // After poll, BUTTON1 sets bit 1 and BUTTON3 bit 4, giving 5; the BUTTON2 release gives 2;
        // the position is the latest event's.
        assertEquals(5, input.pressed);
        assertEquals(2, input.released);
        assertEquals(30, input.position.x);
        assertEquals(40, input.position.y);
        // The game shifts the position and consumes bits between polls.
        input.position.x -= 100;
        input.pressed &= ~1;
        // A move between polls is latched too, so the game's own value of -70 (30 - 100) stands
        // until the next poll.
        input.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 50, 60, MouseEvent.NOBUTTON));
        assertEquals(-70, input.position.x);
        // With no new presses or releases, poll clears both masks and copies in the moved position
        // 50, 60.
        input.poll();
        assertEquals(0, input.pressed);
        assertEquals(0, input.released);
        assertEquals(50, input.position.x);
        assertEquals(60, input.position.y);
    }

    @Test
    public void semaphoreWakesAWaiterForEachRelease() throws Exception {
        final Semaphore semaphore = new Semaphore();
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < 2; i++) {
            // Each waiter blocks in acquire; an interrupt ends it quietly.
            waiters[i] = new Thread(() -> {
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                }
            });
            waiters[i].start();
        }
        for (Thread t : waiters) {
            // The releases come only once both threads are in WAITING, which is polled for up to 5
            // seconds per thread.
            for (int n = 0; n < 500 && t.getState() != Thread.State.WAITING; n++) {
                Thread.sleep(10);
            }
        }
        // Both releases before either woken waiter can take the monitor back.
        synchronized (semaphore) {
            semaphore.release();
            semaphore.release();
        }
        for (Thread t : waiters) {
            // Each released waiter must end within 2 seconds; the interrupt then frees any thread
            // still waiting.
            t.join(2000);
            assertFalse("a waiter left waiting", t.isAlive());
            t.interrupt();
        }
    }

    @Test
    public void frameTimeCountsFromTheLoopStartAndBetweenTicks() throws Exception {
        // start is called with null, and 200 ms pass before beginLoop, as loading time would.
        Application.start(null);
        Thread.sleep(200L);
        Application.beginLoop();
        assertNotNull(Application.running);
        Application.tick();
        // The first tick measures from beginLoop, so the 200 ms before it does not show up in
        // frameTime.
        assertTrue("loading time is not caught up", Application.frameTime < 100L);
        Thread.sleep(120L);
        Application.tick();
        // frameTime is the gap between ticks, here at least the 120 ms slept.
        assertTrue(Application.frameTime >= 120L && Application.frameTime < 1000L);
        // getTicks counts from start, so it covers both sleeps: 200 + 120 = 320.
        assertTrue(Application.getTicks() >= 320);
    }
}
