/*
 * Starts the about screen under Robolectric and checks, in one test and in order, that it shows
 * the manifest's version name, that the website label starts a view intent, that tapping the logo
 * gives it a rotation and that back leads to the main screen and finishes it.
 */
package com.melsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevel.R;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivityTest extends AppTestBase {

	@Test
	public void aboutShowsVersionOpensWebsiteAnimatesLogoAndGoesBack() throws Exception {
		AboutActivity _about = start(AboutActivity.class);
		// Reads versionName from the manifest source, relative to the directory the tests run in,
		// so the label is compared with what the build declares rather than with a constant.
		Matcher _m = Pattern.compile("android:versionName=\"([^\"]+)\"")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
		assertTrue(_m.find());
		assertEquals(_m.group(1), ((TextView) _about.findViewById(R.id.lblVersion_about)).getText().toString());

		_about.findViewById(R.id.lblWebsite_about).performClick();
		Intent _web = shadowOf(_about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, _web.getAction());
		assertEquals("http://" + _about.getString(R.string.productor_website), _web.getDataString());

		ImageView _logo = _about.findViewById(R.id.imgLogo_about);
		_logo.performClick();
		assertTrue(_logo.getAnimation() instanceof RotateAnimation);

		_about.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(_about).getNextStartedActivity().getComponent().getClassName());
		assertTrue(_about.isFinishing());
	}
}
