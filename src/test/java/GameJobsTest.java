/*
 * Plays the game through GameHarness on one booted applet and steps its frames by hand. Input goes
 * in as mouse events on widgets found by the command their item sends. The tests run in name
 * order, so e_sounds runs before f_progressSurvivesARestart, and each test starts from the state
 * the one before it left. Sound clips are replaced by counters at boot, so the tests can count
 * plays without audio.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 to 10, played through the menu and the game screen with the mouse. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends GameHarness {
    /** Counts the plays of one of SoundBank's clips. */
    static class Clip extends SoundClip {
        /**
         * Raised on each play. play is overridden, so no audio is played.
         */
        int plays;

        Clip() {
            // An empty URL array, since the counter needs no audio source.
            super(new URL[0]);
        }

        void play() {
            plays++;
        }
    }

    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        // boot returns early once a screen exists, so every test shares this one game.
        boot();
        assertTrue(stepUntil(GameHarness::menuShown, 200));
        // Replaced once the menu is up, so every count starts at zero here.
        SoundBank.clickSound = new Clip();
        SoundBank.pickupSound = new Clip();
        SoundBank.thudSound = new Clip();
        SoundBank.whooshSound = new Clip();
        SoundBank.carGoodSound = new Clip();
        SoundBank.carBadSound = new Clip();
    }

    static int plays(SoundClip clip) {
        // Throws ClassCastException if the clip was not replaced by a Clip.
        return ((Clip) clip).plays;
    }

    static int boardPixel() {
        // Reads the pixel 100 px right of and below the board corner, with 512 as the row width.
        // An offset of (40, 30) gives (130 * 512) + 140 = 66700.
        return applet.renderer.graphics.getPixels()[(Puzzle.offset.y + 100) * 512 + Puzzle.offset.x + 100];
    }

    /** Job 4: play shows the intro, the title, the puzzle and its tray. */
    @Test
    public void a_playShowsThePuzzle() {
        // Pack 1, puzzle 1, as zero-based indices into levels and puzzles.
        play(1, 1);
        Puzzle puzzle = ResourceLoader.levels[1].puzzles[1];
        assertSame(puzzle, Puzzle.active);
        assertTrue("title shown", stepUntil(() -> shown(9) && shown(10), 50));
        // The title animation is the second child of widget 9.
        assertArrayEquals(puzzle.title, ((Animation) widget(9).firstChild.nextSibling).data);
        send(0);
        assertFalse(shown(9));
        // Only the first trayCount of the 16 cards have visibility bit 1 set.
        for (int i = 0; i < 16; i++) {
            assertEquals("tray card " + i, i < Puzzle.trayCount, (Puzzle.trayCards[i].flags & 1) != 0);
        }
        // getRGB carries alpha in its top byte, so it is masked to 24 bits before comparing.
        assertTrue("the board is drawn", boardPixel() != (Colors.background.getRGB() & 0xFFFFFF));
    }

    /** Job 5: pieces are dragged, swapped, returned and removed; targets show hints; bonus slots unlock. */
    @Test
    public void b_editPieces() {
        Puzzle p = Puzzle.active;
        int col = p.getSlotColumn(0), row = p.getSlotRow(0);
        TrayPiece first = p.getSlotPiece(0);
        // The check assumes tray piece 0 is slot 0's solution piece.
        place(0, col, row);
        // The grid is 8 columns wide and stored row by row, so column 3 of row 2 is index 19.
        assertSame(first, Puzzle.pieceGrid[row * 8 + col]);
        assertEquals(1, plays(SoundBank.thudSound));
        assertEquals(1, plays(SoundBank.pickupSound));
        place(1, col, row);
        assertSame("dropping on a piece swaps it", Puzzle.trayPieces[1], Puzzle.pieceGrid[row * 8 + col]);
        // A negative offsetX is read as the piece being back in the tray.
        assertTrue(first.offsetX < 0);
        // (450, 100) is off the board, so the drop returns the piece.
        drag(cellX(col), cellY(row), 450, 100);
        assertNull("dragged off the board", Puzzle.pieceGrid[row * 8 + col]);
        assertTrue(Puzzle.trayPieces[1].offsetX < 0);
        place(0, col, row);
        // A right-button press alone removes the piece. No release is sent.
        mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, cellX(col), cellY(row), java.awt.event.MouseEvent.BUTTON3);
        step(1);
        assertNull("right click removes", Puzzle.pieceGrid[row * 8 + col]);
        for (int i = 0; i < Puzzle.activeUnitCount; i++) {
            Unit target = Puzzle.activeUnits[i];
            // Only units whose flags exceed 1 are expected to show a hint on hover.
            if (target.flags > 1) {
                mouse(java.awt.event.MouseEvent.MOUSE_MOVED, cellX(target.offsetX), cellY(target.offsetY), 0);
                step(2);
                assertSame(target, screen.hintPanel.target);
            }
        }
        assertEquals(0, p.unlockedSlots & 1);
        // Sets the clock to 60000 ms, so the next frame crosses the minute that unlocks bonus slot
        // 0, bit 1 of unlockedSlots.
        screen.elapsed = 60000;
        step(1);
        assertEquals("a bonus slot unlocks after its minute", 1, p.unlockedSlots & 1);
        send(21);
        assertTrue("21 shows the bonus slots", screen.highlightTime > 0);
    }

    /** Job 6: cars run, deliver and solve; stop keeps the pieces; fast mode; a wrong setup fails. */
    @Test
    public void c_runTheCars() {
        send(15);
        assertEquals(2, GameScreen.phase);
        assertEquals(1, screen.attemptCounter.value);
        send(17);
        assertTrue(screen.fastMode);
        send(18);
        assertFalse(screen.fastMode);
        // No pieces are placed yet, so this run must end with result -1.
        assertTrue("cars leave and fail without pieces", stepUntil(() -> screen.result == -1, 3000));
        send(16);
        assertEquals(1, GameScreen.phase);
        solve();
        // Counts the pieces the solution placed, those with status 0.
        int placed = 0;
        for (BoardPiece e : Puzzle.pieceGrid) {
            placed += e != null && e.status == 0 ? 1 : 0;
        }
        send(15);
        // 30 frames of running, so the cars move before the stop.
        step(30);
        send(16);
        assertEquals(1, GameScreen.phase);
        int kept = 0;
        for (BoardPiece e : Puzzle.pieceGrid) {
            kept += e != null && e.status == 0 ? 1 : 0;
        }
        assertEquals("stop keeps the pieces", placed, kept);
        send(15);
        // The third press of 15 this test, so the counter reads 3.
        assertEquals(3, screen.attemptCounter.value);
        assertTrue("solved", stepUntil(() -> screen.result == 1, 3000));
        assertEquals(Puzzle.carTotal, Puzzle.deliveredCount);
        assertTrue(plays(SoundBank.carGoodSound) >= Puzzle.carTotal);
        // carBad plays during the first run, the one without pieces.
        assertTrue(plays(SoundBank.carBadSound) > 0);
    }

    /** Job 7: the solve is saved, next puzzle (its spawner's hint), take back, pause and resume, back to the menu. */
    @Test
    public void d_afterTheRound() {
        // Bit 1 of pack 1's mask is puzzle 1, the one just solved.
        assertTrue("level complete", stepUntil(() -> (ResourceLoader.levels[1].solvedMask & 2) != 0, 100));
        // The saved data holds the puzzle id in hex followed by a bar.
        assertTrue(saved().contains(Integer.toHexString(ResourceLoader.levels[1].puzzles[1].id) + "|"));
        send(5);
        assertTrue("next puzzle", stepUntil(() -> Puzzle.active == ResourceLoader.levels[1].puzzles[2] && GameScreen.phase == 1 && screen.fade >= 1.0F, 400));
        step(5);
        // Command 0 is sent only if a widget on screen offers it.
        if (sender(0) != null) {
            send(0);
        }
        for (int i = 0; i < Puzzle.activeUnitCount; i++) {
            Unit spawner = Puzzle.activeUnits[i];
            if (spawner.maxCharges > 1) {
                mouse(java.awt.event.MouseEvent.MOUSE_MOVED, cellX(spawner.offsetX), cellY(spawner.offsetY), 0);
                step(2);
                assertSame("its colours show", spawner, screen.hintPanel.target);
                // (460, 200) is off the board. After 16 frames the hint must still show.
                mouse(java.awt.event.MouseEvent.MOUSE_MOVED, 460, 200, 0);
                step(16);
                assertTrue("the hint stays while the pointer is off the board", screen.hintPanel.target == spawner && screen.hintPanel.active > 0);
            }
        }
        place(0, Puzzle.active.getSlotColumn(0), Puzzle.active.getSlotRow(0));
        send(19);
        assertTrue("take back puts the pieces in the tray", Puzzle.trayPieces[0].offsetX < 0);
        send(20);
        assertTrue(screen.paused);
        send(1);
        assertFalse(screen.paused);
        send(2);
        // Command 2 ends the round. The end screen counts once it is phase 5 and its fade and
        // delay are done.
        assertTrue("end screen", stepUntil(() -> GameScreen.phase == 5 && screen.fade >= 1.0F && screen.fadeDelay <= 0, 400));
        // A click at (20, 20) leaves the end screen.
        click(20, 20, java.awt.event.MouseEvent.BUTTON1);
        assertTrue("back on the menu", stepUntil(GameHarness::menuShown, 400));
    }

    /** Job 9: progress and settings survive a restart. */
    @Test
    public void f_progressSurvivesARestart() throws Exception {
        boolean mirror = Puzzle.isFlipped();
        // Marks puzzle 2 of pack 0 solved and sends whichever of 39 or 40 flips the mirror
        // setting. Memory is then cleared, so only the saved state can bring these values back.
        ResourceLoader.levels[0].solvedMask = 1 << 2;
        send(mirror ? 40 : 39);
        ResourceLoader.levels[0].solvedMask = 0;
        ResourceLoader.levels[1].solvedMask = 0;
        // A new GameScreen on the same applet reloads progress, as a restart would.
        screen = new GameScreen(applet);
        screen.waitFor();
        // Puzzle 1 of pack 1, solved in d_afterTheRound, comes back from the save.
        assertEquals(2, ResourceLoader.levels[1].solvedMask & 2);
        assertEquals(!mirror, Puzzle.isFlipped());
        assertTrue(stepUntil(() -> screen.fade >= 1.0F, 100));
        step(1);
        // Slot 2 of the first menu page carries the solve mark set for pack 0 before the restart.
        assertTrue("the first menu marks the first pack's solve", (screen.levelPicker.slots[2].firstChild.firstChild.flags & 1) != 0);
    }

    /** Job 10: clicks, pick-ups, drops and cars each play their sound. */
    @Test
    public void e_sounds() {
        // Clicks from the earlier tests add up to more than 10.
        assertTrue(plays(SoundBank.clickSound) > 10);
        assertTrue(plays(SoundBank.whooshSound) > 0);
        for (String name : new String[] {"click", "carBad", "carGood", "pickup", "thud", "whoosh"}) {
            // Each clip file must be longer than 24 bytes, the size of an AU header, so that it
            // holds some sound data.
            assertTrue(name, new java.io.File(GAME_DIR, "au/" + name + ".au").length() > 24);
        }
        SoundBank.setSoundEnabled(false);
        // Loading the clips turns sound back on.
        SoundBank.loadSounds();
        assertTrue("the clips are built: sound is on", SoundBank.isSoundEnabled());
    }

    /** Reads the save file (the only one in the test's home) as a new SaveStore would after a restart. */
    static String saved() {
        String[] names = new java.io.File(System.getProperty("user.home")).list((dir, name) -> name.endsWith(".sav"));
        assertEquals(1, names.length);
        // The store name is the file name without its first character and its .sav extension, so
        // "xgame.sav" gives "game".
        SaveStore store = new SaveStore(applet, names[0].substring(1, names[0].length() - 4));
        store.load();
        return store.get("data");
    }
}
