/*
 * Stand-in for the vendor BLE serial-port SDK (ACSUtility), which no registry serves: a small
 * replacement written from BDEBLEHelper's calls, doing the work on Android's BLE API. Ports are
 * found by an LE scan, opened over GATT, written to the first writable characteristic and read
 * from every notifying one.
 */
package cn.aldevia.hardware.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class ACSUtility {

    public interface IACSUtilityCallback {
        void utilReadyForUse();

        void didFoundPort(blePort newPort);

        void didFinishedEnumPorts();

        void didOpenPort(blePort port, Boolean bSuccess);

        void didClosePort(blePort port);

        void didPackageSended(boolean succeed);

        void didPackageReceived(blePort port, byte[] packageToSend);

        void didLeScan(blePort port, byte[] scanRecord);

        void didBLEStateChanged(int state);

        void heartbeatDebug();
    }

    public static class blePort {
        public BluetoothDevice _device;

        public blePort(String address) {
            _device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }

        blePort(BluetoothDevice device) {
            _device = device;
        }
    }

    private final Context context;
    private final IACSUtilityCallback callback;
    private final BluetoothAdapter adapter;
    private final Set<String> foundAddresses = new HashSet<>();
    private BluetoothGatt gatt;
    private blePort openPort;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean connected;

    public ACSUtility(Context context, IACSUtilityCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ACSUtility.this.callback.utilReadyForUse();
            }
        });
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            callback.didBLEStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    };

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            blePort port = new blePort(device);
            if (foundAddresses.add(device.getAddress())) {
                callback.didFoundPort(port);
            }
            callback.didLeScan(port, scanRecord);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && openPort != null) {
                blePort port = openPort;
                boolean wasOpen = connected;
                release();
                if (wasOpen) {
                    callback.didClosePort(port);
                } else {
                    callback.didOpenPort(port, false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            writeCharacteristic = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int props = c.getProperties();
                    if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        g.setCharacteristicNotification(c, true);
                    }
                    if (writeCharacteristic == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = c;
                    }
                }
            }
            if (openPort != null) {
                callback.didOpenPort(openPort, status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            callback.didPackageSended(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (openPort != null) {
                callback.didPackageReceived(openPort, c.getValue());
            }
        }
    };

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnect() {
        return connected;
    }

    public void enumAllPorts() {
        foundAddresses.clear();
        adapter.startLeScan(scanCallback);
    }

    public void stopEnum() {
        adapter.stopLeScan(scanCallback);
        callback.didFinishedEnumPorts();
    }

    public void openPort(blePort port) {
        release();
        openPort = port;
        gatt = port._device.connectGatt(context, false, gattCallback);
    }

    public void closePort() {
        blePort port = openPort;
        release();
        if (port != null) {
            callback.didClosePort(port);
        }
    }

    private void release() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        gatt = null;
        openPort = null;
        writeCharacteristic = null;
        connected = false;
    }

    /**
     * Sends the bytes to the open port; without a writable characteristic it reports a failed
     * package at once.
     */
    public void writePort(byte[] data) {
        if (gatt == null || writeCharacteristic == null) {
            callback.didPackageSended(false);
            return;
        }
        writeCharacteristic.setValue(data);
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            callback.didPackageSended(false);
        }
    }
}
