/*
 * Drives the main input screen, where a payer name typed into an autocomplete field is sent over
 * Bluetooth to a device and also recorded for later suggestions. onActivityCreated wires views
 * found in the host activity, runs the periodic Bluetooth verification check, starts Bluetooth and
 * builds the UI-thread handler that turns send result codes into toasts. Suggestions come from a
 * content provider: an AsyncQueryHandler loads the "message" column into mData, and a
 * ContentObserver re-runs that query after the data changes, debounced by 300 ms. The send runs on
 * a worker thread that checks readiness first and posts the outcome code to mHandler. Most other
 * clicks switch the host MainActivity to another fragment index.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.FTDIInput.adaptor.AutoCompleteAdapter;
import cn.jalvovio.FTDIInput.adaptor.AutoMessage;
import cn.jalvovio.FTDIInput.tools.BlueToothManager;
import cn.jalvovio.FTDIInput.tools.ChangeInputMethod;
import cn.jalvovio.FTDIInput.tools.Constants;
import cn.jalvovio.orm.Company;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

@SuppressLint("HandlerLeak")
public class EntryFragment extends Fragment implements View.OnClickListener
{
    private ImageButton topHomeImg;
    private ImageButton topMenuImg;
    private ImageButton getTextFromWeixin;
    private ImageButton getTextFromSms;
    private ImageButton changeInputMethod;
    private Button menuChooseDevice2;
    static  LinearLayout ConnectButton;

    /**
     * These public statics are overwritten each time initViews runs, so they always point at the
     * views of the most recently created instance.
     */
    public static SlidingMenu slidingMenu;
    public static AutoCompleteTextView inputText;
    public static TextView inputSum;
    public static TextView BlueToothState;
    /**
     * Created per send and dismissed by the worker thread once a result code is known.
     */
    private ProgressDialog pd;

    static Button SendButton;
    private Activity mainActivity;

    private TextView mBindDeviceTv;

    /**
     * Identifies the suggestions query in onQueryComplete; results with any other token are
     * ignored.
     */
    private static final  int QUERY_AUTO_TOKEN = 100;
    /**
     * Backing list shared with mAutoAdaper; onQueryComplete clears and refills it in place, so the
     * adapter must keep this same list instance.
     */
    private ArrayList<String> mData = new ArrayList<String>();
    private AutoCompleteAdapter mAutoAdaper = null;
    private QueryHandler mQueryHandler = null;
    /**
     * Registered in initViews and unregistered in onDestroyView, so each view lifetime has exactly
     * one live observer.
     */
    private DbChangeResolver mDbChangeResolver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_entry, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before initViews and CheckBluet, which both look up views and preferences
        // through it.
        mainActivity = getActivity();
        initViews();
        CheckBluet();
        BlueToothManager.CheckBlueTooth(mainActivity);      //取得并打开蓝牙功能
        initHandler();
    }

    /**
     * Created on the main thread in initHandler, so handleMessage runs there even though messages
     * are sent from the send worker thread.
     */
    private static Handler mHandler;

    private void initHandler() {
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                // One toast each for the four send results. Any other code is dropped silently.
                switch(msg.what)
                {
                    case Constants.NOT_CONNECT:
                        Toast.makeText(mainActivity, "设备未连接", Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.NOT_STATE:
                        Toast.makeText(mainActivity, "税控机未进入输入“付款单位”界面", Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.SEND_FAIL:
                        Toast.makeText(mainActivity, "发送失败...", Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.SEND_SUCCESS:
                        Toast.makeText(mainActivity, "发送成功！", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // initViews registers a new observer each time the view is made.
        mainActivity.getContentResolver().unregisterContentObserver(mDbChangeResolver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Bluetooth is shut down only when the fragment itself is destroyed, not when just its
        // view goes away.
        BlueToothManager.CloseBlueTooth();      //停止蓝牙相关工作
    }

    /**
     * Views are found through the activity rather than the inflated root view, so the lookup
     * covers the whole activity hierarchy.
     */
    private void initViews() {
        topHomeImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_home);
        topHomeImg.setOnClickListener(this);
        topMenuImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_menu);
        topMenuImg.setOnClickListener(this);
        getTextFromWeixin = (ImageButton)mainActivity.findViewById(R.id.getTextFromWeixin);
        getTextFromWeixin.setOnClickListener(this);
        getTextFromSms = (ImageButton)mainActivity.findViewById(R.id.getTextFromSms);
        getTextFromSms.setOnClickListener(this);
        changeInputMethod = (ImageButton)mainActivity.findViewById(R.id.changeInputMethod);
        changeInputMethod.setOnClickListener(this);
        menuChooseDevice2 = (Button)mainActivity.findViewById(R.id.menuChooseDevice2);
        menuChooseDevice2.setOnClickListener(this);
        ConnectButton = (LinearLayout)mainActivity.findViewById(R.id.ConnectButton);
        ConnectButton.setOnClickListener(this);
        SendButton = (Button)mainActivity.findViewById(R.id.SendButton);
        SendButton.setOnClickListener(this);
        inputText = (AutoCompleteTextView)mainActivity.findViewById(R.id.inputText);
        inputSum = (TextView)mainActivity.findViewById(R.id.inputSum);
        BlueToothState= (TextView)mainActivity.findViewById(R.id.BlueToothState);

        mBindDeviceTv = (TextView) mainActivity.findViewById(R.id.bingDeviceModel);
        updateBindDeviceInfo();

        // The status label starts from the current connection state; onConnectButtonClicked
        // updates it later.
        if(BlueToothManager.getConnectState())
        {
            BlueToothState.setText("已连接");
        }else{
            BlueToothState.setText("未连接");
        }


        //数据库绑定输入抬头时候的自动补齐
        mAutoAdaper = new AutoCompleteAdapter(mainActivity, R.layout.auto_complete_item, mData);
        inputText.setAdapter(mAutoAdaper);
        // Callbacks of an AsyncQueryHandler run on the thread that created it, here the main
        // thread, so onQueryComplete may touch the adapter directly.
        mQueryHandler = new QueryHandler(mainActivity.getContentResolver());
        startQuery();
        // A Handler made on the main thread makes the observer's callbacks and the delayed reload
        // run there too.
        mDbChangeResolver = new DbChangeResolver(new Handler());
        // 注册数据变化监听
        mainActivity.getContentResolver().registerContentObserver(AutoMessage.Info.CONTENT_URI,
                true, mDbChangeResolver);
    }

    /**
     * A single shared instance, so removeCallbacks in DbChangeResolver can cancel a reload that is
     * still pending.
     */
    private Runnable mDataChangeRunnable = new Runnable() {

        @Override
        public void run() {
            startQuery();
        }
    };

    /**
     * Asynchronous: it returns at once, and onQueryComplete later receives every row, with no
     * selection, ordered by message ascending. The cookie is not read anywhere.
     */
    private void startQuery(){
        mQueryHandler.startQuery(QUERY_AUTO_TOKEN, new Integer(0), AutoMessage.Info.CONTENT_URI,
                new String[]{
                        "message",
                }, null, null, " message ASC "
        );
    }


    /**
     * Looks up the device model in order: saved preference, then the app's manifest meta-data
     * "channel_device". A non-empty meta-data value is cached in the preference so later calls
     * skip the package lookup. When both are empty the label shows the "not set" text; with no
     * activity attached nothing happens.
     */
    public void updateBindDeviceInfo() {
        if (mainActivity != null) {
            SharedPreferences mSharedPreferences = mainActivity.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
            String device = mSharedPreferences.getString("dest_device_model", null);
            if (TextUtils.isEmpty(device)) {
                try {
                    ApplicationInfo appInfo = mainActivity.getPackageManager()
                            .getApplicationInfo(mainActivity.getPackageName(),
                                    PackageManager.GET_META_DATA);
                    device = appInfo.metaData.getString("channel_device");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(device)) {
                    mSharedPreferences.edit().putString("dest_device_model", device).apply();
                }
            }
            if (TextUtils.isEmpty(device)) {
                mBindDeviceTv.setText("未设置税控机机型");
            } else {
                mBindDeviceTv.setText("机型：" + device);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.top_bar_home:
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
                break;
            case R.id.top_bar_menu:
                ((MainActivity)mainActivity).openMenu();
                break;
            case R.id.SendButton:
                // Taken before any check, so the record and provider insert below use exactly what
                // is in the field.
                final String companyName=inputText.getText().toString();
                Company comp = new Company();
                comp.setEmail("user@mail.example");
                comp.name = companyName;
                comp.setTime(new Date());
                comp.setDate(new Date());
                comp.setSync(false);
                comp.setUuid(UUID.randomUUID().toString());
                // 记录输入过的抬头，供自动补齐使用
                ContentValues cv = new ContentValues(1);
                cv.put("message", companyName);
                mainActivity.getContentResolver().insert(AutoMessage.Info.CONTENT_URI, cv);
                // A database failure is only logged; the send below still goes ahead.
                try {
                    ((MainActivity)mainActivity).companyDao.createOrUpdate(comp);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Only a non-empty name starts the Bluetooth send; an empty one gets a long toast
                // instead.
                if(!TextUtils.isEmpty(companyName))
                {
                    pd = new ProgressDialog(mainActivity);
                    pd.setMessage("发送中...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so the screen stays blocked until the worker thread
                    // dismisses the dialog.
                    pd.setCancelable(false);
                    pd.show();

                    // The readiness check and the send run off the main thread; their result goes
                    // back through mHandler.
                    new Thread()
                    {
                        @Override
                        public void run() {
                            int testReady;
                            // Gives this worker thread a Looper, which the Handler created below
                            // requires; without it that constructor throws.
                            Looper.prepare();
                            Message msg = new Message();
                            // Only SEND_READY goes on to the real send, and the send's own
                            // result replaces msg.what. Any other readiness code goes to mHandler
                            // as it is.
                            testReady = BlueToothManager.CheckSendReady(mainActivity, companyName);
                            msg.what = testReady;
                            Log.i("RenGH", "msg.what: "+msg.what);
                            if(testReady == Constants.SEND_READY) {
                                msg.what = BlueToothManager.onSendButtonClicked(mainActivity, companyName);
                                pd.dismiss();
                                mHandler.sendMessage(msg);
                            }else{
                                pd.dismiss();
                                mHandler.sendMessage(msg);
                            }
                            // The looper runs so that a toast made on this thread can show and
                            // hide; it quits once a long toast is over.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.myLooper().quit();
                                }
                            }, 5000);
                            // Blocks here until the delayed quit runs about 5000 ms later, after
                            // which the thread ends.
                            Looper.loop();
                        };
                    }.start();
                }else{
                    Toast.makeText(mainActivity, "未输入抬头信息", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menuChooseDevice2:
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.SKJ_LIST_FRAGMENT_INDEX);
                break;
            case R.id.ConnectButton:
                onConnectButtonClicked();
                break;
            case R.id.getTextFromSms:
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.SMS_LIST_FRAGMENT_INDEX);
                break;
            // Without login, a dialog offers the login screen (positive button) or the register
            // screen (negative button) instead.
            case R.id.getTextFromWeixin:
                if(((MainActivity)mainActivity).loginState) {
                    ((MainActivity) mainActivity).setDisplayLayout(MainActivity.WEIXIN_LIST_FRAGMENT_INDEX);
                }else {
                    dialog();
                }
                break;
            case R.id.changeInputMethod:
                ChangeInputMethod.changeInputMethod(mainActivity);
                break;
        }
    }

    /**
     * Informational only: both buttons just dismiss the dialog.
     */
    protected void CheckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage("您还未进行蓝牙认证！");
        builder.setTitle("蓝牙认证");
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {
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

    //与之前记录的时间相差大于等于7天且未认证时弹出对话框。
    private void CheckBluet()
    {
        // Both formatters use the same pattern: one formats the current time, the other parses
        // both timestamps. Formatting and reparsing drops the milliseconds of "now".
        SimpleDateFormat formatter   =   new   SimpleDateFormat   ("yyyyMMddHHmmss");
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate    =   new    Date(System.currentTimeMillis());//获取当前时间
        String nowString    =    formatter.format(curDate);
        SharedPreferences mmSharedPreferences = mainActivity.getSharedPreferences("bluetooth_check", Context.MODE_PRIVATE);
        String checkinfo = mmSharedPreferences.getString("bluetooth_check_key", null);
        String date = mmSharedPreferences.getString("bluetooth_check_time", null);
        // A missing time is seeded with a fixed default, and a missing key with "0", meaning not
        // verified; both are also saved so later runs read them back.
        if(TextUtils.isEmpty(date))
        {
            date = "20160801133140";
            mmSharedPreferences.edit().putString("bluetooth_check_time", "20160801133140").apply();
        }
        if (TextUtils.isEmpty(checkinfo)) {
            mmSharedPreferences.edit().putString("bluetooth_check_key", "0").apply();
            checkinfo = "0";
        }
        try {
            Date now = df.parse(nowString);
            Date end = df.parse(date);
            // Integer division truncates to whole days, and abs makes a stored time in the future
            // count the same way. Example: 8 days 2 hours gives 698,400,000 ms / 86,400,000 = 8,
            // so the dialog shows; 6 days 23 hours gives 6, so it does not.
            long diff = now.getTime() - end.getTime();//这样得到的差值是毫秒级别
            long days = Math.abs(diff / (1000 * 60 * 60 * 24));
            if((days >= 7) && checkinfo.equals("0"))                     //天数相差大于等于7天，未认证，弹出认证对话框，时间赋值为现在的时间；
            {
                CheckDialog();
                // Resetting the stored time to now means the dialog cannot appear again for at
                // least another 7 days.
                mmSharedPreferences.edit().putString("bluetooth_check_time", nowString).apply();
            }
        } catch (ParseException e) {
            // A stored time that cannot be parsed skips the check silently.
            e.printStackTrace();
        }

    }

    private void onConnectButtonClicked()
    {
        // The status label follows getConnectState whatever the result is. Only result 1 opens
        // the device list.
        int result = BlueToothManager.ConnectButton(mainActivity);
        if(BlueToothManager.getConnectState())
        {
            BlueToothState.setText("已连接");
        }else{
            BlueToothState.setText("未连接");
        }
        if(result == 1)
        {
            ((MainActivity)mainActivity).setDisplayLayout(MainActivity.DEVICE_FRAGMENT_INDEX);
        }
    }

    @SuppressLint("HandlerLeak")
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(getString(R.string.NologinDialogMsg));
        builder.setTitle(getString(R.string.NoLoginDialogTitle));
        builder.setPositiveButton(getString(R.string.NoLoginDialogLoginBtn),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        ((MainActivity)mainActivity).setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX);
                    }
                });
        builder.setNegativeButton(getString(R.string.NoLoginDialogSiginBtn),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((MainActivity)mainActivity).setDisplayLayout(MainActivity.SIGIN_FRAGMENT_INDEX);
                    }
                });
        builder.create().show();
    }

    /**
     * Debounces provider changes: each change cancels any pending reload and schedules a new one
     * 300 ms later. Changes at 0, 100 and 200 ms therefore cause a single query at about 500 ms.
     */
    private class DbChangeResolver extends ContentObserver {
        /**
         * This field shadows the outer static mHandler; it is the observer's own main-thread
         * handler, not the toast handler.
         */
        private Handler mHandler;

        public DbChangeResolver(Handler handler) {
            super(handler);
            mHandler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mHandler.removeCallbacks(mDataChangeRunnable);
            mHandler.postDelayed(mDataChangeRunnable, 300);
        }

    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case QUERY_AUTO_TOKEN:
                    // A null cursor leaves the previous suggestions in place.
                    if ( cursor != null) {
                        mData.clear();
                        while (cursor.moveToNext()) {
                            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor
                            // lacks the "message" column.
                            mData.add(cursor.getString(cursor.getColumnIndexOrThrow("message")));
                        }
                        // The cursor is closed after its strings are copied, so the list no longer
                        // depends on it.
                        cursor.close();
                        mAutoAdaper.notifyDataSetChanged();
                    }
                    break;
            }



        }
    }
}
