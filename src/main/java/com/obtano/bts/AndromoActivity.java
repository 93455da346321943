package com.obtano.bts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays out the screen through setContentView() and sets up
 * the action bar, with Up to the parent screen when isParentReachable(); once the screen is built,
 * onToolbarSwatchReady gets the bar's colour. Subclasses name their layout, parents and titles.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen has a parent screen to go Up to: one of the class names in its
     * getParentClassNamesArray() other than its own.
     */
    public static class ActivityNavigator {
        public boolean canNavigateToParent(Activity activity, String navigationStyle) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(Activity activity) {
            if (!(activity instanceof AndromoActivity))
                return null;
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null)
                return null;
            for (String className : classNames) {
                if (className.equals(activity.getClass().getName()))
                    continue;
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; called by onCreate before the action bar is set up.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is built, with the action bar's colour (the theme's colorPrimary)
     * and the colour for the controls on it (-1: take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
    }

    /**
     * Called after the screen first shows, to load an ad into it.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    /**
     * The screens' own menu goes first; the base adds nothing of its own when addDefaultItems is
     * false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
    }

    /**
     * Up goes back to the parent screen, reusing it when it is already below this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityNavigator.getParentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
