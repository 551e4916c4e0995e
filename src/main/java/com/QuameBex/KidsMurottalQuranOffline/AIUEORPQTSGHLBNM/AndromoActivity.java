/*
 * Base screen class. onCreate calls the subclass's setContentView() hook, hides the action bar
 * when isToolbarEnabled() is false, and shows the Up arrow only when isParentReachable() allows
 * it, which the base never does. Up navigation takes the first entry of getParentClassNamesArray()
 * and relaunches that class with clear-top, so an existing parent instance is reused and this
 * screen finishes. The other members are overridable defaults (empty strings, false, no-ops) for
 * subclasses to replace.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it lays out the content through the setContentView() hook, shows the
 * action bar with the screen's title, and navigates Up to the first parent class.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity's parent screen can be reached. */
    public static class ParentChecker {
        /**
         * An activity counts as reachable only when it is an AndromoActivity that names at least
         * one parent, and that class name loads with Class.forName. The style argument plays no
         * part in the result.
         */
        public boolean isReachable(Activity activity, String style) {
            String parent = parentClassName(activity);
            if (parent == null) {
                return false;
            }
            try {
                Class.forName(parent);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Returns null for activities of other classes and for a null or empty parent array, so
     * callers must handle null.
     */
    private static String parentClassName(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
        return parents != null && parents.length > 0 ? parents[0] : null;
    }

    /** Lays out the screen; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before getSupportActionBar, so the bar is looked up only
        // after the subclass has laid out the screen.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up flag is set even on a hidden bar, and it follows whatever isParentReachable
            // reports.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // No swatch is extracted, so both colours come from the theme.
        onToolbarSwatchReady(-1, -1);
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the toolbar's colours; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** The screen has inflated its own items into menu already. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled only when Up is allowed. This relies on isParentReachable being true only when a
        // first parent name exists for parentClassName to return.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, parentClassName(this));
            // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance to the front
            // and removes the screens above it, instead of stacking a new copy; finish() then
            // drops this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
