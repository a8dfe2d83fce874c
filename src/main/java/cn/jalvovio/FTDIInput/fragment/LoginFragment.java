/*
 * Runs the login screen. On every resume it fills the form from saved preferences, and on login it
 * posts the credentials as JSON to "user/login". A 200 reply produces a UserInfo built from the
 * form fields, the reply's uid, sessid, session_name and token, and the first stored cookie whose
 * name starts with "SESS". That UserInfo is saved together with the keep-login choice, and
 * MSG_LOGIN is sent to MainActivity's handler. A blocking progress dialog is shown before the
 * request and dismissed on every reply path.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.api.MavenRestClient;
import cn.jalvovio.api.PreferenceHelper;
import cn.jalvovio.utils.HttpUtil;
import cn.jalvovio.vo.UserInfo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
	private ImageButton topHomeImg;
	private ImageButton topMenuImg;

	private EditText userName;
	private EditText userPwd;
	public static String LOGIN_INFO_FILE_NAME = "Login_Info";
	public static String PREF_LOGIN_NAME = "login_settings";
	public static String PREF_ID = "userID";
	public static String PREF_USER = "user";
	public static String PREF_PWD = "pwd";
	public static String PREF_DEVICEID = "deviceid";

	private CheckBox savaLoginInfo;
	private Button sigin;
	private Button login;
	private Button getPwd;

	private Activity mainActivity;

	private ProgressDialog loginProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainActivity = getActivity();

		// Runs here, not in onCreateView, because initViews finds views through the activity,
		// which only works once this fragment's view is attached.
		initViews();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so any typed text is replaced with the saved values, or cleared
		// when keep-login is off.
		checkLoginInfo();
	}

	private void initViews() {
		// The top bar buttons are looked up in the activity's layout and get this fragment as
		// their click listener.
		topHomeImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_home);
		topHomeImg.setOnClickListener(this);

		topMenuImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_menu);
		topMenuImg.setOnClickListener(this);

		userName = (EditText) mainActivity.findViewById(R.id.inputLoginName);
		userPwd = (EditText) mainActivity.findViewById(R.id.inputLoginPwd);
		savaLoginInfo = (CheckBox) mainActivity.findViewById(R.id.saveLoginInfo);

		sigin = (Button) mainActivity.findViewById(R.id.btnSigin);
		sigin.setOnClickListener(this);

		login = (Button) mainActivity.findViewById(R.id.btnLogin);
		login.setOnClickListener(this);

		getPwd = (Button) mainActivity.findViewById(R.id.getPwd);
		getPwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_home:
			((MainActivity) mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
			break;
		case R.id.top_bar_menu:
			((MainActivity) mainActivity).openMenu();
			break;
		case R.id.btnLogin:
			// Credentials are trimmed before sending.
			String name = userName.getText().toString().trim();
			String pwd = userPwd.getText().toString().trim();

			_login(name, pwd);

			break;

		case R.id.btnSigin:
			((MainActivity) mainActivity).setDisplayLayout(MainActivity.SIGIN_FRAGMENT_INDEX);
			break;

		default:
			break;
		}
	}

	private void checkLoginInfo() {
		// This flag is written at the end of a successful login from the checkbox state.
		boolean keepLogin = PreferenceHelper.getManager(mainActivity).isKeepLogin();

		if (keepLogin) {
			UserInfo userinfo = PreferenceHelper.getManager(mainActivity).loadUserSetting();
			userName.setText(userinfo.username);
			userPwd.setText(userinfo.password);
			savaLoginInfo.setChecked(true);
		} else {
			// Passing null to setText leaves the field empty.
			userName.setText(null);
			userPwd.setText(null);
			savaLoginInfo.setChecked(false);
		}
	}

	private void _login(String username, String password) {
		// Returns before the dialog is created, so no dismiss is needed on this path.
		if (!HttpUtil.hasInternet(mainActivity)) {
			Toast.makeText(mainActivity, getString(R.string.login_no_network), Toast.LENGTH_LONG).show();
			return;
		} else {
			loginProgressDialog = new ProgressDialog(mainActivity);
			loginProgressDialog.setMessage(getString(R.string.login_loginning));
			loginProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loginProgressDialog.setCancelable(false);
			loginProgressDialog.show();
		}

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("username", username);
			jsonParams.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
				// Other 2xx codes also reach onSuccess and take the failure branch; the dialog is
				// still dismissed below.
				if (statusCode == 200) {
					/**
					 * 200-登录成功
					 */
					Log.i("UserManager", "Login sucessful!");
					Toast.makeText(mainActivity, getString(R.string.loginSucceed), Toast.LENGTH_LONG).show();

					// Reads the fields again without trimming, so " bob" is sent as "bob" but
					// saved as " bob".
					String user = userName.getText().toString();
					String passwd = userPwd.getText().toString();

					UserInfo userinfo = new UserInfo();
					userinfo.username = user;
					userinfo.password = passwd;
					try {
						// If the reply has no "user" object, getJSONObject throws, and neither the
						// user nor the keep-login flag is saved, yet MSG_LOGIN is still sent; a
						// missing uid becomes "-1".
						userinfo.uid = obj.getJSONObject("user").optString("uid", "-1");
						userinfo.sessid = obj.optString("sessid", "");
						userinfo.session_name = obj.optString("session_name", "");
						userinfo.token = obj.optString("token", "");

						// 读取彻底登陆后的cookie
						PersistentCookieStore cookiestore = new PersistentCookieStore(mainActivity);
						List<Cookie> cookies = cookiestore.getCookies();
						for (Cookie cookie : cookies) {
							// indexOf(...) == 0 means the name starts with "SESS"; only the first
							// match is kept, as "name=value", and with no match the cookies field
							// keeps its default.
							if (cookie.getName().indexOf("SESS") == 0) {
								userinfo.cookies = cookie.getName() + "=" + cookie.getValue();
								break;
							}
						}

						PreferenceHelper.getManager(mainActivity).saveUserSetting(userinfo);
						// Keep-login is taken from the checkbox at reply time, not at click time.
						PreferenceHelper.getManager(mainActivity).setKeepLogin(savaLoginInfo.isChecked());

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// MainActivity's handler receives the user name and password in the message
					// bundle.
					Message msg = new Message();
					msg.what = MainActivity.MSG_LOGIN;
					Bundle bundle = new Bundle();
					bundle.putString("user", user);
					bundle.putString("passwd", passwd);
					msg.setData(bundle);
					((MainActivity) mainActivity).handler.sendMessage(msg);

				} else {
					Log.e("UserManager", "Login failed!" + statusCode + ": " + obj.toString());
					Toast.makeText(mainActivity, getString(R.string.loginFailed), Toast.LENGTH_LONG).show();
				}

				loginProgressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				Toast.makeText(mainActivity, getString(R.string.loginFailed), Toast.LENGTH_LONG).show();
				loginProgressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(mainActivity, getString(R.string.loginFailed), Toast.LENGTH_LONG).show();
				loginProgressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Toast.makeText(mainActivity, getString(R.string.loginFailed), Toast.LENGTH_LONG).show();
				loginProgressDialog.dismiss();
			}

		};

		MavenRestClient.setCookie(mainActivity);

		// The request is asynchronous; the handler's callbacks arrive later on the thread that
		// issued it, here the UI thread.
		MavenRestClient.post(mainActivity, "user/login", jsonParams, jhandler);

	}
}
