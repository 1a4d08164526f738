/*
 * Shows every album on the device in a grid sorted by artist, with artwork and a per-album check
 * mark. A background loader queries MediaStore twice: once for the album rows, which fill parallel
 * arrays in GridData, and once for all song paths, grouped by album id. After loading, an album
 * shows as selected only when every one of its songs is in the host QuickShareActivity's shared
 * selection. Tapping the check mark adds or removes all of the album's songs, and tapping
 * elsewhere opens an AlbumFragment for that album. Artwork is decoded lazily at bind time and kept
 * in an LRU cache sized from the grid's capacity.
 */
package com.velvadex.quickshare;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.R;

import java.io.File;
import java.util.ArrayList;

public class AlbumGridFragment extends RecyclerFragment
{
    private static final String[] ALBUM_PROJECTION = new String[] {
        MediaStore.Audio.Albums._ID,
        MediaStore.Audio.AlbumColumns.ALBUM,
        MediaStore.Audio.AlbumColumns.ALBUM_ART,
        MediaStore.Audio.AlbumColumns.ARTIST,
    };

    /**
     * Each song row gives its file path and album id, enough to group paths by album without a
     * query per album.
     */
    private static final String[] SONG_PATH_PROJECTION = new String[] {
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ALBUM_ID,
    };

    /**
     * The arrays run parallel and are indexed by grid position in the artist-sorted album order;
     * pathsByAlbum is keyed by album id instead.
     */
    private static class GridData
    {
        public int[] albumIds = null;
        public String[] artists = null;
        public String[] albumNames = null;
        /**
         * Holds null where an album has no art file or its file is missing, and the adapter then
         * draws defaultArt.
         */
        public String[] artPaths = null;
        public boolean[] selected = null;
        public SparseArray<ArrayList<String>> pathsByAlbum = new SparseArray<ArrayList<String>>();
        /**
         * Holds decoded artwork keyed by album id so scrolling does not decode the same file
         * again.
         */
        public BitmapLruCache artCache = new BitmapLruCache();

        public GridData(int count)
        {
            albumIds = new int[count];
            artists = new String[count];
            albumNames = new String[count];
            artPaths = new String[count];
            selected = new boolean[count];
        }
    }

    private class AlbumGridLoaderCallbacks implements LoaderManager.LoaderCallbacks<GridData>
    {
        @Override
        public Loader<GridData> onCreateLoader(int id, Bundle args)
        {
            // cacheSize comes from the Bundle built in onContentReady. The loader holds the
            // application context rather than the activity.
            return new AlbumGridLoader(getContext().getApplicationContext(), args.getInt("cacheSize"));
        }

