/*
 * Registration form: validates the phone number, passwords and email entered, then posts a JSON
 * account request to "user/register" through MavenRestClient. The offline check and the HTTP
 * callbacks only send message codes to mHandler, which shows the toast and, on success, switches
 * the activity to the login screen. A blocking spinner stays up for the duration of the request
 * and is dismissed in each callback.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.api.MavenRestClient;
import cn.jalvovio.utils.HttpUtil;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiginFragment extends Fragment implements View.OnClickListener {

	/**
	 * Message codes for mHandler. Because they are final and set from constants, they are constant
	 * variables and can serve as case labels in handleMessage.
	 */
	public final int SIGIN_SUCESSFUL = 301, SIGIN_FAILED = 302;

	private Activity mainActivity;
	private TextView siginErrorInfo;

	private EditText siginUser, siginPwd, siginPwd2, siginEmail,siginWeixin;
	/**
	 * Trimmed copies of the form fields, refreshed on each submit click.
	 */
	private String userName, password1, password2, userEmail;

	private ProgressDialog siginProgressDialog;
	private ImageButton siginCommit;
	private ImageButton topMenuImg, topHomeImg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_sigin, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = this.getActivity();
		initViews();
	}

	private void initViews() {
		// As on the other screens, views come from the activity's hierarchy, so the layout must be
		// attached before onActivityCreated calls this.
		topHomeImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_home);
		topHomeImg.setOnClickListener(this);
		topMenuImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_menu);
		topMenuImg.setOnClickListener(this);

		siginErrorInfo = (TextView) mainActivity
				.findViewById(R.id.siginErrorInfo);
		siginCommit = (ImageButton) mainActivity.findViewById(R.id.siginCommit);
		siginCommit.setOnClickListener(this);

		siginUser = (EditText) mainActivity.findViewById(R.id.siginUser);
		siginPwd = (EditText) mainActivity.findViewById(R.id.sigInPwd);
		siginPwd2 = (EditText) mainActivity.findViewById(R.id.siginPwd2);
		siginWeixin = (EditText) mainActivity.findViewById(R.id.sigInWeiXin);
		siginEmail = (EditText) mainActivity.findViewById(R.id.sigInEmail);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_bar_home :
				((MainActivity) mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
				break;
			case R.id.top_bar_menu :
				((MainActivity) mainActivity).openMenu();
				break;
			case R.id.siginCommit :
				userName = siginUser.getText().toString().trim();
				password1 = siginPwd.getText().toString().trim();
				password2 = siginPwd2.getText().toString().trim();
				userEmail = siginEmail.getText().toString().trim();
				// Only a form that passes every check is submitted; otherwise checkEdit has
				// already shown the reason.
				if (checkEdit(userName, password1, password2, userEmail)) {
					_sigin(userName, password1, userEmail);
				}
				break;
			default :
				break;
		}
	}

	private String mailFormat() {
		return "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
	}

	private String phoneFormat() {
		// Exactly 11 digits: a prefix of 13 plus any digit, 15 plus any digit but 4, or 180 or 185
		// to 189, then eight digits. "13812345678" matches; "15412345678" and "18112345678" do
		// not.
		return "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
	}

	private boolean checkEdit(String userName, String password1,
			String password2, String userEmail) {
		// Checks run in order and stop at the first failure, which shows its own toast. The phone
		// pattern needs exactly 11 characters, so a name of 4 to 10 characters passes the length
		// check but fails at the pattern. Passwords are compared after trimming, and an empty
		// email fails the mail pattern.
		if (userName.equals("")) {
			Toast.makeText(mainActivity, "手机号不能为空", Toast.LENGTH_LONG).show();
		} else if (userName.length() < 4) {
			Toast.makeText(mainActivity,
					getString(R.string.login_username_length), Toast.LENGTH_LONG).show();
		} else if (!userName.matches(phoneFormat())) {
			Toast.makeText(mainActivity, "请输入正确的手机号", Toast.LENGTH_LONG).show();
		} else if (password1.equals("")) {
			Toast.makeText(mainActivity,
					getString(R.string.login_userpwd_empty), Toast.LENGTH_LONG).show();
		} else if (password1.length() < 6) {
			Toast.makeText(mainActivity,
					getString(R.string.login_userpwd_length), Toast.LENGTH_LONG).show();
		} else if (!password2.equals(password1)) {
			Toast.makeText(mainActivity,
					getString(R.string.sign_userpwdnotsame), Toast.LENGTH_LONG).show();
		} else if (!userEmail.matches(mailFormat())) {
			Toast.makeText(mainActivity,
					getString(R.string.sign_useremailerror), Toast.LENGTH_LONG).show();
		} else {
			return true;
		}
		return false;
	}

	private void _sigin(String username, String password, String userEmail) {
		if (!HttpUtil.hasInternet(mainActivity)) {
			// When offline, no dialog is shown and no request is sent; mHandler reports the
			// missing network.
			mHandler.sendEmptyMessage(((MainActivity) mainActivity).NOT_NETWORK);
		} else {
			siginProgressDialog = new ProgressDialog(mainActivity);
			siginProgressDialog.setMessage(getString(R.string.sign_signing));
			siginProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be cancelled, so the spinner stays until one of the callbacks
			// below dismisses it.
			siginProgressDialog.setCancelable(false);
			siginProgressDialog.show();

			// Resulting body: name, pass, mail, status "1", notify "1", and field_channel as
			// {"und":[{"value":"ftdi"}]}.
			JSONObject jsonParams = new JSONObject();
			try {
				jsonParams.put("name", username);
				jsonParams.put("pass", password);
				jsonParams.put("mail", userEmail);
				jsonParams.put("status", "1");
				jsonParams.put("notify", "1");
				JSONObject jsonChannel = new JSONObject();
				jsonChannel.put("value", "ftdi");
				JSONArray jarray = new JSONArray();
				jarray.put(jsonChannel);
				JSONObject jsonund = new JSONObject();
				jsonund.put("und", jarray);
				jsonParams.put("field_channel", jsonund);
			} catch (JSONException e) {
				// The request is still sent with whatever fields were put before the exception.
				e.printStackTrace();
			}
			JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject obj) {
					// Any status other than 200 counts as failure, and its body is logged.
					if (statusCode == 200) {
						Log.i("UserManager", "Register sucessful!");
						mHandler.sendEmptyMessage(SIGIN_SUCESSFUL);
					} else {
						Log.e("UserManager", "Register failed!" + statusCode
								+ ": " + obj.toString());
						mHandler.sendEmptyMessage(SIGIN_FAILED);
					}
					siginProgressDialog.dismiss();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONArray response) {
					// An array body is judged by its status, as an object body is.
					mHandler.sendEmptyMessage(statusCode == 200 ? SIGIN_SUCESSFUL : SIGIN_FAILED);
					siginProgressDialog.dismiss();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					// Each failure variant reports the same code, whatever the shape of the error
					// body.
					mHandler.sendEmptyMessage(SIGIN_FAILED);
					siginProgressDialog.dismiss();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					mHandler.sendEmptyMessage(SIGIN_FAILED);
					siginProgressDialog.dismiss();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					mHandler.sendEmptyMessage(SIGIN_FAILED);
					siginProgressDialog.dismiss();
				}
			};
			// The post is asynchronous: this method returns while the request runs, and the result
			// arrives only through the callbacks above.
			MavenRestClient.post(mainActivity, "user/register", jsonParams,
					jhandler);
		}
	}

	/**
	 * The no-argument constructor binds this Handler to the looper of the thread that creates the
	 * fragment. Outcomes are turned into toasts and navigation here rather than in the HTTP
	 * callbacks. Success switches to the login screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SIGIN_SUCESSFUL :
					Toast.makeText(mainActivity,
							getString(R.string.sign_sign_successful), Toast.LENGTH_LONG)
							.show();
					((MainActivity) mainActivity).setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX);
					break;
				case SIGIN_FAILED :
					Toast.makeText(mainActivity,
							getString(R.string.sign_sign_failed), Toast.LENGTH_LONG).show();
					break;
				default :
					// NOT_NETWORK is read through the activity instance, which is not a constant
					// expression, so it cannot be a case label and is matched here instead.
					if (msg.what == ((MainActivity) mainActivity).NOT_NETWORK) {
						Toast.makeText(mainActivity,
								getString(R.string.login_no_network), Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
	};
}
