// Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu: the
// menu behind an activity's content. The stand-in keeps it simple: the menu view lies over the
// content from the left edge, as wide as the screen minus the behind offset, GONE until
// showMenu() and GONE again on showContent(). It does not slide, fade or take swipes; the mode,
// fade degree and touch mode are kept only.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_NONE = 2;

    private final Activity activity;
    private View menu;
    private int mode = LEFT;
    private int behindOffset;
    private float fadeDegree;
    private int touchModeAbove;

    public SlidingMenu(Activity activity) {
        this.activity = activity;
    }

    /** Puts the menu view on top of the activity's content (again after each setContentView). */
    public void setMenu(View view) {
        if (menu != view) {
            if (menu != null && menu.getParent() != null) {
                ((ViewGroup) menu.getParent()).removeView(menu);
            }
            menu = view;
            if (menu != null) {
                menu.setVisibility(View.GONE);
                menu.setClickable(true);
            }
        }
        if (menu == null) {
            return;
        }
        if (menu.getParent() != null) {
            ((ViewGroup) menu.getParent()).removeView(menu);
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(menu, new FrameLayout.LayoutParams(menuWidth(), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.LEFT));
    }

    public View getMenu() {
        return menu;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = activity.getResources().getDimensionPixelSize(resId);
        if (menu != null && menu.getLayoutParams() != null) {
            menu.getLayoutParams().width = menuWidth();
            menu.requestLayout();
        }
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void showMenu() {
        if (menu != null) {
            menu.setVisibility(View.VISIBLE);
            menu.bringToFront();
        }
    }

    public void showContent() {
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
    }

    private int menuWidth() {
        return Math.max(0, activity.getResources().getDisplayMetrics().widthPixels - behindOffset);
    }
}
