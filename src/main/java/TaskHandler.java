/**
 * Contract for a task that is driven by render and update calls on a Renderer.
 */
public interface TaskHandler {
    void waitFor() throws InterruptedException;

    void setState(int newState, boolean force);

    void render(Renderer g);

    void update(Renderer g);

    void pause();
}
