/*
 * Connects an event bus to a BLE serial-port link provided by ACSUtility. The public methods
 * (init, scan, connect, disconnect) drive the utility. The ACSUtility callback turns port and scan
 * events into bus events for device status, scan results and received data, with all byte data
 * Base64-encoded. The flags mScanning, isConnect and isPortOpen are shared by the public methods
 * and the callbacks, and they decide which advertisements get forwarded. init must run first,
 * because it creates the utility and subscribes the listener that writes outgoing data to the
 * port.
 */
package cn.aldevia.hardware.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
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
import java.util.Map;

/**
 * describe: 通过设备唯一标识连
 */
public class BDEBLEHelper {

    /**
     * Lazily created single instance shared by every caller of getInstance.
     */
    private static BDEBLEHelper bdeBleHelper;

    private Context mContext;

    private String mDeviceAddress;

    /**
     * Mode of the last connectXDevice call: true when a port is opened, false for configuration
     * mode, where advertisements from mDeviceAddress are relayed as received data.
     */
    private boolean isConnect;            //是否与设备连接

    private boolean mScanning;            //是否扫描设备

    /**
     * Set once the utility reports it is ready; nothing in this class clears it.
     */
    private boolean utilAvailable;        //hb-acs初始化结束

    /**
     * Follows the result of didOpenPort and is cleared by didClosePort. It is also forced true in
     * configuration mode so that didLeScan relays the target's advertisements.
     */
    private boolean isPortOpen;         //设备是否建立端口

    private ACSUtility utility;         //HB-ASC蓝牙工具


    /**
     * 获取BDEBLEHelper
     *
     * @return
     */
    public static BDEBLEHelper getInstance() {
        if (bdeBleHelper == null) {
            bdeBleHelper = new BDEBLEHelper();
        }
        return bdeBleHelper;
    }

    private BDEBLEHelper() {

    }

