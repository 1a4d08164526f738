package com.velvadex;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.b.a.f.e_2;

public class PremiumFeaturesActivity extends android.support.v7.app.c {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_features_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		e_2.a(toolbar);
		a(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		android.support.v7.app.a actionBar = e();
		e_2.a(actionBar);
		actionBar.a(true);

		View cancelButton = findViewById(R.id.premium_features_activity_cancel);
		e_2.a(cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		View upgradeButton = findViewById(R.id.premium_features_activity_upgrade);
		e_2.a(upgradeButton);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
