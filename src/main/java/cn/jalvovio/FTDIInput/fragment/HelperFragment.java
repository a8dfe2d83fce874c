/*
 * Shows a three-page image guide in a ViewPager, with a row of dot indicators that both follow the
 * current page and select a page when clicked. Swiping the sliding menu is turned off while the
 * guide is visible. Page changes move the highlighted dot through setCurDot, which also sets the
 * lastPage flag. onPageScrolled uses that flag to record the first scroll callbacks on the last
 * page, then counts further ones. Past a threshold that depends on first use, it clears the
 * first-use flag, turns menu swiping back on and switches to the entry screen. Most state is
 * static, so it outlives a single instance.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.FTDIInput.tools.ViewPagerAdapter;
import cn.jalvovio.api.PreferenceHelper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

/**
 * 使用方法的帮助界面
 *
 */
public class HelperFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener
{
    private static ViewPager viewPager;  //对应的viewPager
    private ViewPagerAdapter vpAdapter;  //viewPager适配器
    private ArrayList<View> views;       //viewPager的视图对象

    /**
     * Taken from the first pics.length children of the layout R.id.ll, which must have at least
     * that many ImageView children.
     */
    private ImageView[] points;  //小圆点图片的集合
    private int currentIndex;             //当前图片的索引号

    private static Activity mainActivity;

    private static final int[] pics = { R.drawable.guide1, R.drawable.guide2,R.drawable.guide3};

    /**
     * Counts scroll callbacks on the last page that come after the pageNumber rows are full.
     */
    int lastValue=0;  //在最后一页继续滑动的次数

    /**
     * Holds up to five scroll samples (position, offset, pixels) recorded once the last page is
     * reached. It is zeroed on every scroll away from the last page.
     */
    private static float[][] pageNumber= new float[5][3];
    private static int position= 0;
    /**
     * Number of pageNumber rows filled so far; setCurDot resets it to 0 when leaving the last
     * page.
     */
    private static int count=0;
    private static int lastPagedisNum=0;

    private static boolean lastPage=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_helper, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mainActivity = getActivity();
        initViews();
        initData();
        initPoint();
        ((MainActivity)mainActivity).slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }
    private void initViews() {
        views = new ArrayList<View>();
        viewPager = (ViewPager) mainActivity.findViewById(R.id.viewpager);
        vpAdapter = new ViewPagerAdapter(views);
    }
    private void initData() {
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        for (int i = 0; i < pics.length; i++) {
            ImageView iv = new ImageView(mainActivity);
            iv.setLayoutParams(mParams);
            iv.setBackgroundResource(pics[i]);
            views.add(iv);
        }
        viewPager.setAdapter(vpAdapter);
        // 绑定回调
        viewPager.setOnPageChangeListener(this);
    }
    /**
     * 初始化底部小点
     *
     */
    private void initPoint() {
        LinearLayout linearLayout = (LinearLayout) mainActivity.findViewById(R.id.ll);

        points = new ImageView [pics.length];
        // 循环取得小点图片
        for (int i = 0; i < pics.length; i++) {
            // 得到一个LinearLayout下面的每一个子元素
            points[i] = (ImageView) linearLayout.getChildAt(i);
            points[i].setEnabled(true);
            points[i].setOnClickListener(this);
            points[i].setTag(i);
            points[i].setBackgroundResource(R.drawable.point_normal);
        }
        // The current dot is disabled, so clicking it fires no onClick.
        currentIndex = 0;
        points[currentIndex].setEnabled(false);
        points[currentIndex].setBackgroundResource(R.drawable.point_selected);
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(lastPage&&count<pageNumber.length)
        {
            pageNumber[count][0] = position;
            pageNumber[count][1] = positionOffset;
            pageNumber[count][2] = positionOffsetPixels;
            count++;
        }else if(!lastPage)
        {
            for(int i=0;i<pageNumber.length;i++)
            {
                pageNumber[i][0] = 0;
                pageNumber[i][1] = 0;
                pageNumber[i][2] = 0;
            }
        }else if(lastPage&&position==2)
        {
            lastValue++;

            boolean firstVisit=PreferenceHelper.getManager(mainActivity).isFirstUse();
            // On first use one extra callback is enough, otherwise two are needed. With five
            // samples recorded, a first-use exit comes on the 6th last-page callback and a later
            // visit exits on the 7th.
            int number =firstVisit?0:1;
            if(lastValue>number)
            {
                lastValue=0;
                setSharedPreferencesFalse();
                ((MainActivity) mainActivity).slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                ((MainActivity) mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
            }

        }
    }
    @Override
    public void onPageSelected(int position) {
        setCurDot(position);

    }
    @Override
    public void onClick(View v) {
        // The tag set in initPoint is the page index. This writes the static position field.
        position = (Integer)v.getTag();
        setCurView(position);
        // setCurrentItem also triggers onPageSelected, whose setCurDot call returns early because
        // currentIndex already matches.
        setCurDot(position);
    }
    /**
     * 设置当前页面的位置
     */
    private void setCurView(int position)
    {
        if (position < 0 || position >= pics.length) {
            return;
        }
        viewPager.setCurrentItem(position);
    }
    /**
     * 设置当前的小点的位置
     */
    private void setCurDot(int position)
    {
        // An unchanged position returns before lastPage is recomputed, so the flag keeps its
        // previous value.
        if (position < 0 || position > pics.length - 1 || currentIndex == position) {
            return;
        }
        points[position].setEnabled(false);
        points[position].setBackgroundResource(R.drawable.point_selected);

        points[currentIndex].setEnabled(true);
        points[currentIndex].setBackgroundResource(R.drawable.point_normal);

        currentIndex = position;
        // Leaving the last page resets count and lastPagedisNum, so recording starts fresh when
        // the last page is reached again.
        if(currentIndex==pics.length-1)
        {
            lastPage=true;
        }else {
            lastPage=false;
            count = 0;
            lastPagedisNum = 0;
        }

    }

    private void setSharedPreferencesFalse()
    {
        PreferenceHelper.getManager(mainActivity).cleanFirstUse();
    }
}
