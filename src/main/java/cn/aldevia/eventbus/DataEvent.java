package cn.aldevia.eventbus;

/**
 * Event that carries a payload of type T next to its sender and type.
 */
public class DataEvent<T> extends Event {

    protected T args;

    public DataEvent(Object sender, String type, T args) {
        super(sender, type);
        this.args = args;
    }

    public T getArgs() {
        return args;
    }
}
