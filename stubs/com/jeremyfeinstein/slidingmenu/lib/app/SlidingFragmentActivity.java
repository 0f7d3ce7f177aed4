// Stand-in for the SlidingMenu library's
// com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity: a support FragmentActivity
// with a SlidingMenu. The view given to setBehindContentView lies over the content (kept on top
// after every setContentView), hidden until showMenu(); findViewById also looks in it.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private final SlidingMenu slidingMenu = new SlidingMenu(this);

    /**
     * No behind view is required here; the library's activity throws IllegalStateException in
     * onPostCreate when setBehindContentView was not called in onCreate.
     */
    public void setBehindContentView(View view) {
        slidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    public void showContent() {
        slidingMenu.showContent();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        slidingMenu.setMenu(slidingMenu.getMenu());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        slidingMenu.setMenu(slidingMenu.getMenu());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        slidingMenu.setMenu(slidingMenu.getMenu());
    }

    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        if (view == null && slidingMenu.getMenu() != null) {
            view = slidingMenu.getMenu().findViewById(id);
        }
        return view;
    }
}
