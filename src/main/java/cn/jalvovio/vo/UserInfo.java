/*
 * Public fields with no logic; PreferenceHelper stores each under its own key and loads null for a
 * missing one.
 */
package cn.jalvovio.vo;

/**
 * The logged-in user as the backend's user/login answers it, kept by PreferenceHelper.
 */
public class UserInfo {
	public String uid;
	public String username;
	public String password;
	public String sessid;
	public String session_name;
	public String token;
	public String cookies;
}
