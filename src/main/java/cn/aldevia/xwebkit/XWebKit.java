/*
 * A web view that enables script, exposes an XJSInterface to pages under the name xLinkBLE, and
 * feeds native events back into the page. Page calls go into the interface, which answers through
 * runJsFunc. One listener handles six event-bus types: scan hits, received data, Bluetooth and
 * device state changes, and both picker results. Each handler builds a map and calls runJsFunc
 * with a fixed page function name. The listener is registered in init and removed in destroy.
 */
package cn.aldevia.xwebkit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.aldevia.bean.BleDevice;
import cn.aldevia.eventbus.BLEDeviceEvent;
import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.tools.XLog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class XWebKit extends WebView {
    private Context mContext = null;

    public XWebKit(Context context) {
        super(context);
        mContext = context;
        // Each constructor ends with init, so every instance gets the same settings, bridge and
        // listeners.
        init();
    }

    public XWebKit(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public XWebKit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {
        // Created after super has run, so the interface can read this view's context.
        XJSInterface xjsInterface = new XJSInterface(this);
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);// 支持js
        // Cached resources are used even when expired; the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 缓存机制
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);//支持接触本地文件
        webSettings.setDomStorageEnabled(true);//启用DOM存储
        webSettings.setDatabaseEnabled(true);//启用databases存储 api
        webSettings.setDefaultTextEncodingName("utf-8");// 设置默认文本编码
        // Page script calls the bridge through this global name, for example
        // xLinkBLE.startScanXDevice("cb").
        this.addJavascriptInterface(xjsInterface, "xLinkBLE");
        setWebViewClient(new XWebViewClient(this));
        setWebChromeClient(new XWebChromeClient(this));
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // The same listener instance is registered for every type, so destroy can remove it with
        // one call.
        EventBusUtils.getInstance().addEventListener(BLEDeviceEvent.ON_SCAN,eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_BLE_STATUS_CHANGED,eventListener);
        EventBusUtils.getInstance().addEventListener(BLEDeviceEvent.ON_RECV_DATA,eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SHOWPHOTOPICKER_RESULT,eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SHOWPICKER_RESULT,eventListener);
        EventBusUtils.getInstance().addEventListener(BLEDeviceEvent.STATUS_CHANGED,eventListener);
    }


    /**
     * Turns the arguments into script text. Strings are wrapped in single quotes, maps become Gson
     * JSON, null becomes the string 'null', and anything else uses toString. For example,
     * runJsFunc("cb", map with state "on") runs javascript:cb({"state":"on"}).
     */
    public void runJsFunc(String func, final Object... obj) {
        String parm = "";
        for(Object object:obj){
            if(object == null){
                parm = parm + "'null',";
            }else{
                if(object instanceof String){
                    parm = parm + "'"+object+"',";
                }else if(object instanceof Map){
                    parm = parm + new Gson().toJson(object)+",";
                }else{
                    parm = parm +object.toString()+",";
                }
            }
        }
        // 去掉末尾多余的逗号
        if(parm.length() > 0){
            // Drops the trailing comma; with no arguments the text stays empty and the call
            // becomes func().
            parm = parm.substring(0,parm.length()-1);
        }
        final String parmdata = parm;
        // loadUrl is queued on the view's UI thread, because bridge methods and bus events may
        // arrive on other threads.
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl ("javascript:"+func+"("+parmdata+")");
            }
        });
        XLog.debug("runJsFunc:%s(%s)",func,parm);
    }
    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(Event event) {
            // Types outside this switch are ignored. The casts assume that scan, received-data and
            // device-state events are BLEDeviceEvent and that the others are StringEvent.
            switch (event.getType()){
                case BLEDeviceEvent.ON_SCAN://扫描到蓝牙回调
                    onScanXDeviceResult(((BLEDeviceEvent)event).getArgs());
                    break;
                case BLEDeviceEvent.ON_RECV_DATA:
                    onRecvXDeviceData(((BLEDeviceEvent)event).getArgs());
                    break;
                case StringEvent.ON_BLE_STATUS_CHANGED://蓝牙状态改变回调
                    onXBluetoothStateChange(((StringEvent)event).getArgs());
                    break;
                case StringEvent.ON_SHOWPHOTOPICKER_RESULT:
                    onPhotoPickerResult(((StringEvent)event).getArgs());
                    break;
                case StringEvent.ON_SHOWPICKER_RESULT:
                    onPickerResult(((StringEvent)event).getArgs());
                    break;
                case BLEDeviceEvent.STATUS_CHANGED:
                    onXDeviceStateChange(((BLEDeviceEvent)event).getArgs());
                    break;
            }
        }
    };

    @Override
    public void destroy() {
        super.destroy();
        // Removing the listener stops the bus from calling into this view once it is destroyed.
        EventBusUtils.getInstance().removeEventListener(eventListener);
    }

    private void onRecvXDeviceData(BleDevice bleDevice){
        Map<String,String> parmMap = new HashMap<>();
        parmMap.put("deviceid",bleDevice.getDeviceId());
        // "name" is added only when a BluetoothDevice is attached; both "deviceid" and "mac" carry
        // the device id.
        if(bleDevice.getDevice() != null){
            parmMap.put("name",bleDevice.getDevice().getName());
        }
        parmMap.put("mac",bleDevice.getDeviceId());
        parmMap.put("data",bleDevice.getData());
        runJsFunc("onRecvXDeviceData",parmMap);
    }

    @Override
    public void goBack() {
        post(new Runnable() {
            @Override
            public void run() {
                // Does not move through history; it calls the page's onGoBack function so the page
                // decides.
                loadUrl ("javascript:onGoBack()");
            }
        });
        XLog.debug("runJsFunc:%s()","onGoBack");
    }

    private void onXDeviceStateChange(BleDevice bleDevice){
        Map<String,Object> parmMap = new HashMap<>();
        parmMap.put("deviceid",bleDevice.getDeviceId());
        // The map is Map<String,Object>, so Gson writes the state with the type getState returns.
        parmMap.put("state",bleDevice.getState());
        runJsFunc("onXDeviceStateChange",parmMap);
    }

    private void onScanXDeviceResult(BleDevice bleDevice){
        Map<String,String> parmMap = new HashMap<>();
        // "isbind" is always the string "false" for scan results.
        parmMap.put("isbind","false");
        // Reads getDevice without a null check, so scan events must carry a device; its address
        // fills both "deviceid" and "mac".
        parmMap.put("deviceid",bleDevice.getDevice().getAddress());
        parmMap.put("name",bleDevice.getDevice().getName());
        parmMap.put("mac",bleDevice.getDevice().getAddress());
        parmMap.put("data",bleDevice.getData());
        runJsFunc("onScanXDeviceResult",parmMap);
    }

    private void onPickerResult(String parm){
        // The picker result is parsed so it reaches the page as an object literal rather than a
        // quoted string; Gson writes numbers back as doubles, so 3 becomes 3.0.
        Map<String,Object> map = new Gson().fromJson(parm,new TypeToken<Map<String,Object>>(){}.getType());
        runJsFunc("onPickerResult",map);
    }

    private void onPhotoPickerResult(String parm){
        Map<String,Object> map = new Gson().fromJson(parm,new TypeToken<Map<String,Object>>(){}.getType());
        runJsFunc("onPhotoPickerResult",map);
    }

    private void onXBluetoothStateChange(String state){
        Map<String,String> map = new HashMap<>();
        // The state string is passed as given, wrapped as {"state": ...}.
        map.put("state",state);
        runJsFunc("onXBluetoothStateChange",map);
    }
}
