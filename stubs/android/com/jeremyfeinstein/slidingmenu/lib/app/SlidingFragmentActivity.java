/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, which no registry serves: a support
 * FragmentActivity whose content and behind (menu) views are held by one SlidingMenu. It adds no content
 * in its own onCreate, so the activity may still request window features after super.onCreate.
 * BACK, when its key goes up with the menu showing, closes the menu and goes no further.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    /**
     * Nothing checks that both views were set. The library throws IllegalStateException after
     * onCreate when either is missing.
     */
    public void setBehindContentView(int layoutResId) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResId, getSlidingMenu(), false));
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(getLayoutInflater().inflate(layoutResId, getSlidingMenu(), false));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        super.setContentView(getSlidingMenu());
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
