/*
 * Event whose payload is a BleDevice, with type strings for scan results, received data and status
 * changes; newInstance just calls the constructor.
 */
package cn.aldevia.eventbus;

import cn.aldevia.bean.BleDevice;

public class BLEDeviceEvent extends DataEvent<BleDevice>{

    public final static String ON_SCAN = "cn.aldevia.xwebkit.ON_BLE_SCAN";
    public final static String ON_RECV_DATA = "cn.aldevia.xwebkit.ON_RECV_DATA";
    public final static String STATUS_CHANGED = "cn.aldevia.xwebkit.STATUS_BLE_CHANGED";

    public BLEDeviceEvent(Object sender, String type, BleDevice args) {
        super(sender, type, args);
    }

    public static BLEDeviceEvent newInstance(Object sender, String type, BleDevice args){
        return new BLEDeviceEvent(sender, type, args);
    }
}
