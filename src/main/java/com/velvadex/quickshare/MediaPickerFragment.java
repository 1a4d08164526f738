/*
 * Lists either document files or installed applications and lets the user toggle each one into the
 * activity's share selection. Once the recycler content view has been laid out, onContentReady
 * starts a loader whose background task queries MediaStore for documents (type 0) or
 * PackageManager for apps (any other type). The result comes back as parallel arrays in a
 * FileListResult. The load callback stores that result, syncs each row's checked flag from the
 * activity, and refreshes the adapter and options menu. Row taps, select all and deselect all
 * write through to the activity and keep the checked array in step for the check icon and menu
 * visibility.
 */
package com.velvadex.quickshare;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.MediaFileUtils;
import com.velvadex.MediaListServlet;
import com.velvadex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaPickerFragment extends RecyclerFragment {

    /**
     * Stays -1 until onActivityCreated copies it from the arguments; 0 means documents, anything
     * else means applications.
     */
    private int              mediaType    = -1;

    /**
     * Shown in place of a row's own icon while that row is checked.
     */
    private Drawable         checkIcon    = null;

    // Adapter data

    private FileListResult   listData     = null;

    /**
     * Created in onActivityCreated; the loader callbacks and row clicks call its notify methods.
     */
    private FileListAdapter  adapter      = null;

    // Statics

    public static MediaPickerFragment newInstance(int mediaType) {
        // The type travels in the arguments bundle so it survives recreation; onActivityCreated
        // reads it back, so the fragment has to be built through this method.
        MediaPickerFragment fragment = new MediaPickerFragment();
        Bundle args = new Bundle();
        args.putInt("mediaType", mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    // Contents of result arrays

    private static class FileListResult {

        /**
         * Every array uses one index per row and is filled in the same loop by the loader; checked
         * starts all false and is set after loading.
         */
        public String[]   titles       = null;
        /**
         * Only allocated for applications; documents leave it null, and bindItem reads it only
         * when mediaType is not 0.
         */
        public String[]   packageNames = null;
        public String[]   paths        = null;
        public String[]   sizes        = null;
        public boolean[]  checked      = null;
        /**
         * Filled for documents only; application icons are fetched at bind time instead.
         */
        public Drawable[] icons        = null;

        public FileListResult(int size, boolean packageNameRequired) {

            titles       = new String[size];
            paths        = new String[size];
            sizes        = new String[size];
            checked      = new boolean[size];
            icons        = new Drawable[size];

            if (packageNameRequired) {
                packageNames = new String[size];
            }
        }

    }

    // Loader Callbacks, async loads files to share

    private class SelectionLoaderCallbacks implements LoaderManager.LoaderCallbacks<FileListResult> {

        @Override
        public Loader<FileListResult> onCreateLoader(
                int id, Bundle args) {
            // Uses the mediaType read in onActivityCreated, so the loader has to be initialised
            // after that.
            return new MediaListLoader(getActivity(), mediaType);
        }

        @Override
        public void onLoaderReset(Loader<FileListResult> loader) {
            // Drops the old result and shows the spinner, so the adapter reports zero rows until a
            // new result arrives.
            updateState(loadingState);
            listData = null;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadFinished(Loader<FileListResult> loader,
                FileListResult data) {

            listData = data;

            // A null result or zero rows shows the empty image and skips the checkbox sync and the
            // menu refresh.
            if (data == null || data.titles.length == 0) {
                updateState(emptyState);
                return;
            }

            updateState(contentState);

            // Set the visual state of the checkboxes

            QuickShareActivity activity =
                    (QuickShareActivity) getActivity();

            // The selection lives in the activity, so a reload reflects selections made elsewhere;
            // paths and checked share the same index.
            for (int i = 0; i < data.paths.length; i++) {
                data.checked[i] = activity.isSelected(data.paths[i]);
            }

            adapter.notifyDataSetChanged();
            // Rebuilds the menu so onPrepareOptionsMenu recomputes which of select all and
            // deselect all to show.
            getActivity().invalidateOptionsMenu();
        }
    }

    // Loads data for this list view asynchronously

    private static class MediaListLoader extends AsyncTaskLoader {

        private int queryType;

        public MediaListLoader(Context context, int type) {
            super(context);
            queryType = type;
        }

        @Override
        public Object loadInBackground() {
            return loadData();
        }

        @Override
        protected void onStartLoading() {
            // Starts a fresh query on every start, because no previous result is kept or
            // redelivered here.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any background work in progress.
            cancelLoad();
        }

        public FileListResult loadData() {

            // Type 0 lists documents, any other type lists applications

            if (queryType == 0) {
                return queryDocuments();
            } else {
                return queryApplications();
            }
        }

        private FileListResult queryDocuments() {

            // Contains a cache of icons for each icon resource

            SparseArray<Drawable> iconMap = new SparseArray<Drawable>();

            // Initialize the cursor and resolver objects

            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            FileListResult result = null;
            Cursor cursor = null;

            Resources r = context.getResources();

            // Run the query

            String[] projection = {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.TITLE
            };

            // Builds one "mime_type=?" placeholder per document MIME type, joined with OR, so the
            // placeholder count matches the selection args passed below; with three types it reads
            // "mime_type=? OR mime_type=? OR mime_type=?".
            String selection = "";
            for (String docType : MediaListServlet.documentMimeTypes) {
                if (!selection.isEmpty()) selection += " OR ";
                selection += MediaStore.Files.FileColumns.MIME_TYPE + "=?";
            }

            // A SecurityException is treated like a missing cursor and yields a zero-row result,
            // which shows the empty state.
            try {
                cursor = resolver.query(
                        MediaListServlet.filesUri,
                        projection,
                        selection,
                        MediaListServlet.documentMimeTypes,
                        MediaStore.Files.FileColumns.TITLE + " COLLATE NOCASE ASC");
            } catch (SecurityException e) {
                cursor = null;
            }

            if (cursor != null) {

                // Cancellation is checked once, after the query and before the arrays are filled;
                // a cancelled load closes the cursor and returns null.
                if (isLoadInBackgroundCanceled()) {
                    cursor.close();
                    return null;
                }

                // Arrays are sized from the row count and filled by resultIndex in cursor order,
                // which is title ascending, ignoring case.
                result = new FileListResult(cursor.getCount(), false);

                int resultIndex = 0;

                int dataColumn = cursor.getColumnIndex(
                        MediaStore.Files.FileColumns.DATA);

                int sizeColumn = cursor.getColumnIndex(
                        MediaStore.Files.FileColumns.SIZE);

                int titleColumn = cursor.getColumnIndex(
                        MediaStore.Files.FileColumns.TITLE);

                while (cursor.moveToNext()) {

                    // Save file information to the results array

                    result.titles[resultIndex] = cursor.getString(titleColumn);
                    result.paths[resultIndex] = cursor.getString(dataColumn);
                    result.sizes[resultIndex] =
                            MediaFileUtils.formatFileSize(cursor.getLong(sizeColumn));

                    // Load file icons (from the cache if possible)

                    int icon = MediaFileUtils.getFileIconRes(result.paths[resultIndex]);

                    // The SparseArray is keyed on the icon resource id, so rows of the same file
                    // type share one Drawable and each vector is inflated once per load.
                    Drawable iconObj = iconMap.get(icon);
                    if (iconObj == null) {
                        iconObj = VectorDrawableCompat.create(r, icon, null);
                        iconMap.put(icon, iconObj);
                    }

                    result.icons[resultIndex] = iconObj;
                    resultIndex++;
                }

                cursor.close();

            } else {

                result = new FileListResult(0, false);
            }

            return result;
        }

        private FileListResult queryApplications() {

            // Load application infos and labels

            PackageManager packageManager = getContext().getPackageManager();
            ArrayList<Pair<PackageInfo, String>> applications = new ArrayList<>();

            int flags = 0;

            for (PackageInfo info : packageManager.getInstalledPackages(flags)) {
                // Labels are loaded here on the background thread, so sorting and binding work on
                // plain strings.
                String label = info.applicationInfo.loadLabel(packageManager).toString();
                applications.add(new Pair<>(info, label));
            }

            // Sort application list by label

            Collections.sort(applications, new Comparator<Pair<PackageInfo, String>>(){
                public int compareByLabel(
                        Pair<PackageInfo, String> a,
                        Pair<PackageInfo, String> b) {
                    // Case-insensitive label order, so "camera" sorts before "Maps".
                    return a.second.compareToIgnoreCase(b.second);
                }

                @Override
                public int compare(Pair<PackageInfo, String> a, Pair<PackageInfo, String> b) {
                    return compareByLabel(a, b);
                }
            });

            // packageNames is allocated because bindItem looks up app icons by package name.
            FileListResult result = new FileListResult(applications.size(), true);

            int resultIndex = 0;
            for (Pair<PackageInfo, String> pair : applications) {

                result.titles[resultIndex] = pair.second;
                result.packageNames[resultIndex] = pair.first.packageName;

                try {
                    // The path is the application's source APK, and its length gives the shown
                    // size; selecting an app toggles that file's path.
                    File resultFile = new File(pair.first.applicationInfo.sourceDir);
                    result.paths[resultIndex] = resultFile.getAbsolutePath();
                    result.sizes[resultIndex] = MediaFileUtils.formatFileSize(resultFile.length());
                } catch (Exception e) {
                    result.paths[resultIndex] = "";
                    result.sizes[resultIndex] = "";
                }

                resultIndex++;
            }

            return result;
        }
    }

    //
    // List Adapter
    //

    private class FileListAdapter extends RecyclerView.Adapter {

            public class FileViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

                public final TextView     titleText;
                public final TextView     detailText;
                public final ImageView    iconView;

                public FileViewHolder(View itemView) {

                    super(itemView);

                    titleText  = itemView.findViewById(R.id.listview_item_text);
                    detailText = itemView.findViewById(R.id.listview_item_detail);
                    iconView   = itemView.findViewById(R.id.listview_item_image);

                    itemView.setOnClickListener(this);
                }

                @Override
                public void onClick(View v) {

                    // Get selected file path

                    int position = getAdapterPosition();
                    // NO_POSITION occurs while the row is being updated; listData is null after a
                    // loader reset.
                    if (position == RecyclerView.NO_POSITION || listData == null) {
                        return;
                    }

                    File resultFile = new File(listData.paths[position]);
                    // Taps on rows whose file is gone or unreadable are ignored, so only existing
                    // readable files reach the selection.
                    if (!resultFile.exists() || !resultFile.canRead()) {
                        return;
                    }

                    // Save selection

                    QuickShareActivity activity = (QuickShareActivity) getActivity();
                    // toggleSelection's return value becomes the row's checked state, keeping the
                    // local flag equal to the activity's.
                    listData.checked[position] = activity.toggleSelection(resultFile.getAbsolutePath());

                    // Update UI

                    adapter.notifyItemChanged(position);
                }
            }

        public FileViewHolder inflateViewHolder(
                ViewGroup viewGroup,
                int viewType) {

            // Inflate the list item layout

            Activity activity = getActivity();
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated against the parent with attach false, so layout params come from the
            // RecyclerView.
            View item = inflater.inflate(R.layout.listview_item, viewGroup, false);
            return new FileViewHolder(item);
        }

        public void bindItem(
                FileViewHolder holder,
                int position) {

            // Bind the UI with data

            holder.titleText.setText(listData.titles[position]);
            holder.detailText.setText(listData.sizes[position]);

            // Load the appropiate icon

            Drawable icon;
            // The checked state takes priority over the type icon.
            if (listData.checked[position]) {
                icon = checkIcon;
            } else if (mediaType == 0) {
                icon = listData.icons[position];
            } else {
                // Application icons are fetched from PackageManager on each bind rather than
                // cached; a package removed since loading shows no icon.
                PackageManager packageManager = getActivity().getPackageManager();
                try {
                    icon = packageManager.getApplicationIcon(
                            listData.packageNames[position]
                    );
                } catch (PackageManager.NameNotFoundException e) {
                    icon = null;
                }
            }

            holder.iconView.setImageDrawable(icon);
        }

        @Override
        public int getItemCount() {
            // Null data, before the first load or after a reset, reports zero rows.
            if (listData != null) {
                return listData.titles.length;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItem((FileViewHolder) viewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateViewHolder(viewGroup, i);
        }
    }

    //
    // Fragment interface
    //

    @Override
    protected void onContentReady() {

        // Start the loader to fetch a file list

        LoaderManager manager = getLoaderManager();
        // initLoader with id 0 reuses an existing loader with that id, for example across a
        // configuration change, instead of starting a new one.
        manager.initLoader(0, null, new SelectionLoaderCallbacks());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The super call shows the loading state before the adapter is attached.
        super.onActivityCreated(savedInstanceState);

        // Save options from the arguments

        mediaType = getArguments().getInt("mediaType");

        // Retrieve state information

        Resources r = getActivity().getResources();
        // Created once and shared by every checked row.
        checkIcon = VectorDrawableCompat.create(r, R.drawable.check, null);

        // Set the adapter for the FileList view

        adapter = new FileListAdapter();
        // The recycler view is created in onCreateView, which runs before onActivityCreated.
        getRecyclerView().setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quickshare_selection, menu);

        Drawable selectIcon = VectorDrawableCompat.create(
                getResources(), R.drawable.check_all_white, null);

        MenuItem selectItem = menu.findItem(R.id.quickshare_select_all);
        selectItem.setIcon(selectIcon);

        Drawable deselectIcon = VectorDrawableCompat.create(
                getResources(), R.drawable.close_white, null);

        MenuItem deselectItem = menu.findItem(R.id.quickshare_deselect_all);
        deselectItem.setIcon(deselectIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An item width resource of 0 makes the base class use a plain divided list instead of a
        // grid.
        return createContentView(inflater, container, R.drawable.no_file_big, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Both items share one loop; select holds the target state.
        if (id == R.id.quickshare_select_all || id == R.id.quickshare_deselect_all) {
            if (listData != null) {

                QuickShareActivity activity = (QuickShareActivity) getActivity();
                boolean select = id == R.id.quickshare_select_all;

                for (int i = 0; i < listData.checked.length; i++) {
                    // Only rows not already in the target state are changed; each call passes
                    // false as its last argument, and the title is updated once after the loop.
                    if (listData.checked[i] != select) {
                        listData.checked[i] = activity.setSelectedWithRefresh(
                                listData.paths[i], select, false);
                    }
                }

                activity.updateTitle();

                adapter.notifyDataSetChanged();
            }
            // Returns true for these two ids even when no data is loaded, so the event is
            // consumed; other ids fall through to false.
            return true;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Both flags start true, so with no data or zero rows both menu items are hidden. For
        // checked {true, false}, row 0 leaves all=true and none=false, then row 1 makes all=false
        // and the loop breaks, so both items show.
        boolean allSelected = true, noneSelected = true;
        if (listData != null) {
            for (boolean b : listData.checked) {
                allSelected = allSelected & b;
                noneSelected = noneSelected & !b;
                if (!allSelected && !noneSelected) break;
            }
        }

        // Only show the menu options that do anything

        menu.findItem(R.id.quickshare_select_all).setVisible(!allSelected);
        // Deselect all appears once at least one row is checked.
        menu.findItem(R.id.quickshare_deselect_all).setVisible(!noneSelected);
    }
}
