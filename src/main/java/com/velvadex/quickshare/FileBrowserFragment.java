package com.velvadex.quickshare;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.R;
import com.velvadex.MediaFileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FileBrowserFragment extends RecyclerFragment {
 
    private FileListing listing;
    private Drawable checkIcon;
    private FileAdapter adapter;

    /**
     * FileLoaderCallbacks reads the "path" key back from the loader bundle.
     */
    public static FileBrowserFragment newInstance(String path) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These are parallel arrays indexed like files and all of its length. files is never null once
     * a loader finishes. selected starts all false and is filled from the activity when the result
     * arrives.
     */
    private static class FileListing {
        public File[] files = null;
        public Drawable[] icons = null;
        public boolean[] readable = null;
        public boolean[] selected = null;
        public String[] details = null;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int emptyIconId = R.drawable.no_file_big;

        return createContentView(inflater, container, emptyIconId, 0);
    }

    /** Called when the activity is first created. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Call the normal onActivityCreated method.
        super.onActivityCreated(savedInstanceState);

        // Incorporate icons from resources.
        checkIcon = VectorDrawableCompat.create(getResources(), R.drawable.check, null);

        // Use this to display the files contained in the current directory.
        adapter = new FileAdapter();
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setAdapter(adapter);

        // Begin loading the directory listing.
        getLoaderManager().initLoader(0, getArguments(), new FileLoaderCallbacks());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds the select all / deselect all actions to the action bar.
        setHasOptionsMenu(true);
    }
   
    /*
     * To add menu items
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quickshare_selection, menu);
        // Set the icon of the Select All button in the actionbar.
        VectorDrawableCompat selectAllIcon = VectorDrawableCompat.create(getResources(), R.drawable.check_all_white, null);
        menu.findItem(R.id.quickshare_select_all).setIcon(selectAllIcon);

        // Set the icon of the Deselect All button in the actionbar.
        VectorDrawableCompat deselectAllIcon = VectorDrawableCompat.create(getResources(), R.drawable.close_white, null);
        menu.findItem(R.id.quickshare_deselect_all).setIcon(deselectAllIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.quickshare_select_all || id == R.id.quickshare_deselect_all) {
            if (listing != null) {
                // Get the activity.
                QuickShareActivity activity = (QuickShareActivity)getActivity();

                // Determine new state.
                boolean newState = (id == R.id.quickshare_select_all);

                // Update all items at once and only refresh the title once.
                for (int i = 0; i < listing.selected.length; ++i) {
                    // Items already in the target state are skipped. The stored value is whatever
                    // the activity returns, which may differ from newState.
                    if (listing.selected[i] != newState) {
                        listing.selected[i] = activity.setSelectedWithRefresh(
                                listing.files[i].getAbsolutePath(), newState, false);
                    }
                }
                activity.updateTitle();

                // Update the appearance of the list to visibly show that the items were selected.
                adapter.notifyItemRangeChanged(0, listing.files.length);
            }

            // Both actions are consumed even when no listing is loaded yet.
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // If the state of the fragment is unknown or the listing is empty, hide the actions.
        boolean enableAll = true;
        boolean enableNone = true;

        if (listing != null) {
            for (boolean selected : listing.selected) {
                enableAll &= selected;
                enableNone &= !selected;

                // As long as one item is not selected, enableAll is false. As long as one item is
                // selected, enableNone is false. If both of them are false at the same time,
                // further checking is useless.
                if (!enableAll && !enableNone) {
                    break;
                }
            }
        }

        // Update the menu.
        menu.findItem(R.id.quickshare_select_all).setVisible(!enableAll);
        menu.findItem(R.id.quickshare_deselect_all).setVisible(!enableNone);
    }

    /*
     * This is the intance of the FileAdapter class that is used to display all of the files in
     * the current folder.
     * */
    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
        public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final View itemView;

            public final TextView nameView;
            public final TextView detailView;
            public final ImageView iconView;

            public FileViewHolder(View view) {
                super(view);

                itemView = view;
                nameView = view.findViewById(R.id.listview_item_text);
                detailView = view.findViewById(R.id.listview_item_detail);
                iconView = view.findViewById(R.id.listview_item_image);

                // Handle clicks on the item itself and on the disk ball.
                itemView.setOnClickListener(this);
                iconView.setOnClickListener(this);
            }

            private void toggleSelection(int pos) {
                // canRead() queries the file system now rather than the cached readable flag. An
                // item that became unreadable after loading therefore cannot be toggled.
                if (listing != null && listing.files[pos].canRead()) {
                    // Toggle the state of the current item.
                    QuickShareActivity activity = (QuickShareActivity)getActivity();
                    listing.selected[pos] =
                            activity.toggleSelection(listing.files[pos].getAbsolutePath());

                    // Update the appearance of the item to visibly show that it was toggled.
                    adapter.notifyItemChanged(pos);
                }
            }

            @Override
            public void onClick(View v) {
                // A tap on the icon always toggles. A tap elsewhere opens a readable directory,
                // toggles a readable file and ignores an unreadable item.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || listing == null) {
                    return;
                }

                // If we didn't just try to select the item, but instead clicked anywhere else,
                // navigate to the new destination.
                if (v != iconView) {
                    // Get the current item.
                    File file = listing.files[pos];

                    // Ignore attempts to navigate to an unreadable directory.
                    if (!file.canRead()) {
                        return;
                    }
                    // Check if a directory was clicked, instead of a file.
                    else if (file.isDirectory()) {
                        // Open a new layer of the hierarchy for the clicked directory.
                        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
                        t.replace(R.id.quickshare_fragment_container,
                                FileBrowserFragment.newInstance(file.getAbsolutePath()));
                        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        t.addToBackStack(null);
                        t.commit();

                        // And don't process the click as a selection at all.
                        return;
                    }
                }

                // Toggle the selection.
                toggleSelection(pos);
            }
        }

        public void bindHolder(FileViewHolder holder, int position) {

            File file = listing.files[position];
            boolean readable = listing.readable[position];

            // Fade out the item if it isn't accessible.
            holder.itemView.setAlpha(readable ? 1.0f : 0.5f);
            holder.itemView.setEnabled(readable);

            // Set all of the fields.
            holder.nameView.setText(file.getName());
            holder.detailView.setText(listing.details[position]);
            // A selected item shows checkIcon in place of its type icon.
            holder.iconView.setImageDrawable(
                    listing.selected[position] ? checkIcon : listing.icons[position]);
        }

        @Override
        public int getItemCount() {
            // listing is null while loading, so the list then has no rows.
            return (listing != null) ? listing.files.length : 0;
        }

        @Override
        public void onBindViewHolder(FileAdapter.FileViewHolder fileViewHolder, int i) {
            bindHolder(fileViewHolder, i);
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        public FileAdapter.FileViewHolder createHolder(ViewGroup viewGroup, int i) {
            // Use the LayoutInflator to inflate the new view item
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            // Passing false applies the parent's layout params without attaching the view.
            // RecyclerView attaches it itself.
            View view = layoutInflater.inflate(R.layout.listview_item, viewGroup, false);

            return new FileViewHolder(view);
        }
    }

    private static class FileLoader extends AsyncTaskLoader {
        private String path;

        public FileLoader(Context context, String path) {
            super(context);
            this.path = path;
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public Object loadInBackground() {
            return queryFiles();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        public FileListing queryFiles() {
            FileListing listing = new FileListing();

            // Create temporary memoization table.
            SparseArray<Drawable> drawMap = new SparseArray<Drawable>();

            // Retrieve all files.
            listing.files = new File(path).listFiles();
            // listFiles returns null when path is not a directory or cannot be read. The empty
            // array keeps every later length access valid and leads to the empty state.
            if (listing.files == null) {
                // The folder is inaccessible.
                listing.files = new File[0];
            }

            // Sort the files: directories first, then files, both
            // alphabetically.
            Arrays.sort(listing.files, fileComparator);

            // Create the remaining arrays.
            listing.icons = new Drawable[listing.files.length];
            // The arrays are created after sorting and filled by index, so entry i always
            // describes files[i].
            listing.readable = new boolean[listing.files.length];
            listing.selected = new boolean[listing.files.length];
            listing.details = new String[listing.files.length];

            // Fill in icon, readability and details for each file.
            final Resources res = getContext().getResources();
            for (int i = 0; i < listing.files.length; ++i) {
                // Check for cancelation.
                if (isLoadInBackgroundCanceled()) {
                    // Returning null leaves no partial listing, and the result callback shows it
                    // as empty.
                    return null;
                }

                File f = listing.files[i];

                // Remember if the file is readable.
                listing.readable[i] = f.canRead();

                // Retrieve the correct icon for the file.
                int resId;
                if (f.isDirectory()) {
                    // Use the folder icon.
                    if(f.canRead()){
                        resId = R.drawable.folder;
                    } else {
                        resId = R.drawable.folder_lock;
                    }

                    // Retrieve number of elements.
                    String[] list = f.list();
                    // f.list() can return null for a directory that cannot be listed, and such a
                    // directory counts as 0 items. items is passed twice: once to choose the
                    // plural form and once as the format argument.
                    int items = (list != null) ? list.length : 0;
                    listing.details[i] = (f.canRead()) ?
                            res.getQuantityString(R.plurals.items, items, items) : "";
                }
                else {
                    // Use the correct file type icon.
                    if(f.canRead()) {
                        resId = MediaFileUtils.getFileIconRes(f.getName());
                    } else {
                        resId = R.drawable.file_lock;
                    }

                    listing.details[i] = MediaFileUtils.formatFileSize(f.length());
                }

                // Try memoization.
                Drawable draw = drawMap.get(resId);
                // Rows with the same icon resource share one Drawable instance. drawMap lives only
                // for this call.
                if (draw == null) {
                    // Cache miss. Retrieve drawable.
                    draw = VectorDrawableCompat.create(res, resId, null);

                    // Add to memoization table.
                    drawMap.put(resId, draw);
                }

                // Add drawable to the files icon array for reuse.
                listing.icons[i] = draw;
            }

            return listing;
        }
    }

    private class FileLoaderCallbacks implements LoaderManager.LoaderCallbacks<FileListing> {
        @Override
        public Loader<FileListing> onCreateLoader(int i, Bundle bundle) {
            // This requires the bundle to carry the "path" key stored by newInstance.
            return new FileLoader(getActivity(), bundle.getString("path"));
        }

        @Override
        public void onLoaderReset(Loader<FileListing> loader) {
            updateState(loadingState);

            // The listing is cleared and the adapter notified together, so no holder indexes the
            // arrays of the old listing.
            listing = null;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadFinished(Loader<FileListing> loader, FileListing fileListing) {
            listing = fileListing;

            // A cancelled load yields null.
            if (listing == null || listing.files.length == 0) {
                updateState(emptyState);
            }
            else {
                updateState(contentState);

                // Retrieve the current status of all the elements.
                QuickShareActivity activity = (QuickShareActivity)getActivity();

                // Selection state is read from the activity on every load, so items picked in
                // another fragment show as selected here.
                for (int i = 0; i < listing.files.length; ++i) {
                    listing.selected[i] = activity.isSelected(listing.files[i].getAbsolutePath());
                }

                adapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /** Defines the ordening of files: directories first, then alphabetically. */
    private static Comparator<File> fileComparator = new Comparator<File>(){
        // isDirectory() queries the file system on each comparison. Directories sort before files,
        // and names then compare lower-cased in the default locale. For example, the directory
        // "Docs" precedes "a.txt", and "apple" precedes "Banana". Names differing only in case
        // compare equal and keep their listFiles order, because Arrays.sort on objects is stable.
        public int compare(File file1, File file2){

            // First, compare the files' types.

            if (file1.isDirectory() && !file2.isDirectory()) {

                // file1 is a directory; file2 is a file; file1 < file2.

                return -1;

            }

             else if (!file1.isDirectory() && file2.isDirectory()) {

                // file1 is a file; file2 is a directory; file1 > file2.

                return 1;

            }

            // Both file types are equal, use alphabetical comparison.

            Locale locale = Locale.getDefault();

            return file1.getName().toLowerCase(locale).compareTo(file2.getName().toLowerCase(locale));

        }

    };
}
