/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves.
 * A small working replacement with only the members the app calls: the menu view lies behind the
 * content; showMenu/toggle slide the content aside by the behind width, showContent slides it back,
 * and a horizontal swipe opens or closes the menu only in TOUCHMODE_FULLSCREEN.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /**
     * The library also has TOUCHMODE_MARGIN (0), which allows swiping only from the edge; this
     * stub has no such mode.
     */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private View menu;
    private View content;
    private int behindWidth;
    private int touchMode = TOUCHMODE_FULLSCREEN;
    private boolean menuShowing;
    private float downX;
    private final int touchSlop;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setShadowDrawable(int resId) {
        setBackgroundResource(resId);
    }

    /** The shadow lies under the whole menu here, so its width is not needed. */
    public void setShadowWidthRes(int resId) {
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        if (menu != null) {
            menu.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
        }
        if (menuShowing) {
            showMenu();
        }
    }

    /** The menu does not fade here. */
    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int mode) {
        touchMode = mode;
    }

    /**
     * Jumps at once, whereas the library scrolls the content aside with an animation.
     */
    public void showMenu() {
        menuShowing = true;
        if (menu != null) {
            menu.setVisibility(VISIBLE);
        }
        if (content != null) {
            content.setTranslationX(behindWidth);
        }
    }

    public void showContent() {
        menuShowing = false;
        if (content != null) {
            content.setTranslationX(0);
        }
        if (menu != null) {
            menu.setVisibility(INVISIBLE);
        }
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchMode != TOUCHMODE_FULLSCREEN) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchMode != TOUCHMODE_FULLSCREEN) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (dx > touchSlop) {
                showMenu();
            } else if (dx < -touchSlop) {
                showContent();
            }
        }
        return true;
    }
}
