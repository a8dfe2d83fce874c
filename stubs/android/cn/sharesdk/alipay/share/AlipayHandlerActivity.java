/*
 * Stand-in for ShareSDK's Alipay share callback activity (cn.sharesdk.alipay.share), which no registry
 * serves. Sharing to Alipay is not rebuilt: the activity ends itself as soon as it starts.
 */
package cn.sharesdk.alipay.share;

import android.app.Activity;
import android.os.Bundle;

public class AlipayHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
