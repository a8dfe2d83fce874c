/*
 * Stand-in for the JPush push service SDK (cn.jpush.android.api), which no registry serves. A push
 * service is not rebuilt here: the calls the app makes are accepted and no message ever arrives.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }
}
