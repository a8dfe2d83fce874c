/*
 * Shows the about-us screen and handles clicks on the host activity's top bar buttons and on the
 * share and subscribe buttons. After the view is inflated, onActivityCreated caches the host
 * activity and initViews looks the four buttons up in the activity's view tree, not the
 * fragment's. Clicks either switch MainActivity's displayed fragment, open its menu or start a
 * ShareSDK share. The host must be a MainActivity, since onClick casts to it.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.api.ShareSDKHelper;

public class AboutUsFragment extends Fragment implements View.OnClickListener
{

    /**
     * Set in onCreateView from the parent container; it is used only to read the app name when
     * sharing.
     */
    Context context;

    private Activity mainActivity;

    private String url;

    private String title;

    private ImageButton topHomeImg, topMenuImg, ShareButton,SubscriptButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_aboutus, container, false);

        // Requires a parent container, because getContext is called on it directly.
        context = container.getContext();
        
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mainActivity = getActivity();
        initViews();
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Needs an attached activity whose layout holds all four ids; a missing id gives null, and
     * setOnClickListener then throws. The top bar buttons are shared, so this replaces any
     * listener another fragment set on them.
     */
    private void initViews()
    {
        topHomeImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_home);
        topHomeImg.setOnClickListener(this);
        topMenuImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_menu);
        topMenuImg.setOnClickListener(this);
        ShareButton = (ImageButton) mainActivity.findViewById(R.id.ShareButton);
        ShareButton.setOnClickListener(this);
        SubscriptButton = (ImageButton) mainActivity.findViewById(R.id.SubscriptButton);
        SubscriptButton.setOnClickListener(this);
        
    }
    
    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id; ids not listed fall to default and are ignored.
        switch (v.getId())
        {
            case R.id.top_bar_home:
                // home layout
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
                break;
            // Hands control to MainActivity to open its menu.
            case R.id.top_bar_menu:
                ((MainActivity)mainActivity).openMenu();
                break;
            case R.id.ShareButton:
                // Builds a new helper on each click, passing a fixed recommendation text, download
                // link, the app name and the logo drawable, then shows the share dialog.
                ShareSDKHelper sdkHelper = new ShareSDKHelper(mainActivity, "给你推荐一款好用的app:发票输入神器",
                "http://a.app.qq.com/o/simple.jsp?pkgname=cn.jalvovio.FTDIInput", context.getString(R.string.app_name), "http://www.apphost.example", R.drawable.logo);
                sdkHelper.showShare(false, null, false);                
                break;
            case R.id.SubscriptButton:
                // subscription layout
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.SUBSCRIPT_FRAGMENT_INDEX);
                break;
            default:
                break;
        }
        
    }
}
