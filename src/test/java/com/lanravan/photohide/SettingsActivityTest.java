/*
 * Checks the blur size setting from end to end. MainActivity opens SettingsActivity, and the seek
 * bar sets SettingsActivity.blurSize. Save writes the value to shared preferences while Back
 * writes nothing, and a new MainActivity reads the stored value back into that static. The tests
 * read the preferences file directly by name, so this file name and the key blurSize must match
 * the ones the activities use.
 */
package com.lanravan.photohide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("lanravan.photohide.settings", Context.MODE_PRIVATE);
	}

	private static SeekBar seekBar(SettingsActivity settings) {
		return (SeekBar) settings.findViewById(R.id.seekBarBlur);
	}

	@Test
	public void saveStoresTheBlurSizeThatTheNextStartLoads() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.btnSettings.performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		// Built from the intent that main started, so Save's result goes back as the answer to
		// that request.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
		// 15 is the bar's starting position.
		assertEquals(15, seekBar(settings).getProgress());
		seekBar(settings).setProgress(20);
		settings.findViewById(R.id.btnSave).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(20, preferences().getInt("blurSize", 0));
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);

		// Setting the static to another value first shows that the 20 comes from the stored
		// preference and is not left over.
		SettingsActivity.blurSize = 12;
		Robolectric.setupActivity(MainActivity.class);
		assertEquals(20, SettingsActivity.blurSize);
	}

	@Test
	public void blurSizeStopsAt5AndBackStoresNothing() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		seekBar(settings).setProgress(2);
		// Progress 2 gives 5: the static changes as soon as the bar moves, before any button is
		// pressed, and stops at 5.
		assertEquals(5, SettingsActivity.blurSize);
		settings.findViewById(R.id.btnBack).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		// Back finishes with RESULT_CANCELED and leaves no blurSize key in the preferences.
		assertFalse(preferences().contains("blurSize"));
	}
}
