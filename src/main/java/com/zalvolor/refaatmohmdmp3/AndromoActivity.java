package com.zalvolor.refaatmohmdmp3;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// STUB: signatures only; to be written.
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ParentReachability {
        public boolean isReachable(Activity activity, String theme) { throw new UnsupportedOperationException("TODO"); }
    }

    protected abstract void setContentView();
    protected boolean isToolbarEnabled() { return false; }
    public void setToolbarTitle(int titleId) { throw new UnsupportedOperationException("TODO"); }
    protected boolean isDetailActivity() { return false; }
    protected boolean isParentReachable() { return false; }
    public String[] getParentClassNamesArray() { return new String[0]; }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected void onToolbarSwatchReady(int defaultColor, int contentsColor) { }
    public void onDelayedAdLoad() { }
    protected String getActivityTitleForAnalytics() { return ""; }
    protected String getActivityTypeForAnalytics() { return ""; }
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) { throw new UnsupportedOperationException("TODO"); }
}
