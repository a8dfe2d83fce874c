/*
 * Network helpers: hasInternet checks the active connection, and getFileFromServer copies a url's
 * body to external storage while reporting the bytes written on a ProgressDialog.
 */
package cn.jalvovio.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.net.Uri;
import android.os.Handler;

import cn.jalvovio.api.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	public static boolean hasInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Downloads url into external storage, showing the progress on pd. Gives null when the download
	 * fails or UpdateManager.UPDATE_DOWNLOADDING_CANCEL turns true.
	 */
	public static File getFileFromServer(Handler handler, String url, ProgressDialog pd) {
		// The file is named after the url's last path segment, so ".../pkg/app.apk" becomes
		// app.apk in the external storage root, overwriting any earlier file of that name.
		File file = new File(Environment.getExternalStorageDirectory(), Uri.parse(url).getLastPathSegment());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int total = 0;
			int len;
			try {
				while ((len = is.read(buffer)) != -1) {
					// The cancel flag is checked after each read and before that chunk is written,
					// so cancelling stops within one 4096-byte buffer.
					if (UpdateManager.UPDATE_DOWNLOADDING_CANCEL) {
						return null;
					}
					fos.write(buffer, 0, len);
					total += len;
					// Progress is the running byte count against the declared length: 10000 bytes
					// read in full buffers shows 4096, 8192, then 10000.
					pd.setProgress(total);
				}
			} finally {
				fos.close();
				is.close();
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
