/*
 * Lays out the shared lifecycle of every screen. onCreate sets the subclass's content view, sets
 * up the action bar and schedules the delayed ad hook. onPostCreate resolves the toolbar colours
 * from the theme and hands them to a hook. onDestroy cancels the pending ad hook. Up navigation
 * starts the first class named by getParentClassNamesArray and finishes this screen. Subclasses
 * answer the abstract questions, and may override the two no-op hooks.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. The screens look up their views right after super.onCreate, so the
 * content view is set first here; the toolbar is the theme's action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    // Ads are loaded a while after the screen is up, so they never hold up its first frame.
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created with the thread's looper during construction, which for an activity is the main
     * thread.
     */
    private final Handler delayHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // Skips the hook when the screen is already closing and the post is still pending.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null under a theme without an action bar, and then all
        // action bar setup is skipped.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Set even when the bar is hidden, so it follows isParentReachable either way.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        delayHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colours come from the theme: its background and the text drawn on it.
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // A toolbar_theme of 0 counts as unset and gives -1 for the second colour. Otherwise the
        // text colour comes from a context themed with that style.
        onToolbarSwatchReady(background, toolbarTheme != 0
                ? ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending post so the hook never runs against a destroyed screen.
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected void onToolbarSwatchReady(int activeColor, int inactiveColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called by the screens after inflating their own menu. The base adds no items of its own, so
     * addBaseItems only says whether the screens want them.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Ignores inflater and addBaseItems and defers to the platform's default for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is handled here only when a parent is reachable; otherwise it goes to
        // the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                try {
                    Intent intent = new Intent(this, Class.forName(parents[0]));
                    // CLEAR_TOP with SINGLE_TOP brings back a running parent and closes the
                    // screens above it, rather than stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // A class name that can't be loaded falls through to the default handling
                    // below.
                    e.printStackTrace();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the app's theme belongs to a family (such as "material"), by the theme's
     * resource name. Up navigation is offered only under such a theme.
     */
    static class ThemeHelper {
        boolean isReachable(Context context, String family) {
            int themeResId = context.getApplicationInfo().theme;
            // A zero theme id means the app declares no theme, so no family can match.
            if (themeResId == 0 || family == null) {
                return false;
            }
            // getResourceEntryName gives the bare name without package or type. For example,
            // "AppTheme.Material" contains "material", so that theme matches.
            return context.getResources().getResourceEntryName(themeResId).toLowerCase().contains(family.toLowerCase());
        }
    }
}
