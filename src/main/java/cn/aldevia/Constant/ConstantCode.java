/*
 * Shared JSON key names and numeric result codes, held as public static fields; CODE_SUCCESS is
 * 200 and CODE_ERROR is 400.
 */
package cn.aldevia.Constant;

public class ConstantCode {
    public static String JS_MAC = "mac";
    public static String JS_DEVICEID = "devcieid";
    public static String JS_NAME = "name";
    public static String JS_DATA = "data";
    public static String JS_STATUS = "status";
    public static String JS_MSG = "msg";
    public static String JS_SUCCESS = "success";
    public static String JS_ERROR = "error";
    public static int CODE_SUCCESS = 200;
    public static int CODE_ERROR = 400;
}