        @Override
        public void onLoadFinished(Loader<GridData> loader, GridData data)
        {
            AlbumGridFragment.this.data = data;
            // A null result comes from a cancelled load. Both it and an empty library show the
            // empty state instead of the grid.
            if ((data == null) || (data.albumIds.length == 0))
                updateState(emptyState);
            else
            {
                updateState(contentState);

                // compute selection map: an album counts as selected when all of its songs are
                QuickShareActivity activity = (QuickShareActivity) getActivity();
                for (int index = 0; index < data.albumNames.length; index++)
                {
                    int albumId = data.albumIds[index];
                    boolean selected = false;
                    // Albums with no song rows have no list here and stay unselected.
                    ArrayList<String> paths = data.pathsByAlbum.get(albumId);
                    if (paths != null)
                    {
                        // The scan stops at the first unselected song. With paths [a, b, c] where
                        // only b is unselected, selected ends false after b and c is never
                        // checked.
                        for (String path : paths)
                        {
                            selected = activity.isSelected(path);
                            if (!selected)
                                break;
                        }
                    }
                    data.selected[index] = selected;
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<GridData> loader)
        {
            updateState(loadingState);
            if (data != null)
            {
                // Evicting drops every cached bitmap before the data is released; the adapter
                // refresh then empties the grid.
                data.artCache.evictAll();
                data = null;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the grid data off the main thread. Each start forces a new query, and each stop asks
     * for cancellation, which loadGridData checks once per row.
     */
    private static class AlbumGridLoader extends AsyncTaskLoader
    {
        private int cacheSize;

        public AlbumGridLoader(Context context, int cacheSize)
        {
            super(context);
            this.cacheSize = cacheSize;
        }

        @Override
        public Object loadInBackground()
        {
            return loadGridData();
        }

        @Override
        protected void onStartLoading()
        {
            forceLoad();
        }

        @Override
        protected void onStopLoading()
        {
            cancelLoad();
        }

        /**
         * Album rows fill the parallel arrays in artist order. The song query then fills
         * pathsByAlbum with no filter and no sort order. A SecurityException from the album query
         * leaves an empty GridData. A cancelled load closes its cursor and returns null.
         */
        public GridData loadGridData()
        {
            Cursor cursor = null;
            ContentResolver contentResolver = getContext().getContentResolver();

            // query album properties
            try
            {
                cursor = contentResolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    ALBUM_PROJECTION,
                    null,
                    null,
                    MediaStore.Audio.AlbumColumns.ARTIST + " COLLATE NOCASE ASC"
                );
            }
            catch (SecurityException ex) {}

            int index = 0;
            GridData data;

            // process cursor if available
            if (cursor != null)
            {
                data = new GridData(cursor.getCount());
                // The cache is sized before any bitmaps are stored, from the capacity passed in by
                // the fragment.
                data.artCache.resize(cacheSize);

                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                int nameColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
                int artColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);

                // check if already cancelled if we got a valid cursor
                while (cursor.moveToNext())
                {
                    if (isLoadInBackgroundCanceled())
                    {
                        cursor.close();
                        return null;
                    }
                    data.albumIds[index] = cursor.getInt(albumColumn);
                    data.albumNames[index] = cursor.getString(nameColumn);
                    String artPath = cursor.getString(artColumn);
                    // The file's existence is checked once here, so bindAlbumHolder can decode
                    // without checking again.
                    if ((artPath != null) && new File(artPath).exists())
                        data.artPaths[index] = artPath;
                    data.artists[index] = cursor.getString(artistColumn);

                    index++;
                }
                cursor.close();
            }
            else
                data = new GridData(0);

            // query all song paths
            try
            {
                cursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    SONG_PATH_PROJECTION,
                    null,
                    null,
                    null
                );
            }
            catch (SecurityException ex) {}

            // process cursor if available
            if (cursor != null)
            {
                int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

                while (cursor.moveToNext())
                {
                    if (isLoadInBackgroundCanceled())
                    {
                        cursor.close();
                        return null;
                    }

                    int albumId = cursor.getInt(idColumn);
                    // The first song seen for an album creates that album's list. Later songs
                    // append to it in cursor order.
                    ArrayList<String> paths = data.pathsByAlbum.get(albumId);
                    if (paths == null)
                    {
                        paths = new ArrayList<String>();
                        data.pathsByAlbum.put(albumId, paths);
                    }
                    paths.add(cursor.getString(dataColumn));
                }
                cursor.close();
            }
            return data;
        }
    }


    private class AlbumGridAdapter extends RecyclerView.Adapter
    {
        /**
         * Sizes the cover art from the grid item width and sends clicks on the check mark and on
         * the rest of the item to different actions.
         */
        protected class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public final ImageView artImage;
            public final TextView albumText;
            public final TextView artistText;
            public final ImageView checkImage;

            public AlbumViewHolder(View view)
            {
                super(view);

                // get the views
                artImage = view.findViewById(R.id.album_grid_item_image);
                albumText = view.findViewById(R.id.album_grid_item_album);
                artistText = view.findViewById(R.id.album_grid_item_artist);
                checkImage = view.findViewById(R.id.album_grid_item_check);

                // set dynamic layout params from item width
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                int itemWidth = getItemWidth();
                // The art is square: for an item width of 300 with 8-pixel margins on all sides,
                // both sides come out at 284. Width subtracts the left and right margins, and
                // height the top and bottom ones.
                artImage.getLayoutParams().width = itemWidth - params.leftMargin - params.rightMargin;
                artImage.getLayoutParams().height = itemWidth - params.topMargin - params.bottomMargin;

                // register for click notifications
                view.setOnClickListener(this);
                // Both the item and the check image call this same handler, and onClick tells them
                // apart by the view it receives.
                checkImage.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                if (view == checkImage)
                    toggleSelection(this);
                else
                    openAlbum(this);
            }
        }

        public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_grid_item, parent, false);
            return new AlbumViewHolder(itemView);
        }

