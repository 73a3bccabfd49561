/**
 * Applet that starts on a new GameScreen, set through setGameState with 50.
 */
public class Main extends GameApplet {

    public Main() {
        setGameState(new GameScreen(this), 50);
    }
}
