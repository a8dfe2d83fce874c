/*
 * Runs a three-page picture guide with a row of dots, and leaves it for the entry screen after
 * extra swiping on the last page. onActivityCreated fills a ViewPager with one ImageView per
 * picture and wires up the dots in the helpmain layout. It also turns off the sliding menu's touch
 * handling. Page changes and dot taps both go through setCurDot, which moves the selected dot and
 * sets lastPage. onPageScrolled uses lastPage, count and lastValue to decide when to switch
 * MainActivity to the entry fragment and restore the menu's full-screen touch mode.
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

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

/**
 * 欢迎界面，使用帮助，提供一些简单的帮助.
 */
public class UseHelpFragment extends Fragment implements View.OnClickListener ,ViewPager.OnPageChangeListener {


    /**
     * The fragment's MainActivity.
     */
    private static Activity mainActivity;

    /**
     * This and the other static fields keep their values across fragment instances; setCurDot
     * resets the last-page counters whenever a page other than the last is selected.
     */
    private static ViewPager viewPager;       // 页卡内容
    private ImageView[] points;  // 小点的图片
    private ArrayList<View> views;     // guid pages
    private ViewPagerAdapter vpAdapter;        // 视图容器

    /**
     * Index of the selected dot; setCurDot compares against it to skip repeat selections.
     */
    private int currentIndex;  // 切换点的标记
    /**
     * Counts scroll callbacks on the last page once pageNumber is full; the second such callback
     * triggers the exit.
     */
    int lastValue = 0;

    private static final int[] pics = {R.drawable.help1, R.drawable.help2,
            R.drawable.help3};     // guid pics

    /**
     * Holds position, offset and pixel offset from the first five scroll callbacks after the last
     * page is reached; count tells how many rows are filled.
     */
    private static float pageNumber[][] = new float[5][3]; // page number save
    private static int position = 0; // onclick dot position
    private static int count = 0;

    private static int lastPagedisNum = 0; // last page display  length
    private static boolean lastPage = false;


    public UseHelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_usehelp, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first because initData adds pages to the adapter it creates and then
        // binds it; initPoint needs the dots already in the layout. The sliding menu's touch
        // handling stays off until the guide is left from its last page.
        mainActivity = getActivity();

        // 初始化views
        initViews();

        // 初始化 data
        initData();

        // initialize class data
        initPoint();

        ((MainActivity)mainActivity).slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * 初始化所有Views
     */
    private void initViews(){

        // initial ArrayList ,ViewPager ,ViewPagerAdapter
        views = new ArrayList<View>();
        // init viewPager
        viewPager = (ViewPager) mainActivity.findViewById(R.id.helpview);
        // init adapter
        vpAdapter = new ViewPagerAdapter(views);
    }


    /**
     * init view pager 's data
     */
    private void initData(){

        // Each picture becomes a full-size ImageView background. The adapter shares the views
        // list, so pages added here are present once the adapter is bound below.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        for (int i = 0; i < pics.length; i++) {
            ImageView iv = new ImageView(mainActivity);
            iv.setLayoutParams(mParams);
            iv.setBackgroundResource(pics[i]);
            views.add(iv);
        }

        // 绑定适配器
        viewPager.setAdapter(vpAdapter);
        // 绑定帧,ViewPagerOnPageChangeListener
        viewPager.setOnPageChangeListener(this);

    }

    /**
     * 初始化点 初始化Data
     */
    private void initPoint() {

        // The dots are the first pics.length children of helpmain, so that layout must start with
        // at least three ImageViews. Each dot gets its index as a tag and starts in the normal
        // style; dot 0 is then marked selected, shown as disabled.
        LinearLayout linearLayout = (LinearLayout) mainActivity.findViewById(R.id.helpmain);
        points = new ImageView[pics.length];

        // 循环取得小点图片
        for (int i = 0; i < pics.length; i++) {
            // 得到一个LinearLayout下面的每一个子元素
            points[i] = (ImageView) linearLayout.getChildAt(i);
            // 默认都设为灰色
            points[i].setEnabled(true);
            // 给每个小点设置监听
            points[i].setOnClickListener(this);
            // 设置位置tag，方便取出与当前位置对应
            points[i].setTag(i);
            points[i].setBackgroundResource(R.drawable.point_normal);
        }
        // 设置当面默认的位置
        currentIndex = 0;
        // 设置为白色，即选中状态
        points[currentIndex].setEnabled(false);
        points[currentIndex].setBackgroundResource(R.drawable.point_selected);


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // There are three cases. On the last page, the first five callbacks are recorded in the
        // table. Off the last page, the table is zeroed on every callback. On the last page with
        // the table full and position 2, the last of three pictures, each callback bumps
        // lastValue. So continued swiping past the final picture leaves the guide.
        if (lastPage == true && count < pageNumber.length) {
            pageNumber[count][0] = position;
            pageNumber[count][1] = positionOffset;
            pageNumber[count][2] = positionOffsetPixels;
            count++;
        } else if (lastPage == false) {
            // 清零
            for (int i = 0; i < pageNumber.length; i++) {
                pageNumber[i][0] = 0;
                pageNumber[i][1] = 0;
                pageNumber[i][2] = 0;
            }
        } else if (lastPage == true && position == 2) { // 滑动到最后一页
            // 到最后一页的再次滑动不反应
            lastValue++;
            final int number = 1;
            // lastValue > 1 first holds on the second callback; lastValue is reset so that a later
            // visit starts counting again.
            if (lastValue > number) { // 跳转一页
                lastValue = 0;
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
                //解除滑动绑定
                ((MainActivity)mainActivity).slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            }

        }

    }

    @Override
    public void onPageSelected(int position) {
        // 设置底部小点选中状态
        setCurDot(position);
    }

    @Override
    public void onClick(View v) {
        // The tag set in initPoint is the dot's page index. setCurView moves the pager, which may
        // already report the page through onPageSelected; if so, the following setCurDot returns
        // early because currentIndex already matches.
        position = (Integer) v.getTag();
        setCurView(position);
        setCurDot(position);
    }

    private void setCurView(int position) {
        // Indexes outside the picture range are ignored.
        if (position < 0 || position >= pics.length) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    /**
     * 设置底部小点选中状态
     */
    private void setCurDot(int position) {
        // Out-of-range or unchanged positions leave the dots and flags untouched.
        if (position < 0 || position > pics.length - 1
                || currentIndex == position) {
            return;
        }

        points[position].setEnabled(false);
        points[position].setBackgroundResource(R.drawable.point_selected);
        points[currentIndex].setEnabled(true);
        points[currentIndex].setBackgroundResource(R.drawable.point_normal);

        currentIndex = position;
        // Reaching the last page arms the exit logic in onPageScrolled. Any other page clears the
        // last-page counters, so the next visit starts from zero.
        if(position == (pics.length - 1)){
            lastPage = true;
        }else{
            lastPage = false;
            /** clean data*/
            lastValue = 0;
            count = 0;
            lastPagedisNum = 0;
        }

    }
}
