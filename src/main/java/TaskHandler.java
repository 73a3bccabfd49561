/**
 * Contract for a task that is driven by render and update calls on a Graphics2.
 */
public interface TaskHandler {
    void waitFor() throws InterruptedException;

    void setState(int newState, boolean force);

    void render(Graphics2 graphics2);

    void update(Graphics2 graphics2);

    void pause();
}
