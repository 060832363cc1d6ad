/*
 * Shows an about screen: onCreate inflates the layout, then InitializeDesigner binds four views,
 * fills in the version label and wires up tap handlers. The website label and the second logo both
 * open a browser at the label's text, while the first logo plays an animation. Pressing back
 * reopens MainActivity.
 */
package com.melsaren;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevel.R;

public class AboutActivity extends Activity {
	/**
	 * Counts taps on the logo; it is set back to zero whenever the animation starts.
	 */
	private int _clickCounter = 0;

	//region "Fields"

	public TextView lblVersion = null;
	public TextView lblWebsite = null;
	public ImageView imgLogo = null;
	public ImageView imgLogoDini = null;

	//endregion

	private void InitializeDesigner() {

		//region "UI"

		//region "Fields"

		lblVersion = (TextView) findViewById(R.id.lblVersion_about);
		lblWebsite = (TextView) findViewById(R.id.lblWebsite_about);
		imgLogo = (ImageView) findViewById(R.id.imgLogo_about);
		imgLogoDini = (ImageView) findViewById(R.id.imgLogoDini_about);

		//endregion

		//region "Properties"

		try {
			// Reads the app's versionName from the package manager; if the lookup throws, the
			// label is hidden instead of being left empty.
			lblVersion.setText(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (Exception stEx) {
			lblVersion.setVisibility(View.GONE);
		}

		//endregion

		//region "Events"

		lblWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The scheme is prepended to the label text to build the URI passed to
				// ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + lblWebsite.getText()));
				startActivity(browserIntent);
			}
		});

		imgLogoDini.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + lblWebsite.getText()));
				startActivity(browserIntent);
			}
		});

		imgLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_clickCounter++;
				// After the increment the counter is at least 1, so every tap plays the animation
				// and zeroes the counter.
				if (_clickCounter >= 1) {
					_clickCounter = 0;
					Animation _animation = AnimationUtils.loadAnimation(AboutActivity.this, R.anim.easter_egg);
					imgLogo.startAnimation(_animation);
				}
			}
		});

		//endregion

		//endregion
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_about);

		InitializeDesigner();
	}

    @Override
    public void onBackPressed() {
        // Starts MainActivity explicitly and finishes this screen, so back lands on the main
        // screen.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
