/*
 * Gives every screen one setup order: onCreate sets the subclass's content view, then, if the
 * toolbar is on, installs the view with id toolbar as the action bar and shows the up arrow when
 * isParentReachable() says so; onPostCreate then hands the primary theme colour to
 * onToolbarSwatchReady. Tapping up resolves the first loadable class from
 * getParentClassNamesArray() through findParentClass, starts it with CLEAR_TOP and finishes this
 * screen. ParentChecker caches that lookup per key, so it runs at most once for each key.
 */
package com.quavevia.developer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: it sets the content view, makes the toolbar the action bar and shows
 * the up arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Remembers, per key, whether a screen's parent screens can be reached, that is whether any of
     * the classes it names exists in this app.
     */
    public static class ParentChecker
    {
        /**
         * Each key is filled on its first query and is never refreshed afterwards.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(Context context, String key)
        {
            Boolean result = reachable.get(key);
            if (result == null)
            {
                // The answer comes from the given context alone; later calls with the same key get
                // it back whatever context they pass.
                result = findParentClass(context) != null;
                reachable.put(key, result);
            }
            return result;
        }
    }

    /**
     * Returns the first name, in array order, that loads as a class; null when context is not an
     * AndromoActivity or no name loads. For example, a list holding a name that does not load
     * followed by one that does gives the second class.
     */
    private static Class<?> findParentClass(Context context)
    {
        if (context instanceof AndromoActivity)
        {
            for (String name : ((AndromoActivity) context).getParentClassNamesArray())
            {
                try
                {
                    return Class.forName(name);
                }
                catch (ClassNotFoundException e)
                {
                    // not part of this app; try the next one
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view must be in place before findViewById below can find the toolbar.
        setContentView();
        if (isToolbarEnabled())
        {
            // A layout without this id leaves the screen without an action bar, and no error is
            // raised.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    // The arrow is shown only when a parent is reachable, the same check
                    // onOptionsItemSelected makes before it acts on up.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Once the screen is built, it is told the toolbar's colour; -1 leaves its own text colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled())
        {
            onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Falls back to the activity title when no toolbar became the action bar, for example when
     * isToolbarEnabled() is false.
     */
    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    /**
     * Called by a screen's onCreateOptionsMenu once it has inflated its items. The menu shows when
     * it holds any item or the screen says so.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result)
    {
        return super.onCreateOptionsMenu(menu) || result || menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is handled here only when the screen reports a reachable parent; any other item, or
        // up without a parent, gets the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent intent = new Intent(this, findParentClass(this));
            // CLEAR_TOP brings back an instance of the parent already in the back stack and
            // removes the screens above it, instead of stacking a new one; finish() then drops
            // this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for subclasses; the base does nothing with the colours.
     */
    protected void onToolbarSwatchReady(int light, int dark)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified class names, tried in order by findParentClass.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
