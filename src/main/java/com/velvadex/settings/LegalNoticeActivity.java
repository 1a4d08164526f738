/*
 * Shows the text of the legal_notice.txt asset in a text view under a toolbar whose navigation
 * button acts as Back. The asset is read line by line as UTF-8 and the lines are joined again with
 * newlines before being set on the view.
 */
package com.velvadex.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.velvadex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

public class LegalNoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.legal_notice_activity);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        Objects.requireNonNull(toolbar);
        this.setSupportActionBar(toolbar);
        // The toolbar's navigation icon takes the same path as the system Back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalNoticeActivity.this.onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView text = this.findViewById(R.id.legal_notice_activity_text_view);
        Objects.requireNonNull(text);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.getAssets().open("legal_notice.txt"), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine strips line endings, so one newline is appended per line. A two-line file
            // "a", "b" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            text.setText(builder.toString());
            reader.close();
        } catch (IOException e) {
        }
    }
}
