import static org.junit.Assert.*;

import java.applet.Applet;
import java.io.File;
import org.junit.Test;

/**
 * The generated archive's puzzles, loaded by ResourceLoader and run as
 * GameScreen.simulate runs them: each is solved by the pieces its hints place, with mirror mode
 * on and off, and the puzzles after the tutorial are not solved without pieces.
 */
public class LevelsTest {
    @Test
    public void everyPuzzleIsSolvedByItsHintsInBothMirrorStates() throws Exception {
        // the game as ResourceLoader and GameScreen.waitFor leave it, unless a test started it already
        if (ResourceLoader.getState() != 0) {
            Application.baseUrl = new File(System.getProperty("game.dir", "target/game")).toURI().toURL();
            SoundBank.loadSounds();
            Actor.reset();
            Puzzle.reset();
            ResourceLoader.applet = new Applet() {};
            new ResourceLoader().run();
            assertEquals(0, ResourceLoader.getState());
            Puzzle.initSprites();
            Renderer.particles = new ParticleSystem(128, ResourceLoader.particleSheets, 128, 256, 32, 32, 0, 28, 4);
        }
        assertTrue(ResourceLoader.levelCount >= 2 && ResourceLoader.levels[0].puzzleCount >= 5);
        boolean mirrored = Puzzle.isFlipped();
        int phase = GameScreen.phase;
        GameScreen.phase = 2;
        for (boolean mirror : new boolean[] {true, false}) {
            ResourceLoader.setFlipped(mirror);
            for (int pack = 0; pack < ResourceLoader.levelCount; pack++) {
                for (int n = 0; n < ResourceLoader.levels[pack].puzzleCount; n++) {
                    Puzzle p = ResourceLoader.levels[pack].puzzles[n];
                    String name = new String(p.title, 0, p.title.length - 1) + (mirror ? " (mirror on)" : " (mirror off)");
                    assertTrue(name, p.slotCount > 0 && solved(p, true));
                    if (pack > 0) {
                        assertFalse(name + " without pieces", solved(p, false));
                    }
                }
            }
        }
        Actor.releaseAll();
        ResourceLoader.setFlipped(mirrored);
        GameScreen.phase = phase;
    }

    /** Places the hinted pieces (or none), starts the round and runs the cars for up to 200 s. */
    static boolean solved(Puzzle p, boolean placeHints) {
        Actor.releaseAll();
        Puzzle.applyPuzzle(p, true);
        for (int slot = 0; placeHints && slot < p.slotCount; slot++) {
            TrayPiece piece = p.getSlotPiece(slot);
            piece.offsetX = (byte) p.getSlotColumn(slot);
            piece.offsetY = (byte) p.getSlotRow(slot);
            int cell = piece.offsetY * 8 + piece.offsetX;
            // where GameScreen.updateEditing lets a piece drop
            assertTrue(Puzzle.boardCells[cell] >= 7 && Puzzle.boardCells[cell] <= 11);
            Puzzle.pieceGrid[cell] = piece;
        }
        Puzzle.recount();
        for (int step = 0; step < 10000 && Puzzle.deliveredCount < Puzzle.carTotal && Puzzle.wrongCount == 0; step++) {
            for (int i = 0; i < Puzzle.activeUnitCount; i++) {
                Puzzle.activeUnits[i].update(20, 1);
            }
            for (Actor a = Actor.activeHead; a != null; ) {
                Actor next = a.next;
                a.update();
                a = next;
            }
        }
        return Puzzle.deliveredCount == Puzzle.carTotal && Puzzle.wrongCount == 0;
    }
}
