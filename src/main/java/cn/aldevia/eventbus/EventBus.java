/*
 * Routes events to listeners by type string. Each type maps to a list of listeners in a concurrent
 * map. dispatchEvent calls every listener registered for an event's type, in the order they were
 * added, on the caller's thread.
 */
package cn.aldevia.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBus {

    /**
     * The map is concurrent, but each per-type list is a plain ArrayList.
     */
    protected final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public EventBus() {
    }


    /**
     * The list for a type is created on its first registration. Adding the same listener twice to
     * one type is ignored, though one listener may be registered under several types.
     */
    public void addEventListener(String eventType, EventListener listener) {
        List<EventListener> listeners = this.listeners.containsKey(eventType) ?
                this.listeners.get(eventType)
                : new ArrayList<EventListener>();
        if (!this.listeners.containsKey(eventType))
            this.listeners.put(eventType, listeners);
        if (!listeners.contains(listener))
            listeners.add(listener);
    }


    /**
     * Removes the listener from every type. A list left empty stays in the map.
     */
    public void removeEventListener(EventListener listener) {
        for (String eventType : listeners.keySet()) {
            removeEventListener(eventType, listener);
        }
    }


    public void removeEventListener(String eventType, EventListener listener) {
        if (listeners.containsKey(eventType)) {
            List<EventListener> listeners = this.listeners.get(eventType);
            listeners.remove(listener);
        }
    }


    /**
     * Clears each list and then drops its key, leaving the map empty.
     */
    public void removeEventListeners() {
        for (String eventType : this.listeners.keySet()) {
            List<EventListener> listeners = this.listeners.get(eventType);
            listeners.clear();
            this.listeners.remove(eventType);
        }
    }


    /**
     * Events whose type has no listeners, or only an empty list, are dropped without notice.
     */
    public void dispatchEvent(Event event) {
        String eventType = event.getType();
        if (listeners.containsKey(eventType)) {
            List<EventListener> listeners = this.listeners.get(eventType);
            if (listeners == null || listeners.isEmpty())
                return;
            for (EventListener listener : listeners) {
                listener.performed(event);
            }
        }
    }

}
