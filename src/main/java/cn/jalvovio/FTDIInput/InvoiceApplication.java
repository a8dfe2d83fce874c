/*
 * Loads the keyword string array from resources once at process start and starts JPush with debug
 * logging off; getKeywords returns that array.
 */
package cn.jalvovio.FTDIInput;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

public class InvoiceApplication extends Application {

    String[] keywords;

	@Override
	public void onCreate() {
		super.onCreate();

        keywords = getResources().getStringArray(R.array.keyword_array);

		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}

    public String[] getKeywords() {
        return keywords;
    }
}