    /**
     * 初始化BLEHelper
     * @param context
     * @return 是否成功
     */
    public boolean init(Context context) {
        mContext = context;
        // Without BLE support the utility is never created, so every later method depends on init
        // having passed this check.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            EventBusUtils.getInstance().addEventListener(StringEvent.ON_SENDXDEVICEDATA, eventListener);
            // The return value only reports whether Bluetooth is enabled; readiness of the utility
            // arrives later through utilReadyForUse.
            utility = new ACSUtility(mContext, userCallback);
            return utility.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * 获取蓝牙状态
     * @return 蓝牙可用for true,else false
     */
    public boolean getBlueStatus() {

        return utility.isEnabled();

    }

    /**
     * 搜索蓝牙
     * @return 错误码
     */
    public int startScan() {
        // Set before enumeration starts so that didLeScan forwards each result as a scan event; it
        // is cleared by stopScan, connectXDevice or didFinishedEnumPorts.
        mScanning = true;
        utility.enumAllPorts();
        return ConstantCode.CODE_SUCCESS;
    }



    /**
     * 停止搜索蓝牙
     * @return 错误码
     */
    public int stopScan() {

        mScanning = false;
        utility.stopEnum();
        return ConstantCode.CODE_SUCCESS;
    }

    /**
     * 连接蓝牙
     *
     * @param devices 需要连接的蓝牙ID
     * @param isConnect 连接BLE设备 for true,else false
     * @return
     */
    public int connectXDevice(String devices, final boolean isConnect) {
        Log.v("huige","调用connectXDevice");
        // Clearing the flag stops didLeScan from emitting scan events while a connection or
        // configuration is in progress.
        mScanning = false;
        this.isConnect = isConnect;
        final BleDevice bleDevice = new BleDevice();
        if (isConnect) {           //连接设备
            // When the utility already reports a connection, nothing is done and success is still
            // returned.
            if (!utility.isConnect()) {
                ACSUtility.blePort connectBlePort = new ACSUtility.blePort(devices);
                // An earlier port is closed and enumeration stopped before the new port is opened.
                if (isPortOpen) {
                    utility.closePort();
                }
                utility.stopEnum();
                utility.openPort(connectBlePort);
                // State 0 is sent before the open completes; didOpenPort later sends state 1, or 2
                // when the open fails, and didClosePort sends state 2.
                bleDevice.setState(0);
                bleDevice.setDeviceId(devices);
                //发送连接状态消息
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
            }

        } else {        //配置设备
            // Configuration mode opens no port: the address is stored, isPortOpen is forced true
            // and enumeration restarts, so didLeScan relays every advertisement from this address
            // as received data.
            mDeviceAddress = devices;
            isPortOpen = true;
            utility.enumAllPorts();
            //发送连接状态消息
            bleDevice.setState(1);
            bleDevice.setDeviceId(devices);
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

        // deviceId is ignored; whichever port is open gets closed, and the status event comes from
        // didClosePort.
        utility.closePort();
        return ConstantCode.CODE_SUCCESS;
    }


    /**
     * 监听普通event,用于向蓝牙设备发送数据
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(Event event) {
            switch (event.getType()) {
                // The argument is a JSON object of string values; its "data" entry is
                // Base64-decoded and written to the open port.
                case StringEvent.ON_SENDXDEVICEDATA://发送数据
                    String parm = ((StringEvent)event).getArgs();
                    Gson gson = new Gson();
                    Map<String,String> parmMap = gson.fromJson(parm,new TypeToken<Map<String, String>>(){}.getType());
                    String dataStr = parmMap.get("data");
                    try {
                        byte[] data = Base64Utils.decode(dataStr);
                        utility.writePort(data);
                    } catch (UnsupportedEncodingException e) {
                    }
                    break;
            }
        }
    };

    /**
     * 接口回调
     */
    private ACSUtility.IACSUtilityCallback userCallback = new ACSUtility.IACSUtilityCallback() {

        @Override
        public void utilReadyForUse() {
            utilAvailable = true;
        }

        @Override
        public void didFoundPort(ACSUtility.blePort newPort) {

        }

        @Override
        public void didFinishedEnumPorts() {
            // Clearing the flag at the end of enumeration means later advertisements are not
            // reported as scan results.
            mScanning = false;
        }

        @Override
        public void didOpenPort(ACSUtility.blePort port, Boolean bSuccess) {
            isPortOpen = bSuccess;

            BleDevice bleDevice = new BleDevice();
            bleDevice.setState(bSuccess ? 1 : 2);
            bleDevice.setDeviceId(port._device.getAddress());
            //发送消息
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));

        }

        @Override
        public void didClosePort(ACSUtility.blePort port) {
            isPortOpen = false;
            BleDevice bleDevice = new BleDevice();
            bleDevice.setState(2);
            bleDevice.setDeviceId(port._device.getAddress());
            //发送消息
            EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.STATUS_CHANGED, bleDevice));
        }

        @Override
        public void didPackageSended(boolean succeed) {

        }

        @Override
        public void didPackageReceived(ACSUtility.blePort port, byte[] packageToSend) {
            Log.v("huige", "数据->" + Base64Utils.encode(packageToSend));
            // Empty callbacks with a null package send nothing; otherwise the bytes go out
            // Base64-encoded together with the port's address.
            if (packageToSend != null) {
                //传递消息
                BleDevice bleDevice = new BleDevice();
                bleDevice.setData(Base64Utils.encode(packageToSend));
                bleDevice.setDeviceId(port._device.getAddress());
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_RECV_DATA, bleDevice));
            }


        }

        @Override
        public void didLeScan(ACSUtility.blePort port, byte[] scanRecord) {
            // The two checks are independent, so one advertisement can produce both a scan event
            // and a received-data event.
            if (mScanning) {
                BleDevice bleDevice = new BleDevice();
                bleDevice.setData(Base64Utils.encode(scanRecord));
                bleDevice.setDeviceId(port._device.getAddress());
                bleDevice.setDevice(port._device);
                EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_SCAN, bleDevice));
            }

            // True only in configuration mode, where connectXDevice set isPortOpen with isConnect
            // false; only advertisements from the stored address qualify.
            if (isPortOpen && !isConnect) {
                if (port._device.getAddress().equals(mDeviceAddress)) {
                    BleDevice bleDevice = new BleDevice();
                    bleDevice.setData(Base64Utils.encode(scanRecord));
                    bleDevice.setDeviceId(port._device.getAddress());
                    bleDevice.setDevice(port._device);
                    EventBusUtils.getInstance().dispatchEvent(BLEDeviceEvent.newInstance(this, BLEDeviceEvent.ON_RECV_DATA, bleDevice));
                }

            }

        }

        @Override
        public void didBLEStateChanged(int state) {

            // Only the on and off states are reported on the bus; transitional states are just
            // logged.
            if (state == BluetoothAdapter.STATE_ON) {
                EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_BLE_STATUS_CHANGED, "on"));
            } else if (state == BluetoothAdapter.STATE_OFF) {
                EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_BLE_STATUS_CHANGED, "off"));
            }
            Log.v("huige", "蓝牙状态改变" + state);
            XLog.debug("Bluetooth state onChange:" + state);

        }

        @Override
        public void heartbeatDebug() {

        }
    };
}
