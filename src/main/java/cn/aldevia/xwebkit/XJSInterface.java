/*
 * Bridges calls from page script to native features. Each script-callable method parses its string
 * arguments, usually a JSON object, and acts on one of four things: the Bluetooth helper, the
 * key-value store, the database tools or the event bus. Most methods then reply by passing a
 * result map and a page callback name to the owning view's runJsFunc. Most replies start from
 * getResultMap, so the page sees a status and message pair, with data or an exception message
 * added per call. Results that arrive later, such as scan hits or picker choices, come back
 * through the event bus and XWebKit rather than through these callbacks.
 */
package cn.aldevia.xwebkit;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.aldevia.Constant.ConstantCode;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.hardware.ble.BDEBLEHelper;
import cn.aldevia.tools.XLog;
import cn.aldevia.tools.database.DatabaseTools;
import cn.aldevia.tools.database.QueryEntity;
import cn.aldevia.tools.database.ResultEntity;
import cn.aldevia.tools.database.SimpleStorage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XJSInterface {
    /**
     * Taken from the view at construction; used for the toast and for reading the current locale.
     */
    private Context mContext;
    /**
     * Owning web view; every reply to the page goes through its runJsFunc.
     */
    private XWebKit mView;

    public XJSInterface(XWebKit view){
        mView = view;
        mContext = view.getContext();
    }

    //Toast
    @JavascriptInterface
    public void showToast(String parm1) {
        XLog.debug("getJsFunc:%s(%s)","showToast",parm1);
        Toast.makeText(mContext,parm1,Toast.LENGTH_SHORT).show();
    }

    //获取设备信息
    @JavascriptInterface
    public void getXDeviceInfo(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","getXDeviceInfo",parm1);
    }

    //获取系统信息
    @JavascriptInterface
    public void getXSystemInfo(String parm1) {
        XLog.debug("getJsFunc:%s()","getXSystemInfo");
        boolean blueStatus = BDEBLEHelper.getInstance().getBlueStatus();
        Map<String,Object> map = getResultMap(true);
        Map<String,Object> dataMap = new HashMap<>();
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        // Locale.toString gives language and country joined by an underscore, for example "en_US"
        // or "zh_CN".
        Locale locale = configuration.locale;
        String language = locale.toString();
        dataMap.put("localLanguage",language);
        // The boolean is sent as the strings "on" or "off", matching initDeviceBT.
        dataMap.put("blueStatus",blueStatus?"on":"off");
        // Device details sit under "data" beside the status and message, so the page reads them
        // one level down.
        map.put("data",dataMap);
        // parm1 is the callback name here, since this call takes no other input.
        mView.runJsFunc(parm1,map);
    }

    //获取蓝牙开关状态
    @JavascriptInterface
    public void initDeviceBT(String parm1) {
        XLog.debug("getJsFunc:%s()","initDeviceBT");
        boolean status = BDEBLEHelper.getInstance().getBlueStatus();
        // Unlike most replies, this map carries only "state", with no status or message entries.
        Map<String,String> map = new HashMap<>();
        map.put("state",status?"on":"off");
        mView.runJsFunc(parm1,map);
    }

    //开始扫描周围的蓝牙设备
    @JavascriptInterface
    public void startScanXDevice(String parm1) {
        XLog.debug("getJsFunc:%s()","startScanXDevice");
        Log.v("scandebug","调用扫描设备");
        int ret = BDEBLEHelper.getInstance().startScan();
        // Success only when the helper returns exactly CODE_SUCCESS; any other code becomes the
        // generic error reply. Devices found later arrive via the ON_SCAN event and
        // XWebKit.onScanXDeviceResult, not via this callback.
        Map<String,Object> map = getResultMap(ret== ConstantCode.CODE_SUCCESS);
        mView.runJsFunc(parm1,map);
    }

    //停止扫描周围的蓝牙设备
    @JavascriptInterface
    public void stopScanXDevice(String parm1) {
        XLog.debug("getJsFunc:%s()","stopScanXDevice");
        int ret = BDEBLEHelper.getInstance().stopScan();
        Map<String,Object> map = getResultMap(ret== ConstantCode.CODE_SUCCESS);
        mView.runJsFunc(parm1,map);
    }

    //连接蓝牙设备
    @JavascriptInterface
    public void connectXDevice(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","connectXDevice",parm1);
        Gson gson = new Gson();
        // With Object as the value type, "type" must be a JSON boolean for the Boolean cast, and
        // "deviceid" a JSON string.
        Map<String,Object> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,Object>>(){}.getType());
        String deviceId = (String) parmMap.get("deviceid");
        Boolean isConnect = (Boolean) parmMap.get("type");
        int ret = BDEBLEHelper.getInstance().connectXDevice(deviceId,isConnect);
        Map<String,Object> map = getResultMap(ret== ConstantCode.CODE_SUCCESS);
        // Here the callback name is the second argument, as in every two-argument method below.
        mView.runJsFunc(parm2,map);
    }

    //主动断开蓝牙设备连接
    @JavascriptInterface
    public void disconnectXDevice(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","disconnectXDevice",parm1);
        Gson gson = new Gson();
        // Parsed as a string map, so every value in parm1 must be a JSON string.
        Map<String,String> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,String>>(){}.getType());
        String deviceId = parmMap.get("deviceid");
        int ret = BDEBLEHelper.getInstance().disconnectXDevice(deviceId);
        Map<String,Object> map = getResultMap(ret==ConstantCode.CODE_SUCCESS);
        mView.runJsFunc(parm2,map);
    }

    //向蓝牙设备发送数据
    @JavascriptInterface
    public void sendXDeviceData(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","sendXDeviceData",parm1);
        // The raw JSON is forwarded unparsed; the success reply only confirms the event was
        // dispatched, not that the device got the data.
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this,StringEvent.ON_SENDXDEVICEDATA,parm1));
        Map<String,Object> map = getResultMap(true);
        mView.runJsFunc(parm2,map);
    }

    //存储数据
    @JavascriptInterface
    public void    putXData(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","putXData",parm1);
        Gson gson = new Gson();
        // Expects keys "key", "data" and "table", all strings, so "data" must already be
        // serialized text.
        Map<String,String> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,String>>(){}.getType());
        String key = parmMap.get("key");
        String data = parmMap.get("data");
        String table = parmMap.get("table");
        // The boolean from save maps straight to success or error status.
        boolean ret = SimpleStorage.getInstance().save(table,key,data);
        Map<String,Object> map = getResultMap(ret);
        mView.runJsFunc(parm2,map);
    }

    //获取数据
    @JavascriptInterface
    public void    getXData(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","getXData",parm1);
        Gson gson = new Gson();
        Map<String,String> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,Object>>(){}.getType());
        String key = parmMap.get("key");
        String table = parmMap.get("table");
        Map<String,Object> map = getResultMap(true);
        // A missing or empty key switches to a whole-table read: {"table":"t","key":"a"} returns
        // one string, {"table":"t"} returns a list.
        if(key != null && !"".equals(key)){
            String data = SimpleStorage.getInstance().get(table,key);
            map.put("data",data);
        }else{
            List<String> list = SimpleStorage.getInstance().get(table);
            map.put("data",list);
        }
        mView.runJsFunc(parm2,map);
    }

    //删除数据
    @JavascriptInterface
    public void    deleteXData(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","deleteXData",parm1);
        Gson gson = new Gson();
        Map<String,String> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,String>>(){}.getType());
        String key = parmMap.get("key");
        String table = parmMap.get("table");
        boolean ret = SimpleStorage.getInstance().delete(table,key);
        Map<String,Object> map = getResultMap(ret);
        mView.runJsFunc(parm2,map);
    }

    //查询数据
    @JavascriptInterface
    public void    queryXData(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","queryXData",parm1);
        Gson gson = new Gson();
        Map<String,Object> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,Object>>(){}.getType());
        String table = (String)parmMap.get("table");
        // Gson turns every JSON number into a Double when the target is Object, hence the cast and
        // intValue; 10 arrives as 10.0 and becomes 10, 2.7 becomes 2, and an absent key gives 0.
        int offset = parmMap.get("offset") == null ? 0 : ((Double)parmMap.get("offset")).intValue();
        int limit = parmMap.get("limit") == null ? 0 : ((Double)parmMap.get("limit")).intValue();
        // filter, order, query and group are passed on unchanged as the lists and maps Gson built.
        List filter = (List)parmMap.get("filter");
        Map<String,String> order = (Map<String,String>)parmMap.get("order");
        Map<String,Map<String,Object>> query = (Map<String,Map<String,Object>>)parmMap.get("query");
        List group = (List<String>)parmMap.get("group");
        QueryEntity queryEntity = new QueryEntity();
        queryEntity.table = table;
        queryEntity.limit = limit;
        queryEntity.offset = offset;
        queryEntity.filter = filter;
        queryEntity.order = order;
        queryEntity.query = query;
        queryEntity.group = group;
        try {
            // Any exception thrown by the query becomes an error reply, so the page still gets its
            // callback.
            ResultEntity resultEntity = DatabaseTools.getInstance().query(queryEntity);
            Map<String,Object> map = getResultMap(true);
            // ResultEntity is not a Map, so its text in the reply comes from Gson serializing the
            // surrounding map in runJsFunc.
            map.put("data",resultEntity);
            mView.runJsFunc(parm2,map);
        }catch (Exception e){
            Map<String,Object> map = getResultMap(false);
            // The generic error message is overwritten with the exception text, which can be null.
            map.put(ConstantCode.JS_MSG,e.getMessage());
            mView.runJsFunc(parm2,map);
        }
    }

    //数据插入
    @JavascriptInterface
    public void    insertXData(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","insertXData",parm1);
        Gson gson = new Gson();
        Map<String,Object> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,Object>>(){}.getType());
        String table = (String) parmMap.get("table");
        // "data" is the column-to-value map for the new row.
        Map<String,Object> data = (Map<String,Object>)parmMap.get("data");
        try {
            DatabaseTools.getInstance().insert(table, data);
            Map<String,Object> map = getResultMap(true);
            mView.runJsFunc(parm2,map);
        }catch (Exception e){
            Map<String,Object> map = getResultMap(false);
            map.put(ConstantCode.JS_MSG,e.getMessage());
            mView.runJsFunc(parm2,map);
        }
    }

    //修改表中数据
    @JavascriptInterface
    public void    updateXData(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","updateXData",parm1);
        Gson gson = new Gson();
        Map<String,Object> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,Object>>(){}.getType());
        String table = (String) parmMap.get("table");
        Map<String,Object> data = (Map<String,Object>)parmMap.get("data");
        // Only table and query are set on the entity; "data" holds the new values for matching
        // rows.
        Map<String,Map<String,Object>> query = (Map<String,Map<String,Object>>)parmMap.get("query");
        QueryEntity queryEntity = new QueryEntity();
        queryEntity.table = table;
        queryEntity.query = query;
        try {
            DatabaseTools.getInstance().update(data,queryEntity);
            Map<String,Object> map = getResultMap(true);
            mView.runJsFunc(parm2,map);
        }catch (Exception e){
            Map<String,Object> map = getResultMap(false);
            map.put(ConstantCode.JS_MSG,e.getMessage());
            mView.runJsFunc(parm2,map);
        }
    }

    //移除表中数据
    @JavascriptInterface
    public void    removeXData(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","removeXData",parm1);
        Gson gson = new Gson();
        Map<String,Object> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,Object>>(){}.getType());
        String table = (String) parmMap.get("table");
        Map<String,Map<String,Object>> query = (Map<String,Map<String,Object>>)parmMap.get("query");
        QueryEntity queryEntity = new QueryEntity();
        queryEntity.table = table;
        // Same query shape as queryXData; paging, order and grouping fields stay at their
        // defaults.
        queryEntity.query = query;
        try {
            DatabaseTools.getInstance().delete(queryEntity);
            Map<String,Object> map = getResultMap(true);
            mView.runJsFunc(parm2,map);
        }catch (Exception e){
            Map<String,Object> map = getResultMap(false);
            map.put(ConstantCode.JS_MSG,e.getMessage());
            mView.runJsFunc(parm2,map);
        }
    }

    //打开调试信息
    @JavascriptInterface
    public void    openDebugInfo() {
        XLog.debug("getJsFunc:%s()","openDebugInfo");
    }

    //关闭调试信息
    @JavascriptInterface
    public void    closeDebugInfo() {
        XLog.debug("getJsFunc:%s()","closeDebugInfo");
    }

    //调试信息
    @JavascriptInterface
    public void    debugInfo(String data) {
        XLog.debug("JSdebugInfo:%s",data);
    }

    //显示头部
    @JavascriptInterface
    public void    showTitleBar() {
        XLog.debug("getJsFunc:%s()","showTitleBar");
    }

    //隐藏头部
    @JavascriptInterface
    public void    hideTitleBar() {
        XLog.debug("getJsFunc:%s()","hideTitleBar");
    }

    //设置头部
    @JavascriptInterface
    public void    setTitleBar(String parm1) {
        XLog.debug("getJsFunc:%s(%s)","setTitleBar",parm1);
    }

    //设置头部颜色
    @JavascriptInterface
    public void    setTitleBarColor(int parm1) {
        XLog.debug("getJsFunc:%s(%s)","setTitleBarColor",parm1);
    }

    //关闭窗口
    @JavascriptInterface
    public void    closeWindows() {
        // Sent with no payload, and the page gets no reply.
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this,StringEvent.ON_CLOSEWINDOWS,null));
        XLog.debug("getJsFunc:%s()","closeWindows");
    }

    //通知
    @JavascriptInterface
    public void    setNotification(String parm1) {
        XLog.debug("getJsFunc:%s(%s)","setNotification",parm1);
        Gson gson = new Gson();
        // Only "text" is forwarded; any other keys in parm1 are ignored.
        Map<String,String> parmMap = gson.fromJson(parm1,new TypeToken<Map<String,String>>(){}.getType());
        String text = parmMap.get("text");
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this,StringEvent.ON_NOTIFICATION,text));
    }

    //拾取器
    @JavascriptInterface
    public void    showPicker(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","showPicker",parm1);
        // The raw JSON is forwarded; the user's choice comes back later through
        // ON_SHOWPICKER_RESULT and the page function onPickerResult.
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this,StringEvent.ON_SHOWPICKER,parm1));
        Map<String,Object> map = getResultMap(true);
        mView.runJsFunc(parm2,map);
    }

    //图片拾取器
    @JavascriptInterface
    public void showPhotoPicker(String parm1,String parm2) {
        XLog.debug("getJsFunc:%s(%s)","showPhotoPicker",parm1);
        // Like showPicker; the chosen photo comes back via ON_SHOWPHOTOPICKER_RESULT and the page
        // function onPhotoPickerResult.
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this,StringEvent.ON_SHOWPHOTOPICKER,parm1));
        Map<String,Object> map = getResultMap(true);
        mView.runJsFunc(parm2,map);
    }
    /**
     * Returns a new mutable map on each call, so callers can add "data" or replace the message
     * without affecting other replies.
     */
    private Map<String,Object> getResultMap(boolean result){
        Map<String,Object> map = new HashMap<>();
        if(result){
            map.put(ConstantCode.JS_STATUS,ConstantCode.CODE_SUCCESS);
            map.put(ConstantCode.JS_MSG,ConstantCode.JS_SUCCESS);
        }else{
            map.put(ConstantCode.JS_STATUS,ConstantCode.CODE_ERROR);
            map.put(ConstantCode.JS_MSG,ConstantCode.JS_ERROR);
        }
        return map;
    }
}
