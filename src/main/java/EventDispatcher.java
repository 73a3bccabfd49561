/**
 * Passes commands to a CommandListener, applies items looked up in a ResourceSource, and forwards
 * events to a TimerQueue. While no listener or handler is set, commands and events are dropped.
 */
class EventDispatcher {

    CommandListener listener;
    TimerQueue handler;
    ResourceSource context;


    EventDispatcher(ResourceSource context) {
        listener = null;
        handler = null;
        this.context = context;
    }

    void setHandler(TimerQueue handler) {
        this.handler = handler;
    }

    void setListener(CommandListener handler) {
        listener = handler;
    }

    void sendCommand(int command) {
        if (listener != null)
            listener.onCommand(command);
    }

    // Looks up the item with the given id and applies it to this dispatcher
    void dispatch(int i) {
        Item item = context.getItem(i);
        if (item != null)
            item.apply(this);
    }

    /**
     * isSatellite chooses scheduleStored over scheduleNow.
     */
    void route(Event event, boolean isSatellite) {
        if (handler != null) {
            if (isSatellite)
                handler.scheduleStored(event);
            else
                handler.scheduleNow(event);
        }
    }
}
