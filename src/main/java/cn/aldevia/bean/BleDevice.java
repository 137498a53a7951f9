package cn.aldevia.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE device as the bus carries it: its id (address), connection state (0 connecting,
 * 1 connected, 2 disconnected), Base64 data and the BluetoothDevice when known.
 */
public class BleDevice {
    private String deviceId;
    private int state;
    private String data;
    private BluetoothDevice device;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
