/*
 * Event whose payload is a single string. It has type constants for picker requests and their
 * results, BLE status changes, device data sends, window closing and notifications. STRING_EVENT
 * is the only one without the package prefix.
 */
package cn.aldevia.eventbus;

public class StringEvent extends DataEvent<String> {

    public final static String STRING_EVENT = "StringEvent";
    public final static String ON_SHOWPHOTOPICKER = "cn.aldevia.xwebkit.ON_SHOWPHOTOPICKER";
    public final static String ON_SHOWPICKER = "cn.aldevia.xwebkit.ON_SHOWPICKER";
    public final static String ON_SHOWPICKER_RESULT = "cn.aldevia.xwebkit.ON_SHOWPICKER_RESULT";
    public final static String ON_SHOWPHOTOPICKER_RESULT = "cn.aldevia.xwebkit.ON_SHOWPHOTOPICKER_RESULT";
    public final static String ON_BLE_STATUS_CHANGED = "cn.aldevia.xwebkit.ON_BLE_STATUS_CHANGED";
    public final static String ON_SENDXDEVICEDATA = "cn.aldevia.xwebkit.ON_SENDXDEVICEDATA";
    public final static String ON_CLOSEWINDOWS = "cn.aldevia.xwebkit.ON_CLOSEWINDOWS";
    /**
     * WebKitApp listens for this type, and the event's string becomes the notification body text.
     */
    public final static String ON_NOTIFICATION = "cn.aldevia.xwebkit.ON_NOTIFICATION";

    public StringEvent(Object sender, String type, String args) {
        super(sender, type, args);
    }

    public static StringEvent newInstance(Object sender, String type, String args) {
        return new StringEvent(sender, type, args);
    }

}
