/*
 * Checks the Bluetooth LE bridge end to end. Tests call the bridge as the page would, play the
 * device's side by feeding advertisements to the shadow adapter's scan callbacks and firing the
 * captured GATT callback by hand, and then read the page callbacks the app logged under the
 * WEBVIEW tag. Connection tests expect the states 0, 1 and 2 described for BleDevice, and data
 * travels as Base64 in both directions. Most tests reach the GATT object held by BDEBLEHelper
 * through reflection, while the last one drives BluetoothHelper through BluetoothLeService
 * instead.
 */
package cn.aldevia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import cn.aldevia.hardware.ble.BDEBLEHelper;
import cn.aldevia.hardware.ble.BluetoothHelper;
import cn.aldevia.hardware.ble.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BleTest extends AppTestBase {
    /**
     * Device address that every connection test uses.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // This runs after AppTestBase has started the app, so clearing the log drops the startup
        // output and each test sees only its own page calls.
        shadowOf(adapter).setEnabled(true);
        ShadowLog.clear();
    }

    /** Every callback the app ran on the page, in order. */
    private List<String> jsCalls() {
        // Idles first so that posted calls are logged, then clears the log, so each call returns
        // only the page calls made since the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WEBVIEW")) {
            // Only lines with this prefix are page callbacks; the prefix is stripped before they
            // are kept.
            if (item.msg.startsWith("runJsFunc:")) {
                calls.add(item.msg.substring("runJsFunc:".length()));
            }
        }
        ShadowLog.clear();
        return calls;
    }

    private void advertise(String mac, byte[] record) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName("Scale");
        // Walks a copy of the callback list, so a callback that stops the scan cannot change the
        // list while it is being walked.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -40, record);
        }
    }

    private BluetoothGatt gatt() {
        // Reads private fields by name, the helper's utility object and its gatt, so renaming
        // either field breaks these tests.
        Object utility = ReflectionHelpers.getField(BDEBLEHelper.getInstance(), "utility");
        return ReflectionHelpers.getField(utility, "gatt");
    }

    @Test
    public void scanReportsEachAdvertisementUntilStopped() {
        bridge.startScanXDevice("cb");
        advertise(MAC, new byte[]{1, 2, 3});
        String calls = jsCalls().toString();
        // The record's bytes must reach the page as Base64, together with the address and the
        // device name.
        assertTrue(calls, calls.contains("onScanXDeviceResult") && calls.contains("\"mac\":\"" + MAC + "\"")
                && calls.contains("\"data\":\"AQID\"") && calls.contains("\"name\":\"Scale\""));
        bridge.stopScanXDevice("cb");
        // Stopping must remove every LE scan callback from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /** The device's side: an ffb0 service whose ffb2 characteristic takes writes and notifies. */
    private static BluetoothGattCharacteristic offerSerialService(BluetoothGatt gatt) {
        // Full 128-bit forms, built on the Bluetooth base UUID, of the short ffb0 and ffb2 ids
        // that the bridge calls use.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(c);
        // Registered as discoverable so the shadow GATT lists it once discovery has run.
        shadowOf(gatt).addDiscoverableService(service);
        return c;
    }

    private BluetoothGattCharacteristic openPort() {
        // type true asks for a GATT connection; the configuration test uses false, where
        // advertisements are only relayed.
        bridge.connectXDevice("{\"deviceid\":\"" + MAC + "\",\"type\":true}", "cb");
        BluetoothGatt gatt = gatt();
        BluetoothGattCharacteristic c = offerSerialService(gatt);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Plays the device accepting the connection and finishing discovery, in the same order the
        // real stack reports them.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // Drains the connect callbacks so that callers see only what follows.
        jsCalls();
        return c;
    }

    @Test
    public void connectOpensThePortAndDisconnectClosesIt() {
        openPort();
        // Connecting again to a device that is already open must not report state 0 again; closing
        // it must report state 2.
        bridge.connectXDevice("{\"deviceid\":\"" + MAC + "\",\"type\":true}", "cb");
        bridge.disconnectXDevice("{\"deviceid\":\"" + MAC + "\"}", "cb");
        String calls = jsCalls().toString();
        assertTrue(calls, calls.contains("\"state\":2") && !calls.contains("\"state\":0"));
    }

    @Test
    public void connectReportsConnectingThenOpen() {
        bridge.connectXDevice("{\"deviceid\":\"" + MAC + "\",\"type\":true}", "cb");
        List<String> first = jsCalls();
        // The first page call after the request is state 0, sent before any GATT event.
        assertTrue(first.toString(), first.get(0).contains("\"state\":0"));
        ShadowLog.clear();
        BluetoothGatt gatt = gatt();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // State 1 comes only once connection and discovery have both been reported.
        assertTrue(jsCalls().toString().contains("\"state\":1"));
    }

    @Test
    public void connectThatFailsReportsDisconnectedNotOpen() {
        bridge.connectXDevice("{\"deviceid\":\"" + MAC + "\",\"type\":true}", "cb");
        jsCalls();
        BluetoothGatt gatt = gatt();
        // A non-success status together with a disconnect plays a failed attempt; the page must
        // see state 2 and never state 1.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        String calls = jsCalls().toString();
        assertTrue(calls, calls.contains("\"state\":2") && !calls.contains("\"state\":1"));
    }

    @Test
    public void configurationModeRelaysOnlyTheStoredAddress() {
        bridge.connectXDevice("{\"deviceid\":\"" + MAC + "\",\"type\":false}", "cb");
        jsCalls();
        // An advertisement from another address must be dropped; only the stored address's record
        // reaches onRecvXDeviceData.
        advertise("66:55:44:33:22:11", new byte[]{9});
        advertise(MAC, new byte[]{7, 7});
        String calls = jsCalls().toString();
        assertTrue(calls, calls.contains("onRecvXDeviceData") && calls.contains("\"data\":\"Bwc\\u003d\"")
                && !calls.contains("66:55:44:33:22:11"));
    }

    @Test
    public void dataIsWrittenToTheDeviceAndNotifiedBytesComeBack() {
        BluetoothGattCharacteristic c = openPort();
        BluetoothGatt gatt = gatt();
        // The page's Base64 data is decoded and written to ffb2 of service ffb0.
        bridge.sendXDeviceData("{\"serviceUUID\":\"ffb0\",\"charUUID\":\"ffb2\",\"data\":\"AQID\"}", "cb");
        // The write lands on the characteristic object the test offered, which shows that the
        // short UUIDs were matched.
        assertArrayEquals(new byte[]{1, 2, 3}, c.getValue());
        c.setValue(new byte[]{4, 5});
        // A notification with a new value must come back to the page as Base64 through
        // onRecvXDeviceData.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        String calls = jsCalls().toString();
        assertTrue(calls, calls.contains("onRecvXDeviceData") && calls.contains("\"data\":\"BAU\\u003d\""));
    }

    @Test
    public void bluetoothOffAndOnReachThePage() {
        // Sent through the activity so the receiver the app registered gets them; the page must
        // see off before on.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        String calls = jsCalls().toString();
        assertTrue(calls, calls.indexOf("{\"state\":\"off\"}") >= 0
                && calls.indexOf("{\"state\":\"on\"}") > calls.indexOf("{\"state\":\"off\"}"));
    }

    @Test
    public void bluetoothHelperConnectsWritesAndReceivesThroughTheService() {
        // The service is built by Robolectric and registered as the bind result for its component,
        // so BluetoothHelper binds to this instance and the test can read its mBluetoothGatt.
        BluetoothLeService service = org.robolectric.Robolectric.setupService(BluetoothLeService.class);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(activity, BluetoothLeService.class), service.onBind(null));
        BluetoothHelper helper = BluetoothHelper.getInstance();
        assertTrue(helper.init(activity.getApplicationContext()));
        // Idling delivers the bind to the helper before any connect call.
        shadowOf(Looper.getMainLooper()).idle();
        // With false, advertisement data is relayed to the page without any GATT connection.
        helper.connectXDevice(MAC, false);
        advertise(MAC, new byte[]{7, 7});
        assertTrue(jsCalls().toString().contains("\"data\":\"Bwc\\u003d\""));

        // An advertisement follows before the test reads the service's mBluetoothGatt, which it
        // expects to be set by then.
        helper.connectXDevice(MAC, true);
        advertise(MAC, new byte[]{1});
        BluetoothGatt gatt = ReflectionHelpers.getField(service, "mBluetoothGatt");
        BluetoothGattCharacteristic c = offerSerialService(gatt);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Unlike openPort, onServicesDiscovered is not fired by hand here, because the service
        // calls discoverServices on connect; idling lets the service's broadcasts reach the
        // helper.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(jsCalls().toString().contains("\"state\":1"));
        // The page's write must reach the characteristic reached through the service's connection.
        bridge.sendXDeviceData("{\"serviceUUID\":\"ffb0\",\"charUUID\":\"ffb2\",\"data\":\"AQID\"}", "cb");
        assertArrayEquals(new byte[]{1, 2, 3}, c.getValue());
        c.setValue(new byte[]{4, 5});
        // The service broadcasts the new bytes as ACTION_DATA_AVAILABLE, and they must come back
        // to the page as Base64.
        callback.onCharacteristicChanged(gatt, c);
        assertTrue(jsCalls().toString().contains("\"data\":\"BAU\\u003d\""));
    }
}
