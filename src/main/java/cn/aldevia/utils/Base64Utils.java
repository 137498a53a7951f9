/*
 * Converts bytes to and from Base64 text without line breaks, using android.util.Base64.
 */
package cn.aldevia.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 over Android's codec, without line breaks.
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * A malformed string makes Base64.decode throw IllegalArgumentException.
     */
    public static byte[] decode(String str) throws UnsupportedEncodingException {
        return Base64.decode(str.getBytes("UTF-8"), Base64.NO_WRAP);
    }
}
