/*
 * Plays through the tutorial of pack 0 by player actions only, clicks and commands. After each
 * action it checks that the tutorial has reached the expected step number with the expected panel
 * shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the tutorial of pack 0 walks through its steps with its panels and buttons. */
public class TutorialJobTest extends GameHarness {
    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        boot();
        assertTrue(stepUntil(GameHarness::menuShown, 200));
    }

    /**
     * Fails with the step reached so far if the step and the panel do not both hold within 600
     * game steps.
     */
    static void at(int step, int panel) {
        assertTrue("step " + step + " with panel " + panel + " (at " + screen.tutorialStep + ")",
                stepUntil(() -> screen.tutorialStep == step && shown(panel), 600));
    }

    /** Clicks the first widget with a command inside the panel. */
    static void next(int panel) {
        click(button(widget(panel)));
    }

    /**
     * Depth-first search: the widget itself if it carries a command (0 or more), otherwise the
     * first such widget among its children in order, or null.
     */
    static Widget button(Widget w) {
        if (w.command >= 0) {
            return w;
        }
        for (Widget c = w.firstChild; c != null; c = c.nextSibling) {
            Widget b = button(c);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    static void solveAndGoOn() {
        // Sends command 15 and waits up to 3000 steps for result 1, then waits for a widget that
        // sends command 5 before sending 5.
        send(15);
        assertTrue("solved", stepUntil(() -> screen.result == 1, 3000));
        assertTrue(stepUntil(() -> sender(5) != null, 100));
        send(5);
    }

    @Test
    public void tutorialStepsFollowThePlayer() {
        play(0, 0);
        at(11, 40);
        next(40);
        at(12, 41);
        next(41);
        at(13, 42);
        solve();
        at(14, 43);
        solveAndGoOn();
        at(21, 44);
        send(15);
        at(22, 45);
        send(16);
        at(23, 46);
        next(46);
        solve();
        solveAndGoOn();
        at(31, 47);
        next(47);
        at(32, 48);
        // At step 32 the bonus-slot highlight must be running.
        assertTrue("bonus slots shown", screen.highlightTime > 0);
        next(48);
        at(33, 49);
        next(49);
        solve();
        solveAndGoOn();
        at(41, 50);
        next(50);
        at(42, 51);
        next(51);
        at(43, 52);
        solve();
        // Here command 15 is sent before waiting for step 44, and the result is checked
        // afterwards, so step 44 must come while the round is ending.
        send(15);
        at(44, 53);
        assertTrue("solved", stepUntil(() -> screen.result == 1, 3000));
        assertTrue(stepUntil(() -> sender(5) != null, 100));
        send(5);
        at(51, 54);
        next(54);
        // Panels 55 and 56 follow each other with no step check, so only the panel is awaited, for
        // up to 50 steps each.
        assertTrue(stepUntil(() -> shown(55), 50));
        next(55);
        assertTrue(stepUntil(() -> shown(56), 50));
        next(56);
        at(54, 57);
        // The tutorial ends on the fifth puzzle (index 4) of pack 0.
        assertEquals(ResourceLoader.levels[0].puzzles[4], Puzzle.active);
    }
}
