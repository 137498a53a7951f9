/*
 * Event that carries an Android KeyEvent, with one type string for the back key; newInstance
 * simply wraps the constructor.
 */
package cn.aldevia.eventbus;

import android.view.KeyEvent;

public class KeyDownEvent extends DataEvent<KeyEvent>{
    public final static String KEYCODE_BACK = "cn.aldevia.xwebkit.KEYCODE_BACK";

    public KeyDownEvent(Object sender, String type, KeyEvent args) {
        super(sender, type, args);
    }

    public static KeyDownEvent newInstance(Object sender,String type,KeyEvent args){
        return new KeyDownEvent(sender,type,args);
    }
}
