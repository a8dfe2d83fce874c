/*
 * Stand-in for the Ping++ one-page payment SDK (com.pingplusplus.libone), a billing service that no
 * registry serves and that is not rebuilt here. CallPayActivity opens this screen for result (request
 * code 100); it contacts no server and always answers unpaid: result code 101 with the extras
 * "result" ("unpaid") and "code" (0).
 */
package com.pingplusplus.libone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    public static final int REQUEST_CODE_PAYMENT = 100;
    public static final int RESULT_CODE_PAYMENT = 101;

    /**
     * These flags are never read here, whereas the SDK uses them to choose which payment channels
     * its screen offers.
     */
    public static boolean SHOW_CHANNEL_WECHAT = false;
    public static boolean SHOW_CHANNEL_UPMP = false;
    public static boolean SHOW_CHANNEL_BFB = false;
    public static boolean SHOW_CHANNEL_ALIPAY = false;

    public static void CallPayActivity(Activity activity, String bill, String url) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("bill", bill);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("result", "unpaid");
        result.putExtra("code", 0);
        setResult(RESULT_CODE_PAYMENT, result);
        finish();
    }
}
