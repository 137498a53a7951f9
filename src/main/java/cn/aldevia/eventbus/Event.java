/*
 * Base event that holds a sender and a type string; EventBus uses the type to choose which
 * listeners receive it.
 */
package cn.aldevia.eventbus;

public class Event {

    protected Object sender;
    protected String type;

    public Event(Object sender, String type) {
        this.sender = sender;
        this.type = type;
    }

    public Object getSender() {
        return sender;
    }

    public String getType() {
        return type;
    }
}
