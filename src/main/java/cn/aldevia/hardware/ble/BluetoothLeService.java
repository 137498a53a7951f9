/*
 * Wraps one BluetoothGatt connection in a bound service. Callers bind, take the service from
 * LocalBinder, call initialize to fetch the adapter, and then connect by address. The GATT
 * callback turns connection changes, successful service discovery and characteristic notifications
 * into broadcasts carrying the action strings below, so listeners must register for exactly those
 * actions. Writes and notification switches go straight to the current mBluetoothGatt and are
 * skipped when there is none. Unbinding closes the connection and drops it.
 */
package cn.aldevia.hardware.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * Bound service that holds the GATT connection for BluetoothHelper and broadcasts its connection
 * state, service discovery and notified data.
 */
public class BluetoothLeService extends Service {
    /**
     * Broadcast action names that receivers must match exactly; EXTRA_DATA is the key for the raw
     * notified bytes on ACTION_DATA_AVAILABLE.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The one live connection: connect replaces it and onUnbind closes and clears it.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts only here, so ACTION_GATT_SERVICES_DISCOVERED can only follow
                // ACTION_GATT_CONNECTED; states other than connected and disconnected broadcast
                // nothing.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all, so listeners waiting for services get
            // no signal in that case.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only the characteristic's current bytes are sent, not its UUID, so receivers cannot
            // tell which characteristic notified.
            sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
        }
    };

    /**
     * Looks up the adapter once and caches it, returning false when the system has no Bluetooth
     * manager or adapter; connect refuses to run until this has succeeded.
     */
    public boolean initialize() {
        if (mBluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Closing any previous client before opening the next means the service holds at most one
        // GATT connection.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect is false, so this is a direct attempt whose outcome arrives later through
        // onConnectionStateChange; true here only means the request was made.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Only requests the disconnect: the GATT object stays held until the next connect or an unbind
     * closes it, and the outcome arrives as ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Null before any connect; otherwise the services from the last discovery, which may be empty
     * until ACTION_GATT_SERVICES_DISCOVERED has been sent.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Changes only the client's local notification setting; the code here writes no descriptor to
     * the device.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    /**
     * Sets the value on the characteristic object and queues the write; the result of
     * writeCharacteristic is not passed back, and with no connection the value is left untouched.
     */
    public void setWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothGatt != null) {
            characteristic.setValue(data);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Closing here as well as on disconnect releases the GATT client once no one is bound, so a
     * later connect starts from an empty field.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }
}
