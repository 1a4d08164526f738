/*
 * Shows a grid with one cell per MediaStore bucket, for images when mediaType is 0 and for videos
 * otherwise, and labels each cell with the bucket's display name over a mini thumbnail of one of
 * its items. onCreateView reads mediaType from the arguments, and onActivityCreated builds the
 * placeholder icon and adapter from it. onContentReady starts MediaLoader, which queries
 * MediaStore off the main thread. MediaLoaderCallbacks stores the result in the shared data field
 * that the adapter reads, and tapping a cell pushes a MediaGridFragment for that bucket onto the
 * back stack.
 */
package com.velvadex.quickshare;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.R;

import java.util.ArrayList;

public class MediaBucketGridFragment extends RecyclerFragment {
    /**
     * queryMedia reads these columns by index: 0 is the row ID, 1 the bucket ID that groups rows,
     * and 2 the bucket name used for sorting and labels.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    };

    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
    };

    /**
     * Set from the arguments in onCreateView; 0 selects images and any other value selects videos,
     * both here and in MediaLoader.
     */
    private int mediaType;
    /**
     * Null until the first load finishes and again after a loader reset; the adapter reports zero
     * items while it is null.
     */
    private MediaData data;
    /**
     * Shown in place of any bucket thumbnail that could not be produced.
     */
    private Drawable placeholderDrawable;
    private MediaAdapter adapter;

    public static MediaBucketGridFragment newInstance(int mediaType) {
        MediaBucketGridFragment fragment = new MediaBucketGridFragment();

        Bundle args = new Bundle();
        args.putInt("mediaType", mediaType);
        fragment.setArguments(args);

        return fragment;
    }

    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
        protected class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ImageView thumbnail;
            public final TextView label;

