/*
 * Reuses ShareSDK's Alipay handler activity and adds no behavior of its own.
 */
package cn.jalvovio.FTDIInput.apshare;

import cn.sharesdk.alipay.share.AlipayHandlerActivity;

public class ShareEntryActivity extends AlipayHandlerActivity {
}
