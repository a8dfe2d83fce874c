/*
 * Shows a dialog that scans for nearby Bluetooth devices and lists them in two lists, one for
 * unpaired devices and one for paired devices. Tapping a row takes the device MAC address from
 * that row. On a worker thread it then posts the address with the stored user id to the server's
 * bind endpoint. Discovery starts in onResume and stops in onDestroyView, and one receiver,
 * registered in onActivityCreated and unregistered in onDestroyView, fills the lists. A UI-thread
 * Handler turns connect-result messages from ConnectBlueTooth into toasts; on success it notifies
 * the host activity, closes the dialog and switches the main layout.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.FTDIInput.tools.BlueToothManager;
import cn.jalvovio.FTDIInput.tools.Constants;
import cn.jalvovio.api.MavenRestClient;
import cn.jalvovio.api.PreferenceHelper;
import cn.jalvovio.utils.HttpUtil;
import cn.jalvovio.vo.UserInfo;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙认证(绑定)Fragment
 */
@SuppressLint("HandlerLeak")
public class IdenFragment extends DialogFragment implements View.OnClickListener {

	private String TAG = "IdenActivity";
	/**
	 * Static, so the receiver and click listener always reach the most recently inflated layout;
	 * each onCreateView overwrites it.
	 */
	private static View rootView;
	private static Activity mainActivity;
	/**
	 * MAC address of the last tapped row, written on the UI thread and read by autbt and
	 * ConnectBlueTooth.
	 */
	private static String address;
	private static String address1;

	static Button button_cancel1;
	static Button button_scan;
	static TextView title1;
	private ProgressDialog pd;
	private ProgressDialog pd2;

	/**
	 * Set by casting the host activity, so an activity that does not implement DeviceListListener
	 * makes onActivityCreated throw ClassCastException.
	 */
	private DeviceListListener listen;

	public static interface DeviceListListener {
		void onConnectButtonClicked();
	}

	public SlidingMenu slidingMenu;

	private BluetoothAdapter mBtAdapter;

	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A window feature must be requested before the dialog's content is set, which is why this
		// runs at the start of onCreateView.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootView = inflater.inflate(R.layout.fragment_iden, container, false);
		button_cancel1 = (Button) rootView.findViewById(R.id.button_cancel1);
		button_cancel1.setOnClickListener(this);
		title1 = (TextView) rootView.findViewById(R.id.devicelist_title1);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainActivity = getActivity();
		listen = (DeviceListListener) mainActivity;

