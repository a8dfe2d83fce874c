/*
 * Shows the error-report screen from the fragment_commit_error layout and responds only to the
 * host activity's top bar home and menu buttons. onActivityCreated caches the activity before
 * initViews, which finds the two buttons through that activity and makes this fragment their click
 * listener, taking them over from any earlier fragment. Home switches MainActivity back to its
 * entry fragment, and menu opens its menu; the host must be a MainActivity.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;

public class CommitBugFragment extends Fragment implements View.OnClickListener
{
    private Activity mainActivity;
    
    private ImageButton topHomeImg, topMenuImg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_commit_error, container, false);
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mainActivity = getActivity();
        initViews();
    }
    
    /**
     * Depends on mainActivity being set first; if either id is missing from the activity layout,
     * findViewById returns null and setOnClickListener throws.
     */
    private void initViews()
    {
        topMenuImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_menu);
        topMenuImg.setOnClickListener(this);
        topHomeImg = (ImageButton) mainActivity.findViewById(R.id.top_bar_home);
        topHomeImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.top_bar_home:
                // home layout
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
                break;
            case R.id.top_bar_menu:
                ((MainActivity)mainActivity).openMenu();
                break;
            default:
                break;
        }
    }
}
