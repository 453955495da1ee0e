/*
 * Checks that MainActivity takes images from other apps. VIEW, SEND and SEND_MULTIPLE image
 * intents must resolve to it, two shared PNGs must reach the image screen in their order, and a
 * share of too many images must be refused with a toast and finish the activity.
 */
package uk.org.ralsario.vibrancehdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Test
	public void sharedImagesOpenTheImageScreen() throws Exception {
		Uri a = TestUtil.writePng(TestUtil.grey(16, 12, (x, y) -> 60));
		Uri b = TestUtil.writePng(TestUtil.grey(16, 12, (x, y) -> 180));
		for(String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
			// Only VIEW carries the image as its data; SEND and SEND_MULTIPLE are matched on
			// action and MIME type alone.
			Intent intent = new Intent(action).setDataAndType(action.equals(Intent.ACTION_VIEW) ? a : null, "image/jpeg");
			assertEquals(MainActivity.class.getName(), intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
		}
		MainActivity activity = TestUtil.share(a, b);
		ImageFragment fragment = TestUtil.waitForProcessing(activity);
		assertArrayEquals(new String[]{a.toString(), b.toString()}, fragment.getArguments().getStringArray("image_uris"));
		// A share opens the image screen with no main screen beneath it on the back stack, so back
		// finishes the activity.
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tooManySharedImagesFinish() throws Exception {
		Uri a = TestUtil.writePng(TestUtil.grey(16, 12, (x, y) -> 60));
		// One Uri passed four times still counts as four images, which is more than the limit the
		// toast reports.
		MainActivity activity = TestUtil.share(a, a, a, a);
		assertEquals(activity.getString(R.string.invalid_n_images_limited), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
