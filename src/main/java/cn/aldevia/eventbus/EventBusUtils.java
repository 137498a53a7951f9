package cn.aldevia.eventbus;

/**
 * The one EventBus that the whole app shares.
 */
public class EventBusUtils extends EventBus {

    private static EventBusUtils eventBusUtils;

    public static EventBusUtils getInstance() {
        if (eventBusUtils == null) {
            eventBusUtils = new EventBusUtils();
        }
        return eventBusUtils;
    }

    private EventBusUtils() {
    }
}
