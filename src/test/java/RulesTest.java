/*
 * Checks game rules against the real game data, booted once to the menu by the harness. Each test
 * sets fields of the shared static state by hand (pack masks, the active puzzle, the screen, the
 * car and exit grids). It then either steps the game or calls one method, and asserts on the
 * fields that changed. The car test clones the global grids first and copies them back in a
 * finally block. The archive tests read the game's archive file directly from GAME_DIR.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the loaded game: picker, next puzzle, bonus slots, particles, timers, text, levels. */
public class RulesTest extends GameHarness {
    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        // Booting and reaching the menu happen once for the whole class, so every test starts from
        // whatever state earlier tests left; stepUntil gives up after 200 steps and returns false,
        // failing the class here.
        boot();
        assertTrue(stepUntil(GameHarness::menuShown, 200));
    }

    @Test
    public void nextUnsolvedWrapsAcrossPacksAndStopsWhenAllAreSolved() {
        LevelPanel picker = screen.levelPicker;
        int last = ResourceLoader.levelCount - 1;
        for (LevelPack pack : ResourceLoader.levels) {
            // One bit per puzzle marks every puzzle of the pack solved: a pack of 5 puzzles gets
            // (1 << 5) - 1 = 31.
            pack.solvedMask = (1 << pack.puzzleCount) - 1;
        }
        // Clearing bit 1 leaves puzzle 1 of pack 0 as the only unsolved puzzle anywhere.
        ResourceLoader.levels[0].solvedMask &= ~2;
        // Starting on the last puzzle of the last pack forces the search to wrap around to pack 0
        // to find it.
        picker.setLevel(last);
        picker.puzzleIndex = ResourceLoader.levels[last].puzzleCount - 1;
        picker.nextUnsolved();
        assertEquals(0, picker.levelIndex);
        assertEquals(1, picker.puzzleIndex);
        // With that bit set again nothing is unsolved, so the picker has to stay on pack 0, puzzle
        // 1.
        ResourceLoader.levels[0].solvedMask |= 2;
        picker.nextUnsolved();
        assertEquals("all solved: back where it started", 1, picker.puzzleIndex);
        assertEquals(0, picker.levelIndex);
    }

    @Test
    public void bonusSlotsWaitForTheirTimeAndNextPuzzleSkipsSolvedAndUnavailableOnes() {
        play(1, 0);
        Puzzle p = Puzzle.active;
        // Slots start locked, and the elapsed time is set high enough that every slot qualifies in
        // a single step once unlocking is allowed.
        p.unlockedSlots = 0;
        screen.elapsed = 10 * 60000;
        // A result of 1 marks a finished round; the step must leave the slots alone while it
        // holds.
        screen.result = 1;
        step(1);
        assertEquals("not while a round is over", 0, p.unlockedSlots);
        screen.result = 0;
        // Carrying a tray piece blocks unlocking in the same way.
        screen.draggedPiece = Puzzle.trayPieces[0];
        step(1);
        assertEquals("not while a piece is carried", 0, p.unlockedSlots);
        screen.draggedPiece = null;
        step(1);
        // With neither condition left, one step sets a bit for each slot: three slots would give
        // (1 << 3) - 1 = 7.
        assertEquals((1 << p.slotCount) - 1, p.unlockedSlots);

        LevelPack pack = ResourceLoader.levels[1];
        // Command 5 picks the next puzzle of pack 1, with levelNumber as the puzzle's index in it.
        // Puzzle 0 is solved, so from 2 the search wraps to 0, passes it and lands on 1.
        pack.solvedMask = 1;
        screen.levelNumber = 2;
        screen.onCommand(5);
        assertEquals("wraps past the solved first puzzle", 1, screen.levelNumber);
        // An availableMask of ~2 makes only puzzle 1 unavailable, so from 0 the next candidate is
        // 2.
        pack.availableMask = ~2;
        pack.solvedMask = 0;
        screen.levelNumber = 0;
        screen.onCommand(5);
        assertEquals("skips the unavailable one", 2, screen.levelNumber);
        // Mask 5 marks puzzles 0 and 2 solved while 1 is unavailable, so no candidate is left and
        // the command just moves one on, wrapping from 2 to 0.
        pack.solvedMask = 5;
        screen.onCommand(5);
        assertEquals("all available solved: simply the next one", 0, screen.levelNumber);
    }

    @Test
    public void particlePoolDropsTheOverflowAndReleasesExpiredOnes() {
        ParticleSystem ps = new ParticleSystem(4, ResourceLoader.particleSheets, 128, 256, 32, 32, 0, 28, 4);
        // Frame rects hold four values per frame, so frame 5 starts at index 20; both of its first
        // two values are 32 for this sheet.
        assertEquals(32, ps.frameRects[5 * 4]);
        assertEquals(32, ps.frameRects[5 * 4 + 1]);
        // The burst fills the pool to a count of 4, and anything asked for beyond that is dropped.
        ps.emitBurst(100, 100, 2, 6, 1, 2);
        assertEquals(4, ps.count);
        // Particle records sit nine values apart; value 8 of the first two records reads 2 and 1.
        assertEquals(2, ps.particleData[8]);
        assertEquals(1, ps.particleData[9 + 8]);
        // Each call advances by 1 << 16. After the first call all four particles still live; after
        // the second their life is used up and count falls to 0.
        ps.updateParticles(1 << 16);
        assertEquals(4, ps.count);
        ps.updateParticles(1 << 16);
        assertEquals("life ran out", 0, ps.count);
    }

    @Test
    public void carsFreeTheirCellsAtTheGridEdgeAndStopWaitingForACellThatStaysTaken() {
        // The grids are global and shared with the running game, so they are copied here, emptied
        // for the test and copied back in finally whatever the outcome.
        byte[] exits = Puzzle.exitGrid.clone();
        Actor[] cells = Puzzle.carGrid.clone();
        BoardPiece[] tokens = Puzzle.pieceGrid.clone();
        java.util.Arrays.fill(Puzzle.exitGrid, (byte) 0);
        java.util.Arrays.fill(Puzzle.carGrid, null);
        java.util.Arrays.fill(Puzzle.pieceGrid, null);
        try {
            Actor car = new Actor();
            car.active = true;
            car.heading = 2;
            car.tileX = -1;
            // Tiles are 16 pixels and cells are indexed row * 32 + column, so posX 502 puts the
            // car two pixels short of the centre of column 31 on row 2. That is the grid's last
            // column, and the car holds that cell and the one behind it.
            car.posX = 8 + 16 * 31 - 2;
            car.posY = 8 + 16 * 2;
            car.occupy(2 * 32 + 30);
            car.occupy(2 * 32 + 31);
            // update returns true as the car leaves the grid, and both cells it held must be
            // emptied so nothing stays blocked behind it.
            assertTrue(car.update());
            assertNull("the cell it left the grid from", Puzzle.carGrid[2 * 32 + 31]);
            assertNull(Puzzle.carGrid[2 * 32 + 30]);

            // A car at (5, 2) heading right waits for (6, 2), which a car that never moves holds;
            // its own tile also leads down and right, to (6, 3).
            Puzzle.exitGrid[2 * 32 + 5] = 4 | 8;
            Puzzle.exitGrid[2 * 32 + 6] = 4;
            Puzzle.exitGrid[3 * 32 + 6] = 8;
            // The blocker is never activated or updated, so cell (6, 2) stays taken for the whole
            // loop.
            Puzzle.carGrid[2 * 32 + 6] = new Actor();
            Actor waiting = new Actor();
            waiting.active = true;
            waiting.heading = waiting.prevHeading = 2;
            waiting.posX = 8 + 16 * 5;
            waiting.posY = 8 + 16 * 2;
            waiting.occupy(2 * 32 + 5);
            // tileIndex names the cell the car waits for; blocked and stuck start it already
            // waiting instead of driving toward that cell.
            waiting.tileIndex = 2 * 32 + 6;
            waiting.blocked = true;
            waiting.stuck = 1;
            // The 2000-tick bound ends the loop if the car never turns, so the assertion below
            // fails instead of the test hanging.
            for (int tick = 0; tick < 2000 && waiting.heading != 3; tick++) {
                waiting.update();
            }
            assertEquals("it takes the other way out", 3, waiting.heading);
            // Having turned, the car must also have claimed cell (6, 3) in the shared grid.
            assertSame(waiting, Puzzle.carGrid[3 * 32 + 6]);
        } finally {
            System.arraycopy(exits, 0, Puzzle.exitGrid, 0, exits.length);
            System.arraycopy(cells, 0, Puzzle.carGrid, 0, cells.length);
            System.arraycopy(tokens, 0, Puzzle.pieceGrid, 0, tokens.length);
        }
    }

    @Test
    public void timerQueueCancelsOnlyTheEventGiven() {
        final int[] ticks = new int[2];
        // Each Counted bumps its own counter and returns true from tick; b's count keeps growing
        // across advances, so returning true keeps it queued.
        class Counted extends Event {
            final int n;
            Counted(int n) {
                this.n = n;
            }
            boolean tick(int steps, float partial, EventDispatcher d) {
                ticks[n]++;
                return true;
            }
        }
        TimerQueue queue = new TimerQueue(new EventDispatcher(ResourceLoader.dataBank));
        Event a = new Counted(0), b = new Counted(1);
        queue.scheduleNow(a);
        queue.scheduleNow(b);
        // a is cancelled before any time passes, so it never ticks.
        queue.cancel(a);
        queue.advance(100);
        // A new Counted(0) is a different object from a; cancel matches only the object given, so
        // b keeps running.
        queue.cancel(new Counted(0));
        queue.advance(100);
        assertEquals(0, ticks[0]);
        assertEquals(2, ticks[1]);
        // With a delay of 250, a is still silent after 100 more and has ticked once after a
        // further 200 (300 in all); b reaches four ticks over the four advances.
        queue.insert(a, 250);
        queue.advance(100);
        assertEquals("not before its delay", 0, ticks[0]);
        queue.advance(200);
        assertEquals("ticks once its delay is over", 1, ticks[0]);
        assertEquals(4, ticks[1]);
    }

    @Test
    public void mirroringAnExitByteTwiceGivesItBack() {
        for (int b = 0; b < 256; b++) {
            // mirrorBits returns a byte, and & 255 undoes Java's sign extension so the result
            // compares with b for all 256 values, negative bytes included.
            assertEquals(b, ResourceLoader.mirrorBits(ResourceLoader.mirrorBits((byte) b)) & 255);
        }
        assertEquals("right and left stay both", 0x44, ResourceLoader.mirrorBits((byte) 0x44));
    }

    @Test
    public void textWrapsAtTheLastSpaceAndNeverSplitsAWord() {
        BitmapFont font = ResourceLoader.dataBank.getFont(0);
        // w is the width of one word plus a space, so a limit of 2w - 1 fits "aaaa bbbb" but not
        // "aaaa bbbb ", forcing a break before "cccc".
        int w = font.measureWidth(BitmapFont.toNullTerminated("aaaa "));
        font.wrapLines(BitmapFont.toNullTerminated("aaaa bbbb cccc"), 1.0F, w * 2 - 1);
        assertEquals(2, BitmapFont.lineCount);
        // Entry 5 of lineBounds holds 10, the offset of "cccc", so the second line starts after
        // the last space that fit.
        assertEquals(10, BitmapFont.lineBounds[4 + 1]);
        // A single word wider than the limit has no space to break at, so it stays on one line.
        font.wrapLines(BitmapFont.toNullTerminated("aaaaaaaaaaaa"), 1.0F, w);
        assertEquals("one long word overflows", 1, BitmapFont.lineCount);
        // A newline breaks the line even with a width argument of 0.
        font.wrapLines(BitmapFont.toNullTerminated("a\nb"), 1.0F, 0.0F);
        assertEquals(2, BitmapFont.lineCount);

        // bytes of 128 and up (accented letters) measure, lay out and draw like the others
        byte[] accented = {'a', (byte) 0xE9, ' ', 'a', 0};
        // (byte) 0xE9 is -23 in Java, so each call below has to handle it as code 233 rather than
        // a negative index.
        int aa = font.measureWidth(BitmapFont.toNullTerminated("a a"));
        assertTrue(font.measureWidth(accented) >= aa);
        assertTrue(font.measureScaledWidth(accented, 1.0F) >= aa);
        // Both a zero width and a generous one are tried; at 1000 the short text fits on one line.
        font.wrapLines(accented, 1.0F, 0.0F);
        font.wrapLines(accented, 1.0F, 1000.0F);
        assertEquals(1, BitmapFont.lineCount);
        Renderer g = applet.renderer.graphics;
        // The draw calls carry no asserts: they pass as long as none of them throws on the high
        // byte.
        font.drawText(g, accented, 0, 0);
        font.drawScaledText(g, accented, 0, 0, 2.0F);
        font.drawWavyText(g, accented, 0, 0, 2, 1.0F);
    }

    @Test
    public void aTruncatedLevelPackDoesNotLoadAndOneOf128PuzzlesOrMoreDoes() throws Exception {
        ArchiveLoader archive = new ArchiveLoader();
        // start loads in the background, and getState stays above 0 while loading, so the loop
        // polls every 10 ms.
        archive.start(new File(GAME_DIR, "jammer2.csd").toURI().toURL(), 1);
        while (archive.getState() > 0) {
            Thread.sleep(10);
        }
        // Entry 280 is read as a count followed by a length, leaving position at the start of the
        // first pack's record.
        DataReader list = DataReader.wrap(archive.getData().clone(), archive.getEntryOffset(280), archive.getEntrySize(280));
        list.readCount();
        int length = list.readLength();
        // The pack is read from a copy so that list.buffer stays as it was for the truncated read
        // below.
        byte[] copy = list.buffer.clone();
        assertTrue(LevelPack.read(DataReader.wrap(copy, list.position, length)).puzzleCount > 0);
        // Cutting the last 9 bytes off the record makes read return null instead of a partial
        // pack.
        assertNull(LevelPack.read(DataReader.wrap(list.buffer, list.position, length - 9)));

        // The first pack's puzzles, written 26 times over: a pack of 128 or more reads whole.
        byte[] plain = java.util.Arrays.copyOfRange(copy, list.position, list.position + length);
        // This is the offset of the puzzle count, found by skipping two runs whose length bytes
        // sit at offsets 6 and 7 + plain[6]. With plain[6] = 3 and plain[10] = 2, the count sits
        // at 13.
        int countAt = 8 + plain[6] + plain[7 + plain[6]];
        int count = plain[countAt];
        java.io.ByteArrayOutputStream many = new java.io.ByteArrayOutputStream();
        many.write(plain, 0, countAt);
        // write(int) keeps only the low eight bits, so 5 puzzles give 130, a count byte above 127
        // that LevelPack.read must take as unsigned.
        many.write(count * 26);
        // After the new count come the original puzzle bytes 26 times over, so the record holds
        // exactly count * 26 puzzles.
        for (int k = 0; k < 26; k++) {
            many.write(plain, countAt + 1, plain.length - countAt - 1);
        }
        byte[] record = many.toByteArray();
        // DataGen.encrypt is a static method reached by reflection with setAccessible; it changes
        // record in place, since the next line reads record itself.
        java.lang.reflect.Method encrypt = Class.forName("DataGen").getDeclaredMethod("encrypt", byte[].class);
        encrypt.setAccessible(true);
        encrypt.invoke(null, (Object) record);
        assertEquals(count * 26, LevelPack.read(DataReader.wrap(record)).puzzleCount);
    }

    @Test
    public void anArchiveWhoseEntryStatesNoSizeLoads() throws Exception {
        // Only the first entry is read. It is then rewritten with a ZipOutputStream, which puts a
        // deflated entry's sizes in a data descriptor after the data, so the local header states
        // none.
        java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(new File(GAME_DIR, "jammer2.csd")));
        String name = in.getNextEntry().getName();
        byte[] payload = in.readAllBytes();
        in.close();
        File file = File.createTempFile("jammer2", ".csd");
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file));
        out.putNextEntry(new java.util.zip.ZipEntry(name));
        out.write(payload);
        out.close();
        ArchiveLoader archive = new ArchiveLoader();
        archive.start(file.toURI().toURL(), 1);
        // Waits at most 5 seconds (500 polls of 10 ms), so a loader that never finishes fails the
        // asserts instead of hanging.
        for (int n = 0; n < 500 && archive.getState() > 0; n++) {
            Thread.sleep(10);
        }
        assertEquals(0, archive.getState());
        // The whole payload must arrive, and the loader's entry table must still find entry 290.
        assertEquals(payload.length, archive.getData().length);
        assertTrue(archive.getEntrySize(290) > 0);
    }
}