		// Initialize the array adapters for paired and newly found devices
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(mainActivity, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(mainActivity, R.layout.device_name);

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) rootView.findViewById(R.id.paired_devices1);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) rootView.findViewById(R.id.new_devices1);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver gets a second filter below; the single unregisterReceiver call in
		// onDestroyView removes both registrations.
		mainActivity.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mainActivity.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Must run after mainActivity and listen are assigned, because the handler's messages use
		// both.
		initHandler();
	}

	private void initHandler() {
		// Built on the main thread, so handleMessage runs on the UI thread even when
		// ConnectBlueTooth sends from a worker; the field is static, so the newest instance's
		// handler replaces older ones.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.CONNECT_SUCCESS:
					Toast.makeText(mainActivity, "连接成功", Toast.LENGTH_SHORT).show();
					// The order is notify the host, close this dialog, then switch the main layout
					// to the entry fragment.
					listen.onConnectButtonClicked();
					dismiss();
					((MainActivity) mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
					break;
				case Constants.CONNECT_FAIL:
					Toast.makeText(mainActivity, "连接失败，请确认从正规渠道购买了适配器", Toast.LENGTH_SHORT).show();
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

		// Every return to the foreground starts a fresh scan; the title shows the scanning text
		// until ACTION_DISCOVERY_FINISHED arrives.
		doDiscovery();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		// The scan is stopped before the receiver is removed, so no scan keeps running after the
		// view is gone.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		// Unregister broadcast listeners
		mainActivity.unregisterReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel1:
			dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * A scan that is already running is cancelled and restarted rather than joined.
	 */
	private void doDiscovery() {
		// Indicate scanning in the title
		title1.setText("查找设备中...");

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {

			// Get the device MAC address, which is the last 17 chars in the
			// View
			String info = ((TextView) v).getText().toString();
			// A MAC address is 17 characters (six hex pairs and five colons), and rows are
			// "name\naddress", so "Dev\n00:11:22:33:44:55" yields "00:11:22:33:44:55"; shorter
			// rows leave the previous address in place.
			if (info.length() >= 17) {
				address = info.substring(info.length() - 17);
			}
			// 连接网络检测
			if (!HttpUtil.hasInternet(mainActivity)) {
				Toast.makeText(mainActivity, getString(R.string.login_no_network), Toast.LENGTH_LONG).show();
			} else {
				// Cancel discovery because it's costly and we're about to
				// connect
				if (mBtAdapter.isDiscovering()) {
					mBtAdapter.cancelDiscovery();
				}

				// The placeholder row added when no unpaired device was found is ignored when
				// tapped.
				if (info.equals("没有找到新设备")) {

				} else if (!HttpUtil.hasInternet(mainActivity)) {
					Toast.makeText(mainActivity, getString(R.string.login_no_network), Toast.LENGTH_LONG).show();
				} else {
					pd2 = new ProgressDialog(mainActivity);
					pd2.setMessage("蓝牙认证中");
					pd2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Not cancelable, so the user cannot dismiss the spinner while the bind
					// request is being sent.
					pd2.setCancelable(false);
					pd2.show();
					address = info.substring(info.length() - 17);
					// The bind request runs off the UI thread; any exception is caught and printed
					// so it does not end the process.
					new Thread() {

						@Override
						public void run() {
							try {

								autbt();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();

				}
			}
		}
	};

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Unpaired devices go to the new list, paired ones to the
				// paired list
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					rootView.findViewById(R.id.title_new_devices1).setVisibility(View.VISIBLE);
					// A device without a name gives "null\n" plus the address, and the last 17
					// characters are still the address.
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());

				} else {
					rootView.findViewById(R.id.title_paired_devices1).setVisibility(View.VISIBLE);
					mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
				// When discovery is finished, change the title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				title1.setText("选择要认证的设备");
				// The placeholder is added only when no unpaired device turned up during the whole
				// scan.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					rootView.findViewById(R.id.title_new_devices1).setVisibility(View.VISIBLE);
					String noDevices = "没有找到新设备";
					mNewDevicesArrayAdapter.add(noDevices);
				}
			}
		}
	};

	@SuppressWarnings("static-access")
	private static Handler mHandler = null;

	private void autbt() {
		// Reads the user saved by LoginFragment after a successful login; the uid there comes from
		// the server's login reply.
		UserInfo userinfo = PreferenceHelper.getManager(mainActivity).loadUserSetting();
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("uid", userinfo.uid);
			// The address was set on the UI thread before Thread.start, which makes it visible to
			// this worker thread.
			jsonParams.put("mac", address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler() {
		};
		// Sends {"uid": ..., "mac": ...} as a JSON body to the relative path "bluetooth/bind".
		MavenRestClient.post(mainActivity, "bluetooth/bind", jsonParams, jhandler);
	}

	/**
	 * Attempts a Bluetooth connection to the current address, dismisses pd, and reports
	 * CONNECT_SUCCESS or CONNECT_FAIL through mHandler so the UI work runs on the main thread.
	 */
	private void ConnectBlueTooth() {
		Message msg = new Message();
		if (BlueToothManager.ConnectBlueTooth(address)) {
			pd.dismiss();
			msg.what = Constants.CONNECT_SUCCESS;

			mHandler.sendMessage(msg);
		} else {

			pd.dismiss();
			msg.what = Constants.CONNECT_FAIL;

			mHandler.sendMessage(msg);
		}
	}

}
