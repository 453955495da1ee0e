/*
 * Hosts the app's fragments in the content view and routes between them: a MainFragment start
 * screen, an ImageFragment for chosen photos and a settings fragment. On a fresh start it first
 * tries to open images viewed or shared from another app, and otherwise shows the main screen.
 * openPhotos checks the count against maxHDRImages before replacing the content with an
 * ImageFragment. Back presses go through close, so the screen under the settings is refreshed. A
 * static counter of live instances decides when all RenderScript contexts are released.
 */
package uk.org.ralsario.vibrancehdr;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	private static final String TAG = "MainActivity";
	
    static final String main_fragment_tag_c = "MAIN_FRAGMENT_TAG";
	static final String image_fragment_tag_c = "IMAGE_FRAGMENT_TAG";
	static final String help_fragment_tag_c = "HELP_FRAGMENT_TAG";

	/**
	 * Request code matched in onActivityResult; the folder permission is only kept when is_test is
	 * set.
	 */
	public static final int TEST_CHOOSE_SAVE_FOLDER_SAF_CODE = 142;
    
    /**
     * Static, so it counts every live instance of this activity in the process; onCreate adds one
     * and onDestroy removes one.
     */
    private static int activity_count = 0;

	public boolean test_oom_get_full_hdr;
	public boolean test_oom_process_hdr;
	/**
	 * When set, ImageProcessor throws an out-of-memory error at its copy step to exercise that
	 * failure path.
	 */
	public boolean test_oom_local_contrast_enhance;
	public volatile String test_last_saved_image=null; // must be volatile for test project reading the state
	public volatile Uri test_last_saved_imageuri=null; // must be volatile for test project reading the state
	public boolean is_test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity_count++;
    	super.onCreate(savedInstanceState);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// On a recreate the fragment manager restores the existing fragments, so neither the
		// intent nor a new MainFragment is handled again.
		if( savedInstanceState == null ) {
			boolean we_handled_intent = handleIntent(getIntent());
			if( !we_handled_intent ) {
				MainFragment new_fragment = new MainFragment();
				getFragmentManager().beginTransaction()
						.replace(android.R.id.content, new_fragment, main_fragment_tag_c)
						.commit();
			}
		}
    }

	public static boolean useScopedStorage() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * Returns true when the intent is an image VIEW, SEND or SEND_MULTIPLE with a URI present,
	 * even if opening then fails and the activity is finished; otherwise the caller shows the main
	 * screen. Images opened here replace the content without a back stack entry.
	 */
	private boolean handleIntent(Intent intent) {
		final String action = intent.getAction();
		final String type = intent.getType();
		boolean handled = false;
		if( Intent.ACTION_VIEW.equals(action) && type != null) {
			if( type.startsWith("image/") ) {
				Uri data = intent.getData();
				if (data != null) {
					handled = true;
					List<String> images = new ArrayList<>();
					images.add(data.toString());
					if( !openPhotos(images, false) ) {
						// quit if failed to open
						this.finish();
					}
				}
			}
		}
		else if( Intent.ACTION_SEND.equals(action) && type != null) {
			if( type.startsWith("image/") ) {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					handled = true;
					List<String> images = new ArrayList<>();
					images.add(uri.toString());
					if( !openPhotos(images, false) ) {
						// quit if failed to open
						this.finish();
					}
				}
			}
		}
	
		else if( Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if( type.startsWith("image/") ) {
				final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if( uris != null ) {
					handled = true;
					List<String> images = new ArrayList<>();
					for(Uri uri : uris) {
						images.add(uri.toString());
					}
					if( !openPhotos(images, false) ) {
						// quit if failed to open
						this.finish();
					}
				}
			}
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if( requestCode == TEST_CHOOSE_SAVE_FOLDER_SAF_CODE ) {
			if( is_test && resultCode == RESULT_OK && resultData != null ) {
				Uri treeUri = resultData.getData();
				// Only the read and write grant bits are kept from the result, the set that
				// takePersistableUriPermission accepts.
				final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// keep the permission for the chosen folder across restarts
				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	public Fragment getFragment() {
        FragmentManager fragmentManager = getFragmentManager();
    	return fragmentManager.findFragmentById(android.R.id.content);
    }

	@Override 
	public void onBackPressed() { 
	   	// override to ignore, if we are in the middle of processing an image
	   	Fragment fragment = getFragment();
		if( fragment instanceof ImageFragment ) {
			ImageFragment imageFragment = (ImageFragment)fragment;
	    	if( !imageFragment.canClose() )
	    		return;
		}
		close();
	}

	/** Common functionality for onBackPressed() and when navigating away from MyPreferenceFragment.
	 */
	void close() {
		// When leaving settings, refresh the image screen if one exists, or else tell the main
		// screen; the tags are those set in onCreate and openPhotos.
		if( getFragment() instanceof MyPreferenceFragment ) {
			ImageFragment imageFragment = (ImageFragment)getFragmentManager().findFragmentByTag(image_fragment_tag_c);
			if( imageFragment != null ) {
				imageFragment.updateForSettings();
			}
			else {
				MainFragment mainFragment = (MainFragment)getFragmentManager().findFragmentByTag(main_fragment_tag_c);
				if( mainFragment != null ) {
					mainFragment.returnedFromSettings();
				}
			}
		}

	    // Nothing to pop means this is the root screen, so the default back action finishes the
	    // activity.
	    if( getFragmentManager().getBackStackEntryCount() == 0 ) {
	    	super.onBackPressed();
	    }
	    else {
	    	getFragmentManager().popBackStack();
	    }
	}

	@Override
    public void onDestroy() {
        activity_count--;
        super.onDestroy();
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity_count == 0 ) {
			// if we're closing and no other instances of the app exist, free up RenderScript context
			RenderScript.releaseAllContexts();
		}
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// override to ignore, if we are in the middle of processing an image
        Fragment fragment = getFragment();
		if( fragment instanceof ImageFragment && ((ImageFragment)fragment).onKeyDown(keyCode, event) ) {
			return true; // event handled
		}
        return super.onKeyDown(keyCode, event);
    }

	/** Opens the settings on the back stack, from the main screen or the image screen.
	 */
	void openSettings() {
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new MyPreferenceFragment())
				.addToBackStack(null)
				.commit();
	}

	/**
	 * Pushes the image screen onto the back stack, so back leaves it.
	 */
	public boolean openPhotos(List<String> images) {
		return openPhotos(images, true);
	}

	private boolean openPhotos(List<String> images, boolean add_to_back_stack) {
		// With too many images, a toast on the UI thread names the limit style and false is
		// returned, so handleIntent finishes the activity. An empty list opens nothing but still
		// returns true.
		if( images.size() > this.maxHDRImages() ) {
			Log.e(TAG, "openPhotos received too many images");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					int string_id = R.string.invalid_n_images_large;
					if (maxHDRImages() <= 3) {
						string_id = R.string.invalid_n_images_limited;
					}
					Toast.makeText(MainActivity.this, string_id, Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}
		if( images.size() > 0 ) {
			ImageFragment image_fragment = new ImageFragment();
        	Bundle args = new Bundle();
        	// ImageFragment receives the URIs as a string array under image_uris.
        	putBundleList(args, "image_uris", images);
        	image_fragment.setArguments(args);
			if( add_to_back_stack ) {
				// commitAllowingStateLoss lets the transaction go through even if the activity
				// state was already saved.
				getFragmentManager().beginTransaction()
						.replace(android.R.id.content, image_fragment, image_fragment_tag_c)
						.addToBackStack(null)
						.commitAllowingStateLoss();
			}
			else {
				getFragmentManager().beginTransaction()
						.replace(android.R.id.content, image_fragment, image_fragment_tag_c)
						.commitAllowingStateLoss();
			}
		}
		return true;
	}

	private static void putBundleList(Bundle bundle, String key, List<String> list) {
		if( list != null ) {
			String [] string_array = new String[list.size()];
			int i = 0;
			for(String string : list) {
				string_array[i] = string;
				i++;
			}
			bundle.putStringArray(key, string_array);
		}
	}

	/**
	 * Halves both sides until each fits within the larger of 2048 and the screen's longest side,
	 * stopping early if a side reaches 1. For 4000×3000 on a 1080×2340 screen the limit is 2340,
	 * and one halving gives 2000×1500. Returns null if scaling runs out of memory.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
		Point real_size = new Point();
		WindowManager window_manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		window_manager.getDefaultDisplay().getRealSize(real_size);
        int max_size = Math.max(2048, Math.max(real_size.x, real_size.y));
        int new_width = width;
        int new_height = height;
        // halve the size until it fits, but never go down to size 1
        while( new_width > max_size || new_height > max_size ) {
            new_width /= 2;
            new_height /= 2;
            if( new_width == 1 || new_height == 1 ) {
                break;
            }
        }
		Bitmap new_bitmap = null;
		try {
			new_bitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
		}
		catch(OutOfMemoryError e) {
			e.printStackTrace();
			new_bitmap = null;
		}
		return new_bitmap;
    }

	/**
	 * Allows 7 images on Android 7.0 or later when the large heap class is at least 512 MB, and
	 * otherwise 3.
	 */
	public int maxHDRImages() {
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		int limit = 3;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activityManager.getLargeMemoryClass() >= 512 ) {
			limit = 7;
		}
		return limit;
	}
}