        /**
         * On a cache miss with a known art path, the file is decoded and cached under the album id
         * widened to long. Albums without art are not cached and get defaultArt each time they are
         * bound.
         */
        public void bindAlbumHolder(AlbumViewHolder holder, int position)
        {
            int albumId = data.albumIds[position];
            long cacheKey = albumId;
            BitmapDrawable art = (BitmapDrawable) data.artCache.get(cacheKey);
            if (art == null)
            {
                // load bitmap from path if available
                String artPath = data.artPaths[position];
                if (artPath != null)
                {
                    art = new BitmapDrawable(getResources(), artPath);
                    data.artCache.put(cacheKey, art);
                }
            }
            holder.artImage.setImageDrawable((art != null) ? art : defaultArt);
            holder.albumText.setText(data.albumNames[position]);
            holder.artistText.setText(data.artists[position]);
            holder.checkImage.setImageDrawable(data.selected[position] ? selectedIcon : unselectedIcon);
        }

        @Override
        public int getItemCount()
        {
            // No data, before the first load or after a reset, gives an empty grid.
            return (data != null) ? data.albumNames.length : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindAlbumHolder((AlbumViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createAlbumHolder(parent, viewType);
        }
    }

    /**
     * Created in onActivityCreated and shared by all items.
     */
    private Drawable defaultArt = null;
    private Drawable selectedIcon = null;
    private Drawable unselectedIcon = null;
    private GridData data = null;
    private AlbumGridAdapter adapter = null;

    public static AlbumGridFragment newInstance()
    {
        return new AlbumGridFragment();
    }

    /**
     * The album id is passed as its decimal string, which AlbumFragment uses directly as a query
     * argument. Adding the transaction to the back stack lets Back return to the grid.
     */
    public void openAlbum(RecyclerView.ViewHolder holder)
    {
        int albumId = data.albumIds[holder.getAdapterPosition()];
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.quickshare_fragment_container, AlbumFragment.newInstance(Integer.toString(albumId)));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void onContentReady()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("cacheSize", getItemCapacity() * 2);
        getLoaderManager().initLoader(0, bundle, new AlbumGridLoaderCallbacks());
    }

    /**
     * The album's songs all move to the new album state, so a partly selected album, which shows
     * unchecked, becomes fully selected. setSelected refreshes the activity title once per song.
     */
    public void toggleSelection(RecyclerView.ViewHolder holder)
    {
        QuickShareActivity activity = (QuickShareActivity) getActivity();
        int position = holder.getAdapterPosition();
        int albumId = data.albumIds[position];
        // The album flag is flipped first, and every song path is then set to match it.
        boolean selected = !data.selected[position];
        data.selected[position] = selected;
        ArrayList<String> paths = data.pathsByAlbum.get(albumId);
        if (paths != null)
        {
            for (String path : paths)
                activity.setSelected(path, selected);
        }
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The adapter is attached here, and it reports zero items until the loader sets data.
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        defaultArt = VectorDrawableCompat.create(activity.getResources(), R.drawable.album, null);
        selectedIcon = new CheckableDiskDrawable(activity, true);
        unselectedIcon = new CheckableDiskDrawable(activity, false);
        adapter = new AlbumGridAdapter();
        getRecyclerView().setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passes the drawable and the item-size dimension to the content view built by the base
        // class.
        return createContentView(inflater, container, R.drawable.music_note_off_big, R.dimen.grid_item_size);
    }
}
