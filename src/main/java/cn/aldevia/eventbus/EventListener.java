/*
 * Callback that EventBus invokes with each dispatched event of a registered type.
 */
package cn.aldevia.eventbus;

public interface EventListener {
    public void performed(Event event);
}
