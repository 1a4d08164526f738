/*
 * Shows a fixed list of six categories and, on a tap, swaps the matching browser fragment into the
 * shared container. onActivityCreated builds the icon drawables and then attaches the adapter. The
 * adapter draws one row per title resource and reports that resource id as the row id.
 * onListItemClick switches on that id to pick the next fragment and commits it with a back-stack
 * entry, so Back returns to this list.
 */
package com.velvadex.quickshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvadex.R;

public class CategoryFragment extends ListFragment {

    /**
     * Row order and row ids both come from this array: row i shows titleIds[i], and getItemId
     * returns that same resource id, which the click switch relies on.
     */
    private static final int[] titleIds = {
            R.string.file_system,
            R.string.images,
            R.string.videos,
            R.string.music,
            R.string.documents,
            R.string.applications
    };

    /**
     * Indexed in step with titleIds; only rows whose position falls inside this array get an icon.
     */
    private static final int[] iconIds = {};

    /**
     * Filled once in onActivityCreated with one drawable per entry of iconIds, before the adapter
     * is set.
     */
    private Drawable[] iconDrawables;

    private class CategoryAdapter extends BaseAdapter {

        private class CategoryViewHolder {
            public final TextView  titleView;
            public final ImageView iconView;

            /**
             * Looks up the two child views once per inflated row, so rebinding a recycled row
             * skips findViewById.
             */
            public CategoryViewHolder(View itemView) {
                titleView = itemView.findViewById(R.id.listview_item_text);
                iconView  = itemView.findViewById(R.id.listview_item_image);
            }
        }

        @Override
        public int getCount() {
            return titleIds.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Returning the string resource id lets onListItemClick switch on the id directly
            // instead of mapping positions, so reordering titleIds keeps clicks pointing at the
            // right category.
            return titleIds[i];
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int i, View view, ViewGroup viewGroup) {

            Activity activity = getActivity();

            // Inflate another layout?

            if (view == null) {

                LayoutInflater inflater = activity.getLayoutInflater();

                // Inflated without a parent, hence the lint suppression; the holder is stored as
                // the tag so a recycled row reuses it.
                view = inflater.inflate(R.layout.listview_item, null);
                view.setTag(new CategoryViewHolder(view));
            }

            CategoryViewHolder holder = (CategoryViewHolder) view.getTag();

            holder.titleView.setText(getString(titleIds[i]));
            // Positions past the end of iconDrawables get a null drawable, which also clears any
            // icon left on a recycled row.
            holder.iconView.setImageDrawable(i < iconDrawables.length ? iconDrawables[i] : null);

            return view;
        }
    }

    public CategoryFragment() {

    }

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    @Override
    public void onListItemClick(
            ListView l,
            View v, int position,
            long id) {

        // Pick the fragment to create from the string resource array

        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager()
                .beginTransaction();

        Fragment fragment = null;
        // The id is the title resource from getItemId; images and videos share one grid fragment
        // and documents and applications share the picker, told apart by the 0 or 1 argument.
        switch ((int) id) {
            case R.string.file_system:
                fragment = StorageListFragment.newInstance();
                transaction.replace(R.id.quickshare_fragment_container,
                                  fragment);
                break;
            case R.string.images:
                fragment = MediaBucketGridFragment.newInstance(0);
                transaction.replace(R.id.quickshare_fragment_container,
                        fragment);
                break;
            case R.string.videos:
                fragment = MediaBucketGridFragment.newInstance(1);
                transaction.replace(R.id.quickshare_fragment_container,
                        fragment);
                break;
            case R.string.music:
                fragment = AlbumGridFragment.newInstance();
                transaction.replace(R.id.quickshare_fragment_container,
                        fragment);
                break;
            case R.string.documents:
                fragment = MediaPickerFragment.newInstance(0);
                transaction.replace(R.id.quickshare_fragment_container,
                        fragment);
                break;
            case R.string.applications:
                fragment = MediaPickerFragment.newInstance(1);
                transaction.replace(R.id.quickshare_fragment_container,
                        fragment);
                break;
        }

        // Add the fragment to the stack

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // A null-named back-stack entry, so Back pops to this category list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preload icons

        Resources r = getResources();
        // Sized to iconIds, so the bounds check in getView matches it.
        iconDrawables = new Drawable[iconIds.length];
        for (int i = 0; i < iconIds.length; i++) {
            iconDrawables[i] = VectorDrawableCompat.create(r, iconIds[i], null);
        }

        // Set adapter

        setListAdapter(new CategoryAdapter());
    }
}
