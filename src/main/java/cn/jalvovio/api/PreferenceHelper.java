/*
 * Reads and writes two SharedPreferences files: the first-use flag in the file
 * Constants.PREFERENCE_NAME names, and the keep-login flag plus the seven UserInfo fields in the
 * file LoginFragment.PREF_LOGIN_NAME names. An instance holds no values of its own, so a fresh one
 * from getManager sees what any other has written.
 */
package cn.jalvovio.api;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jalvovio.FTDIInput.fragment.LoginFragment;
import cn.jalvovio.FTDIInput.tools.Constants;
import cn.jalvovio.vo.UserInfo;

/**
 * The app's stored settings: first use in the application settings, the saved login under
 * LoginFragment's PREF_* names.
 */
public class PreferenceHelper {
	private static final String KEY_FIRST_USE = "first_use";
	private static final String KEY_KEEP_LOGIN = "keep_login";
	private static final String KEY_SESSID = "sessid";
	private static final String KEY_SESSION_NAME = "session_name";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_COOKIES = "cookies";

	private SharedPreferences settings;
	private SharedPreferences login;

	private PreferenceHelper(Context context) {
		settings = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		login = context.getSharedPreferences(LoginFragment.PREF_LOGIN_NAME, Context.MODE_PRIVATE);
	}

	public static PreferenceHelper getManager(Context context) {
		return new PreferenceHelper(context);
	}

	public boolean isFirstUse() {
		// Defaults to true when the key was never written, so a fresh install counts as first use
		// until cleanFirstUse runs.
		return settings.getBoolean(KEY_FIRST_USE, true);
	}

	public void cleanFirstUse() {
		// apply changes the in-memory value at once and writes it to disk in the background.
		settings.edit().putBoolean(KEY_FIRST_USE, false).apply();
	}

	public boolean isKeepLogin() {
		return login.getBoolean(KEY_KEEP_LOGIN, false);
	}

	public void setKeepLogin(boolean keep) {
		login.edit().putBoolean(KEY_KEEP_LOGIN, keep).apply();
	}

	public UserInfo loadUserSetting() {
		UserInfo userinfo = new UserInfo();
		userinfo.uid = login.getString(LoginFragment.PREF_ID, null);
		userinfo.username = login.getString(LoginFragment.PREF_USER, null);
		userinfo.password = login.getString(LoginFragment.PREF_PWD, null);
		userinfo.sessid = login.getString(KEY_SESSID, null);
		userinfo.session_name = login.getString(KEY_SESSION_NAME, null);
		userinfo.token = login.getString(KEY_TOKEN, null);
		userinfo.cookies = login.getString(KEY_COOKIES, null);
		return userinfo;
	}

	public void saveUserSetting(UserInfo userinfo) {
		// All seven fields go in one edit and one apply, so they change together. A null field
		// removes its key, and loadUserSetting then gives null for it.
		login.edit().putString(LoginFragment.PREF_ID, userinfo.uid)
				.putString(LoginFragment.PREF_USER, userinfo.username)
				.putString(LoginFragment.PREF_PWD, userinfo.password)
				.putString(KEY_SESSID, userinfo.sessid)
				.putString(KEY_SESSION_NAME, userinfo.session_name)
				.putString(KEY_TOKEN, userinfo.token)
				.putString(KEY_COOKIES, userinfo.cookies).apply();
	}
}
