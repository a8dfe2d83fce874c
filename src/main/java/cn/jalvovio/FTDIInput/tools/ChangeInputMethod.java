/*
 * Opens the system input method picker so the user can switch keyboards, and shows a long toast if
 * that fails.
 */
package cn.jalvovio.FTDIInput.tools;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.R;

/**
 * 弹出系统输入法选择框，以便切换到当前应用的输入法，失败时给出提示
 * 
 */
public class ChangeInputMethod {
	
	public static void changeInputMethod(Context context){
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) 
					context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showInputMethodPicker();
		} catch (Exception e) {
			// Any exception lands here, including the NullPointerException that a null service
			// would cause above.
			Toast.makeText(context, R.string.changeInputMethodError, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
}
