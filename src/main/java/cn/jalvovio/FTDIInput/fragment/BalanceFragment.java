/*
 * Shows the balance screen, inflated from the fragment_banlance layout, and handles only the host
 * activity's top bar home and menu buttons. Once the activity exists, initViews finds both buttons
 * in the activity's view tree and makes this fragment their click listener, replacing any listener
 * another fragment set. Home returns MainActivity to its entry fragment, and menu opens its menu.
 * The host must be a MainActivity for the casts in onClick.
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

public class BalanceFragment extends Fragment implements View.OnClickListener
{
    
    private Activity mainActivity;
    
    private ImageButton topHomeImg, topMenuImg;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_banlance, container, false);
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
     * Runs from onActivityCreated rather than onCreateView, since the buttons belong to the
     * activity and need it to exist.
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
