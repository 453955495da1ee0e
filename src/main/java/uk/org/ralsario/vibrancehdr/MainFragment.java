/*
 * Entry screen with two buttons. Choose images first checks the read permission for this API
 * level, plus write storage when scoped storage is off. If every permission is held, the chooser
 * opens at once. Otherwise only the missing ones are requested, and onRequestPermissionsResult()
 * opens the chooser only if each was granted. The chooser replaces this screen on the back stack,
 * so Back returns here.
 */
package uk.org.ralsario.vibrancehdr;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: choose images, or open the settings.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "MainFragment";
	/**
	 * Request code that onRequestPermissionsResult() matches; results for any other code are
	 * ignored.
	 */
	private static final int REQUEST_READ_IMAGES = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		view.findViewById(R.id.choose_images).setOnClickListener(this);
		view.findViewById(R.id.settings).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if( id == R.id.choose_images ) {
			// Only permissions not yet granted are requested, so the dialog never asks again for
			// one already held.
			List<String> missing = new ArrayList<>();
			for(String permission : neededPermissions()) {
				if( ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED ) {
					missing.add(permission);
				}
			}
			if( missing.isEmpty() ) {
				openImageChooser();
			}
			else {
				requestPermissions(missing.toArray(new String[0]), REQUEST_READ_IMAGES);
			}
		}
		else if( id == R.id.settings ) {
			((MainActivity)getActivity()).openSettings();
		}
	}

	/**
	 * Reading images needs READ_MEDIA_IMAGES on API 33+, else READ_EXTERNAL_STORAGE; saving below
	 * API 29 needs WRITE_EXTERNAL_STORAGE.
	 */
	private static List<String> neededPermissions() {
		List<String> permissions = new ArrayList<>();
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			permissions.add(android.Manifest.permission.READ_MEDIA_IMAGES);
		}
		else {
			permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if( !MainActivity.useScopedStorage() ) {
			permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return permissions;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
		if( requestCode != REQUEST_READ_IMAGES )
			return;
		// A single refusal stops the chooser from opening, and nothing more is shown.
		for(int result : grantResults) {
			if( result != PackageManager.PERMISSION_GRANTED ) {
				if( MyDebug.LOG )
					Log.d(TAG, "permission denied");
				return;
			}
		}
		// An empty result array opens nothing; only a non-empty set of grants counts.
		if( grantResults.length > 0 ) {
			openImageChooser();
		}
	}

	private void openImageChooser() {
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new ImageChooserFragment())
				.addToBackStack(null)
				.commit();
	}

	/**
	 * Called by MainActivity.close() when the settings are left for this screen, which shows
	 * nothing that depends on them.
	 */
	void returnedFromSettings() {
		if( MyDebug.LOG )
			Log.d(TAG, "returnedFromSettings");
	}
}
