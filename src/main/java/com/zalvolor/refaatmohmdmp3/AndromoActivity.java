/*
 * Runs the same lifecycle for every screen. onCreate sets the layout through the subclass hook
 * first. Then, only if the subclass turns the toolbar on, it installs the toolbar as the action
 * bar and shows Up for a detail screen whose parent is reachable. Subclasses switch behaviour on
 * by overriding the boolean and array hooks, which are all off or empty here. The first onResume
 * posts a single ad-load callback to the main thread. Up uses the parent class names to return to
 * the first parent, and every stop is reported to LifecycleTracker.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout hook, the toolbar as action bar with Up to the parent
 * list, the delayed ad load after the first resume, and the stop report to the analytics
 * stand-in.
 */
public abstract class AndromoActivity extends AppCompatActivity
{

    /**
     * The theme argument is not consulted: a parent declared in the manifest is reachable.
     */
    public static class ParentReachability
    {
        public boolean isReachable(Activity activity, String theme)
        {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    /**
     * Bound to the main looper, so the posted ad load runs on the UI thread after the current
     * message, that is, after onResume has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first onResume and never cleared, so the ad load is posted once per activity
     * instance across pause and resume cycles; a recreated activity posts again.
     */
    private boolean delayedAdLoadPosted;

    /**
     * Sets the screen's layout; onCreate calls it before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Off by default; without an override, onCreate never looks up R.id.toolbar and
     * onToolbarSwatchReady is never called.
     */
    protected boolean isToolbarEnabled()
    {
        return false;
    }

    public void setToolbarTitle(int titleId)
    {
        // Null when the toolbar was not enabled or not found, and then the title is left as it
        // was.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleId);
        }
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        // Up is shown only when both this and isDetailActivity are overridden to return true.
        return false;
    }

    /**
     * Class names without the package; Up returns to the first one.
     */
    public String[] getParentClassNamesArray()
    {
        // Empty by default, so Up falls through to the superclass handling.
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called once the toolbar is set up, with -1 for each colour that is not known.
     */
    protected void onToolbarSwatchReady(int defaultColor, int contentsColor)
    {
    }

    /**
     * Runs on the main thread once per instance, posted by the first onResume; it does nothing
     * unless a subclass overrides it.
     */
    public void onDelayedAdLoad()
    {
    }

    protected String getActivityTitleForAnalytics()
    {
        return "";
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar view exists only once the layout is
        // set.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The toolbar still becomes the action bar when either hook is false; it just has
                // no home arrow.
                if (actionBar != null && isDetailActivity() && isParentReachable())
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
            // No swatch colours are computed from the toolbar, so both are passed as unknown.
            onToolbarSwatchReady(-1, -1);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!delayedAdLoadPosted)
        {
            delayedAdLoadPosted = true;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /**
     * The inflater and the addDefaultItems flag are not used; the call goes straight to the
     * Activity menu creation.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the first parent screen, clearing the screens above it, and finishes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0)
            {
                Intent intent = new Intent();
                // The full name is the package, a dot and the bare class name; for example,
                // package com.zalvolor.refaatmohmdmp3 and parent Home give
                // com.zalvolor.refaatmohmdmp3.Home.
                intent.setClassName(this, getPackageName() + "." + parents[0]);
                // CLEAR_TOP closes the screens above a parent that is already in the task instead
                // of stacking another copy of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Any other item, or Up with no parents listed, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Reported after super.onStop on every stop, including when the screen only moves to the
        // background.
        LifecycleTracker.onActivityStop(this);
    }
}
