/*
 * Offers the same bus-facing BLE API on top of Android's BluetoothAdapter and a bound
 * BluetoothLeService that handles GATT. init registers a broadcast receiver for adapter state and
 * GATT actions, subscribes to the outgoing-data bus event and binds the service;
 * mBluetoothLeService stays null until binding completes. Both connect modes start an LE scan. The
 * scan callback then either relays the target's advertisements as data, or asks the service to
 * connect once the target is seen. After services are discovered, getBleData enables
 * notifications; incoming data broadcasts become bus events, and outgoing data is written to the
 * characteristic that getCharacteristic finds.
 */
package cn.aldevia.hardware.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import cn.aldevia.Constant.ConstantCode;
import cn.aldevia.bean.BleDevice;
import cn.aldevia.eventbus.BLEDeviceEvent;
import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.tools.XLog;
import cn.aldevia.utils.Base64Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class BluetoothHelper {

    /**
     * Lazily created single instance shared by every caller of getInstance.
     */
    private static BluetoothHelper bluetoothHelper;

    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;

    private String mDeviceAddress;

    private BluetoothLeService mBluetoothLeService;

    /**
     * In configuration mode connectXDevice sets this true at once. In connect mode it stays false
     * until the GATT-connected broadcast arrives. getBleData and getCharacteristic do nothing
     * while it is false.
     */
    private boolean mConnect = false;

    /**
     * Mode of the last connectXDevice call: true means connect over GATT, false means relay
     * advertisements from mDeviceAddress as data.
     */
    private boolean isConnect;            //是否与设备连接

    private boolean mScanning;            //是否扫描设备


    public static BluetoothHelper getInstance() {
        if (bluetoothHelper == null) {
            bluetoothHelper = new BluetoothHelper();
        }
        return bluetoothHelper;
    }
    private BluetoothHelper(){}

    public boolean init(Context context) {
        mContext = context;
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            //得到系统蓝的牙适配器
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // A null adapter makes init return false, and the other methods then have no adapter
            // to use.
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {

                //注册广播监听蓝牙状态的变化
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                // 与设备建立连接
                intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                // 与设备断开连接
                intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                // These four actions are handled by mBleStateChangeReceiver to track the GATT
                // connection and data.
                intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
                intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
                intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
                intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
                mContext.registerReceiver(mBleStateChangeReceiver, intentFilter);
                EventBusUtils.getInstance().addEventListener(StringEvent.ON_SENDXDEVICEDATA, eventListener);

                Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
                // Binding completes asynchronously; until onServiceConnected runs, connection
                // attempts and writes are skipped.
                mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

                return mBluetoothAdapter.isEnabled();
            }

            return false;
        } else {

            return false;
        }
    }

    /**
     * 获取蓝牙状态
     * @return 蓝牙可用for true,else false
     */
    public boolean getBlueStatus() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 搜索蓝牙
     * @return 错误码
     */
    public int startScan() {
        mScanning = true;
        // While mScanning is true, every scan result is forwarded as a scan event.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        return ConstantCode.CODE_SUCCESS;
    }

    /**
     * 停止搜索蓝牙
     * @return 错误码
     */
    public int stopScan() {
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        return ConstantCode.CODE_SUCCESS;
    }

    /**
     * 连接蓝牙
     *
     * @param devices 需要连接的蓝牙ID
     * @param flag    是否是格式化状态
     * @return
     */
    public int connectXDevice(String devices, final boolean flag) {
        // Clearing mScanning stops ordinary scan events, so the scan now serves only the selected
        // device.
        mScanning = false;
        isConnect = flag;
        final BleDevice bleDevice = new BleDevice();

        // Configuration mode: mConnect true together with isConnect false makes the scan callback
        // relay advertisements from this address as received data, and state 1 is sent
        // immediately.
        if (!flag) {       //初始化
            mDeviceAddress = devices;
            mConnect = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            bleDevice.setState(1);
            bleDevice.setDeviceId(devices);
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
        } else {                           //连接
            // Connect mode: mConnect false together with isConnect true makes the scan callback
            // call connect when this address is seen. State 0 is sent now, and the GATT-connected
            // broadcast sends state 1 later.
            mDeviceAddress = devices;
            bleDevice.setState(0);
            mConnect = false;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

            bleDevice.setDeviceId(mDeviceAddress);
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
        }
        return ConstantCode.CODE_SUCCESS;
    }

    /**
     * 断开连接
     * @param deviceId 需要断开连接的蓝牙ID
     * @return 错误
     */
    public int disconnectXDevice(String deviceId) {
        // Clearing mConnect first stops the scan callback from acting in configuration mode;
        // deviceId is ignored, and state 2 arrives through the disconnected broadcast.
        mConnect = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        return ConstantCode.CODE_SUCCESS;
    }

    //监听普通event
    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(Event event) {
            switch (event.getType()) {
                // The argument is a JSON object with serviceUUID, charUUID and Base64 data. The
                // write is skipped without notice when the service is unbound or no characteristic
                // matches, for example while mConnect is false.
                case StringEvent.ON_SENDXDEVICEDATA://发送数据
                    String parm = ((StringEvent)event).getArgs();
                    Gson gson = new Gson();
                    Map<String,String> parmMap = gson.fromJson(parm,new TypeToken<Map<String, String>>(){}.getType());
                    String serviceUUID = parmMap.get("serviceUUID");
                    String charUUID = parmMap.get("charUUID");
                    String dataStr = parmMap.get("data");
                    try {
                        byte[] data = Base64Utils.decode(dataStr);
                        BluetoothGattCharacteristic bluetoothGattCharacteristic = getCharacteristic(serviceUUID, charUUID);
                        if (mBluetoothLeService != null && bluetoothGattCharacteristic != null) {
                            mBluetoothLeService.setWriteCharacteristic(bluetoothGattCharacteristic, data);
                        }
                    } catch (UnsupportedEncodingException e) {
                    }
                    break;
            }
        }
    };

    // 代码管理蓝牙的生命周期
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder to get the service instance
            // directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    //扫描设备的回调
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Configuration mode relays only advertisements whose address equals mDeviceAddress.
            if (mConnect && !isConnect) {         //扫描未连接设备
                if (device.getAddress().equals(mDeviceAddress)) {
                    BleDevice bleDevice = new BleDevice();
                    bleDevice.setData(Base64Utils.encode(scanRecord));
                    bleDevice.setDeviceId(device.getAddress());
                    bleDevice.setDevice(device);
                    EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_RECV_DATA, bleDevice));
                }
            }
            // Connect mode: initialize must succeed before connect is attempted. Once the
            // connected broadcast sets mConnect, further advertisements no longer trigger
            // connects.
            if (!mConnect && isConnect) {            //连接设备
                if (device.getAddress().equals(mDeviceAddress)) {
                    if (mBluetoothLeService != null) {
                        if (mBluetoothLeService.initialize()) {
                            // 根据蓝牙地址，连接设备
                            mBluetoothLeService.connect(mDeviceAddress);
                        }
                    }
                }
            }
            // Independent of the mode checks above, so a result can also go out as a scan event.
            if (mScanning) {
                BleDevice bleDevice = new BleDevice();
                bleDevice.setData(Base64Utils.encode(scanRecord));
                bleDevice.setDeviceId(device.getAddress());
                bleDevice.setDevice(device);
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_SCAN, bleDevice));
            }
        }
    };


    /**
     * 广播消息接受
     */
    private final BroadcastReceiver mBleStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BleDevice bleDevice = new BleDevice();
            switch (intent.getAction()) {
                //蓝牙状态改变
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    //接受设备连接状态
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Only the on and off states are reported on the bus; other states are just
                    // logged.
                    if (state == BluetoothAdapter.STATE_ON) {
                        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_BLE_STATUS_CHANGED, "on"));
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_BLE_STATUS_CHANGED, "off"));
                    }
                    Log.v("huige", "蓝牙状态改变" + state);
                    XLog.debug("Bluetooth state onChange:" + state);
                    break;

                // 设备连接
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    // Setting mConnect here ends connect attempts in the scan callback and enables
                    // getBleData and getCharacteristic. The event uses the stored address, not one
                    // taken from the intent.
                    mConnect = true;
                    bleDevice.setState(1);
                    bleDevice.setDeviceId(mDeviceAddress);
                    EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
                    break;

                // 设备断开连接
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    // With mConnect cleared and isConnect still true, a running scan tries to
                    // connect again when the device is next seen.
                    mConnect = false;
                    bleDevice.setState(2);
                    bleDevice.setDeviceId(mDeviceAddress);
                    EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
                    break;
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    // Notifications can only be enabled once the service list is known, which is
                    // why this waits for discovery.
                    getBleData();
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    //接收到数据
                    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    // Intents without the data extra are ignored; otherwise the bytes are
                    // Base64-encoded and tagged with mDeviceAddress.
                    if (data != null) {
                        BleDevice bleDevice1 = new BleDevice();
                        bleDevice1.setData(Base64Utils.encode(data));
                        bleDevice1.setDeviceId(mDeviceAddress);
                        EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_RECV_DATA, bleDevice1));
                    }
                    break;

            }
        }
    };




    /**
     * 获取BLE的通信信息，并插入传输通道
     */
    public void getBleData() {
        try {
            // The whole search runs inside the try, so any exception ends it silently and leaves
            // the notifications that were already set.
            if (mConnect && mBluetoothLeService != null) {
                final List<BluetoothGattService> bluetoothGattServiceList = mBluetoothLeService.getSupportedGattServices();
                for (BluetoothGattService bluetoothGattService : bluetoothGattServiceList) {
                    final String serviceUuid = bluetoothGattService.getUuid().toString();

                    // A service matches when its UUID string contains "ffb0" after the first
                    // character.
                    if (serviceUuid.indexOf("ffb0") > 0) {

                        final List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService.getCharacteristics();
                        for (BluetoothGattCharacteristic localBluetoothGattCharacteristic : bluetoothGattCharacteristics) {
                            if (localBluetoothGattCharacteristic != null) {
                                final int charaProp = localBluetoothGattCharacteristic.getProperties();
                                //具有通知性质写
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                                    // Notifications are enabled on each characteristic of that
                                    // service whose UUID string contains "ffb2" after the first
                                    // character.
                                    if (localBluetoothGattCharacteristic.getUuid().toString().indexOf("ffb2") > 0) {
                                        mBluetoothLeService.setCharacteristicNotification(localBluetoothGattCharacteristic, true);
                                    }

                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }


    /**
     * 根据服务UUID和通道UUID获取BluetoothGattCharacteristic
     *
     * @param serviceUUID 服务UUID
     * @param charUUID    读取通道
     * @return BluetoothGattCharacteristic
     */
    private BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String charUUID) {
        // The result stays null when mConnect is false, the service is unbound or nothing matches.
        BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
        if (mConnect && mBluetoothLeService != null) {
            final List<BluetoothGattService> bluetoothGattServiceList = mBluetoothLeService.getSupportedGattServices();

            for (BluetoothGattService bluetoothGattService : bluetoothGattServiceList) {
                final String serviceUuid = bluetoothGattService.getUuid().toString();
                // The input is lowercased because UUID.toString gives lowercase hex: for example,
                // "FFB0" becomes "ffb0", which is found at index 4 of
                // "0000ffb0-0000-1000-8000-00805f9b34fb".
                if (serviceUuid.indexOf(serviceUUID.toLowerCase()) > 0) {

                    final List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService.getCharacteristics();
                    for (BluetoothGattCharacteristic localBluetoothGattCharacteristic : bluetoothGattCharacteristics) {
                        if (localBluetoothGattCharacteristic != null) {
                            //发送数据
                            if (localBluetoothGattCharacteristic.getUuid().toString().indexOf(charUUID.toLowerCase()) > 0) {
                                // The loops do not break, so when several characteristics match,
                                // the last one found wins.
                                bluetoothGattCharacteristic = localBluetoothGattCharacteristic;
                            }
                        }
                    }
                }
            }
        }
        return bluetoothGattCharacteristic;
    }

}
