/*
 * Static wrapper over one shared AsyncHttpClient. Each call turns a relative path into a full url
 * and passes it, with the caller's handler, to the client, which answers asynchronously. JSON
 * bodies are sent as UTF-8 text with the application/json content type.
 */
package cn.jalvovio.api;

import android.content.Context;

import cn.jalvovio.FTDIInput.tools.Constants;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * The backend's REST client. Urls are relative to Constants.API_URL, or to the base that the system
 * property "ftdi.api.url" names.
 */
public class MavenRestClient {
	private static final String JSON = "application/json";
	private static AsyncHttpClient client = new AsyncHttpClient();

	private static String getAbsoluteUrl(String relativeUrl) {
		return System.getProperty("ftdi.api.url", Constants.API_URL) + relativeUrl;
	}

	/**
	 * Replaces the shared client's cookie store, so every later request from any caller sends and
	 * keeps cookies persisted through context.
	 */
	public static void setCookie(Context context) {
		client.setCookieStore(new PersistentCookieStore(context));
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(getAbsoluteUrl(url), params, handler);
	}

	public static void post(Context context, String url, JSONObject json, AsyncHttpResponseHandler handler) {
		client.post(context, getAbsoluteUrl(url), new StringEntity(json.toString(), "UTF-8"), JSON, handler);
	}

	public static void put(Context context, String url, JSONObject json, AsyncHttpResponseHandler handler) {
		client.put(context, getAbsoluteUrl(url), new StringEntity(json.toString(), "UTF-8"), JSON, handler);
	}
}
