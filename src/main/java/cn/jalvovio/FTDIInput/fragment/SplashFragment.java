/*
 * Only inflates fragment_splash as the fragment's view; attachToRoot is false because the fragment
 * manager adds the returned view to container itself.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jalvovio.FTDIInput.R;

/**
 * 启动界面, shown for MainActivity's splash time.
 */
public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
