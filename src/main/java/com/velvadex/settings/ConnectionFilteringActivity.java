/*
 * Edits the connection-filtering switch and a whitelist of entries, and hands both back to the
 * caller as the activity result. In onCreate, onRestoreInstanceState loads both from the launching
 * intent's extras, or from saved state after recreation, using the same keys that
 * onSaveInstanceState and finish write. Entries are sorted by name and shown in a RecyclerView. A
 * swipe to the right or a tap on a row's button removes an entry, and the empty placeholder
 * reappears when the last one goes. finish packs the switch state and the remaining whitelist into
 * an OK result.
 */
package com.velvadex.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.R;
import com.velvadex.settings.ServerSettings.WhitelistEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class ConnectionFilteringActivity extends AppCompatActivity {

    /**
     * View references looked up in onCreate. onRestoreInstanceState and the adapter both use them,
     * so they must be set before state is restored.
     */
    SwitchCompat enableSwitch = null;
    RecyclerView recyclerView = null;
    ImageView emptyImage = null;
    TextView emptyText = null;

    /**
     * Working copy of the whitelist. The adapter indexes it by position, so its order is the
     * displayed order.
     */
    ArrayList<WhitelistEntry> whitelist;

    @Override
    public void finish() {
        // Reports RESULT_OK with both extras under the keys SettingsActivity reads for request
        // code 0.
        Intent result = new Intent();
        SwitchCompat enableSwitch = findViewById(R.id.connection_filtering_activity_enable_switch);
        Objects.requireNonNull(enableSwitch);
        result.putExtra("connectionFilteringEnabled", enableSwitch.isChecked());
        result.putExtra("whitelist", ServerSettings.whitelistToBundle(this.whitelist));
        this.setResult(Activity.RESULT_OK, result);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.connection_filtering_activity);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        Objects.requireNonNull(toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionFilteringActivity.this.onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // These lookups must come before the restore call below, which writes to enableSwitch.
        this.enableSwitch = this.findViewById(R.id.connection_filtering_activity_enable_switch);
        this.recyclerView = this.findViewById(R.id.connection_filtering_activity_recyclerview);
        this.emptyImage = this.findViewById(R.id.connection_filtering_activity_empty_image);
        this.emptyText = this.findViewById(R.id.connection_filtering_activity_empty_text);
        // On first launch the intent extras hold the values SettingsActivity passed in; after
        // recreation the saved bundle holds them.
        this.onRestoreInstanceState(savedInstanceState == null ? this.getIntent().getExtras() : savedInstanceState);

        // With no entries, the list is hidden and the empty image and text stay visible; otherwise
        // the reverse.
        if (this.whitelist.isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyImage.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.GONE);
            // Sorts case-insensitively by name, so "alpha" comes before "Beta". This fixes the
            // order that adapter positions refer to.
            Collections.sort(this.whitelist, new Comparator<WhitelistEntry>() {
                @Override
                public int compare(WhitelistEntry e1, WhitelistEntry e2) {
                    return e1.getName().compareToIgnoreCase(e2.getName());
                }
            });
            WhitelistAdapter adapter = new WhitelistAdapter();
            this.recyclerView.setAdapter(adapter);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // Swipe-only helper: drag flags are 0, the swipe direction is RIGHT, and onMove
            // refuses any move.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // Swipes and the row button both go through removeEntry, so list and
                    // placeholder updates happen in one place.
                    adapter.removeEntry((WhitelistAdapter.EntryHolder)viewHolder);
                }
            }).attachToRecyclerView(this.recyclerView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to false when the key is missing.
        this.enableSwitch.setChecked(savedInstanceState.getBoolean("connectionFilteringEnabled", false));
        this.whitelist = ServerSettings.bundleToWhitelist(savedInstanceState.getBundle("whitelist"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys onRestoreInstanceState reads, so current edits, including removals,
        // survive recreation.
        outState.putBoolean("connectionFilteringEnabled", this.enableSwitch.isChecked());
        outState.putBundle("whitelist", ServerSettings.whitelistToBundle(this.whitelist));
    }

    private class WhitelistAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        public class EntryHolder extends RecyclerView.ViewHolder {

            public final TextView title;
            public final TextView detail;

            public EntryHolder(View itemview) {
                super(itemview);
                this.title = itemview.findViewById(R.id.settings_item_view_text);
                this.detail = itemview.findViewById(R.id.settings_item_view_detail);
            }
        }

        /**
         * Builds a row and wires its image button to this adapter. The holder is stored in the
         * button's tag so that onClick can tell which row was tapped.
         */
        public EntryHolder createEntryHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            EntryHolder holder = new EntryHolder(inflater.inflate(R.layout.whitelist_entry_settings_item_view, parent, false));
            // The detail line is made visible for every row because it carries the network and
            // address.
            holder.detail.setVisibility(View.VISIBLE);
            ImageButton button = holder.itemView.findViewById(R.id.whitelist_entry_settings_item_view_image);
            button.setTag(holder);
            button.setOnClickListener(this);
            return holder;
        }

        public void removeEntry(EntryHolder holder) {
            // The holder's layout position doubles as the whitelist index, which holds because
            // rows mirror the list one to one and in order.
            int index = holder.getLayoutPosition();
            ConnectionFilteringActivity.this.whitelist.remove(index);
            // Notifying a single removal lets the RecyclerView drop just that row and shift the
            // rows below it, instead of rebinding everything.
            this.notifyItemRemoved(index);
            if (ConnectionFilteringActivity.this.whitelist.isEmpty()) {
                ConnectionFilteringActivity.this.recyclerView.setVisibility(View.GONE);
                ConnectionFilteringActivity.this.emptyImage.setVisibility(View.VISIBLE);
                ConnectionFilteringActivity.this.emptyText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            WhitelistEntry entry = ConnectionFilteringActivity.this.whitelist.get(position);
            EntryHolder entryHolder = (EntryHolder)holder;
            entryHolder.title.setText(entry.getName());
            entryHolder.detail.setText(entry.getNetwork() + " - " + entry.getIp());
        }

        @Override
        public int getItemCount() {
            return ConnectionFilteringActivity.this.whitelist.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createEntryHolder(parent, viewType);
        }

        @Override
        public void onClick(View v) {
            this.removeEntry((EntryHolder)v.getTag());
        }
    }
}
