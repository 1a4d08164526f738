/*
 * Hosts the quick-share screens and owns the set of selected file paths, kept inside a
 * ShareDialogFragment created with the activity. Fragments read and change the set through
 * toggleSelection, setSelected, setSelectedWithRefresh and isSelected. Changes made with refresh
 * rebuild the action bar title with the count and redraw the menu, where the send item shows only
 * while something is selected. Sending hands this activity to the dialog's writeListAndShow.
 */
package com.velvadex.quickshare;

import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.velvadex.R;

import java.util.Objects;

public class QuickShareActivity extends AppCompatActivity
{
    private ShareDialogFragment selection;

    public QuickShareActivity()
    {
        super();
        selection = ShareDialogFragment.newInstance();
    }

    public boolean toggleSelection(String path)
    {
        // Returns true when the path was just added and false when it was removed, so a caller can
        // set its own flag from the result.
        boolean added = !selection.containsSharedPath(path);
        if (added)
            selection.addSharedPath(path);
        else
            selection.removeSharedPath(path);
        updateTitle();
        return added;
    }

    public boolean setSelected(String path, boolean selected)
    {
        return setSelectedWithRefresh(path, selected, true);
    }

    /**
     * The return value is the requested state, not whether the set changed. Passing refresh false
     * lets a caller change many paths and call updateTitle once at the end.
     */
    public boolean setSelectedWithRefresh(String path, boolean selected, boolean refresh)
    {
        if (selected)
            selection.addSharedPath(path);
        else
            selection.removeSharedPath(path);
        if (refresh)
            updateTitle();
        return selected;
    }

    public boolean isSelected(String path)
    {
        return selection.containsSharedPath(path);
    }

    /**
     * Throws NullPointerException if no action bar is installed, so it only works after onCreate
     * has set the toolbar. With zero selected paths it shows the select prompt, otherwise the
     * plural count string.
     */
    public void updateTitle()
    {
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        int selected = selection.getSharedCount();
        String title = selected == 0 ?
            getString(R.string.select_files) :
            getResources().getQuantityString(R.plurals.share_items, selected, selected);
        actionBar.setTitle(title);
        // Rebuilding the menu re-runs onPrepareOptionsMenu, which shows or hides the send item for
        // the new count.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quickshare_activity);
        // The toolbar must be installed before updateTitle, which requires a non-null action bar.
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        updateTitle();
        if (savedInstanceState != null)
            onRestoreInstanceState(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The category fragment is added only while the back stack holds no entries.
        if (fragmentManager.getBackStackEntryCount() == 0)
        {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.quickshare_fragment_container, CategoryFragment.newInstance());
            fragmentTransaction.commit();
        }

        selection.setCloseOnDismiss(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.quickshare_send, menu);
        VectorDrawableCompat sendIcon = VectorDrawableCompat.create(getResources(), R.drawable.send_white, null);
        menu.findItem(R.id.quickshare_send).setIcon(sendIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.quickshare_send)
        {
            selection.writeListAndShow(this);
            return true;
        }
        // Returning false lets items this activity does not handle reach the fragments' own
        // onOptionsItemSelected.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Sending is offered only when at least one path is selected.
        menu.findItem(R.id.quickshare_send).setVisible(selection.getSharedCount() != 0);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        updateTitle();
    }
}
