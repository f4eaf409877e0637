/*
 * DFU logging helpers: info messages are discarded, and error messages go to Android's error log.
 */
package com.evtator.plsy.reader.sdk.usb.dfu;

import android.util.Log;

public class DFULog {
    private static final String TAG="DFU";
    public static void dfu_info_log(String msg) {
    }

    public static void dfu_err_log(String msg){
        Log.e(TAG,  msg);
    }
}
