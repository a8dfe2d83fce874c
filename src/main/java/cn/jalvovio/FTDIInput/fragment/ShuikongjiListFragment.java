/*
 * Shows a fixed list of device model labels in the activity's list view, stores the label the user
 * taps as the chosen model, and then returns to the entry screen. initViews builds the list and
 * connects the list and the shared top-bar buttons to this fragment. onItemClick handles list taps
 * and onClick handles the buttons.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed list of target device models. Picking one stores it and switches to the entry screen, the
 * same target as the home button.
 */
public class ShuikongjiListFragment extends DialogFragment
		implements
			View.OnClickListener,
			AdapterView.OnItemClickListener {

	/**
	 * Log tag for the model choice logged in onItemClick.
	 */
	private static final String TAG = "ShuikongjiListFragment";
	private List<String> list;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private Activity mainActivity;
	private ImageButton topMenuImg, topHomeImg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_shuikongji_list,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = this.getActivity();
		initViews();
	}

	/**
	 * Views come from the activity's hierarchy, so the list view and top bar must already be
	 * attached when onActivityCreated calls this.
	 */
	private void initViews() {
		topHomeImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_home);
		topHomeImg.setOnClickListener(this);
		topMenuImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_menu);
		topMenuImg.setOnClickListener(this);

		listView = (ListView) mainActivity
				.findViewById(R.id.shuikongjiListView);
		listView.setOnItemClickListener(this);

		// The order here fixes each label's position, and onItemClick maps the tapped position
		// straight back into this list, so reordering or inserting entries changes which label a
		// given row stores.
		list = new ArrayList<String>();
		list.add("PC输入");
		list.add("新大陆");
		list.add("海康立方");
		list.add("威远(218A和280)和上广电");
		list.add("深科技、哈工大");
		list.add("浪潮");
		list.add("江苏大唐");
		list.add("江苏大唐2");
		list.add("亿利达");
		list.add("桑达");
		list.add("方正天赋");
		list.add("方正天赋 2");
		list.add("爱信诺带屏(原APE3000)");
		list.add("紫金万成");
		list.add("新跃");
		list.add("海信");
		list.add("胜创通");
		list.add("易轸");

		// The adapter is backed by this same list, so rows and positions stay in step with
		// list.get in onItemClick.
		adapter = new ArrayAdapter<String>(mainActivity,
				android.R.layout.simple_expandable_list_item_1, list);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Only the two top-bar buttons are registered with this listener; any other id falls
		// through to default.
		switch (v.getId()) {
			case R.id.top_bar_home :
				((MainActivity) mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
				break;
			case R.id.top_bar_menu :
				((MainActivity) mainActivity).openMenu();
				break;
			default :
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Navigation to the entry screen happens whether or not the save ran.
		String device = list.get(position);
		Log.i(TAG, "选择机型：" + device);
		if (!TextUtils.isEmpty(device)) {
			// The label text itself is stored under dest_device_model in the private
			// application_settings file, so editing a label changes what gets stored. apply()
			// writes in the background.
			SharedPreferences mSharedPreferences = mainActivity
					.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
			mSharedPreferences.edit().putString("dest_device_model", device)
					.apply();
		} else {
			// An empty label stores nothing and shows this toast instead.
			Toast.makeText(mainActivity, "选择机型出错", Toast.LENGTH_LONG).show();
		}
		((MainActivity) mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
	}

}
