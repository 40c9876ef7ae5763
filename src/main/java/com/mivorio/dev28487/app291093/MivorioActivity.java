/*
 * Supplies the lifecycle every screen shares. onCreate asks the subclass for its layout, installs
 * the toolbar as the action bar, enables Up when the parent is reachable, and schedules
 * onDelayedAdLoad one second later. onPostCreate then calls onToolbarSwatchReady once the
 * subclass's views exist, and onDestroy cancels the ad post if it is still pending. Up goes back
 * by starting the dashboard and finishing this screen, and Back records itself in NavigationState.
 */
package com.mivorio.dev28487.app291093;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/** Base of the dashboard and of every radio screen: layout hook, toolbar, Up navigation and ads. */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    protected Toolbar toolbar;

    /**
     * Created during construction of the activity, so it posts to that thread's looper, where
     * onDelayedAdLoad then runs.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass looks up its views right after this returns, so the layout and the
        // toolbar must be in place here.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar in the layout, or with it turned off, no support action bar is set;
        // setToolbarTitle covers that by setting the window title instead.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // Delayed by a second so the screen's own setup runs before any ad work begins.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so its views (the inflated controls) exist. There is no
        // app bar image, hence no swatch.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending post keeps onDelayedAdLoad from running on an activity that closed
        // within its first second.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected abstract void setContentView();

    /**
     * Takes a string resource id; it goes to the action bar when there is one, otherwise to the
     * activity title.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns the show flag unchanged, so by default the menu is shown exactly when the caller
        // asks for it.
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled here only when isParentReachable is true, which matches the Up arrow enabled in
        // onCreate. The dashboard is started again and this screen finished, rather than popping
        // the back stack.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Set before the default handling finishes the activity; it is a global flag and nothing
        // in this class clears it.
        NavigationState.isBackPressed = true;
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
    }

    /** Reports the app bar's colours once the subclass's views exist; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    public static class ActivityHelper {
        /** True when the activity is listed by its parent dashboard, so Up can return to it. */
        boolean isReachable(MivorioActivity activity, String style) {
            // Compares the activity's own fully qualified class name with the names its parent
            // lists, so a class is reachable only if that exact string is present. The base array
            // is empty, so by default nothing is reachable.
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
