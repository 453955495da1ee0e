/*
 * Robolectric tests for picking images from the MediaStore. openChooser() builds the activity,
 * inserts small PNGs and presses Choose. It checks that only READ_MEDIA_IMAGES is requested, as on
 * a scoped-storage level of API 33 or above. It then grants that permission, delivers the result
 * to the fragment by hand and populates the list. The tests tap rows, read selection from the row
 * background and check the OK button state, the uris passed to the image screen and their order,
 * Back, and the limit on how many images can be selected.
 */
package uk.org.ralsario.vibrancehdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageChooserTest {
	/**
	 * Set by openChooser() before insertImages() runs, because inserting needs its content
	 * resolver.
	 */
	private MainActivity activity;

	/** Puts n images in the MediaStore, image i taken at time i (so the last is the newest). */
	private Uri [] insertImages(int n) throws Exception {
		Uri [] uris = new Uri[n];
		for(int i=0;i<n;i++) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "image" + i + ".png");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			// DATE_TAKEN grows with i, so the list, newest first, shows image n-1 at the top.
			values.put(MediaStore.Images.Media.DATE_TAKEN, 1000000L*(i+1));
			uris[i] = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try( OutputStream output = activity.getContentResolver().openOutputStream(uris[i]) ) {
				// Each image gets its own grey (0, 40, 80, ...), so the images decode to different
				// pixels.
				final int shade = 40*i;
				TestUtil.grey(16, 12, (x, y) -> shade).compress(Bitmap.CompressFormat.PNG, 100, output);
			}
		}
		return uris;
	}

	private Uri [] openChooser(int n_images) throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Uri [] uris = insertImages(n_images);
		activity.findViewById(R.id.choose_images).performClick();
		// without the permission, it is asked for; once granted, the chooser opens
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		// The shadow records the request but never answers it, so the result is passed straight to
		// the current fragment; 1 is MainFragment's request code.
		activity.getFragmentManager().findFragmentById(android.R.id.content).onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
		// Runs the posted fragment transaction so that the chooser becomes current.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragment() instanceof ImageChooserFragment);
		// Creates the list's child rows so that getChildAt() returns views.
		shadowOf((ListView)activity.findViewById(R.id.image_chooser_listview)).populateItems();
		return uris;
	}

	private void tap(ListView list, int position) {
		shadowOf(list).performItemClick(position);
	}

	private boolean isSelected(ListView list, int position) {
		// Selection shows only as the row's background colour, which ImageViewAdapter.updateView()
		// sets.
		return ((ColorDrawable)list.getChildAt(position).getBackground()).getColor() == activity.getColor(R.color.selected_background);
	}

	@Test
	public void chooseImages() throws Exception {
		Uri [] uris = openChooser(3);
		ListView list = activity.findViewById(R.id.image_chooser_listview);
		// newest first, with thumbnail, title and date
		assertEquals(3, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("image2.png", ((TextView)row.findViewById(R.id.image_chooser_title)).getText().toString());
		assertFalse(((TextView)row.findViewById(R.id.image_chooser_date)).getText().toString().isEmpty());
		assertNotNull(((ImageView)row.findViewById(R.id.image_chooser_thumbnail)).getDrawable());
		View ok = activity.findViewById(R.id.image_chooser_ok);
		assertFalse(ok.isEnabled());
		// Taps on 0, 2, 1, 1 leave rows 0 and 2 selected, because the second tap on row 1
		// deselects it.
		tap(list, 0);
		tap(list, 2);
		tap(list, 1);
		tap(list, 1);
		assertTrue(isSelected(list, 0));
		assertFalse(isSelected(list, 1));
		assertTrue(ok.isEnabled());
		ok.performClick();
		ImageFragment fragment = TestUtil.waitForProcessing(activity);
		// Row 0 is uris[2] and row 2 is uris[0], because the newest image comes first.
		assertArrayEquals(new String[]{uris[2].toString(), uris[0].toString()}, fragment.getArguments().getStringArray("image_uris"));
		// One Back from the image screen returns to the main screen, not to the chooser.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragment() instanceof MainFragment);
	}

	@Test
	public void refusesImagesPastTheLimit() throws Exception {
		openChooser(4);
		ListView list = activity.findViewById(R.id.image_chooser_listview);
		// With a limit of three, the fourth tap is refused with a toast and row 3 stays
		// unselected, while OK stays enabled.
		assertEquals(3, activity.maxHDRImages());
		for(int i=0;i<4;i++) {
			tap(list, i);
		}
		assertEquals(activity.getString(R.string.max_images_limited), ShadowToast.getTextOfLatestToast());
		assertTrue(isSelected(list, 2));
		assertFalse(isSelected(list, 3));
		assertTrue(activity.findViewById(R.id.image_chooser_ok).isEnabled());
	}
}
