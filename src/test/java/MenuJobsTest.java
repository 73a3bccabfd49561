/*
 * Boots the game once through GameHarness and steps it until the menu appears. The tests then
 * click widgets by id or send command numbers, and check the level picker's pack and puzzle
 * indices, caption and title bytes, difficulty icons and solved marks. They also check that the
 * option commands flip the mirror, sound and music states, each with its widget's check flag. Both
 * tests act on the same static game, so state one test leaves behind is what the next one sees.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 3: the level picker and the options on the menu. */
public class MenuJobsTest extends GameHarness {
    /**
     * Runs once for the class; if the menu has not appeared within 200 steps, every test is
     * skipped by this failure.
     */
    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        boot();
        assertTrue("menu shown", stepUntil(GameHarness::menuShown, 200));
    }

    /**
     * Captions and titles are compared as whole byte arrays, so any trailing byte in the widget's
     * data must match as well.
     */
    static byte[] text(int id) {
        return ((Animation) widget(id)).data;
    }

    @Test
    public void levelPickerPagesPicksAndMarksSolvedPuzzles() {
        LevelPanel picker = screen.levelPicker;
        // Widget 338 pages back and 340 pages forward; on pack 0 a back click must leave the index
        // at 0.
        click(widget(338));
        assertEquals("prev is idle on the first pack", 0, picker.levelIndex);
        // levelCount - 1 forward clicks reach the last pack, and the extra click after the loop
        // must not go past it.
        for (int i = 1; i < ResourceLoader.levelCount; i++) {
            click(widget(340));
            assertEquals(i, picker.levelIndex);
        }
        click(widget(340));
        assertEquals("next is idle on the last pack", ResourceLoader.levelCount - 1, picker.levelIndex);
        while (picker.levelIndex > 0) {
            click(widget(338));
        }
        assertArrayEquals(ResourceLoader.levels[0].caption, text(313));
        click(picker.slots[2].firstChild.nextSibling);
        Puzzle third = ResourceLoader.levels[0].puzzles[2];
        assertEquals(2, picker.puzzleIndex);
        assertArrayEquals(third.title, text(317));
        // The first `difficulty` of the ten icons use bitmap 2 and the rest use bitmap 4; with
        // difficulty 3, icons 0 to 2 use bitmap 2 and icons 3 to 9 use bitmap 4.
        for (int i = 0; i < 10; i++) {
            assertSame(ResourceLoader.dataBank.getBitmap(i < third.difficulty ? 2 : 4), picker.difficultyIcons[i].bitmap);
        }
        // Bit 3 marks puzzle 3 of pack 0 as solved; paging forward and back makes the picker
        // rebuild its slots so the mark shows.
        ResourceLoader.levels[0].solvedMask = 1 << 3;
        click(widget(340));
        click(widget(338));
        assertTrue("solved mark", (picker.slots[3].firstChild.firstChild.flags & 1) != 0);
        assertEquals(0, picker.slots[2].firstChild.firstChild.flags & 1);
        // Starting from puzzle 2, command 36 passes the solved puzzle 3 and lands on 4.
        picker.puzzleIndex = 2;
        send(36);
        assertEquals("next unsolved skips the solved one", 4, picker.puzzleIndex);
    }

    @Test
    public void optionsToggleMirrorSoundMusicAndRunCredits() {
        // A copy taken before the toggle, so the board can be checked cell by cell after
        // mirroring.
        byte[] board = ResourceLoader.levels[0].puzzles[0].board.clone();
        boolean mirror = Puzzle.isFlipped();
        // The command sent depends on the current state, so each option is always flipped from
        // whatever the menu starts with; step(1) lets the screen apply it.
        send(mirror ? 40 : 39);
        step(1);
        assertNotEquals(mirror, Puzzle.isFlipped());
        assertEquals(Puzzle.isFlipped(), (widget(257).flags & 1) != 0);
        assertEquals(!Puzzle.isFlipped(), (widget(261).flags & 1) != 0);
        for (int i = 0; i < board.length; i++) {
            // Within each row of 8, column c maps to column 7 - c; for example, cell 10 (row 1,
            // column 2) is compared with cell 8 + 5 = 13.
            assertEquals("the board is mirrored", board[i], ResourceLoader.levels[0].puzzles[0].board[i - i % 8 + 7 - i % 8]);
        }
        boolean sound = SoundBank.isSoundEnabled();
        send(41);
        step(1);
        assertNotEquals(sound, SoundBank.isSoundEnabled());
        assertEquals(SoundBank.isSoundEnabled(), (widget(268).flags & 1) != 0);
        boolean music = GameScreen.musicOn;
        send(42);
        step(1);
        assertNotEquals(music, GameScreen.musicOn);
        assertEquals(GameScreen.musicOn, (widget(265).flags & 1) != 0);
        // Command 31 starts the credits; after 400 steps the credits must show a different frame
        // widget.
        send(31);
        assertNotNull("credits roll", screen.credits.nextFrame);
        Widget first = screen.credits.nextFrame;
        step(400);
        assertNotSame(first, screen.credits.nextFrame);
        // Each link command is checked only through the window.open call it prints, and the menu
        // must still be shown afterwards.
        assertTrue(printed(() -> send(43)).contains("window.open(\"http://www.studio.example\""));
        assertTrue(printed(() -> screen.onEndScreenCommand(46)).contains("window.open(\"http://www.studio.example/games/traffic_deluxe.php\""));
        assertTrue("the game goes on", menuShown());
    }

    /**
     * Compares references only, not equals.
     */
    static void assertNotSame(Object a, Object b) {
        assertTrue(a != b);
    }
}
