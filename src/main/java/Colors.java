/*
 * Fixed colours that LoadingScreen uses for its background, its text, and its progress bar fill
 * and error messages.
 */
import java.awt.Color;

class Colors {
    static final Color background = new Color(24, 24, 64);
    static final Color text = new Color(255, 255, 255);
    static final Color highlight = new Color(255, 230, 120);
    static final Color outline = new Color(0, 0, 0);
}
