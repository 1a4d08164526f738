package com.velvadex.quickshare;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.velvadex.R;

public class RecyclerFragment extends Fragment {

    protected int loadingState = 0, emptyState = 1, contentState = 2;

    private ImageView emptyImage = null;
    private ContentLoadingProgressBar progressBar = null;
    private RecyclerView recyclerView = null;

    private int itemWidth = -1;
    private int itemCapacity = -1;

    public RecyclerFragment() {

    }

    protected View createContentView(
            LayoutInflater inflater,
            ViewGroup container,
            int emptyImageRes,
            final int itemWidthRes) {

        // Output to render the view into

        final View rootView = inflater.inflate(R.layout.recycler_fragment, container, false);
        final Context context = getContext();

        // Load the empty image resource

        emptyImage = rootView.findViewById(android.R.id.empty);

        Drawable empty = VectorDrawableCompat.create(getResources(), emptyImageRes, null);
        emptyImage.setImageDrawable(empty);

        // Load the progress bar

        progressBar = rootView.findViewById(R.id.recycler_fragment_progressbar);

        // Set up the recycler view

        recyclerView = rootView.findViewById(R.id.recycler_fragment_recyclerview);

        if (itemWidthRes == 0) {

            // If the item width is 0, then it is just a list. Otherwise, it is a scrollable
            // tile layout of this width

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        }

        // Initialize the display listener (to this) to make itemCapacity readable.

        ViewTreeObserver listener = rootView.getViewTreeObserver();
        listener.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override public void onGlobalLayout() {

                // Detach the GlobalLayoutListener

                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Is this a tile layout?

                if (itemWidthRes != 0) {

                    // Get list parameters to determine how many tiles to display

                    int maxWidth = rootView.getWidth();
                    int maxHeight = rootView.getHeight();

                    int tileSize = (int) getResources().getDimension(itemWidthRes);

                    int tileColumns = Math.max(1, maxWidth / tileSize);
                    itemWidth = Math.max(tileSize, maxWidth / tileColumns);

                    int tileRows = (int) Math.ceil((float) maxHeight / tileSize);
                    itemCapacity = tileRows * tileColumns;

                    // Update grid layout with correct span

                    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(tileColumns);
                }

                onContentReady();
            }
        });

        return rootView;
    }

    protected void onContentReady() {
        // Empty, implemented by children
    }

    protected void updateState(int stateId) {

        emptyImage.setVisibility(stateId == emptyState
                ? View.VISIBLE // Show empty image
                : View.GONE);

        recyclerView.setVisibility(stateId == contentState
                ? View.VISIBLE // Show recycler view
                : View.GONE);

        if (stateId == loadingState) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    protected int getItemWidth() {
        return itemWidth;
    }

    protected int getItemCapacity() {
        return itemCapacity;
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    //
    // Support fragment methods
    //

    @Override

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading state by default

        updateState(loadingState);
    }
}
