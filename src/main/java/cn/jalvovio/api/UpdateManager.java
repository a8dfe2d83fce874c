/*
 * Checks a server for a newer build of the app, asks the user whether to download it, downloads it
 * on a worker thread and hands the file to the system installer. CheckVersion sends the package
 * name and installed version name to "update/query". It reports the outcome to the caller's
 * Handler as VERSION_CHECKE_NEW (with the UpdateInfo in msg.obj) or VERSION_CHECKE_NOT.
 * showUpdataDialog must be called only after a VERSION_CHECKE_NEW result, because it reads the
 * updateInfo stored by that response. Download cancellation and failure are reported to the same
 * Handler as message codes.
 */
package cn.jalvovio.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import cn.jalvovio.utils.HttpUtil;
import cn.jalvovio.vo.UpdateInfo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {
	private final String LOGTAG = "Update Manager";
	private Context context;
	private String packageName;
	private String version;
	/**
	 * Baseline that the server's version string is compared against. It is fixed in the
	 * constructor and is also the default when the response has no "version" key, so a missing key
	 * reads as "no update".
	 */
	private String curVersion;
	private String url;
	private Handler handler;
	private UpdateInfo updateInfo;
	private String description;
	private String curPackage;
	
	public final static int VERSION_CHECKE_NEW = 19;
	public final static int VERSION_CHECKE_NOT = 20;
	public final static int VERSION_CHECKE_ERROR = 21;
	public final static int DOWNLOAD_UPDATE_FILE_FAILED = 22;
	public final static int DOWNLOAD_UPDATE_FILE_CANCEL = 23;
	/**
	 * Static, so it is shared by all instances and by the download thread. The progress dialog's
	 * cancel button sets it to true so that the thread's later empty result is not also reported
	 * as DOWNLOAD_UPDATE_FILE_FAILED.
	 */
	public static boolean UPDATE_DOWNLOADDING_CANCEL = false;
	
	
	public UpdateManager(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
		
		packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		// version
		curVersion = "1.0.0";
		// If the package lookup fails, version stays null and CheckVersion sends that null value.
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(packageName,
					0);
			this.version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	

	
	public void CheckVersion(){
		RequestParams params = new RequestParams();
		params.put("package", packageName);
		params.put("version", version);
		
		JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject obj) {
				UpdateInfo info = new UpdateInfo();
				
				info.setPackageName(obj.optString("package", ""));
				info.setVersion(obj.optString("version", curVersion));
				info.setUrl(obj.optString("url", ""));
				info.setDescription(obj.optString("description", ""));
				
				// Any difference counts as a new version, not only a higher one. For example, a
				// server answer of "0.9" against "1.0.0" still yields VERSION_CHECKE_NEW.
				if (info.getVersion().equals(curVersion)) {
					Log.i(LOGTAG, "There is no update.");
					Message msg = new Message();
					msg.what = VERSION_CHECKE_NOT;
					handler.sendMessage(msg);
				} else {
					Log.i(LOGTAG, "There is a new version can to update.");
					updateInfo = info;
					Message msg = new Message();
					msg.obj = info;
					msg.what = VERSION_CHECKE_NEW;
					handler.sendMessage(msg);
				}
			}

			// A JSON array response is treated as no update, whatever it contains.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray msgs) {
				Log.i(LOGTAG, "There is no update.");
				Message msg = new Message();
				msg.what = VERSION_CHECKE_NOT;
				handler.sendMessage(msg);
			}

			/**
			 * if onfailure means network error,it don't need to update
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// If network error, so don't need to update.
				Log.i(LOGTAG, "There is no update.");
				// Failures send the same code as the no-update case, so the Handler receives
				// VERSION_CHECKE_NOT either way.
				Message msg = new Message();
				msg.what = VERSION_CHECKE_NOT;
				handler.sendMessage(msg);
			}

		};
		MavenRestClient.get("update/query", params, jhandler);
	}
	
	public void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(context);
		builer.setTitle("下载");
		// updateInfo is set only by a VERSION_CHECKE_NEW response and is null before that.
		builer.setMessage(updateInfo.getDescription());
		// when user click sure ,then download apk
		builer.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(LOGTAG, "Download apk...");
				// Reset here so that a cancel from an earlier download does not suppress failure
				// reports for this one.
				UPDATE_DOWNLOADDING_CANCEL = false;
				downLoadApk();
			}
		});
		// when user click cancel
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Message msg = new Message();
				msg.what = DOWNLOAD_UPDATE_FILE_CANCEL;
				handler.sendMessage(msg);
			}
		});

		AlertDialog dialog = builer.create();
		dialog.setCanceledOnTouchOutside(false);
		// Returning true consumes the Back and Search keys. Together with the blocked outside
		// touches, this means the dialog closes only through its two buttons.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH
						|| keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		dialog.show();
	}
	
	/**
	 * download apk file, it must be background running
	 */
	private void downLoadApk() {
		// Shown on the calling thread before the worker starts. The worker receives this dialog
		// and the Handler, and dismisses the dialog once getFileFromServer returns, whether the
		// download succeeded, failed or was cancelled.
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("开始下载");

		pd.setButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UPDATE_DOWNLOADDING_CANCEL = true;
				pd.dismiss();
				Message msg = new Message();
				msg.what = DOWNLOAD_UPDATE_FILE_CANCEL;
				handler.sendMessage(msg);
			}
		});

		pd.setCanceledOnTouchOutside(false);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH
						|| keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		pd.show();

		new Thread() {
			public void run() {
				File file = HttpUtil.getFileFromServer(handler, updateInfo.getUrl(),
						pd);
				// A null or missing file means failure or cancellation.
				// DOWNLOAD_UPDATE_FILE_FAILED is sent only while the flag is still false, because
				// the cancel button has already sent DOWNLOAD_UPDATE_FILE_CANCEL.
				if (file != null && file.exists())
					installApk(file);
				else {
					// if network error,let phone can update again
					if(!UPDATE_DOWNLOADDING_CANCEL){
						Message msg = new Message();
						msg.what = DOWNLOAD_UPDATE_FILE_FAILED;
						handler.sendMessage(msg);
					}
				}
				pd.dismiss();
			};
		}.start();
	}
	
	/**
	 * install apk file
	 * 
	 * @param file
	 */
	private void installApk(File file) {
		// Runs on the download thread. It opens the file with the Android package-archive MIME
		// type so that the system installer handles it.
		Intent intent = new Intent();
		// exec action 
		intent.setAction(Intent.ACTION_VIEW);
		// exec data-type
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// must set FLAG_ACTIVITY_NEW_TASK
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static String getVersionName(Context context)
	   {
	    // Stays null if the package lookup throws.
	    String version=null;

	    PackageManager pm=context.getPackageManager();
	    PackageInfo pi;
	    try
	    {
	     pi=pm.getPackageInfo(context.getPackageName(),0);

	     version= pi.versionName;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	     e.printStackTrace();
	    }
	    return version;
	   }

	public static int getVersionCode(Context context)
	   {
	    // Stays 0 if the package lookup throws.
	    int i=0;

	    PackageManager pm=context.getPackageManager();
	    PackageInfo pi;
	    try
	    {
	     pi=pm.getPackageInfo(context.getPackageName(),0);

	     i= pi.versionCode;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	     e.printStackTrace();
	    }
	    return i;
	   }
	
}
