/**
 * One link of a singly linked list pairing an Event with a time.
 */
class TimerNode {
    int time;
    Event event;
    TimerNode next;
}
