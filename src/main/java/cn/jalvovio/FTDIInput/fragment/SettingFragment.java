/*
 * Shows the logged-in user's name, WeChat name and email, and lets the user edit and save them.
 * Each display or save first reads the five-line info file through readUserInfoAppFile, which
 * falls back to the saved login. setAndEnableEdit switches the three fields between a read-only
 * labelled view and editable raw values. onClick handles the shared top-bar buttons and the rows
 * of this screen, and the finish button writes the edited values back with savaUserInfo before
 * returning to the read-only view.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.api.PreferenceHelper;
import cn.jalvovio.vo.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用户设置
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

	private ImageButton topMenuImg, topHomeImg;
	private Activity mainActivity;
	private EditText userNameText, userWeixinNameText, userEmailAddrText;

	private View nameView;
	private View weixinNameView;
	private View emailAddrView;
	private View commitErrorView;
	private View aboutView;
	private Button editUserInfo;
	private Button finishEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_users_setting,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up in the activity, not in the inflated root, so this fragment's layout
		// must already be attached when this runs.
		mainActivity = this.getActivity();
		initViews();
		// The screen starts read-only; the fields become editable only through the edit button.
		setAndEnableEdit(false);
	}

	private void initViews() {
		// findViewById on the activity also reaches the top bar outside this fragment's own
		// layout.
		topHomeImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_home);
		topHomeImg.setOnClickListener(this);
		topMenuImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_menu);
		topMenuImg.setOnClickListener(this);

		nameView = (LinearLayout) mainActivity.findViewById(R.id.nameView);
		nameView.setOnClickListener(this);
		weixinNameView = (LinearLayout) mainActivity.findViewById(R.id.weixinNameView);
		weixinNameView.setOnClickListener(this);
		emailAddrView = (LinearLayout) mainActivity.findViewById(R.id.emailAddrView);
		emailAddrView.setOnClickListener(this);
		commitErrorView = (LinearLayout) mainActivity.findViewById(R.id.commitErrorView);
		commitErrorView.setOnClickListener(this);
		aboutView = (LinearLayout) mainActivity.findViewById(R.id.aboutView);
		aboutView.setOnClickListener(this);

		editUserInfo = (Button) mainActivity.findViewById(R.id.editUserInfo);
		editUserInfo.setOnClickListener(this);
		finishEdit = (Button) mainActivity.findViewById(R.id.finishEdit);
		finishEdit.setOnClickListener(this);

		userNameText = (EditText) mainActivity.findViewById(R.id.nameText);
		userWeixinNameText = (EditText) mainActivity.findViewById(R.id.weixinNameText);
		userEmailAddrText = (EditText) mainActivity.findViewById(R.id.emailAddrText);
	}

	/**
	 * The user's info [uid, user name, password, WeChat name, email], one per line in the app's
	 * private file; until the logged-in user writes that file, the saved login with no WeChat name
	 * and email.
	 */
	private String[] readUserInfoAppFile() {
		UserInfo userinfo = PreferenceHelper.getManager(mainActivity).loadUserSetting();
		try {
			FileInputStream in = mainActivity.openFileInput(LoginFragment.LOGIN_INFO_FILE_NAME);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies the whole file in 1 KB chunks; read returns -1 only at end of stream.
			for (int len; (len = in.read(buffer)) != -1;) {
				text.write(buffer, 0, len);
			}
			in.close();
			// A limit of -1 keeps trailing empty strings, so "u1\nbob\npw\n\n" gives the five
			// entries ["u1","bob","pw","",""] even when the last two are blank.
			String[] info = text.toString("UTF-8").split("\n", -1);
			// A file written for a different uid is ignored, and the fallback below is returned
			// instead.
			if (info[0].equals(userinfo.uid)) {
				return info;
			}
		} catch (FileNotFoundException e) {
			// not written yet
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// A fresh array on each call, so callers may overwrite entries before writing it back.
		return new String[] { userinfo.uid, userinfo.username, userinfo.password, "", "" };
	}

	/**
	 * Reads the info again on every call, so the fields always reflect the file as it is after any
	 * save.
	 */
	private void setAndEnableEdit(Boolean b) {
		String[] userInfo = readUserInfoAppFile();
		if (userInfo != null) {
			if (b) {// enable edit for user
				userNameText.setBackgroundResource(R.drawable.bg_edittext_normal);
				userWeixinNameText.setBackgroundResource(R.drawable.bg_edittext_normal);
				userEmailAddrText.setBackgroundResource(R.drawable.bg_edittext_normal);
				// Edit mode loads the stored values, not the displayed text, so the label prefixes
				// shown in read-only mode never become part of the edited values.
				userNameText.setText(userInfo[1]);
				userWeixinNameText.setText(userInfo[3]);
				userEmailAddrText.setText(userInfo[4]);
				userNameText.setPadding(10, 10, 10, 10);
				userWeixinNameText.setPadding(10, 10, 10, 10);
				userEmailAddrText.setPadding(10, 10, 10, 10);
			} else {
				userNameText.setBackgroundColor(Color.TRANSPARENT);
				userWeixinNameText.setBackgroundColor(Color.TRANSPARENT);
				userEmailAddrText.setBackgroundColor(Color.TRANSPARENT);
				userNameText.setText(getString(R.string.userNameInfo)+userInfo[1]);
				userWeixinNameText.setText(getString(R.string.userWeixinNameInfo)+userInfo[3]);
				userEmailAddrText.setText(getString(R.string.userEmailAddrInfo)+userInfo[4]);
				userNameText.setPadding(0, 0, 0, 0);
				userWeixinNameText.setPadding(0, 0, 0, 0);
				userEmailAddrText.setPadding(0, 0, 0, 0);
			}
			// All three fields share this enabled state, which onClick uses to detect edit mode.
			userNameText.setEnabled(b);
			userWeixinNameText.setEnabled(b);
			userEmailAddrText.setEnabled(b);
		} else {
			// On a read failure the fields keep whatever text and state they already had.
			Toast.makeText(mainActivity, getString(R.string.getUserInfoFailed), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_home:
			((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
			break;
		case R.id.top_bar_menu:
			((MainActivity)mainActivity).openMenu();
			break;
		case R.id.nameView:
			Toast.makeText(mainActivity, "name", Toast.LENGTH_LONG).show();
			break;
		case R.id.weixinNameView:
			Toast.makeText(mainActivity, "weixin", Toast.LENGTH_LONG).show();
			break;
		case R.id.emailAddrView:
			Toast.makeText(mainActivity, "email", Toast.LENGTH_LONG).show();
			break;
		case R.id.commitErrorView:
			((MainActivity)mainActivity).setDisplayLayout(MainActivity.COMMIT_ERROR_FRAGMENT_INDEX);
			break;
		case R.id.aboutView:
			((MainActivity)mainActivity).setDisplayLayout(MainActivity.ABOUT_FRAGMENT_INDEX);
			break;
		case R.id.editUserInfo:
			setAndEnableEdit(true);
			break;
		case R.id.finishEdit:
			// The finish button does nothing outside edit mode; checking one field is enough
			// because setAndEnableEdit toggles all three together.
			if (userWeixinNameText.isEnabled()) {
				savaUserInfo();
				// Runs after the save so the read-only view re-reads the file just written.
				setAndEnableEdit(false);
			}
			break;
		default:
			break;
		}
	}

	private void savaUserInfo() {
		// Re-reading keeps the uid and password (entries 0 and 2) as stored; only entries 1, 3 and
		// 4 are replaced with the trimmed field text.
		String[] userInfo = readUserInfoAppFile();
		if (userInfo == null) {
			return;
		}
		userInfo[1] = userNameText.getText().toString().trim();
		userInfo[3] = userWeixinNameText.getText().toString().trim();
		userInfo[4] = userEmailAddrText.getText().toString().trim();
		try {
			FileOutputStream out = mainActivity.openFileOutput(LoginFragment.LOGIN_INFO_FILE_NAME, Context.MODE_PRIVATE);
			// Entries are joined by newlines with no trailing newline, and MODE_PRIVATE replaces
			// the old contents, so readUserInfoAppFile splits the file back into the same five
			// entries.
			out.write(TextUtils.join("\n", userInfo).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The menu label is set from the edited name after the write attempt, whether or not the
		// write threw.
		setMenuNameu(userInfo[1]);
	}

	private void setMenuNameu(String userName) {
		TextView menuName = (TextView) mainActivity.findViewById(R.id.menuUserName);
		menuName.setText(userName);
	}
	
}
