/*
 * Runs the app's single activity: a sliding menu sits behind a content area whose fragment is
 * swapped among sixteen instances kept in frags and addressed by the *_INDEX constants. onCreate
 * builds those fragments, commits the menu and splash, and after SPLASH_TIME moves to the helper
 * on first use or to the entry screen otherwise. While the activity is started, an SMS receiver
 * turns messages of the form "name,amount" into text in the entry fragment's static input fields.
 * A main-thread handler receives update-check results from UpdateManager and login messages,
 * updating menu views and, after a login, showing the entry screen.
 */
package cn.jalvovio.FTDIInput;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jalvovio.FTDIInput.fragment.AboutUsFragment;
import cn.jalvovio.FTDIInput.fragment.BalanceFragment;
import cn.jalvovio.FTDIInput.fragment.CommitBugFragment;
import cn.jalvovio.FTDIInput.fragment.DeviceListFragment;
import cn.jalvovio.FTDIInput.fragment.EntryFragment;
import cn.jalvovio.FTDIInput.fragment.HelperFragment;
import cn.jalvovio.FTDIInput.fragment.LoginFragment;
import cn.jalvovio.FTDIInput.fragment.MenuFragment;
import cn.jalvovio.FTDIInput.fragment.SettingFragment;
import cn.jalvovio.FTDIInput.fragment.ShuikongjiListFragment;
import cn.jalvovio.FTDIInput.fragment.SiginFragment;
import cn.jalvovio.FTDIInput.fragment.SmsListFragment;
import cn.jalvovio.FTDIInput.fragment.SplashFragment;
import cn.jalvovio.FTDIInput.fragment.SubscriptFragment;
import cn.jalvovio.FTDIInput.fragment.UseHelpFragment;
import cn.jalvovio.FTDIInput.fragment.WeixinListFragment;
import cn.jalvovio.FTDIInput.tools.BlueToothManager;
import cn.jalvovio.api.PreferenceHelper;
import cn.jalvovio.api.UpdateManager;
import cn.jalvovio.orm.Company;
import cn.jalvovio.orm.DatabaseHelper;
import cn.jalvovio.utils.HttpUtil;
import cn.jalvovio.FTDIInput.tools.StringUtil;
import cn.jalvovio.vo.UpdateInfo;

import com.j256.ormlite.dao.Dao;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements DeviceListListener so the device list can report connect clicks back through
 * onConnectButtonClicked.
 */
