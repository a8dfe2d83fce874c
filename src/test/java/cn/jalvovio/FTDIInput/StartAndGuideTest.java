/*
 * Robolectric tests of how the app starts. A fresh launch shows SplashFragment with MenuFragment
 * behind it and then the guide. The guide's dots and a swipe past its last page lead to
 * EntryFragment and clear the first-use flag, and the help pages reached from the menu end the
 * same way. swipeRight feeds raw touch events to the sliding menu, so its own gesture handling,
 * not a direct call, has to open the menu.
 */
package cn.jalvovio.FTDIInput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import cn.jalvovio.FTDIInput.fragment.EntryFragment;
import cn.jalvovio.FTDIInput.fragment.HelperFragment;
import cn.jalvovio.FTDIInput.fragment.MenuFragment;
import cn.jalvovio.FTDIInput.fragment.SplashFragment;
import cn.jalvovio.FTDIInput.fragment.UseHelpFragment;
import cn.jalvovio.api.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, first-use guide, help. */
@RunWith(RobolectricTestRunner.class)
public class StartAndGuideTest {

    /**
     * Splash is shown after idleFor(0) and HelperFragment after 2100 ms, so the splash gives way
     * somewhere in between.
     */
    @Test
    public void freshInstallShowsSplashThenGuideWithMenuBehind() {
        MainActivity activity = AppRun.launch();
        AppRun.idleFor(0);
        assertTrue(AppRun.shown(activity) instanceof SplashFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu) instanceof MenuFragment);
        assertArrayEquals(new String[] {"发票", "抬头"}, ((InvoiceApplication) activity.getApplication()).getKeywords());
        AppRun.idleFor(2100);
        assertTrue(AppRun.shown(activity) instanceof HelperFragment);
    }

    @Test
    public void guideDotsSwitchPagesAndSwipingOnOpensEntryAndUnlocksMenu() {
        MainActivity activity = AppRun.start(true);
        LinearLayout dots = activity.findViewById(R.id.ll);
        // The 400 ms idle lets the page change settle before the index is read; afterwards the dot
        // of the current page is the disabled one.
        dots.getChildAt(1).performClick();
        AppRun.idleFor(400);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(dots.getChildAt(1).isEnabled());
        assertTrue(dots.getChildAt(0).isEnabled());

        AppRun.swipePastLastPage(activity, R.id.viewpager);
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        // With the flag cleared, a later start opens straight on EntryFragment, as checked at the
        // end of this test.
        assertFalse(PreferenceHelper.getManager(activity).isFirstUse());
        swipeRight(activity);
        // The SlidingMenu in stubs reacts to swipes only in TOUCHMODE_FULLSCREEN, so this proves
        // that leaving the guide switched that mode on.
        assertTrue(activity.slidingMenu.isMenuShowing());

        MainActivity next = AppRun.start(false);
        assertTrue(AppRun.shown(next) instanceof EntryFragment);
    }

    @Test
    public void helpFromMenuShowsPagesAndLeavesToEntry() {
        MainActivity activity = AppRun.start(false);
        AppRun.click(activity, R.id.menuHelp);
        assertTrue(AppRun.shown(activity) instanceof UseHelpFragment);
        LinearLayout dots = activity.findViewById(R.id.helpmain);
        dots.getChildAt(2).performClick();
        AppRun.idleFor(400);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.helpview)).getCurrentItem());
        AppRun.swipePastLastPage(activity, R.id.helpview);
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        swipeRight(activity);
        assertTrue(activity.slidingMenu.isMenuShowing());
    }

    /**
     * Trace: DOWN at x 100 sets downX, MOVE at 200 is 100 px away, and UP at 260 gives dx 160,
     * past the touch slop, so the menu opens. This holds whether or not a child took the DOWN,
     * because onInterceptTouchEvent and onTouchEvent share downX.
     */
    static void swipeRight(MainActivity activity) {
        long t = System.currentTimeMillis();
        activity.slidingMenu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 28, 0));
        activity.slidingMenu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 28, 0));
        activity.slidingMenu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 260, 28, 0));
        AppRun.idleFor(100);
    }
}
