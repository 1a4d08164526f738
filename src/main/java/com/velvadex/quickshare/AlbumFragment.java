/*
 * Shows one album's tracks and lets the user pick songs from it for sharing. A loader reads the
 * album id from the fragment arguments, queries MediaStore on a background thread for the album's
 * songs and its title, artist and artwork, and hands back an AlbumData. onLoadFinished fills the
 * header views and copies each track's selected state from the host QuickShareActivity into
 * AlbumData. The RecyclerView adapter then draws rows from those arrays. Track taps and the
 * select-all or deselect-all menu items write changes both to the activity's shared selection and
 * to the local flags, so the two stay in step.
 */
package com.velvadex.quickshare;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.R;

import java.io.File;

public class AlbumFragment extends Fragment
{
    /**
     * Columns read from each song row; the loader looks them up by name, so their order here does
     * not matter.
     */
    private static final String[] SONG_PROJECTION = new String[] {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.TITLE,
    };
    /**
     * Columns read from the single album row: title, artist and the artwork file path.
     */
    private static final String[] ALBUM_PROJECTION = new String[] {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.AlbumColumns.ALBUM,
            MediaStore.Audio.AlbumColumns.ALBUM_ART,
            MediaStore.Audio.AlbumColumns.ARTIST,
    };

    /**
     * Links the loader's result to this fragment's views, its albumData field and its adapter;
     * every callback here runs on the main thread.
     */
    private class AlbumLoaderCallbacks implements LoaderManager.LoaderCallbacks<AlbumData>
    {
        @Override
        public Loader<AlbumData> onCreateLoader(int id, Bundle args)
        {
            // load album info for the requested album id
            return new AlbumLoader(getActivity(), args.getString("albumId"));
        }

        @Override
        public void onLoadFinished(Loader<AlbumData> loader, AlbumData data)
        {
            albumData = data;
            // getView() is used without a null check, so the loader must finish while this
            // fragment's view exists.
            View frame = getView();

            // update album detail view texts and artwork
            TextView albumText = frame.findViewById(R.id.quickshare_album_fragment_album);
            TextView artistText = frame.findViewById(R.id.quickshare_album_fragment_artist);
            ImageView image = frame.findViewById(R.id.quickshare_album_fragment_image);
            if (albumData != null)
            {
                albumText.setText(albumData.albumName);
                artistText.setText(albumData.artist);
                image.setImageDrawable(albumData.artwork);

                // set selection array from activity shared song set
                QuickShareActivity activity = (QuickShareActivity) getActivity();
                // The flags are read again from the activity on every load, so selections made
                // elsewhere, for example from the album grid, show up here.
                for (int track = 0; track < albumData.paths.length; track++)
                    albumData.selected[track] = activity.isSelected(albumData.paths[track]);
            }
            else
            {
                albumText.setText("");
                artistText.setText("");
                image.setImageDrawable(null);
            }
            // Redraws every row and then rebuilds the menu, so onPrepareOptionsMenu can choose the
            // menu items that fit the new flags.
            adapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<AlbumData> loader)
        {
            // clear contents
            if (albumData != null)
            {
                // Only decoded artwork has a bitmap to free; the default vector drawable has none.
                if ((albumData.artwork instanceof BitmapDrawable))
                {
                    // The bitmap is recycled before the reference is dropped, so it must no longer
                    // be drawn anywhere; the header ImageView may still point at it.
                    Bitmap bitmap = ((BitmapDrawable) albumData.artwork).getBitmap();
                    if (bitmap != null)
                        bitmap.recycle();
                }
                // With albumData null, getItemCount returns 0, so the adapter refresh below
                // empties the list.
                albumData = null;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one album's data off the main thread; the LoaderManager runs loadInBackground and
     * delivers the result to AlbumLoaderCallbacks.
     */
    private static class AlbumLoader extends AsyncTaskLoader
    {
        /**
         * The album id is kept as a string because it is passed straight in as the selection
         * argument of both queries.
         */
        String albumId;

        public AlbumLoader(Context context, String albumId)
        {
            super(context);
            this.albumId = albumId;
        }

        @Override
        public Object loadInBackground()
        {
            return loadAlbumData();
        }

        @Override
        protected void onStartLoading()
        {
            // Each start forces a new query rather than reusing an earlier result, so returning to
            // the fragment reloads the album.
            forceLoad();
        }

        @Override
        protected void onStopLoading()
        {
            // Stopping asks for cancellation, and loadAlbumData checks that flag once per song
            // row.
            cancelLoad();
        }

        /**
         * Runs two queries: the album's songs, sorted by the TRACK column compared as text
         * ignoring case, then the album row itself. When a query is denied by SecurityException,
         * its cursor stays null: the first case yields an empty AlbumData, and in the second the
         * album fields keep their defaults.
         */
        public AlbumData loadAlbumData()
        {
            Cursor cursor = null;
            ContentResolver contentResolver = getContext().getContentResolver();
            // One argument serves both queries, matching ALBUM_ID for songs and _ID for the album
            // row.
            final String[] selectionArgs = new String[] {
                albumId,
            };

            // query content resolver for all songs from this album
            try
            {
                cursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    SONG_PROJECTION,
                    MediaStore.Audio.Media.ALBUM_ID + "=?",
                    selectionArgs,
                    MediaStore.Audio.Media.TRACK + " COLLATE NOCASE ASC"
                );
            }
            catch (SecurityException ex) {}

            int track = 0;
            AlbumData albumData;

            // build albumdata arrays if cursor succeeded
            if (cursor != null)
            {
                int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

                // Arrays are sized from the row count before filling; track counts the rows
                // written, so every slot lines up with a cursor position.
                albumData = new AlbumData(cursor.getCount());
                while (cursor.moveToNext())
                {
                    // A cancelled load closes the cursor and returns null, which onLoadFinished
                    // treats as no album.
                    if (isLoadInBackgroundCanceled())
                    {
                        cursor.close();
                        return null;
                    }
                    albumData.paths[track] = cursor.getString(dataColumn);
                    albumData.titles[track] = cursor.getString(titleColumn);
                    // A duration of 185000 ms is stored as "3:05"; see formatDuration.
                    albumData.durations[track] = formatDuration(cursor.getLong(durationColumn));
                    track++;
                }
                cursor.close();
            }
            else
                albumData = new AlbumData(0);

            // query album properties
            try
            {
                // When no album row matches, moveToNext fails below, so albumName and artist stay
                // "" and artwork stays null.
                cursor = contentResolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    ALBUM_PROJECTION,
                    MediaStore.Audio.Albums._ID + "=?",
                    selectionArgs,
                    null
                );
            }
            catch (SecurityException ex) {}

            // update album property fields if cursor succeeded
            if (cursor != null)
            {
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
                int artColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);

                if (cursor.moveToNext())
                {
                    albumData.artist = cursor.getString(artistColumn);
                    albumData.albumName = cursor.getString(albumColumn);
                    String artPath = cursor.getString(artColumn);

                    // load bitmap from path if available
                    if ((artPath != null) && new File(artPath).exists())
                        albumData.artwork = new BitmapDrawable(getContext().getResources(), artPath);
                    else
                        albumData.artwork = VectorDrawableCompat.create(getContext().getResources(), R.drawable.album, null);
                }
                cursor.close();
            }
            return albumData;
        }
    }

