/*
 * Adapts a list of ImageItem for the chooser list. getView() fills a row with the MediaStore mini
 * thumbnail, rotated by the item's orientation, plus the title and date, and then calls
 * updateView() to paint the selection background. After a tap, updateView() can be called on its
 * own for a visible row to change only the highlight, without loading the thumbnail again.
 */
package uk.org.ralsario.vibrancehdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The rows of the image chooser: thumbnail, title and date, on a coloured background while
 * selected.
 */
class ImageViewAdapter extends ArrayAdapter<ImageItem> {
	/**
	 * The row layout passed to the constructor, inflated for each row that arrives without a
	 * recycled view.
	 */
	private final int resource;

	ImageViewAdapter(Context context, int resource, ArrayList<ImageItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// convertView is a recycled row; every field is set again below, so nothing from another
		// item stays visible.
		if( view == null ) {
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ImageItem item = getItem(position);
		// Loaded synchronously on every getView(). It may be null, and then the image view is
		// cleared.
		Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), item.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
		// Orientation 0 skips the copy; any other angle makes a rotated, filtered copy.
		if( thumbnail != null && item.getOrientation() != 0 ) {
			Matrix matrix = new Matrix();
			matrix.postRotate(item.getOrientation());
			thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
		}
		((ImageView)view.findViewById(R.id.image_chooser_thumbnail)).setImageBitmap(thumbnail);
		((TextView)view.findViewById(R.id.image_chooser_title)).setText(item.getTitle());
		((TextView)view.findViewById(R.id.image_chooser_date)).setText(item.getDate());
		updateView(position, view);
		return view;
	}

	/**
	 * Shows whether the row is selected; the thumbnail and text that getView() set stay. Does
	 * nothing for a null view, which is what ListView.getChildAt() gives for a row off screen.
	 */
	void updateView(int position, View view) {
		if( view == null )
			return;
		view.setBackgroundColor(getItem(position).isSelected() ? ContextCompat.getColor(getContext(), R.color.selected_background) : Color.TRANSPARENT);
	}
}
