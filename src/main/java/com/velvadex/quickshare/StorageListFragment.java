/*
 * Shows a list of storage locations and opens a file browser on the one the user taps. Three
 * parallel lists hold the path, label and icon for each entry at the same index. onActivityCreated
 * fills them, and the adapter's getView reads them by position. onListItemClick maps a tapped
 * position back to its path and replaces the fragment container's content with a
 * FileBrowserFragment for that path, adding the change to the back stack so Back returns to this
 * list.
 */
package com.velvadex.quickshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvadex.FileWorker;
import com.velvadex.MediaFileUtils;
import com.velvadex.R;

import java.io.File;
import java.util.ArrayList;

public class StorageListFragment extends ListFragment {

    /**
     * Path of each entry. paths, names and icons must keep the same length and order, since the
     * adapter and the click handler index all three by list position.
     */
    private ArrayList<String> paths = new ArrayList<String>();
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<Drawable> icons = new ArrayList<Drawable>();

    public static StorageListFragment newInstance() {
        return new StorageListFragment();
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // The row position indexes paths directly because the adapter draws entries in list order,
        // one row per entry.
        String path = this.paths.get(position);
        FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.quickshare_fragment_container, FileBrowserFragment.newInstance(path));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding to the back stack lets the Back button undo the replace and show this list again.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Resources resources = this.getResources();
        // Cleared first so that a repeated onActivityCreated call on the same instance rebuilds
        // the lists instead of appending duplicate entries.
        this.paths.clear();
        this.names.clear();
        this.icons.clear();

        // Entries go in this order: device storage, the filesystem root, each storage volume
        // reported by FileWorker, then the camera and public folders that exist on disk.
        VectorDrawableCompat drawable = VectorDrawableCompat.create(resources, R.drawable.cellphone, null);
        this.paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        this.names.add(this.getString(R.string.internal_storage));
        this.icons.add(drawable);

        drawable = VectorDrawableCompat.create(resources, R.drawable.server, null);
        this.paths.add("/");
        this.names.add(this.getString(R.string.system));
        this.icons.add(drawable);

        // One drawable is created per group and shared by every entry in that group.
        drawable = VectorDrawableCompat.create(resources, R.drawable.sd, null);
        for (FileWorker.StorageVolume volume : FileWorker.getStorageVolumes(this.getContext())) {
            this.paths.add(volume.getPath());
            String name = volume.getLabel();
            // A volume without a label falls back to the last path segment, so a volume at
            // /storage/ABCD-1234 is listed as ABCD-1234.
            if (name == null) {
                name = new File(volume.getPath()).getName();
            }
            this.names.add(name);
            this.icons.add(drawable);
        }

        drawable = VectorDrawableCompat.create(resources, R.drawable.bookmark, null);

        String cameraPath = MediaFileUtils.findCameraDirectory();
        if (new File(cameraPath).exists()) {
            this.paths.add(cameraPath);
            this.names.add(this.getString(R.string.camera));
            this.icons.add(drawable);
        }

        // publicDirPaths and publicDirLabelIds are read at the same index, so label i names
        // directory i. Only directories that currently exist are added.
        for (int index = 0; index < MediaFileUtils.publicDirPaths.length; ++index) {
            String path = MediaFileUtils.publicDirPaths[index];
            File directory = new File(path);
            if (directory.exists()) {
                this.paths.add(path);
                this.names.add(this.getString(MediaFileUtils.publicDirLabelIds[index]));
                this.icons.add(drawable);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter keeps no copy of the data. getCount and getView read the fragment's lists on
        // each call, so entries added later in onActivityCreated still show.
        this.setListAdapter(new StorageAdapter());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private class StorageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return StorageListFragment.this.paths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's text and image views in the row's tag so that recycled rows skip
         * findViewById.
         */
        private class StorageItemHolder {

            public final TextView title;
            public final ImageView icon;

            public StorageItemHolder(View view) {
                this.title = view.findViewById(R.id.listview_item_text);
                this.icon = view.findViewById(R.id.listview_item_image);
            }
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View view, ViewGroup parent) {
            Activity context = StorageListFragment.this.getActivity();
            // A null view means there is no recycled row, so a new row is inflated and given its
            // holder. A recycled row already carries a holder from this branch.
            if (view == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(R.layout.listview_item, null);
                view.setTag(new StorageItemHolder(view));
            }
            StorageItemHolder holder = (StorageItemHolder)view.getTag();
            holder.title.setText(StorageListFragment.this.names.get(position));
            holder.icon.setImageDrawable(StorageListFragment.this.icons.get(position));
            return view;
        }
    }
}