    /**
     * Holds one album's result. The four arrays run parallel and share one length, indexed by the
     * track's position in the list.
     */
    private static class AlbumData
    {
        private Drawable artwork = null;
        private String artist = "";
        private String albumName = "";
        private String[] paths = null;
        private String[] titles = null;
        private String[] durations = null;
        private boolean[] selected = null;

        /**
         * count comes from the song cursor's row count; zero gives empty arrays and an empty list.
         */
        public AlbumData(int count)
        {
            paths = new String[count];
            titles = new String[count];
            durations = new String[count];
            selected = new boolean[count];
        }
    }

    /**
     * Draws one row per track from the outer albumData, with the title, the formatted duration,
     * and a check or a music-note icon for the selection flag.
     */
    public class TrackAdapter extends RecyclerView.Adapter
    {
        /**
         * Each row view sends its clicks to its own holder, which finds the track from the
         * holder's current adapter position.
         */
        protected class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public final TextView titleView;
            public final TextView detailView;
            public final ImageView iconView;

            public TrackViewHolder(View view)
            {
                super(view);
                titleView = view.findViewById(R.id.listview_item_text);
                detailView = view.findViewById(R.id.listview_item_detail);
                iconView = view.findViewById(R.id.listview_item_image);
            }

            @Override
            public void onClick(View view)
            {
                // process tap on the view by toggling file selection
                int position = getAdapterPosition();
                // NO_POSITION occurs while the item is being removed or the adapter is refreshing,
                // and the click is then ignored.
                if (position == RecyclerView.NO_POSITION)
                    return;
                File file = new File(albumData.paths[position]);
                // Only a file that exists and is readable can be selected; a tap on a missing file
                // changes nothing.
                if (file.exists() && file.canRead())
                {
                    // The activity toggles the absolute path and returns the new state, and that
                    // state is copied into the local flag so the icon matches.
                    boolean selected = ((QuickShareActivity) getActivity()).toggleSelection(file.getAbsolutePath());
                    albumData.selected[position] = selected;

                    adapter.notifyItemChanged(position);
                }
            }
        }

