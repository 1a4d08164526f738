/*
 * Shows the images or videos of one MediaStore bucket as a grid grouped under day-header rows, and
 * keeps the selection in the hosting QuickShareActivity. A background loader builds a MediaList of
 * parallel row lists. It matches rows to thumbnail files that exist on disk and fills an LRU cache
 * for the first rows. onLoadFinished then copies the activity's selection into the list and works
 * out each header's checked state. MediaGridAdapter draws from that shared MediaList and shows a
 * placeholder until a bitmap is cached; when scrolling stops, a second loader fetches MediaStore
 * thumbnails for visible rows that lack a file. Taps on items or headers go through toggleItem and
 * toggleDay, which keep item and header checks in step.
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.GridLayoutManager;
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
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

public class MediaGridFragment extends RecyclerFragment {

    /**
     * Model shared by the adapter, the scroll listener, the menu handlers and both loader
     * callbacks. It is null until the first list load finishes and again after onLoaderReset.
     * getItemCount, the scroll listener, the menu handlers and the thumbnail callback test for
     * null before using it.
     */
    private MediaList mediaList;
    private MediaGridAdapter adapter;
    /**
     * One callbacks instance, reused each time the scroll listener restarts loader 1.
     */
    private ThumbnailLoaderCallbacks thumbnailCallbacks;
    /**
     * Built in onActivityCreated. Item cells always carry checkedDrawable and only change its
     * visibility, while day headers swap between checkedDrawable and uncheckedDrawable.
     */
    private Drawable checkedDrawable;
    private Drawable uncheckedDrawable;
    /**
     * Vector icon shown in a cell until its thumbnail is in the cache: an image icon for mediaType
     * 0, a filmstrip otherwise.
     */
    private Drawable placeholderDrawable;
    /**
     * Read from the arguments in onCreateView. The value 0 selects the image tables and URIs
     * everywhere; any other value selects the video ones.
     */
    private int mediaType;

    /**
     * Columns fetched for each image. Each index constant below is the position of a column name
     * in this array, and the loader finds the real cursor column by calling getColumnIndex with
     * that name.
     */
    private static final String[] imageProjection = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
    };
    private static final int imageIdIndex = 0;
    private static final int imageDataIndex = 1;
    private static final int imageBucketIndex = 2;
    private static final int imageDateIndex = 3;
    /**
     * Thumbnail rows are joined back to media rows through IMAGE_ID and filtered on KIND.
     */
    private static final String[] imageThumbProjection = new String[] {
            MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.DATA,
            MediaStore.Images.Thumbnails.KIND,
    };
    private static final int imageThumbIdIndex = 0;
    private static final int imageThumbDataIndex = 1;
    private static final int imageThumbKindIndex = 2;

    /**
     * Video counterpart of imageProjection, in the same column order, so the loader can switch the
     * array and its index constants together.
     */
    private static final String[] videoProjection = new String[] {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
    };
    private static final int videoIdIndex = 0;
    private static final int videoDataIndex = 1;
    private static final int videoBucketIndex = 2;
    private static final int videoDateIndex = 3;
    private static final String[] videoThumbProjection = new String[] {
            MediaStore.Video.Thumbnails.VIDEO_ID,
            MediaStore.Video.Thumbnails.DATA,
            MediaStore.Video.Thumbnails.KIND,
    };
    private static final int videoThumbIdIndex = 0;
    private static final int videoThumbDataIndex = 1;
    private static final int videoThumbKindIndex = 2;


    /**
     * Each of titles, ids, paths and checked has one entry per grid row, and all four have the
     * same length. A day-header row holds its date text, Long.MIN_VALUE as its id, a null path and
     * its derived checked state. An item row holds a null title, the MediaStore id, the file path
     * and its selection. files gets one slot per row and stays null where no thumbnail file was
     * found.
     */
    static class MediaList {
        public ArrayList<String> titles = new ArrayList<String>();
        public ArrayList<String> paths = new ArrayList<String>();
        public ArrayList<Boolean> checked = new ArrayList<Boolean>();
        public ArrayList<Long> ids = new ArrayList<Long>();
        public File[] files = null;

        /**
         * Keyed by MediaStore id. The loader resizes it to the preload count, and it is emptied
         * when the list loader resets.
         */
        private BitmapLruCache thumbnailCache = new BitmapLruCache();
    }


    /**
     * Stores the media type and bucket id as arguments, which onCreateView and onContentReady read
     * back.
     */
    public static MediaGridFragment newInstance(int mediaType, String bucket) {
        MediaGridFragment fragment = new MediaGridFragment();
        Bundle args = new Bundle();
        args.putInt("mediaType", mediaType);
        args.putString("bucketId", bucket);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Flips one item's selection through the activity and stores the value the activity returns,
     * then works out the enclosing day header again. The backward scan ANDs the states of earlier
     * items until it reaches a null path, which is the header. The forward scan runs to the next
     * header or the end and stops early once an unchecked item appears. For header 3 with items 4,
     * 5 and 6, where 4 and 6 are checked, tapping 5 makes the header checked.
     */
    public void toggleItem(RecyclerView.ViewHolder holder) {
        final int position = holder.getAdapterPosition();
        final boolean checked = ((QuickShareActivity)getActivity()).toggleSelection(
                mediaList.paths.get(position));

        // Update day header status
        int a = position - 1;
        boolean daySelected = checked;
        // Stops at index 0 without testing it; row 0 is always a header, because the loader adds
        // one before the first item.
        while (a > 0 && mediaList.paths.get(a) != null) {
            daySelected = daySelected && mediaList.checked.get(a);
            a -= 1;
        }
        final int dayHeadPos = a;
        a = position + 1;
        while (daySelected && a < mediaList.paths.size() && mediaList.paths.get(a) != null) {
            daySelected = daySelected && mediaList.checked.get(a);
            a += 1;
        }
        // The header value uses the fresh result for this item; the item's own stored state, which
        // the scans never read, is written after it.
        mediaList.checked.set(dayHeadPos, daySelected);
        mediaList.checked.set(position, checked);

        adapter.notifyItemChanged(position);
        adapter.notifyItemChanged(dayHeadPos);
    }


    /**
     * Makes every day header span a full row and starts the list loader (id 0). Its preload count
     * is twice getItemCapacity(), and that count also sets the thumbnail cache size. initLoader
     * hands back an existing loader's result if one is already present.
     */
    @Override
    protected void onContentReady() {
        final GridLayoutManager layoutManager =
                (GridLayoutManager)getRecyclerView().getLayoutManager();
        final int spanCount = layoutManager.getSpanCount();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Uses the adapter created in onActivityCreated; header rows are the ones with a
                // null path.
                if (adapter.getItemViewType(position) ==
                        MediaGridAdapter.VIEW_TYPE_DAY_HEADER) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });

        Bundle args = new Bundle();
        args.putInt("mediaType", mediaType);
        args.putString("bucketId", getArguments().getString("bucketId"));
        args.putInt("preload", this.getItemCapacity() * 2);
        this.getLoaderManager().initLoader(0, args, new MediaListLoaderCallbacks());
    }

    /**
     * Inverts the header's checked state and pushes it to every item up to the next header or the
     * end, storing whatever setSelected returns for each path. For a header at row 3 with items 4
     * and 5 and the next header at 6, the loop ends with n = 6 and rows 3 to 5 are redrawn. The
     * header keeps the inverted value and is not derived again from its items.
     */
    public void toggleDay(RecyclerView.ViewHolder holder) {
        final int position = holder.getAdapterPosition();
        final boolean checked = !mediaList.checked.get(position);
        mediaList.checked.set(position, checked);
        int n = position + 1;
        while (n < mediaList.paths.size() && mediaList.paths.get(n) != null) {
            final String path = mediaList.paths.get(n);
            mediaList.checked.set(n,
                    ((QuickShareActivity)getActivity()).setSelected(path, checked));
            n += 1;
        }
        adapter.notifyItemRangeChanged(position, n - position);
    }

    /**
     * Builds the drawables and attaches the adapter. The placeholder choice depends on mediaType,
     * which onCreateView has already read.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();
        checkedDrawable = new CheckableDiskDrawable(activity, true);
        uncheckedDrawable = new CheckableDiskDrawable(activity, false);

        final int resId =
                mediaType == 0
                        ? R.drawable.image
                        : R.drawable.filmstrip;
        placeholderDrawable = VectorDrawableCompat.create(getResources(), resId, null);

        adapter = new MediaGridAdapter();
        getRecyclerView().setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quickshare_selection, menu);

        // The vector icons are loaded through VectorDrawableCompat and set in code after the menu
        // is inflated.
        VectorDrawableCompat checkIcon = VectorDrawableCompat.create(getResources(), R.drawable.check_all_white, null);
        menu.findItem(R.id.quickshare_select_all).setIcon(checkIcon);

        VectorDrawableCompat closeIcon = VectorDrawableCompat.create(getResources(), R.drawable.close_white, null);
        menu.findItem(R.id.quickshare_deselect_all).setIcon(closeIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Read before createContentView because the empty-state icon depends on it: camera-off for
        // images, filmstrip-off otherwise.
        mediaType = getArguments().getInt("mediaType");
        View view = createContentView(inflater,
                container,
                mediaType == 0
                        ? R.drawable.camera_off_big
                        : R.drawable.filmstrip_off_big,
                R.dimen.grid_item_small_size);

        thumbnailCallbacks = new ThumbnailLoaderCallbacks();
        // When scrolling settles, requests thumbnails for visible rows that have no thumbnail
        // file. Restarting loader 1 replaces any earlier batch request.
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && mediaList != null) {
                    GridLayoutManager layoutManager = (GridLayoutManager)view.getLayoutManager();
                    int firstItem = layoutManager.findFirstVisibleItemPosition();
                    int lastItem = layoutManager.findLastVisibleItemPosition();
                    if (firstItem != RecyclerView.NO_POSITION
                            && lastItem != RecyclerView.NO_POSITION) {
                        // Holds one slot per visible row, starting at firstItem. Rows that have a
                        // file are set to Long.MIN_VALUE, and header rows already carry that id,
                        // so the thumbnail loader skips both. For visible rows 10 to 14 where only
                        // row 12 is an item without a file, the array is MIN, MIN, id of row 12,
                        // MIN, MIN.
                        long[] mediaIds = new long[lastItem - firstItem + 1];
                        boolean haveIds = false;
                        for (int n = 0; n < mediaIds.length; ++n) {
                            if (mediaList.files[firstItem + n] == null) {
                                mediaIds[n] = mediaList.ids.get(firstItem + n);
                                haveIds |= mediaIds[n] != Long.MIN_VALUE;
                            } else {
                                mediaIds[n] = Long.MIN_VALUE;
                            }
                        }
                        Bundle args = new Bundle();
                        args.putInt("from", firstItem);
                        args.putLongArray("mediaIds", mediaIds);
                        // No load starts when every visible row has a file or is a header.
                        if (haveIds) {
                            getLoaderManager().restartLoader(1, args, thumbnailCallbacks);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Select-all and deselect-all walk every row, headers included, and skip rows already in the
     * target state. Only rows with a path are passed to the activity, with false as the third
     * argument, and the title is refreshed once after the loop. Any other menu id returns false so
     * normal menu handling continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean checked;
        switch(item.getItemId()) {
            case R.id.quickshare_select_all:
                checked = true;
                break;
            case R.id.quickshare_deselect_all:
                checked = false;
                break;
            default:
                return false;
        }

        if (mediaList != null) {
            final QuickShareActivity activity = (QuickShareActivity)getActivity();
            for (int n = 0; n < mediaList.checked.size(); ++n) {
                if (mediaList.checked.get(n) != checked) {
                    final String path = mediaList.paths.get(n);
                    if (path != null) {
                        activity.setSelectedWithRefresh(path, checked, false);
                    }
                    mediaList.checked.set(n, checked);
                }
            }

            activity.updateTitle();
            adapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Shows select-all unless every row is checked and deselect-all unless every row is
        // unchecked; the loop stops once both flags are false. With no list, or an empty one, both
        // flags stay true and both items are hidden. Header rows are unboxed here too, so
        // onLoadFinished must already have replaced their nulls.
        boolean allChecked = true;
        boolean allUnchecked = true;
        if (mediaList != null) {
            for (boolean b : mediaList.checked) {
                allChecked &= b;
                allUnchecked &= !b;
                if (!allChecked && !allUnchecked) {
                    break;
                }
            }
        }
        menu.findItem(R.id.quickshare_select_all).setVisible(!allChecked);
        menu.findItem(R.id.quickshare_deselect_all).setVisible(!allUnchecked);
    }

    // View holder flavor: image.
    protected class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView thumbnail;
        public final ImageView checkBox;

        /**
         * The whole cell is the click target, and a click goes to toggleItem with this holder.
         */
        public ItemHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.grid_item_small_image);
            checkBox = v.findViewById(R.id.grid_item_small_check);
        }

        @Override
        public void onClick(View v) {
            toggleItem(this);
        }
    }

    // View holder flavor: day header.
    protected class DayHeaderHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public final TextView title;
        public final ImageView checkBox;

        /**
         * The whole header view is the click target, and a click goes to toggleDay with this
         * holder.
         */
        public DayHeaderHolder(View v) {
            super(v);
            title = v.findViewById(R.id.bucket_day_header_text);
            checkBox = v.findViewById(R.id.bucket_day_header_check);
        }

        @Override
        public void onClick(View v) {
            toggleDay(this);
        }
    }

    // View adapter.
    private class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * VIEW_TYPE_DAY_HEADER is also checked by the span lookup in onContentReady to give
         * headers a full row.
         */
        static final int VIEW_TYPE_ITEM = 0;
        static final int VIEW_TYPE_DAY_HEADER = 1;

        @Override
        public int getItemViewType(int position) {
            // Header rows are recognized by a null entry in mediaList.paths, not by a separate
            // flag.
            return mediaList.paths.get(position) != null ? VIEW_TYPE_ITEM : VIEW_TYPE_DAY_HEADER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder holder;
            View.OnClickListener listener;
            if (viewType == VIEW_TYPE_ITEM) {
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.grid_item_small, parent, false);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Item cells are square, with both sides set to getItemWidth().
                params.height = params.width = getItemWidth();
                ItemHolder itemHolder = new ItemHolder(view);
                holder = itemHolder;
                listener = itemHolder;
                // The item check drawable never changes; onBindViewHolder only toggles its
                // visibility.
                itemHolder.checkBox.setImageDrawable(checkedDrawable);
            } else {
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.bucket_day_header, parent, false);
                DayHeaderHolder dayHeaderHolder = new DayHeaderHolder(view);
                holder = dayHeaderHolder;
                listener = dayHeaderHolder;
            }
            // The holder is its own click listener, so a click reads the current adapter position
            // at tap time.
            view.setOnClickListener(listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemHolder) {
                ItemHolder itemHolder = (ItemHolder)holder;

                // Looks in the cache first. On a miss, the thumbnail file, if the loader found
                // one, is decoded on the main thread and cached. Without a file, the placeholder
                // stays until a batch from the scroll listener fills the cache.
                long key = mediaList.ids.get(position);
                BitmapDrawable bitmap = (BitmapDrawable)mediaList.thumbnailCache.get(key);
                if (bitmap == null) {
                    File file = mediaList.files[position];
                    if (file != null) {
                        bitmap = new BitmapDrawable(
                                getContext().getResources(), file.getAbsolutePath());
                        mediaList.thumbnailCache.put(key, bitmap);
                    }
                }

                itemHolder.thumbnail.setImageDrawable(
                        bitmap != null ? bitmap : placeholderDrawable);
                itemHolder.checkBox.setVisibility(
                        mediaList.checked.get(position) ? View.VISIBLE : View.GONE);
            } else {
                DayHeaderHolder dayHeaderHolder = (DayHeaderHolder)holder;
                // The title is the long-format date text written by the loader.
                dayHeaderHolder.title.setText(mediaList.titles.get(position));
                dayHeaderHolder.checkBox.setImageDrawable(
                        mediaList.checked.get(position) ? checkedDrawable : uncheckedDrawable);
            }
        }

        @Override
        public int getItemCount() {
            // Returns zero while no list is loaded, so RecyclerView asks for no rows to bind.
            return mediaList != null ? mediaList.paths.size() : 0;
        }
    }

    // Media list loader callbacks.
    private class MediaListLoaderCallbacks implements LoaderManager.LoaderCallbacks<MediaList> {
        @Override
        public Loader<MediaList> onCreateLoader(int id, Bundle args) {
            // Rebuilds the loader from the bundle that onContentReady passed to initLoader.
            int mediaType = args.getInt("mediaType");
            String bucketId = args.getString("bucketId");
            int preload = args.getInt("preload");
            return new MediaListLoader(getActivity(), mediaType, bucketId, preload);
        }

        @Override
        public void onLoadFinished(Loader<MediaList> loader, MediaList result) {
            // The result is stored first, so a null or empty result still replaces the model. An
            // empty result shows emptyState; anything else shows contentState.
            mediaList = result;
            if (result == null || result.paths.isEmpty()) {
                updateState(emptyState);
                return;
            }

            updateState(contentState);

            final QuickShareActivity activity = (QuickShareActivity)getActivity();
            // Copies the activity's current selection into the item rows. Header rows have null
            // paths and keep their null until the pass below.
            for (int n = 0; n < result.paths.size(); ++n) {
                final String path = result.paths.get(n);
                if (path != null) {
                    result.checked.set(n, activity.isSelected(path));
                }
            }

            // Update day header checked status
            ListIterator<Boolean> it = result.checked.listIterator(result.checked.size());
            boolean checked = true;
            while (it.hasPrevious()) {
                Boolean b = it.previous();
                if (b == null) {
                    it.set(checked);
                    checked = true;
                } else {
                    checked = checked && b;
                }
            }

            adapter.notifyDataSetChanged();
            // Menu visibility depends on the new checked states, so the menu is invalidated and
            // onPrepareOptionsMenu runs again.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<MediaList> loader) {
            // Frees the cached bitmaps and drops the model; notifyDataSetChanged then sees an item
            // count of zero.
            if (mediaList != null) {
                mediaList.thumbnailCache.evictAll();
                mediaList = null;
            }
            updateState(loadingState);
            adapter.notifyDataSetChanged();
        }
    }

    private static class MediaListLoader extends AsyncTaskLoader {
        /**
         * Builds a MediaList off the main thread for one bucket. onStartLoading forces a fresh
         * query on every start, and onStopLoading cancels a running one.
         */
        private int mediaType;
        private String bucketId;
        private int preload;

        public MediaListLoader(Context context, int mediaType, String bucketId, int preload) {
            super(context);
            this.mediaType = mediaType;
            this.bucketId = bucketId;
            this.preload = preload;
        }

        @Override
        public Object loadInBackground() {
            return loadMediaList();
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Works in three phases. It queries the bucket's media newest first and inserts day
         * headers, then attaches existing MINI_KIND thumbnail files by id, then decodes up to
         * preload thumbnails into the cache. Returns null if cancellation is seen during any
         * phase.
         */
        public MediaList loadMediaList() {
            final Uri mediaContent;
            final String[] mediaProjection;
            final Uri thumbContent;
            final String[] thumbProjection;
            final int mediaIdIndex;
            final int mediaDataIndex;
            final int mediaDateIndex;
            final int mediaBucketIndex;
            final int thumbIdIndex;
            final int thumbDataIndex;
            final int thumbKindIndex;

            // Picks the image or the video URIs, together with the matching projections and index
            // constants.
            if (mediaType == 0) {
                mediaContent = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                mediaProjection = imageProjection;
                mediaIdIndex = imageIdIndex;
                mediaDataIndex = imageDataIndex;
                mediaBucketIndex = imageBucketIndex;
                mediaDateIndex = imageDateIndex;
                thumbContent = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                thumbProjection = imageThumbProjection;
                thumbIdIndex = imageThumbIdIndex;
                thumbDataIndex = imageThumbDataIndex;
                thumbKindIndex = imageThumbKindIndex;
            } else {
                mediaContent = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                mediaProjection = videoProjection;
                mediaIdIndex = videoIdIndex;
                mediaDataIndex = videoDataIndex;
                mediaBucketIndex = videoBucketIndex;
                mediaDateIndex = videoDateIndex;
                thumbContent = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                thumbProjection = videoThumbProjection;
                thumbIdIndex = videoThumbIdIndex;
                thumbDataIndex = videoThumbDataIndex;
                thumbKindIndex = videoThumbKindIndex;
            }

            MediaList mediaList = new MediaList();

            final ContentResolver resolver = getContext().getContentResolver();
            Cursor cursor = null;
            // Only rows whose bucket id equals the argument are returned, newest DATE_MODIFIED
            // first, and the header grouping below relies on that order.
            String selection = mediaProjection[mediaBucketIndex] + "=?";
            String[] selectionArgs = new String[] { this.bucketId };
            try {
                cursor = resolver.query(
                        mediaContent,
                        mediaProjection,
                        selection,
                        selectionArgs,
                        mediaProjection[mediaDateIndex] + " DESC");
            } catch (SecurityException e) {
                // Permission error.
            }

            // Maps each MediaStore id to its row index so thumbnail rows can be matched without
            // searching.
            LongSparseArray<Integer> idIndexMap = new LongSparseArray<Integer>();
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

            // A null cursor leaves every list empty, and onLoadFinished then shows the empty
            // state.
            if (cursor != null) {
                String currentTitle = null;
                while (cursor.moveToNext()) {
                    // When isLoadInBackgroundCanceled() is true the partial list is dropped. A
                    // null result is handled by onLoadFinished as empty.
                    if (isLoadInBackgroundCanceled()) {
                        cursor.close();
                        return null;
                    }
                    long id = cursor.getLong(cursor.getColumnIndex(mediaProjection[mediaIdIndex]));
                    long date = cursor.getLong(cursor.getColumnIndex(mediaProjection[mediaDateIndex]));
                    // DATE_MODIFIED is in seconds, so it is multiplied by 1000 for Date; the
                    // formatted long date is the grouping key.
                    String title = dateFormat.format(new Date(date * 1000));
                    // A header row is added whenever the formatted day differs from the previous
                    // row's, which groups correctly only because rows arrive sorted by date. For
                    // dates on day A, A and B, the rows are header A, item, item, header B, item.
                    if (currentTitle == null || !currentTitle.equals(title)) {
                        currentTitle = title;
                        mediaList.titles.add(title);
                        mediaList.ids.add(Long.MIN_VALUE);
                        mediaList.paths.add(null);
                        mediaList.checked.add(null);
                    }
                    mediaList.titles.add(null);
                    mediaList.ids.add(id);
                    final String path = cursor.getString(cursor.getColumnIndex(mediaProjection[mediaDataIndex]));
                    mediaList.paths.add(path);
                    mediaList.checked.add(false);
                    // Records the row of the item just added, which comes after any header
                    // inserted before it.
                    idIndexMap.put(id, mediaList.ids.size() - 1);
                }
                cursor.close();
            }

            // One slot per row, header rows included; a slot stays null unless a thumbnail file is
            // found.
            mediaList.files = new File[mediaList.ids.size()];

            // Queries every MINI_KIND thumbnail of the media type, not only this bucket's; ids
            // missing from idIndexMap are ignored.
            selection = thumbProjection[thumbKindIndex] + "=?";
            selectionArgs = new String[] { Integer.toString(MediaStore.Images.Thumbnails.MINI_KIND) };
            try {
                cursor = resolver.query(
                        thumbContent, thumbProjection, selection, selectionArgs, null);
            } catch (SecurityException e) {
                // Permission error.
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (isLoadInBackgroundCanceled()) {
                        cursor.close();
                        return null;
                    }
                    long mediaId = cursor.getLong(cursor.getColumnIndex(thumbProjection[thumbIdIndex]));
                    Integer index = idIndexMap.get(mediaId);
                    if (index != null) {
                        final String path = cursor.getString(cursor.getColumnIndex(thumbProjection[thumbDataIndex]));
                        final File selectedFile = new File(path);
                        // A thumbnail path whose file is missing on disk is stored as null, so
                        // that row falls back to MediaStore decoding.
                        final File file = selectedFile.exists() ? selectedFile : null;
                        mediaList.files[index] = file;
                    }
                }
                cursor.close();
            }

            Resources res = getContext().getResources();
            // Cache capacity equals the preload count passed from onContentReady.
            mediaList.thumbnailCache.resize(preload);

            int n = 0;
            // Preloads the first preload rows. Headers count toward the limit but are skipped by
            // their Long.MIN_VALUE id. A row with a file is decoded from it; otherwise MediaStore
            // makes a MINI_KIND thumbnail, and a null result caches nothing. With preload 40 and
            // 25 rows, the loop stops at 25.
            while (n < preload && n < mediaList.files.length) {
                if (isLoadInBackgroundCanceled()) {
                    return null;
                }
                long key = mediaList.ids.get(n);
                if (key != Long.MIN_VALUE) {
                    BitmapDrawable bitmap;
                    File file = mediaList.files[n];
                    if (file != null) {
                        bitmap = new BitmapDrawable(res, file.getAbsolutePath());
                    } else {
                        Bitmap thumb;
                        if (mediaType == 0) {
                            thumb = MediaStore.Images.Thumbnails.getThumbnail(
                                    resolver, key, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        } else {
                            thumb = MediaStore.Video.Thumbnails.getThumbnail(
                                    resolver, key, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        }
                        bitmap = thumb != null ? new BitmapDrawable(res, thumb) : null;
                    }
                    if (bitmap != null) {
                        mediaList.thumbnailCache.put(key, bitmap);
                    }
                }
                ++n;
            }

            return mediaList;
        }
    }

    // Thumbnail loader callbacks.
    private class ThumbnailLoaderCallbacks implements LoaderManager.LoaderCallbacks<ThumbnailBatch> {
        @Override
        public Loader<ThumbnailBatch> onCreateLoader(int id, Bundle args) {
            // Creates a loader for the range the scroll listener recorded: the first row in from
            // and one id per row in mediaIds.
            return new ThumbnailLoader(
                    getContext(),
                    mediaType,
                    args.getInt("from"),
                    args.getLongArray("mediaIds"));
        }

        @Override
        public void onLoadFinished(Loader<ThumbnailBatch> loader, ThumbnailBatch result) {
            if (result != null && mediaList != null) {
                // Limits the range to the current list length so a batch cannot index past it.
                // Offset 8 with 6 thumbnails and a 12-row list gives a count of 4. Slots that are
                // null or belong to a header id are not cached, but the whole range is redrawn.
                final int count = Math.min(result.thumbnails.length, mediaList.ids.size() - result.offset);
                for (int n = 0; n < count; ++n) {
                    final long key = mediaList.ids.get(result.offset + n);
                    final BitmapDrawable bitmap = result.thumbnails[n];
                    if (key != Long.MIN_VALUE && bitmap != null) {
                        mediaList.thumbnailCache.put(key, bitmap);
                    }
                }
                adapter.notifyItemRangeChanged(result.offset, count);
            }
        }

        @Override
        public void onLoaderReset(Loader<ThumbnailBatch> loader) {
        }
    }

    // Thumbnail batch.
    private static class ThumbnailBatch {
        /**
         * Slot n holds the thumbnail for row offset + n, or null when none was made.
         */
        public BitmapDrawable[] thumbnails;
        public int offset;

        public ThumbnailBatch(int offset, int count) {
            this.offset = offset;
            this.thumbnails = new BitmapDrawable[count];
        }
    }

    // Thumbnail loader.
    private static class ThumbnailLoader extends AsyncTaskLoader {
        /**
         * Fetches MediaStore MINI_KIND thumbnails for one batch of ids in the background. Like
         * MediaListLoader, it forces a fresh load on start and cancels on stop.
         */
        private int mediaType;
        private int offset;
        private long[] mediaIds;

        public ThumbnailLoader(Context context, int mediaType, int offset, long[] mediaIds) {
            super(context);
            this.mediaType = mediaType;
            this.offset = offset;
            this.mediaIds = mediaIds;
        }

        @Override
        public Object loadInBackground() {
            return loadThumbnails();
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Fills one slot per requested id. Long.MIN_VALUE entries, which mark headers and rows
         * that already have a file, get a null slot without any MediaStore call.
         */
        public ThumbnailBatch loadThumbnails() {
            ThumbnailBatch batch = new ThumbnailBatch(offset, mediaIds.length);
            ContentResolver resolver = getContext().getContentResolver();
            Resources res = getContext().getResources();
            for (int n = 0; n < mediaIds.length; ++n) {
                // When isLoadInBackgroundCanceled() is true the batch is returned early. Its
                // unfilled slots stay null and are skipped by onLoadFinished.
                if (isLoadInBackgroundCanceled()) {
                    return batch;
                }

                long key = mediaIds[n];
                Bitmap thumb = null;
                if (key != Long.MIN_VALUE) {
                    if (mediaType == 0) {
                        thumb = MediaStore.Images.Thumbnails.getThumbnail(
                                resolver, key, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    } else {
                        thumb = MediaStore.Video.Thumbnails.getThumbnail(
                                resolver, key, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                }
                batch.thumbnails[n] = thumb != null ? new BitmapDrawable(res, thumb) : null;
            }

            return batch;
        }
    }
}
