/**
 * A timeline of items: entry i dispatches item items[i] once steps[i] whole 100 ms steps have
 * passed since the event was queued. Entries fire in order.
 */
class Event {
    short[] steps;
    short[] items;
    int next = 0;
    boolean repeat;

    void reset() {
        next = 0;
    }

    /**
     * Returns false once every entry has fired.
     */
    boolean tick(int steps, float partial, EventDispatcher d) {
        while (next < this.steps.length && this.steps[next] <= steps) {
            d.dispatch(items[next++]);
        }
        return next < this.steps.length;
    }
}
