/*
 * Shows the device's most recent photos in a list and lets the user pick between one and a limit
 * of them, then hands their content URIs to MainActivity. onCreateView loads the items once, and
 * the adapter, the row click listener and clickedOk all share that list. Clicks flip each item's
 * selection flag and keep a running count that enables the OK button, and OK gathers the selected
 * URIs for MainActivity.openPhotos.
 */
package uk.org.ralsario.vibrancehdr;

import android.app.Fragment;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageChooserFragment extends Fragment implements View.OnClickListener, MyFragment {
	private static final String TAG = "MainFragment";

	private ArrayList<ImageItem> items = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_chooser, container, false);

		Button button = view.findViewById(R.id.image_chooser_ok);
		button.setOnClickListener(this);

		items = this.getLatestImages();

		// Getting a reference to the listView of the image chooser layout
		final ListView listview = view.findViewById(R.id.image_chooser_listview);

		// Setting the adapter to the listView
		listview.setAdapter(new ImageViewAdapter(getActivity(), R.layout.image_chooser_list, items));

		// ListView Item Click Listener
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Count of rows now selected, so the limit check needs no scan of the list; it lives
			// in this listener, so it starts at zero each time the view is created.
			int selected = 0;
			@Override
			public void onItemClick(AdapterView  parent, View clickedView, int position, long id) {
				int maxImages = ((MainActivity)getActivity()).maxHDRImages();
				// A new selection is allowed only below the limit, but a selected row can always
				// be deselected; with a limit of 3 and 3 chosen, tapping a fourth row shows the
				// toast while tapping a chosen one drops the count to 2.
				if (selected < maxImages || items.get(position).isSelected()) {
					items.get(position).toggleSelected();
					if (items.get(position).isSelected()) {
						selected++;
					} else {
						selected--;
					}
					int firstListItemPosition = listview.getFirstVisiblePosition();
					// getChildAt indexes visible rows only, so position 12 with row 10 at the top
					// is child 2.
					View childView = listview.getChildAt(position - firstListItemPosition);

					ImageViewAdapter adapter = (ImageViewAdapter)listview.getAdapter();
					adapter.updateView(position, childView);

					final Button button = view.findViewById(R.id.image_chooser_ok);
					button.setEnabled(selected >= 1 && selected <= maxImages);
				} else {
					Toast.makeText(getActivity(), maxImages > 3 ? R.string.max_images_large : R.string.max_images_limited, Toast.LENGTH_SHORT).show();
				}
			}
		});

        return view;
    }


	/**
	 * Queries MediaStore for images newest first, with ties broken by descending _ID, and stops
	 * after 1000 items; cursor columns 0 to 3 follow the projection order. Any exception is
	 * printed and what was read so far is returned, so the result may be empty.
	 */
	private ArrayList<ImageItem> getLatestImages() {
		ArrayList<ImageItem> listImageItems = new ArrayList<>();

		final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = new String[] {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.ORIENTATION
		};
		final String selection = "";
		final String [] selectionArgs = null;
		final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC," + MediaStore.Images.Media._ID + " DESC";
		final DateFormat date_format = DateFormat.getDateTimeInstance();

		try {
			Cursor cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			if( cursor != null ) {
				try {
					if( cursor.moveToFirst() ) {
						do {
							final long id = cursor.getLong(0);
							final long date = cursor.getLong(1);
							final String title = cursor.getString(2);
							final Uri imageUri = ContentUris.withAppendedId(uri, id);
							final int orientation = cursor.getInt(3);
							final String date_taken = date_format.format(new Date(date));
							listImageItems.add(new ImageItem(id, imageUri, title, date_taken, orientation));
						} while( listImageItems.size() < 1000 && cursor.moveToNext() );
					}
				} finally {
					if( cursor != null ) {
						cursor.close();
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return listImageItems;
	}
    
    @Override
    public void onClick(View view) {
		int id = view.getId();
		if( id == R.id.image_chooser_ok ) {
			this.clickedOk();
		}
		else {
			Log.e(TAG, "unhandled case");
		}
    }

    private void clickedOk() {
		List<String> images = new ArrayList<>();
		// Keeps list order, so URIs go out newest first, not in the order they were tapped.
		for (ImageItem item: items){
			if (item.isSelected()) {
				images.add(item.getUri().toString());
			}
		}
		if( images.size() > 0 ) {
			this.getFragmentManager().popBackStack(); // pop the ImageChooserFragment so it isn't in the back stack when opening ImageFragment
			((MainActivity)getActivity()).openPhotos(images);
		}
    }
}
