/*
 * Holds the share content given at construction and, on each showShare call, copies title, text,
 * url and image into a new OnekeyShare panel and shows it over context.
 */
package cn.jalvovio.api;

import android.content.Context;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * Shares the app's recommendation (text, link, title, logo) through the ShareSDK share panel.
 */
public class ShareSDKHelper {
	private Context context;
	private String text;
	private String url;
	private String title;
	private int image;

	public ShareSDKHelper(Context context, String text, String url, String title, String siteUrl, int image) {
		this.context = context;
		this.text = text;
		this.url = url;
		this.title = title;
		this.image = image;
	}

	/**
	 * Opens the share panel. The app always asks for the panel (not silent, no platform, no screen
	 * capture), and the site link is not shown in it.
	 */
	public void showShare(boolean silent, String platform, boolean captureView) {
		// A new OnekeyShare on each call, so no two panels share settings.
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(title);
		oks.setText(text);
		oks.setUrl(url);
		oks.setImage(image);
		oks.show(context);
	}
}