public class MainActivity extends SlidingFragmentActivity implements
		DeviceListFragment.DeviceListListener {

	private String TAG = "MainActivity";
	public SlidingMenu slidingMenu;

	private MenuFragment menuFragment;
	/**
	 * One slot per *_INDEX constant, 0 through 15; FRAGMENT_LAST equals its length and is the
	 * upper bound checked in setDisplayLayout.
	 */
	private Fragment[] frags = new Fragment[16];
	public FragmentManager fragmentManager;
	/**
	 * Shared and reassigned for every transaction; each method begins a fresh one instead of
	 * reusing one that is already committed.
	 */
	public FragmentTransaction fragmentTransaction;
	/**
	 * Splash, entry, helper and use-help are also kept in fields so onKeyDown can test isResumed
	 * on the same objects that are placed in frags.
	 */
	private SplashFragment splashFragment;
	private EntryFragment entryFragment;
	private HelperFragment helperFragment;
	private DeviceListFragment deviceListFragment;
	private UseHelpFragment usehelpFragment;
	private ShuikongjiListFragment shuikongjiListFragment;
	private UpdateManager updateManager;

	private ProgressDialog pd;
	private IntentFilter SMSFilter;
	private BroadcastReceiver SMSReceiver;

	/**
	 * Left null when DatabaseHelper throws SQLException in onCreate.
	 */
	public Dao<Company, String> companyDao;

	// 用户登录标记
	public boolean loginState = false;
	/**
	 * Created in initHandler and passed to UpdateManager, which reports check and download
	 * outcomes through it.
	 */
	public Handler handler;

	/** 未联网 **/
	public int NOT_NETWORK = 100;

	/**
	 * These share the handler's switch with UpdateManager's codes, so their values must differ
	 * from those or the duplicate case labels will not compile.
	 */
	public static final int MSG_LOGIN = 1;
	public static final int MSG_LOGOUT = 2;

	// 启动界面停留2秒
	private final int SPLASH_TIME = 2000;

	public static final int SPLASH_FRAGMENT_INDEX = 0;

	public static final int ENTRY_FRAGMENT_INDEX = 1;
	public static final int SIGIN_FRAGMENT_INDEX = 2;
	public static final int LOGIN_FRAGMENT_INDEX = 3;
	public static final int USER_SETTING_FRAGMENT_INDEX = 4;
	public static final int USER_BALANCE_FRAGMENT_INDEX = 5;
	public static final int COMMIT_ERROR_FRAGMENT_INDEX = 6;
	public static final int ABOUT_FRAGMENT_INDEX = 7;
	public static final int SMS_LIST_FRAGMENT_INDEX = 8;
	public static final int WEIXIN_LIST_FRAGMENT_INDEX = 9;
	public static final int HELP_FRAGMENT_INDEX = 10;
	public static final int DEVICE_FRAGMENT_INDEX = 11;
	public static final int ABOUTUS_FRAGMENT_INDEX = 12;
	public static final int USEHELP_FRAGMENT_INDEX = 13;
	public static final int SUBSCRIPT_FRAGMENT_INDEX = 14;
	public static final int SKJ_LIST_FRAGMENT_INDEX = 15;
	
	public static final int FRAGMENT_LAST = 16;

	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	private MessageReceiver mMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setBehindContentView(R.layout.frame_menu);
		setContentView(R.layout.frame_content);

		// Fragments must exist before startSplash commits the menu and the splash.
		initFragment();

		startSplash();

		// Swipe is blocked during the splash, and the delayed splash runnable re-enables
		// full-screen touch when it goes to entry; slidingMenu is assigned here, well before that
		// runnable dereferences it.
		setSlidingMenu(false);

		// Builds the receiver and filter only; registration happens in onStart.
		setSmsReceiver();


		registerJpushReceiver();
		try {
			companyDao = DatabaseHelper.getHelper(MainActivity.this)
					.getCompanyDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The handler must exist before CheckVersion hands it to UpdateManager, otherwise the
		// manager would get null and its results would have nowhere to go.
		initHandler(this);
		CheckVersion();
	}

	private void initFragment() {

		fragmentManager = getSupportFragmentManager();
		splashFragment = new SplashFragment();
		entryFragment = new EntryFragment();
		menuFragment = new MenuFragment();
		helperFragment = new HelperFragment();
		usehelpFragment = new UseHelpFragment();
		deviceListFragment = new DeviceListFragment();
		shuikongjiListFragment = new ShuikongjiListFragment();

		frags[SPLASH_FRAGMENT_INDEX] = splashFragment;
		frags[ENTRY_FRAGMENT_INDEX] = entryFragment;
		frags[SIGIN_FRAGMENT_INDEX] = new SiginFragment();
		frags[LOGIN_FRAGMENT_INDEX] = new LoginFragment();
		frags[USER_SETTING_FRAGMENT_INDEX] = new SettingFragment();
		frags[USER_BALANCE_FRAGMENT_INDEX] = new BalanceFragment();
		frags[COMMIT_ERROR_FRAGMENT_INDEX] = new CommitBugFragment();
		frags[ABOUT_FRAGMENT_INDEX] = new AboutUsFragment();
		frags[ABOUTUS_FRAGMENT_INDEX] = new AboutUsFragment();
		frags[SMS_LIST_FRAGMENT_INDEX] = new SmsListFragment();
		frags[SKJ_LIST_FRAGMENT_INDEX] = new ShuikongjiListFragment();
		frags[WEIXIN_LIST_FRAGMENT_INDEX] = new WeixinListFragment();
		frags[HELP_FRAGMENT_INDEX] = helperFragment;
		frags[DEVICE_FRAGMENT_INDEX] = deviceListFragment;
		frags[USEHELP_FRAGMENT_INDEX] = usehelpFragment;
		frags[SUBSCRIPT_FRAGMENT_INDEX] = new SubscriptFragment();
	}

	/**
	 * Commits menu and splash together, then after 2000 ms routes on PreferenceHelper's first-use
	 * flag: first use shows the helper directly with no back-stack entry, otherwise entry is shown
	 * through setDisplayLayout with touch enabled.
	 */
	private void startSplash() {
        fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.menu, menuFragment);
		fragmentTransaction.replace(R.id.content, splashFragment);
		fragmentTransaction.commit();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (PreferenceHelper.getManager(MainActivity.this).isFirstUse()) {
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.content, frags[HELP_FRAGMENT_INDEX]);
					// commitAllowingStateLoss keeps this commit, which runs two seconds later and
					// possibly after the activity saved its state, from throwing.
					fragmentTransaction.commitAllowingStateLoss();
				} else {
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					setDisplayLayout(ENTRY_FRAGMENT_INDEX);
				}
			}
		}, SPLASH_TIME);
	}

	public void setSlidingMenu(Boolean enableTouch) {

		slidingMenu = getSlidingMenu();
		slidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		// Integer division runs first, e.g. a 1080 px display gives 1080 / 3 * 2 = 720, and 1000
		// px gives 333 * 2 = 666.
		slidingMenu.setBehindWidth(getWindowManager().getDefaultDisplay()
				.getWidth()
				/ 3 * 2);
		slidingMenu.setFadeDegree(0.35f);

		// true lets full-screen swipes open the menu; false blocks touch opening, leaving
		// openMenu, toggle or showMenu as the ways in.
		if (enableTouch == true) {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	/**
	 * Reads frags[position] only when position is below FRAGMENT_LAST; the device index is handled
	 * first and never enters the content area, and a position with no fragment only logs an error.
	 */
	public void setDisplayLayout(int position) {
		Fragment fragment = null;
		if (position < (FRAGMENT_LAST)) {
			fragment = frags[position];
		}
		if (position == DEVICE_FRAGMENT_INDEX) { // 显示设备列表
			// The device list goes through its own show(manager, tag) call, so it skips the
			// animated replace and the back stack below.
			deviceListFragment.show(fragmentManager, "deviceList");
			Log.v(TAG, "Display device list.");
		} else if (fragment != null) {

			fragmentTransaction = fragmentManager.beginTransaction();
			// 设置自定义的转换动画
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom,
					R.anim.slide_out_bottom, R.anim.slide_in_bottom,
					R.anim.slide_out_bottom);
			// Replacing R.id.content with a back-stack entry lets back navigation return to the
			// previous screen.
			fragmentTransaction.replace(R.id.content, fragment);
			// 添加fragment栈管理
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();
			// Closes the sliding menu so a menu selection reveals the new screen.
			slidingMenu.showContent();
			// 显示录入界面时刷新绑定设备信息
			if(position == ENTRY_FRAGMENT_INDEX && entryFragment != null) {
				entryFragment.updateBindDeviceInfo();
			}
		} else {
			Log.e(TAG, "Error in creating fragment");
		}
	}

	public void openMenu() {
		slidingMenu.showMenu();
	}

	/**
	 * The ASCII comma separates name and amount; the full-width comma below is rewritten to it
	 * before any split.
	 */
	private final String FENGEFU = ",";
	private final String OTHER_FENGEFU = "，";
	private final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private void setSmsReceiver() {
		SMSFilter = new IntentFilter();
		SMSFilter.addAction(SMS_RECEIVED_ACTION);

		// Only the first PDU's body is parsed; a result containing a comma is split into name and
		// amount for the entry screen.
		SMSReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// "pdus" holds one byte array per message part, as delivered with SMS_RECEIVED.
				Object[] messages = (Object[]) intent.getExtras().get("pdus");
				SmsMessage[] smsMessage = new SmsMessage[messages.length];
				for (int n = 0; n < messages.length; n++)
					smsMessage[n] = SmsMessage
							.createFromPdu((byte[]) messages[n]);
				String smsBody = smsMessage[0].getMessageBody();
				// 格式化输入字符串
				String smsStr = parseInputText(smsBody);
				if (smsStr != null && smsStr.contains(FENGEFU)) {
					String[] smsArr = smsStr.split(FENGEFU);
					pushNameAndSumToEdit(smsArr);
				}
			}
		};
	}

	/**
	 * 格式化短信输入信息，得到“个体名称,金额”
	 * 
	 * @param s
	 *            短信内容
	 * @return 格式化后的字符串，不符合格式时为null
	 */
	private String parseInputText(String s) {

		if (s != null && s.length() > 0) {
			// All whitespace is stripped first, e.g. "A B ， 12" becomes "AB，12", and the next line
			// turns the full-width comma into ASCII, giving "AB,12".
			s = s.replaceAll("\\s", "");
			s = s.replaceAll(OTHER_FENGEFU, FENGEFU);
			// Needed because a message of only whitespace leaves an empty array, and ch[ch.length
			// - 1] would then throw.
			if (s.length() == 0) {
				return null;
			}
			// 末尾不是中文、英文或数字时去掉最后一个字符
			char[] ch = s.toCharArray();
			String lastChar = "" + ch[ch.length - 1];
			if (!StringUtil.isChinese(lastChar)
					&& !StringUtil.isEn(lastChar)
					&& !StringUtil.isDecimals(lastChar)) {
				// Only one trailing character is removed per message.
				s = s.substring(0, s.length() - 1);
			}

			// 限定只有一个逗号,并且数字格式
			if (s.contains(FENGEFU)) {
				// String.split drops trailing empty parts, so "AB," yields one part and returns
				// null, "A,B,12" yields three and returns null, and "AB,12" passes when
				// StringUtil.isDecimals accepts "12".
				String[] strArr = s.split(FENGEFU);
				if ((strArr.length == 2) && StringUtil.isDecimals(strArr[1])) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Writes through EntryFragment's static inputText and inputSum views only while the entry
	 * fragment is visible; otherwise the parsed SMS is dropped. The SMS receiver always passes two
	 * parts, since parseInputText only returns strings that split into exactly two.
	 */
	private void pushNameAndSumToEdit(String[] arr) {

		if (arr == null) {
			return;
		}
		// 先检查输入界面是否启动
		if (entryFragment.isVisible()) {
			EntryFragment.inputText.setText(arr[0]);
			if (arr.length == 2) {
				EntryFragment.inputSum.setText(arr[1]);
			} else {
				EntryFragment.inputSum.setText("");
			}
		}
	}

	// 注册广播
	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregisterReceiver in onStop so SMS are handled only while started; the two
		// must stay balanced, since unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		registerReceiver(SMSReceiver, SMSFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		JPushInterface.onResume(getApplicationContext());
	}

	// unregisterReceiver
	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(SMSReceiver);
	}

	@Override
	public void onDestroy() {
		// The null check and reset keep this from unregistering a receiver that was never
		// registered or already removed.
		if (null != mMessageReceiver) {
			unregisterReceiver(mMessageReceiver);
			mMessageReceiver = null;
		}
		super.onDestroy();
	}

	// Results of activities started from here (the payment, request 100) go to the shown fragment.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever fragment currently fills R.id.content receives the result; nothing is forwarded
		// when that area is empty.
		Fragment shown = fragmentManager.findFragmentById(R.id.content);
		if (shown != null) {
			shown.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("--Main--", "onConfigurationChanged");
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}

		// Display width changes with rotation, so the two-thirds menu width is recomputed here.
		slidingMenu.setBehindWidth(getWindowManager().getDefaultDisplay()
				.getWidth()
				/ 3 * 2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key. A first back press does nothing on splash or helper,
		// opens the exit dialog on entry with the menu closed, is only consumed on entry with the
		// menu open, and goes to default handling on other screens. Menu toggles the sliding menu
		// except on splash, helper or use-help.
		boolean state = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// 返回键响应
			if (splashFragment.isResumed() || (helperFragment.isResumed())) {
				state = false;
			} else {
				if (!slidingMenu.isMenuShowing() && entryFragment.isResumed()) {
					exitDialog();
				}
				if (!entryFragment.isResumed()) {
					super.onKeyDown(keyCode, event);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getRepeatCount() == 0) {
            if (!splashFragment.isResumed() && !helperFragment.isResumed() && !usehelpFragment.isResumed()) {
                Log.i(TAG, getString(R.string.openLeftMenu));
                toggle();
            } else {
				state = false;
			}
		} else {
			state = false;
		}
		return state;
	}

	/**
	 * Confirming finishes the activity and then calls System.exit(0), ending the whole process
	 * rather than just this screen; cancelling only dismisses.
	 */
	protected void exitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出程序吗");
		builder.setTitle("提示：");
		builder.setPositiveButton(getString(R.string.sureQuit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MainActivity.this.finish();
						System.exit(0);
					}
				});
		builder.setNegativeButton(getString(R.string.cancleQuit),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	protected void CheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您还未进行蓝牙认证！");
		builder.setTitle("蓝牙认证");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onConnectButtonClicked() {
        if (BlueToothManager.getConnectState()) {
            EntryFragment.BlueToothState.setText("已连接");
        } else {
            EntryFragment.BlueToothState.setText("未连接");
        }
    }

	/**
	 *
	 * jpush推送处理
	 */

	// for receive customer msg from jpush server
	/**
	 * 用于Jpush接收自定义信息
	 */

	public void registerJpushReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				setCostomMsg(showMsg.toString());

			}
		}
	}

	private void setCostomMsg(String msg) {//如需接收信息到APP，则在此处理

	}

	/**
	 * Runs only when HttpUtil reports a connection; without one, no check starts and no handler
	 * message arrives. The UpdateManager is created once and reused on later calls.
	 */
	private void CheckVersion() {
		boolean hasNetwork = HttpUtil.hasInternet(MainActivity.this);
		if(hasNetwork)
		{
			if (updateManager == null) {
				updateManager = new UpdateManager(MainActivity.this, handler);
			}
			updateManager.CheckVersion();
		}
	}
	/**
	 * 检测蓝牙
	 * */
	private void CheckBluet(Context context)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);

		SharedPreferences mmSharedPreferences = getSharedPreferences("bluetooth_check", Context.MODE_PRIVATE);
        String checkinfo = mmSharedPreferences.getString("bluetooth_check_key", null);
		String date = mmSharedPreferences.getString("bluetooth_check_time", null);
		if(TextUtils.isEmpty(date))
		{
			date = "20160801133140";
			mmSharedPreferences.edit().putString("bluetooth_check_time", "20160801133140").apply();
		}
		if(TextUtils.isEmpty(checkinfo))
		{
			mmSharedPreferences.edit().putString("bluetooth_check_key", "0").apply();
			checkinfo = "0";
		}
		try {
			Date now = df.parse(str);
			Date end = df.parse(date);
			long l = Math.abs(now.getTime() - end.getTime());
			long day = l / (24 * 60 * 60 * 1000);
			// 距上次提示满7天且未认证时提示
			if((day >= 7)&&(checkinfo.equals("0")))
			{
				CheckDialog();
				mmSharedPreferences.edit().putString("bluetooth_check_time", str).apply();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void initHandler(final Context context) {
		// The no-argument Handler constructor binds to the calling thread's looper, here the main
		// thread from onCreate, so handleMessage may touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UpdateManager.VERSION_CHECKE_NEW: // 检查更新结果
					// 有信息
					UpdateInfo info = (UpdateInfo) msg.obj;
					// The version label is set only on this message; the update dialog is shown
					// only when the result carries a non-null UpdateInfo.
					menuFragment.banbenhao.setText(UpdateManager.getVersionName(context));
					if(info != null)
					{
						updateManager.showUpdataDialog();
					}
					break;
				case UpdateManager.VERSION_CHECKE_NOT: // 无更新
					Log.d(TAG, "there is no update file.");
					break;
				case UpdateManager.VERSION_CHECKE_ERROR: // 检查更新出错
					Log.d(TAG, "check update file error.");
					break;
				case UpdateManager.DOWNLOAD_UPDATE_FILE_FAILED: // 下载失败
					Log.d(TAG, "download update file failed.");
					Toast.makeText(context, R.string.toast_downloading_failed,
							Toast.LENGTH_LONG).show();
					break;
				case UpdateManager.DOWNLOAD_UPDATE_FILE_CANCEL: // 下载取消
					Log.d(TAG, "download update file failed.");
					Toast.makeText(context,
							getString(R.string.toast_downloading_canceled),
							Toast.LENGTH_LONG).show();
					break;

				// Expects a Bundle whose "user" becomes the menu user name; sets loginState,
				// reveals the subscription, logout and sync menu items, then shows the entry
				// screen.
				case MSG_LOGIN: {
					Bundle bundle = msg.getData();
					String code = bundle.getString("user");
					String pw = bundle.getString("passwd");
					loginState = true;
					menuFragment.menuLoginState
							.setText(getString(R.string.login_true));
					menuFragment.menuUserName.setText(code);
					menuFragment.menuUserSubscript.setVisibility(View.VISIBLE);
					menuFragment.menudisLogin.setVisibility(View.VISIBLE);
					menuFragment.menuUserSync.setVisibility(View.VISIBLE);
					setDisplayLayout(ENTRY_FRAGMENT_INDEX);
                    break;
				}

				default:
					break;
				}
			}
		};
	}

}
