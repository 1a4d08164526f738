/*
 * Shows the premium-features screen and reports the user's choice back to the activity that
 * launched it: upgrade finishes with RESULT_OK and cancel with RESULT_CANCELED. The toolbar
 * becomes the support action bar, and its up arrow acts as back. Each requireNonNull makes a
 * missing toolbar, action bar or button fail inside onCreate instead of later.
 */
package com.velvadex;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.Objects;

public class PremiumFeaturesActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_features_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		Objects.requireNonNull(toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Going back never calls setResult, so the caller receives the default result,
				// RESULT_CANCELED.
				onBackPressed();
			}
		});

		ActionBar actionBar = getSupportActionBar();
		Objects.requireNonNull(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);

		View cancelButton = findViewById(R.id.premium_features_activity_cancel);
		Objects.requireNonNull(cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		View upgradeButton = findViewById(R.id.premium_features_activity_upgrade);
		Objects.requireNonNull(upgradeButton);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
