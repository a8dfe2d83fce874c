/*
 * Shows a dialog that lists Bluetooth devices found by discovery, splits them into paired and
 * unpaired lists, and connects to the row the user taps. onActivityCreated builds both list
 * adapters, registers the broadcast receiver and creates the handler, and onResume then starts
 * discovery, whose broadcasts fill the lists. A tap reads the MAC from the row and may query and
 * bind it through two asynchronous REST posts, which cache their replies in the "bluetooth_check"
 * preferences. It then connects on a worker thread, and the result returns through the static
 * mHandler, which on success dismisses the dialog and switches the host's layout. The host
 * activity must implement DeviceListListener and be a MainActivity.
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
import android.content.SharedPreferences;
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class DeviceListFragment extends DialogFragment implements View.OnClickListener{
	private String TAG = "DeviceListActivity";	
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private ProgressDialog pd;  
	/**
	 * These static fields are shared by every instance of this fragment, so a newly created
	 * instance overwrites what an older one stored.
	 */
	private static Activity mainActivity;//MainActivity
	private static Handler mHandler;
	private DeviceListListener listen;
	/**
	 * address1 holds the MAC of the tapped row and is sent in both server requests, while address2
	 * holds the MAC last bound, read from preferences.
	 */
	private static String address1;
	private static String address2;
	static Button button_scan;
    static Button button_cancel;   
    /**
     * Set to the same MAC as address1 and read by the worker thread in ConnectBlueTooth.
     */
    private static String address; 
    private static View rootView;
    static TextView title;
    private ProgressDialog pd2; 
	public SlidingMenu slidingMenu;
	/**
	 * Holds the "success" value from the bluetooth/query reply; it is stored as
	 * bluetooth_check_key and shown by the CESHI message.
	 */
	public String CheckBlue;
	private ProgressDialog pdd;
	public  Handler handler;
	public  DeviceListFragment() {
		
	}
	/**
	 * The host activity implements this, and the handler calls it on a successful connection
	 * before dismissing the dialog.
	 */
	public interface DeviceListListener {
		 public void onConnectButtonClicked();
	 }
	  @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    	//Dialog-Fragment无标题头

	    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);	    	
	    	// Kept static so the broadcast receiver and onActivityCreated can reach the list
	    	// titles and views.
	    	rootView = inflater.inflate(R.layout.fragment_devicelist, container, false);    		    
	        button_cancel = (Button) rootView.findViewById(R.id.button_cancel);
	        button_cancel.setOnClickListener(this);
	        title = (TextView) rootView.findViewById(R.id.devicelist_title);
	        return rootView;
	    }
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = getActivity();   
        // Throws ClassCastException if the host activity does not implement DeviceListListener.
        listen=(DeviceListListener) mainActivity;
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(mainActivity, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(mainActivity, R.layout.device_name);   
      
        ListView pairedListView = (ListView) rootView.findViewById(R.id.paired_devices);  //标题：已配对            
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        ListView newDevicesListView = (ListView) rootView.findViewById(R.id.new_devices);           
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        
    	// One receiver is registered under two filters, and onReceive branches on the action; the
    	// single unregisterReceiver in onDestroyView removes both registrations.
    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    	mainActivity.registerReceiver(mReceiver, filter);
    	
    	IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	mainActivity.registerReceiver(mReceiver, filter1);

    	// getDefaultAdapter returns null on hardware without Bluetooth, and the calls below need a
    	// real adapter.
    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();         

    	// The handler must exist before any tap, because the connect thread and checkAubt/autbt
    	// post to it.
    	initHandler();

    }
    private void initHandler() {
    	// This Handler is created on the thread that runs onActivityCreated, so handleMessage runs
    	// there. CESHI shows the server's CheckBlue text.
    	// Codes not listed here are ignored.
    	mHandler = new  Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case Constants.CONNECT_SUCCESS:					
					Toast.makeText(mainActivity, "连接成功", Toast.LENGTH_SHORT).show();//0 for short and 1 for long
					listen.onConnectButtonClicked();//进入界面
					DeviceListFragment.this.dismiss();
					((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
					break;
				case Constants.CESHI:
					Toast.makeText(mainActivity, CheckBlue, Toast.LENGTH_SHORT).show();//0 for short and 1 for long
					listen.onConnectButtonClicked();//进入界面
					DeviceListFragment.this.dismiss();
					((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
					break;
				case Constants.CONNECT_FAIL:
					Toast.makeText(mainActivity, "连接失败，请确认从正规渠道购买了适配器", Toast.LENGTH_SHORT).show();//0 for short and 1 for long
					break;					
				}
			}};
    }
  
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();   
	     // Each resume restarts the scan; doDiscovery cancels any scan already running first.
	     doDiscovery();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
	    // Make sure we're not doing discovery anymore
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
    
    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {   
	    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	    	
	    	// Each row reads "name\naddress", as built by mReceiver, or is the placeholder text.
	    	String info = ((TextView) v).getText().toString();      	
	        // The placeholder row has no address to take.
	        if (info.equals("没有找到新设备")) {
	        	return;
	        }
	        // A colon-separated MAC is 17 characters, so "HC05\n00:11:22:33:44:55" yields
	        // "00:11:22:33:44:55".
	        address1 = info.substring(info.length()-17);//取mac地址，最后17位	       
	        SharedPreferences mmSharedPreferences = mainActivity.getSharedPreferences("bluetooth_check", Context.MODE_PRIVATE);
	        // This is null if no bind has succeeded yet, and then the comparison below is false
	        // and the toast shows.
	        address2 = mmSharedPreferences.getString("bluetooth_check_ad",null);
	        String checkinfo1 = mmSharedPreferences.getString("bluetooth_check_key",null);	 	        
	        
	        // checkAubt and autbt both post asynchronously, so their replies reach preferences
	        // after this method has already read them; only a stored key of "0" sends the
	        // requests.
	        if("0".equals(checkinfo1)){	 
	       	    //校验蓝牙是否被绑定
	        	checkAubt();
	        }  
		        
	        // A different MAC only shows a toast, and the connection still goes ahead.
	        if(!address1.equals(address2)){//判断是否上次连接的蓝牙
	        	Toast.makeText(mainActivity, "更换芯片请重新认证", Toast.LENGTH_LONG).show(); 
	        } 
	        
	        if("0".equals(checkinfo1)){
		       autbt(); 
	        }
	        
	        
	        // Discovery is stopped before connecting because an active scan slows Bluetooth
	        // connections.
	        if (mBtAdapter.isDiscovering()) {
    	        mBtAdapter.cancelDiscovery();
    	    } 
	        if(info.equals("没有找到新设备")){
        		  return;
        	  } else{	
	    	  // The spinner cannot be cancelled by the back key, and ConnectBlueTooth dismisses it
	    	  // in both of its outcomes.
	    	  pd = new ProgressDialog(mainActivity);  
	          pd.setMessage("连接中...");
	          pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条  
	          pd.setCancelable(false);// 设置是否可以按下返回键取消  
	          pd.show();  	    	
	          address = info.substring(info.length()-17);//取mac地址，最后17位
	    	  // The connection runs on a worker thread. Its result returns to the UI through
	    	  // mHandler as CONNECT_SUCCESS or CONNECT_FAIL.
	    	  new Thread() {
	                public void run() {
	                    try {
	                    	ConnectBlueTooth();
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            }.start();  
        	  }        	  
	     } 
    };
    
	@Override
	public void onClick(View view) {
		switch (view.getId()) {			
		case R.id.button_cancel:	        	
	        	// Dismissing leads to onDestroyView, which stops discovery and unregisters the
	        	// receiver.
	        	DeviceListFragment.this.dismiss();
		        break;
		default:
			break;
		}
	}
    
    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	        String action = intent.getAction();
	       
	        
	        // When discovery finds a device
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {	           
	        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        	// Bonded devices go to the paired list and all others to the new list, and each
	        	// list's title is made visible when an entry is added; the paired list is filled
	        	// only from discovery results.
	        	if(device.getBondState()!= BluetoothDevice.BOND_BONDED){
	        		rootView.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);	     
	        		mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());	        	
	        	}else{
	        		rootView.findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
	 	            mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
	        	}
	        	
	        // When discovery is finished, change the title
		                                                                                                                                   
	        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	        	// This replaces the "searching" title that doDiscovery set.
	        	title.setText("选择要连接的设备");     
	        	
	            // When nothing unbonded was found, a placeholder row is added, and a tap on that
	            // exact text returns early in the click listener.
	            if (mNewDevicesArrayAdapter.getCount() == 0) {               	
	            	rootView.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
	                String noDevices = "没有找到新设备";
	                mNewDevicesArrayAdapter.add(noDevices);
	            }
	        }	        
	    }	  
	};
	
    private void doDiscovery() {
    	// The title keeps this text until ACTION_DISCOVERY_FINISHED arrives.
    	title.setText("查找设备中...");
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
        	mBtAdapter.cancelDiscovery();
	    }
        // Request discover from BluetoothAdapter
        	mBtAdapter.startDiscovery();   
    }
    
   
    //校验蓝牙是否被绑定
    private void checkAubt(){
    	// With no connection, NOT_NETWORK is posted to mHandler and no request is sent.
    	if (!HttpUtil.hasInternet(mainActivity)) {
			mHandler.sendEmptyMessage(((MainActivity) mainActivity).NOT_NETWORK);
		}
		else {
			// The callback below captures userinfo to store its uid on success.
			UserInfo userinfo = PreferenceHelper.getManager(mainActivity).loadUserSetting();

			
			JSONObject jsonParams = new JSONObject();
	        
	        try {
        		// The request body is {"uid": ..., "mac": address1}; if put throws, the post still
        		// goes out with whatever fields were set.
        		jsonParams.put("uid", userinfo.uid);
        		jsonParams.put("mac", address1);            		       		      		
	        }catch(JSONException e){
        		e.printStackTrace();
        	}
	        		        	
        	JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler() {
        		   
				@Override
        		public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
        			if (statusCode == 200) {        				
        				Log.i("CHECK","Check sucessful!");        			
		        		// optString yields "" when the key is absent, and that value becomes
		        		// bluetooth_check_key, so later taps send the requests again only when the
		        		// stored value is "0".
		        		CheckBlue = obj.optString("success","");
		    	        SharedPreferences mSharedPreferences = mainActivity.getSharedPreferences("bluetooth_check", Context.MODE_PRIVATE);         	    	        
	        			// The two keys are written through two separate editors, and each one is
	        			// applied on its own.
	        			mSharedPreferences.edit().putString("bluetooth_check_key",CheckBlue).apply();
	        			mSharedPreferences.edit().putString("bluetooth_check_uid",userinfo.uid).apply();
        			}
        			else {
        				Log.e("Abut", "Check failed!" + statusCode + ": " + obj.toString());
        			}
        		}
				
				// The failure callbacks have empty bodies, so the cached preferences keep their
				// earlier values.
				@Override
				public void onFailure(int statusCode,Header[] headers,Throwable throwable,JSONObject errorResponse){
					
		     	}
				@Override
				public void onFailure(int statusCode,Header[] headers,Throwable throwable,JSONArray errorResponse){
					
		     	}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					
				}
			};
			try {
    			// The path is relative, and MavenRestClient resolves it; any exception from post
    			// is logged here.
    			MavenRestClient.post(mainActivity, "bluetooth/query",jsonParams, jhandler);
    		}
    		catch (Exception e) {
    			Log.e(TAG, Log.getStackTraceString(e));
    		}
			
		}
    }
    
    //认证蓝牙
    private void autbt(){
    	
    	// This is the same network check as in checkAubt, and it also sends nothing when offline.
    	if (!HttpUtil.hasInternet(mainActivity)) {
			mHandler.sendEmptyMessage(((MainActivity) mainActivity).NOT_NETWORK);
		}
		else {
			UserInfo userinfo = PreferenceHelper.getManager(mainActivity).loadUserSetting();

			JSONObject jsonParams = new JSONObject();
	        
	        try {
        		jsonParams.put("uid", userinfo.uid);
        		jsonParams.put("mac", address1);            		       		      		
	        }catch(JSONException e){
        		e.printStackTrace();
        	}
	        		        	
        	JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler() {
        		   
				@Override
        		public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
        			// On HTTP 200 the uid and the tapped MAC are stored, and bluetooth_check_ad
        			// becomes address2 for the comparison on the next tap.
        			if (statusCode == 200) {
        				Log.i("ABUT","ABUT sucessful!");        			
		        		SharedPreferences nmmSharedPreferences = mainActivity.getSharedPreferences("bluetooth_check", Context.MODE_PRIVATE);
	        			nmmSharedPreferences.edit().putString("bluetooth_check_uid",userinfo.uid).apply();
	        			nmmSharedPreferences.edit().putString("bluetooth_check_ad",address1).apply();
        			} 
        			else {
        				Log.e("UserManager", "Register failed!" + statusCode + ": " + obj.toString());
        			}
        		}
				@Override
	        	public void onFailure(int statusCode,Header[] headers,Throwable throwable,JSONArray errorResponse){
					
		     	}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
					
				}
			};
    		// The bind request carries the same uid and mac body as the query request.
    		MavenRestClient.post(mainActivity, "bluetooth/bind",jsonParams, jhandler);	
		}
    }
    
  //蓝牙连接
    private void ConnectBlueTooth(){
    	
		// what is set to CONNECT_SUCCESS or CONNECT_FAIL below, depending on whether
		// BlueToothManager reports a connection.
		Message msg = new Message();	    	  
  	    // This runs on the worker thread started by the click listener, and the boolean result
  	    // selects the message code.
  	    if(BlueToothManager.ConnectBlueTooth(address)){//连接蓝牙
  	    	   // The dialog is dismissed before the message is sent, so the handler never acts
  	    	   // while the spinner is still showing.
  	    	   pd.dismiss();
  			   msg.what = Constants.CONNECT_SUCCESS;
  		       mHandler.sendMessage(msg);
  	    }else{
  	    	pd.dismiss();
  	    	msg.what = Constants.CONNECT_FAIL;
  		    mHandler.sendMessage(msg);
  	    }
  	  }
}