        public TrackViewHolder createTrackHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because the RecyclerView attaches the row itself; parent is
            // still passed so the layout params resolve.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
            TrackViewHolder holder = new TrackViewHolder(itemView);
            itemView.setOnClickListener(holder);
            return holder;
        }

        public void bindTrackHolder(TrackViewHolder holder, int position)
        {
            holder.titleView.setText(albumData.titles[position]);
            holder.detailView.setText(albumData.durations[position]);
            holder.iconView.setImageDrawable(albumData.selected[position] ? checkIcon : musicNoteIcon);
        }

        @Override
        public int getItemCount()
        {
            // No data, either before the first load or after a reset, gives an empty list.
            return (albumData != null) ? albumData.titles.length : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindTrackHolder((TrackViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createTrackHolder(parent, viewType);
        }
    }

    /**
     * Created in onCreateView and shared by all rows.
     */
    private Drawable musicNoteIcon = null;
    private Drawable checkIcon = null;
    private AlbumData albumData = null;
    private TrackAdapter adapter = null;

    /**
     * The album id travels in the arguments Bundle so the framework can rebuild the fragment with
     * it.
     */
    public static AlbumFragment newInstance(String albumId)
    {
        AlbumFragment fragment = new AlbumFragment();
        Bundle arguments = new Bundle();
        arguments.putString("albumId", albumId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Shows seconds without padding below one minute, m:ss below one hour, and h:mm:ss beyond
     * that. Example, 3725000 ms: seconds 3725 gives "5"; seconds becomes 62, so "05" and then
     * "2:05"; seconds becomes 1, and since "2:05" has length 4 it is padded to "02:05", giving
     * "1:02:05". 45000 ms gives "45".
     */
    private static String formatDuration(long milliseconds)
    {
        long seconds = milliseconds / 1000L;
        String duration = Long.toString(seconds % 60L);
        seconds /= 60L;
        if (seconds > 0L)
        {
            // A one-digit seconds field, as in 65000 ms, becomes "05", so the result reads "1:05".
            if (duration.length() == 1)
                duration = "0" + duration;
            duration = Long.toString(seconds % 60L) + ":" + duration;
            seconds /= 60L;
            if (seconds > 0L)
            {
                // Length 4 means the form m:ss, so the minutes get a leading zero only when an
                // hour field follows.
                if (duration.length() == 4)
                    duration = "0" + duration;
                duration = Long.toString(seconds % 60L) + ":" + duration;
            }
        }
        return duration;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0, with the arguments Bundle that holds "albumId", reaches onCreateLoader as
        // args.
        getLoaderManager().initLoader(0, getArguments(), new AlbumLoaderCallbacks());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the framework does not call this fragment's menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.quickshare_selection, menu);

        VectorDrawableCompat selectAllIcon = VectorDrawableCompat.create(getResources(), R.drawable.check_all_white, null);
        menu.findItem(R.id.quickshare_select_all).setIcon(selectAllIcon);
        VectorDrawableCompat deselectAllIcon = VectorDrawableCompat.create(getResources(), R.drawable.close_white, null);
        menu.findItem(R.id.quickshare_deselect_all).setIcon(deselectAllIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The list and its icons are rebuilt with each new view, and the adapter reads the current
        // albumData whenever it binds.
        Resources resources = getActivity().getResources();
        View view = inflater.inflate(R.layout.quickshare_album_fragment, container, false);

        musicNoteIcon = VectorDrawableCompat.create(resources, R.drawable.music_note, null);
        checkIcon = VectorDrawableCompat.create(resources, R.drawable.check, null);

        RecyclerView recyclerView = view.findViewById(android.R.id.list);

        adapter = new TrackAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Both items share one loop and differ only in the target value.
        if ((id == R.id.quickshare_select_all) || (id == R.id.quickshare_deselect_all))
        {
            if (albumData != null)
            {
                // set all selection flags to the same value
                QuickShareActivity activity = (QuickShareActivity) getActivity();
                boolean selectAll = (id == R.id.quickshare_select_all);
                for (int track = 0; track < albumData.selected.length; track++)
                {
                    // Only tracks whose flag differs are touched. refresh is false so the title is
                    // not rebuilt once per track; updateTitle runs once after the loop.
                    if (albumData.selected[track] != selectAll)
                        albumData.selected[track] = activity.setSelectedWithRefresh(albumData.paths[track], selectAll, false);
                }
                activity.updateTitle();
                ((RecyclerView) getView().findViewById(android.R.id.list)).getAdapter().notifyDataSetChanged();
            }
            // The item counts as handled even when no album is loaded yet.
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // check if all items are currently selected or deselected
        boolean allSet = true;
        boolean allReset = true;
        if (albumData != null)
        {
            for (boolean selected : albumData.selected)
            {
                allSet &= selected;
                allReset &= !selected;
                // Once both flags are false, as for [true, false], neither can change again, so
                // the scan stops early.
                if (!allSet && !allReset)
                    break;
            }
        }

        // Select-all shows while some track is unselected, and deselect-all shows while some track
        // is selected.
        menu.findItem(R.id.quickshare_select_all).setVisible(!allSet);
        menu.findItem(R.id.quickshare_deselect_all).setVisible(!allReset);
    }
}
