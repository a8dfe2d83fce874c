/*
 * Drives the side menu screen. Once the host activity exists, it looks up each menu control in the
 * activity's view tree and registers itself as their click listener. It also builds one handler
 * that receives results from both the update checker and the company upload loop. Clicks switch
 * screens through MainActivity.setDisplayLayout, and several entries depend on the activity's
 * loginState flag, falling back to a login/register prompt. Uploading unsynced companies runs as a
 * chain: syncData queries them and posts SYNC_NEXT, the handler marks the previous record synced
 * and sends the next, and each HTTP 200 reply posts SYNC_NEXT again until the iterator runs out.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.FTDIInput.tools.ChangeInputMethod;
import cn.jalvovio.api.MavenRestClient;
import cn.jalvovio.api.PreferenceHelper;
import cn.jalvovio.api.ShareSDKHelper;
import cn.jalvovio.api.UpdateManager;
import cn.jalvovio.orm.Company;
import cn.jalvovio.utils.HttpUtil;
import cn.jalvovio.vo.UpdateInfo;
import cn.jalvovio.vo.UserInfo;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//菜单界面
@SuppressLint("HandlerLeak")
public class MenuFragment extends Fragment implements View.OnClickListener{
	// ui
	public static TextView menuLoginState; // 菜单登录状态
	/**
	 * Static, so every instance shares it; exitDialog clears it on logout.
	 */
	public static TextView menuUserName; // 菜单用户名
	/**
	 * Receives the local version name whenever a version check reports either an update or no
	 * update.
	 */
	public static TextView banbenhao;
	public ImageButton menudisLogin;
	public LinearLayout menuUserSubscript; // 我的定阅
	public LinearLayout menuUserSync;
	public Button menuUserSetting; // 菜单设置标签
	static LinearLayout menuChangeInputMethod; // 切换输入法
	static LinearLayout menuChooseDeviceBtn;
	static LinearLayout menuGetTextFromSms;	//从短信中获取文本
	static LinearLayout menuUserGetTextFromWeiXin;	//从微信获取文本
	static LinearLayout wddlu;
	public ImageButton menuLogin;
	private LinearLayout menuShare; // 菜单share
	private LinearLayout menuAboutus; // 菜单关于我们
	private LinearLayout menuUpdate; // 菜单更新按钮
	private LinearLayout menuHelp; // 帮助button
	private ImageView menuHomeImg;
	/**
	 * Created on the first check and reused after that; onActivityCreated resets it to null, so a
	 * recreated fragment builds a new one tied to the current handler.
	 */
	private UpdateManager updateManager; // 版本更新
	/**
	 * Created for each sync run only when there are records to send; dismissed by the handler when
	 * the run completes, or by any failure path.
	 */
	private ProgressDialog syncProgressDialog; // 同步进度提示框
	private final String LOGTAG = "MenuFragment";
	
	//handler flag
	private final int SYNC_NEXT = 1001;
	
	/**
	 * Static and overwritten by each onActivityCreated, so the most recently created instance's
	 * activity and handler are used by all instances.
	 */
	private static Activity mainActivity;
	private static Handler mHandler;
	/**
	 * dao, list, it and uid carry the state of one sync run between handler messages; the iterator
	 * is advanced only from SYNC_NEXT.
	 */
	Dao<Company, String> dao;
	List<Company> list;
	Iterator<Company> it;
	String uid;
	private ImageButton txdenglu;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Controls are looked up through the activity rather than the inflated root, so initViews
		// needs this fragment's layout already in the activity; that is why it runs here and not
		// in onCreateView.
		mainActivity = getActivity();
		initViews();
		// ui事件处理handler初始化
		initHandler(getContext());
		updateManager = null;
	}

	// 绑定各控件
	private void initViews() {
		menuLoginState = (TextView) mainActivity
				.findViewById(R.id.menuLoginState);
		menuUserName = (TextView) mainActivity.findViewById(R.id.menuUserName);
		banbenhao=(TextView) mainActivity.findViewById(R.id.banbenhao);

		txdenglu=(ImageButton) mainActivity.findViewById(R.id.txdenglu);
		// Every control gets this fragment as its listener, and onClick tells them apart by view
		// id.
		txdenglu.setOnClickListener(this);
	    menudisLogin=(ImageButton) mainActivity.findViewById(R.id.menudisLogin);
	    menudisLogin.setOnClickListener(this);
		menuUserSubscript = (LinearLayout) mainActivity
				.findViewById(R.id.menuUserSubscript);
		menuUserSubscript.setOnClickListener(this);

		wddlu=(LinearLayout) mainActivity.findViewById(R.id.wddlu);
		wddlu.setOnClickListener(this);
		
		menuUserSync = (LinearLayout) mainActivity
				.findViewById(R.id.menuUserSync);
		menuUserSync.setOnClickListener(this);

		menuUserSetting = (Button) mainActivity
				.findViewById(R.id.menuUserSetting);
		menuUserSetting.setOnClickListener(this);
		
		menuChangeInputMethod = (LinearLayout) mainActivity.findViewById(R.id.menuChangeInputMethod);
		menuChangeInputMethod.setOnClickListener(this);
		
		menuGetTextFromSms = (LinearLayout) mainActivity.findViewById(R.id.menuGetTextFromSms);
		menuGetTextFromSms.setOnClickListener(this);
		
		menuChooseDeviceBtn = (LinearLayout)mainActivity.findViewById(R.id.menuChooseDevice);
		menuChooseDeviceBtn.setOnClickListener(this);

		menuUserGetTextFromWeiXin = (LinearLayout) mainActivity.findViewById(R.id.menuUserGetTextFromWeiXin);
		menuUserGetTextFromWeiXin.setOnClickListener(this);
		
		menuShare = (LinearLayout) mainActivity.findViewById(R.id.menuShare);
		menuShare.setOnClickListener(this);

		menuAboutus = (LinearLayout) mainActivity
				.findViewById(R.id.menuAboutus);
		menuAboutus.setOnClickListener(this);

		menuHelp = (LinearLayout) mainActivity.findViewById(R.id.menuHelp);
		menuHelp.setOnClickListener(this);

		menuUpdate = (LinearLayout) mainActivity.findViewById(R.id.menuUpdate);
		menuUpdate.setOnClickListener(this);
	}

	/**
	 * These lifecycle overrides only forward to the superclass and add no behaviour.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// Ids without a case fall through the switch and do nothing.
		switch (v.getId()) {
		case R.id.txdenglu:	//登录
			// Once logged in, the two login entries (txdenglu and wddlu behave identically) show a
			// toast instead of reopening the login screen.
			if (((MainActivity) mainActivity).loginState)
				Toast.makeText(mainActivity, getString(R.string.login_true),
						Toast.LENGTH_LONG).show();
				//用户进行登录操作
			else
				((MainActivity) mainActivity)
						.setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX); // 登录界面
			break;
		case R.id.wddlu:	//登录
			if (((MainActivity) mainActivity).loginState)
				Toast.makeText(mainActivity, getString(R.string.login_true),
						Toast.LENGTH_LONG).show();
				//用户进行登录操作
			else
				((MainActivity) mainActivity)

						.setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX); // 登录界面
			break;
		case R.id.menuUserSubscript: // 我的订阅
			// 判断用户是否登录
			if (((MainActivity) mainActivity).loginState)
				// 已登录
				((MainActivity) mainActivity)
						.setDisplayLayout(MainActivity.SUBSCRIPT_FRAGMENT_INDEX); // 订阅界面
			// 用户进行未登录操作
			else {
				// Not logged in: the prompt offers a path to the login or registration screen
				// instead of the requested screen.
				dialog(); 
			}
			break;
		case R.id.menuUserSetting: // 用户设置
			if (((MainActivity) mainActivity).loginState) {
				((MainActivity) mainActivity)
						.setDisplayLayout(MainActivity.USER_SETTING_FRAGMENT_INDEX); // 用户设置界面
			}
			else {
				dialog(); 
			}
			break;
		case R.id.menuUserSync: // 同步数据
			if(((MainActivity) mainActivity).loginState){
				// Sync is gated on login because syncData reads the stored uid and session from
				// preferences to authenticate the uploads.
				syncData();
			}else {
				dialog();
			}
			break;
		case R.id.menuUserGetTextFromWeiXin: // 从微信获取文本
			if (((MainActivity) mainActivity).loginState)
				((MainActivity) mainActivity)
						.setDisplayLayout(MainActivity.WEIXIN_LIST_FRAGMENT_INDEX); // 从微信获取文本界面
			else {
				dialog(); 
			}
			break;
		// SMS text, device choice, input method switching, share, about and help open without a
		// login check.
		case R.id.menuGetTextFromSms:	//短信自动获取
				((MainActivity) mainActivity)
						.setDisplayLayout(MainActivity.SMS_LIST_FRAGMENT_INDEX); // 从短信获取文本界面
			break;
		case R.id.menuChangeInputMethod:
			ChangeInputMethod.changeInputMethod(mainActivity);
			break;
		case R.id.menuChooseDevice:	//选择设备
			((MainActivity) mainActivity)
			.setDisplayLayout(MainActivity.SKJ_LIST_FRAGMENT_INDEX); // 选择设备界面
			break;
		case R.id.menuShare: // 分享
			// Builds a share payload with a recommendation message, two links, the app name and
			// the logo drawable.
			ShareSDKHelper helper = new ShareSDKHelper(mainActivity,
					"给你推荐一款好用的app:发票输入神器", "http://a.app.qq.com/o/simple.jsp?pkgname=cn.jalvovio.FTDIInput", mainActivity.getString(R.string.app_name), "http://www.inputtool.example", R.drawable.logo);
			helper.showShare(false, null, false);
			break;
		case R.id.menuAboutus: // 关于我们
			((MainActivity) mainActivity)
					.setDisplayLayout(MainActivity.ABOUTUS_FRAGMENT_INDEX); // 关于我们界面
			break;
		case R.id.menuUpdate: // 检查更新
			CheckVersion();
			break;
		case R.id.menuHelp: // 帮助
			((MainActivity) mainActivity)
					.setDisplayLayout(MainActivity.USEHELP_FRAGMENT_INDEX); // 帮助界面
			break;
		case R.id.menudisLogin://注销
			// Logout is offered only when logged in; otherwise a toast says the user is not logged
			// in.
			if (!((MainActivity) mainActivity).loginState)
				Toast.makeText(mainActivity, getString(R.string.login_false),
						Toast.LENGTH_LONG).show();
			else {
				exitDialog();
			}
			
			break;
		}
	}

	// handler
	private void initHandler(final Context context) {
		// The no-argument Handler binds to the looper of the thread that runs onActivityCreated,
		// so handleMessage runs there and can touch views even when HTTP callbacks post to it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UpdateManager.VERSION_CHECKE_NEW: // 有更新
					// 获取更新信息和本地的版本号
					UpdateInfo updateInfo = (UpdateInfo) msg.obj;

					banbenhao.setText(UpdateManager.getVersionName(context));
					// 显示提示对话框
					if (updateInfo != null) {
						// Relies on updateManager having been set by CheckVersion before the check
						// that produced this message was started.
						updateManager.showUpdataDialog();
					}
					break;
				case UpdateManager.VERSION_CHECKE_NOT: // 没有更新
					banbenhao.setText(UpdateManager.getVersionName(context));
					Log.d(LOGTAG, "there is no update file.");
					Toast.makeText(mainActivity, "您的版本已是最新版，无需更新！",
							Toast.LENGTH_LONG).show();
					break;
				case UpdateManager.VERSION_CHECKE_ERROR: // 检测更新出错
					Log.d(LOGTAG, "check update file error.");
					Toast.makeText(mainActivity, "检测失败...", Toast.LENGTH_LONG)
							.show();
					break;
				case UpdateManager.DOWNLOAD_UPDATE_FILE_FAILED: // 下载失败
					Log.d(LOGTAG, "download update file failed.");
					Toast.makeText(mainActivity,
							R.string.toast_downloading_failed,
							Toast.LENGTH_LONG).show();
					break;
				case UpdateManager.DOWNLOAD_UPDATE_FILE_CANCEL: // 下载取消
					Log.d(LOGTAG, "download update file failed.");
					Toast.makeText(mainActivity,
							getString(R.string.toast_downloading_canceled),
							Toast.LENGTH_LONG).show();
					break;
				case SYNC_NEXT:
					//同步下个数据
					if(company!=null){
						try {
							company.setSync(true);
							// Writing isSync back to the database keeps this record out of the
							// next syncData query; a SQLException is only printed and the chain
							// carries on.
							dao.createOrUpdate(company);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					if(it.hasNext()){
						company = it.next();
						// The dialog text names the company before its upload is sent.
						syncProgressDialog.setMessage("正在同步: "+company.name);
						syncCompanyData(company);
					}else {
						//同步完成
						syncProgressDialog.dismiss();
						Toast.makeText(mainActivity, "同步完成", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}

	// 未登录提示对话框
	@SuppressLint("HandlerLeak")
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setMessage(getString(R.string.NologinDialogMsg));

		builder.setTitle(getString(R.string.NoLoginDialogTitle));
		// Positive button goes to login, negative to registration; each dismisses the dialog
		// before switching screens.
		builder.setPositiveButton(getString(R.string.NoLoginDialogLoginBtn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 转到登录界面
						((MainActivity) mainActivity)
								.setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX);
					}
				});
		builder.setNegativeButton(getString(R.string.NoLoginDialogSiginBtn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 转到注册界面
						((MainActivity) mainActivity)
								.setDisplayLayout(MainActivity.SIGIN_FRAGMENT_INDEX);
					}
				});
		builder.create().show();
	}

	protected void exitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setMessage(getString(R.string.quit_login));

		builder.setTitle(getString(R.string.quit_login_title));
		builder.setPositiveButton(getString(R.string.sureQuit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((MainActivity) mainActivity).loginState = false;
						menuLoginState.setText(getString(R.string.login_false));
						menuUserName.setText(null);
						Toast.makeText(mainActivity,
								getString(R.string.disLogined),
								Toast.LENGTH_LONG).show();
					}
				});
		builder.setNegativeButton(getString(R.string.cancleQuit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void CheckVersion() {
		// Without a network connection no UpdateManager is created and no check starts.
		if (!HttpUtil.hasInternet(mainActivity)) {
			Toast.makeText(mainActivity, "无法连接到网络，请稍后重试", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Reuses the manager across checks so that showUpdataDialog in the handler acts on the
			// same instance that ran the check.
			if (updateManager == null)
				updateManager = new UpdateManager(mainActivity, mHandler);
			updateManager.CheckVersion();
		}
	}
	
	//同步数据
	Company company=null;
	private void syncData() {
		if (!HttpUtil.hasInternet(mainActivity)) {
			Toast.makeText(mainActivity, "无法连接到网络，请稍后重试", Toast.LENGTH_SHORT)
					.show();
		} else {
			// The DAO belongs to MainActivity; this fragment only borrows it for queries and
			// updates.
			dao = ((MainActivity)mainActivity).companyDao;
			company = null;
			try {
				// Selects only records whose isSync column is false, so records marked by earlier
				// runs are skipped.
				list = dao.queryBuilder().where()
						.eq("isSync", false).query();
				// Kept in a field so the handler can advance it across asynchronous HTTP
				// callbacks.
				it = list.iterator();
				
				// Prepares authentication: loads uid and session from preferences and stores the
				// session cookie so the upload requests carry it.
				MavenRestClient.setCookie(mainActivity);
				UserInfo userinfo = PreferenceHelper.getManager(mainActivity).loadUserSetting();
				uid = userinfo.uid;
				PersistentCookieStore cookiestore = new PersistentCookieStore(mainActivity);
				cookiestore.addCookie(new BasicClientCookie(userinfo.session_name, userinfo.sessid));
				// An empty result shows a toast and starts nothing: no dialog and no message.
				if(list.size()>0){
					syncProgressDialog = new ProgressDialog(mainActivity);
					syncProgressDialog.setMessage(getString(R.string.login_loginning));
					syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Not cancelable, so the user cannot close it mid-chain; only the handler or a
					// failure path dismisses it.
					syncProgressDialog.setCancelable(false);//点击框时不进行取消
					syncProgressDialog.show();
					// Starts the chain; the handler fetches the first record because company is
					// still null.
					mHandler.sendEmptyMessage(SYNC_NEXT);
				}else {
					Toast.makeText(mainActivity, "没有资料需要同步", Toast.LENGTH_SHORT).show();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	//同步每个公司的信息
	private void syncCompanyData(Company company){
		// Losing the network mid-chain stops it: the current and remaining records stay unsynced
		// and are picked up by the next run.
		if(!HttpUtil.hasInternet(mainActivity)){
			Toast.makeText(mainActivity, getString(R.string.login_no_network), Toast.LENGTH_LONG)
					.show();
			if (syncProgressDialog != null) {
				syncProgressDialog.dismiss();
			}
		}else {
			// Top-level keys are plain values, while each field_* key wraps its value as
			// {"und":[{"value":...}]}; for a company named Acme, field_company_name becomes
			// {"und":[{"value":"Acme"}]}.
			JSONObject jsonParams = new JSONObject();
			try {
				jsonParams.put("title", company.name);
				jsonParams.put("uuid",company.getUuid());
				jsonParams.put("uid", uid);
				jsonParams.put("type", "companyinfo");
				jsonParams.put("language", "zh-hans");
				jsonParams.put("uri", "");
				JSONObject jsonField = new JSONObject();    
				jsonField.put("value", company.name);
				
				JSONArray jarray = new JSONArray();
				jarray.put(jsonField);
				JSONObject jsonund = new JSONObject();
				jsonund.put("und",jarray);
				jsonParams.put("field_company_name", jsonund);
				
				jsonField = new JSONObject();    
				jsonField.put("value", "phone");
				jarray = new JSONArray();
				jarray.put(jsonField);
				jsonund = new JSONObject();
				jsonund.put("und",jarray);
				jsonParams.put("field_company_phone", jsonund);
				
				jsonField = new JSONObject();
				jsonField.put("value", "weixin");
				jarray = new JSONArray();
				jarray.put(jsonField);
				jsonund = new JSONObject();
				jsonund.put("und",jarray);
				jsonParams.put("field_company_weixin", jsonund);
				
				jsonParams.put("created", company.crdate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Only a status of 200 moves the chain on; any other success status and every failure
			// overload dismiss the dialog and end the run without marking the current record.
			JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					if (statusCode == 200) {
						Log.i("UserManager", "Login sucessful!");
						// Posts instead of continuing inline, so marking the record and sending
						// the next one happen in handleMessage on the handler's thread.
						mHandler.sendEmptyMessage(SYNC_NEXT);
					} else {
						Log.e("UserManager", "Login failed!" + statusCode + ": "
								+ response.toString());
						syncProgressDialog.dismiss();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable e, JSONArray errorResponse) {
					syncProgressDialog.dismiss();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable e, JSONObject errorResponse) {
					syncProgressDialog.dismiss();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					syncProgressDialog.dismiss();
				}
			};
			// Sends the payload as a PUT to the synccompany endpoint; the result arrives in
			// jhandler.
			MavenRestClient.put(mainActivity, "synccompany", jsonParams, jhandler);
		}
	}
}