            public MediaViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.grid_item_image);
                label = view.findViewById(R.id.grid_item_text);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Open a new layer of grid of files for the user to pick from.
                openDetail(this);
            }

        }

        public MediaViewHolder createHolder(ViewGroup viewGroup, int i) {
            // Use the LayoutInflator to inflate the new view item
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.grid_item, viewGroup, false);
            // Set the size of the photo thumbnail. Since these are grids, we want all of the items
            // to be of the same size. getItemWidth() is provided by RecyclerFragment.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = params.height = getItemWidth();

            return new MediaViewHolder(view);
        }

        /**
         * Relies on names and thumbnails having equal length and matching order, which queryMedia
         * ensures by adding one thumbnail entry, possibly null, for each kept bucket.
         */
        public void bindHolder(MediaViewHolder holder, int position) {
            holder.label.setText(data.names.get(position));
            Drawable thumbnail = data.thumbnails.get(position);

            holder.thumbnail.setImageDrawable((thumbnail == null)? placeholderDrawable : thumbnail);
        }

        @Override
        public int getItemCount() {
            // Zero while data is null, so nothing is bound before a load finishes or after a
            // reset.
            int count = 0;
            if (data != null) {
                count = data.names.size();
            }
            return count;
        }

        @Override
        public void onBindViewHolder(MediaViewHolder mediaViewHolder, int i) {
            bindHolder(mediaViewHolder, i);
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }
    }

    private static class MediaData {
       /**
        * Holds the bucket ID of each kept bucket, read as a string; it serves as the dedup key and
        * as the value handed to MediaGridFragment.
        */
       public ArrayList<String> paths = new ArrayList<>();
       public ArrayList<String> names = new ArrayList<>();
       /**
        * Same index as names; an entry is null when MediaStore returned no bitmap for that item.
        */
       public ArrayList<BitmapDrawable> thumbnails = new ArrayList<>();
    }

    public void openDetail(MediaAdapter.MediaViewHolder holder) {
        int position = holder.getAdapterPosition();

        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        // Passes the media type and the bucket value at the tapped position, and addToBackStack
        // lets Back return to this grid.
        t.replace(R.id.quickshare_fragment_container, MediaGridFragment.newInstance(mediaType, data.paths.get(position)));
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.addToBackStack(null);
        t.commit();
    }

    private static class MediaLoader extends AsyncTaskLoader {
        private int mediaType;

        public MediaLoader(Context context, int mediaType) {
            super(context);
            this.mediaType = mediaType;
        }

        @Override
        protected void onStartLoading() {
            // Runs a fresh query on every start instead of delivering an earlier result.
            forceLoad();
        }

        @Override
        public Object loadInBackground() {
            return queryMedia();
        }

        @Override
        protected void onStopLoading() {
            // Cancels the running load; queryMedia notices at its next cancellation check and
            // returns null.
            cancelLoad();
        }

        public MediaData queryMedia() {
            MediaData data = new MediaData();

            Uri uri;
            String[] projection;
            // Picks the content URI and projection together; the uri chosen here is later compared
            // by identity to pick the thumbnail call.
            if (mediaType == 0) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                projection = IMAGE_PROJECTION;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                projection = VIDEO_PROJECTION;
            }

            ContentResolver resolver = getContext().getContentResolver();
            Resources res = getContext().getResources();

            // Retrieve all media, ordered case-insensitively by bucket name.
            Cursor cursor = null;
            try {
                // Sorting on the bucket name column with NOCASE puts buckets in case-insensitive
                // order, so "camera" comes before "Download". If a SecurityException is thrown,
                // cursor stays null and an empty MediaData is returned.
                cursor = resolver.query(uri, projection,
                        null, null, projection[2] + " COLLATE NOCASE ASC");
            } catch (SecurityException ex) {
                // Nothing to do; without access the listing stays empty.
            }

            // Row ID of the first item seen in each kept bucket, parallel to paths and names; used
            // afterwards to fetch thumbnails.
            ArrayList<Long> mediaIDs = new ArrayList<>();

            // Clear lists.
            data.paths.clear();
            data.names.clear();
            data.thumbnails.clear();

            // Process all files.
            if (cursor != null) {
                // Get column indices.
                int idColumn = cursor.getColumnIndex(projection[0]);
                // This index points at projection[1], the bucket ID column.
                int dataColumn = cursor.getColumnIndex(projection[1]);
                int nameColumn = cursor.getColumnIndex(projection[2]);

                // Read table.
                while (cursor.moveToNext()) {
                    // Check for cancellation.
                    if (isLoadInBackgroundCanceled()) {
                        // Closed before returning so a cancelled load does not leave the cursor
                        // open.
                        cursor.close();
                        return null;
                    }

                    // Keep one entry per bucket.
                    String path = cursor.getString(dataColumn);
                    // Only the first row of each bucket is kept. For rows (bucket 10, id 5),
                    // (bucket 10, id 7) and (bucket 22, id 3), paths becomes ["10", "22"] and
                    // mediaIDs becomes [5, 3]. The contains check scans the whole list for every
                    // row.
                    if (!data.paths.contains(path)) {
                        data.paths.add(path);
                        data.names.add(cursor.getString(nameColumn));
                        mediaIDs.add(cursor.getLong(idColumn));
                    }
                }

                // Close the cursor.
                cursor.close();
            }

            // Retrieve associated thumbnails.
            for (long id : mediaIDs) {
                // Check for cancellation.
                if (isLoadInBackgroundCanceled()) {
                    return null;
                }

                // Get the appropriate thumbnail for the item.
                Bitmap bmp;
                // Identity comparison holds because uri was assigned from this same constant in
                // the image branch.
                if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                    bmp = MediaStore.Images.Thumbnails.getThumbnail(resolver, id,
                            MediaStore.Images.Thumbnails.MINI_KIND, null);
                } else /* video */ {
                    bmp = MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
                            MediaStore.Video.Thumbnails.MINI_KIND, null);
                }

                // Add the thumbnail to the list.
                BitmapDrawable bd = null;
                // getThumbnail may return null; that null is still added so thumbnails stays
                // aligned with names.
                if (bmp != null) {
                    bd = new BitmapDrawable(res, bmp);
                }
                // After the loop, thumbnails has one entry per kept bucket, matching names and
                // paths by index.
                data.thumbnails.add(bd);
            }

            return data;
        }
    }

    private class MediaLoaderCallbacks implements LoaderManager.LoaderCallbacks<MediaData> {
        @Override
        public Loader<MediaData> onCreateLoader(int i, Bundle bundle) {
            return new MediaLoader(getContext(), mediaType);
        }

        @Override
        public void onLoaderReset(Loader<MediaData> loader) {
            // Returns to the loading view, recycles every thumbnail bitmap held by the old data,
            // and then drops data.
            updateState(loadingState);

            if (data != null) {
                for(BitmapDrawable d : data.thumbnails){
                    if (d != null) {
                        Bitmap thumb = d.getBitmap();
                        if (thumb != null) {
                            thumb.recycle();
                        }
                    }
                }
                data = null;
            }

            // The adapter now reports zero items, so no cell keeps showing a recycled bitmap.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadFinished(Loader<MediaData> loader, MediaData mediaData) {
            data = mediaData;
            // A null result comes from a cancelled load and is handled like an empty listing, as
            // is a query that found no media.
            if (data == null || data.names.isEmpty()) {
                updateState(emptyState);
            } else {
                updateState(contentState);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uses loader id 0 with no arguments; MediaLoader takes mediaType from the fragment field
     * instead of a Bundle.
     */
    @Override
    protected void onContentReady() {
        // Begin loading the media list.
        getLoaderManager().initLoader(0, null, new MediaLoaderCallbacks());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Placeholder matches the media type: an image icon for images and a filmstrip for videos.
        int resId = (mediaType == 0)?  R.drawable.image : R.drawable.filmstrip;

        placeholderDrawable = VectorDrawableCompat.create(getResources(), resId, null);

        adapter = new MediaAdapter();
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before onActivityCreated and onContentReady, which both read mediaType.
        mediaType = getArguments().getInt("mediaType");

        int emptyIconId = (mediaType == 0)? R.drawable.camera_off_big : R.drawable.filmstrip_off_big;

        // The empty-state icon also follows the media type, and R.dimen.grid_item_size is passed
        // as the last argument.
        return createContentView(inflater, container, emptyIconId, R.dimen.grid_item_size);
    }
}
