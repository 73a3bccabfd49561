/**
 * Contract for a task that is driven by render and update calls on a Renderer.
 */
public interface GameState {
    void waitFor() throws InterruptedException;

    void tick(int delta, boolean firstStep);

    void render(Renderer g);

    void update(Renderer g);

    void pause();
}
