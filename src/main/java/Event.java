/** (skeleton: issue "resource bank") */
class Event {
    boolean repeat;
    void reset() {}
    boolean tick(int steps, float partial, EventDispatcher d) { return false; }
}
