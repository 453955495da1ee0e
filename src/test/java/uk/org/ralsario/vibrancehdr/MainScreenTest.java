/*
 * Drives MainActivity under Robolectric from a launcher start and checks the main screen, the back
 * button and the settings screen. JUnit makes a new test instance for each test method, so the
 * field initializer below gives each test its own freshly started activity.
 */
package uk.org.ralsario.vibrancehdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * setup() takes the activity through create, start and resume before any test body runs; the
	 * MAIN/LAUNCHER intent is the one a home-screen launch sends.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

	@Test
	public void startShowsMainScreenAndBackFinishes() {
		assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.main_fragment_tag_c) instanceof MainFragment);
		assertEquals(activity.getString(R.string.choose_images), ((Button)activity.findViewById(R.id.choose_images)).getText().toString());
		assertEquals(activity.getString(R.string.settings), ((Button)activity.findViewById(R.id.settings)).getText().toString());
		// The temperature is expected in the stored preferences straight after start, before
		// settings is ever opened, so the defaults have to be written at start-up.
		assertEquals("6500", PreferenceManager.getDefaultSharedPreferences(activity).getString("preference_temperature", null));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsKeepAChangedValue() {
		activity.findViewById(R.id.settings).performClick();
		// The click only queues the fragment change on the main looper; idling runs it, so
		// getFragment() below returns the settings fragment.
		shadowOf(Looper.getMainLooper()).idle();
		MyPreferenceFragment settings = (MyPreferenceFragment)activity.getFragment();
		ListPreference brightness = (ListPreference)settings.findPreference("preference_brightness");
		assertEquals("1.0", brightness.getSummary().toString());
		brightness.setValue("1.5");
		// Back from settings returns to the main screen instead of closing the app; the looper is
		// idled again so the switch has happened before the checks.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragment() instanceof MainFragment);
		assertFalse(activity.isFinishing());
		// setValue on the ListPreference has already persisted the new value to the default shared
		// preferences, and leaving settings keeps it.
		assertEquals("1.5", PreferenceManager.getDefaultSharedPreferences(activity).getString("preference_brightness", null));
	}
}
