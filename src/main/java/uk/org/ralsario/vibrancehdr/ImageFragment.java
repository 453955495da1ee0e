/*
 * Loads the images named by the "image_uris" argument, makes scaled preview copies of them, and
 * turns those copies into one processed bitmap and its histogram for the zoom and histogram views.
 * Both updateForSettings() and Save go through runInBackground(). It raises is_processing on the
 * UI thread and clears it there when the worker ends, so clicks, keys and Back are held off in
 * between. processPreview() and save() share processImages(), which reads every setting afresh and
 * either enhances a single image or merges several. The preview path works on preview_bitmaps and
 * the save path on the full-size bitmaps. A crop rewrites both lists in place before reprocessing,
 * so the saved JPEG has the same framing as the preview.
 */
package uk.org.ralsario.vibrancehdr;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.sourceforge.opencamera.HDRProcessor;
import net.sourceforge.opencamera.HDRProcessorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.org.ralsario.vibrancehdr.ui.HistogramView;
import uk.org.ralsario.vibrancehdr.ui.ZoomImageView;

/**
 * The image screen: one image is enhanced, several are merged (HDR), then adjusted by the
 * settings. The work runs on a background thread, one task at a time; results reach the views on
 * the UI thread, and are kept here so that a view made again (after Settings) shows the latest.
 */
public class ImageFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "ImageFragment";

	/**
	 * Exposed through getHDRProcessor(), and used directly in processImages() for the merge of
	 * several images.
	 */
	private final HDRProcessor hdrProcessor = new HDRProcessor();
	/**
	 * Created in onCreate() before the first updateForSettings(), because the worker thread uses
	 * it to enhance, post-process and build the histogram. It is released in onDestroy().
	 */
	private ImageProcessor imageProcessor;

	// The images as opened (cropped once a crop is applied), and the same scaled for the preview.
	private final List<Bitmap> bitmaps = new ArrayList<>();
	/**
	 * Index-aligned with bitmaps: entry i is bitmaps[i] scaled down, or that same object when
	 * scaleBitmap() returns null. Both lists are filled together by processPreview(), and only
	 * while bitmaps is empty.
	 */
	private final List<Bitmap> preview_bitmaps = new ArrayList<>();
	private Bitmap result; // the latest processed preview
	private int [] histogram; // of result
	private boolean is_processing; // only changed on the UI thread
	/**
	 * The text of the task that set is_processing. It is kept so that onCreateView() can show it
	 * again if the view is rebuilt while the task still runs.
	 */
	private String busy_message;

	/**
	 * Null between onDestroyView() and the next onCreateView(). Every UI-thread callback checks
	 * zoomImageView before touching either view, since both are set and cleared together.
	 */
	private ZoomImageView zoomImageView;
	private HistogramView histogramView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageProcessor = new ImageProcessor(this);
		// Starts the first load and processing before any view exists. The result is stored, then
		// shown by onCreateView() or by processPreview()'s callback, whichever comes later.
		updateForSettings();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image, container, false);
		zoomImageView = view.findViewById(R.id.zoom_image_view);
		histogramView = view.findViewById(R.id.histogram_view);
		// One listener serves all four buttons; onClick() tells them apart by id.
		for(int id : new int[]{R.id.crop, R.id.ab, R.id.save, R.id.settings}) {
			view.findViewById(id).setOnClickListener(this);
		}
		// A result made before the view was rebuilt is shown again at once, rather than waiting
		// for new processing.
		showResult();
		// Restores the busy message if a task is still running, and clears it otherwise.
		zoomImageView.setMessage(is_processing ? busy_message : null);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that worker callbacks arriving after the view is gone see null and skip
		// drawing.
		zoomImageView = null;
		histogramView = null;
	}

	@Override
	public void onDestroy() {
		imageProcessor.onDestroy();
		super.onDestroy();
	}

	HDRProcessor getHDRProcessor() {
		return hdrProcessor;
	}

	/** Back is ignored while processing or saving runs.
	 */
	boolean canClose() {
		return !is_processing;
	}

	/** Keys are consumed while processing or saving runs.
	 */
	boolean onKeyDown(int keyCode, KeyEvent event) {
		return is_processing;
	}

	/** Processes the preview again with the settings as they now are. Also called while this
	 *  fragment is on the back stack, without a view.
	 */
	void updateForSettings() {
		// Runs processPreview() on a new worker thread, with the processing message shown until it
		// ends.
		runInBackground(R.string.processing, new Runnable() {
			@Override
			public void run() {
				processPreview();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// One task at a time: while a worker runs, every button is ignored, so crop, A/B, save and
		// settings cannot change the bitmaps the worker is reading.
		if( is_processing )
			return;
		int id = view.getId();
		if( id == R.id.crop ) {
			// The first press shows the crop frame; the second press applies it.
			if( zoomImageView.isCrop() ) {
				applyCrop();
			}
			else {
				zoomImageView.enableCrop();
			}
		}
		else if( id == R.id.ab ) {
			// A second press removes the comparison bitmap. A first press does nothing until a
			// result exists, which also means preview_bitmaps has been filled.
			if( zoomImageView.hasABBitmap() ) {
				zoomImageView.setABBitmap(null);
			}
			else if( result != null ) {
				// the first image unprocessed, at the size of the result
				zoomImageView.setABBitmap(preview_bitmaps.get(0));
			}
		}
		else if( id == R.id.save ) {
			// Save processes the full-size images, which is slower than the preview, so it also
			// runs on the worker and blocks input.
			runInBackground(R.string.saving, new Runnable() {
				@Override
				public void run() {
					save();
				}
			});
		}
		else if( id == R.id.settings ) {
			((MainActivity)getActivity()).openSettings();
		}
	}

	/**
	 * Busy state is set on the calling UI thread before the worker starts, so a second click is
	 * already refused. The activity is captured now because the worker needs it to post back. The
	 * finally block clears is_processing even when the task throws, so the screen is not left
	 * locked.
	 */
	private void runInBackground(int message_id, final Runnable task) {
		final MainActivity activity = (MainActivity)getActivity();
		is_processing = true;
		busy_message = getString(message_id);
		if( zoomImageView != null ) {
			zoomImageView.setMessage(busy_message);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				}
				finally {
					// Posted to the UI thread because is_processing and the view are only changed
					// there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							is_processing = false;
							if( zoomImageView != null ) {
								zoomImageView.setMessage(null);
							}
						}
					});
				}
			}
		}).start();
	}

	/** Runs on the background thread; the images are loaded on first use.
	 */
	private void processPreview() {
		// Loading happens only while bitmaps is empty, so later calls (after a settings change or
		// a crop) reuse the decoded, and possibly cropped, images.
		final MainActivity activity = (MainActivity)getActivity();
		if( bitmaps.isEmpty() ) {
			try {
				for(String image_uri : getArguments().getStringArray("image_uris")) {
					try( InputStream input = activity.getContentResolver().openInputStream(Uri.parse(image_uri)) ) {
						Bitmap bitmap = BitmapFactory.decodeStream(input);
						// decodeStream() reports an unreadable image by returning null rather than
						// throwing, so this becomes an IOException and takes the shared failure
						// path.
						if( bitmap == null ) {
							throw new IOException("can't decode " + image_uri);
						}
						bitmaps.add(bitmap);
					}
				}
			}
			catch(IOException | SecurityException e) {
				Log.e(TAG, "failed to load images");
				e.printStackTrace();
				// Drops any images already decoded, so the next call loads the whole set again
				// instead of using a partial one.
				bitmaps.clear();
				showToast(getString(R.string.failed_to_load));
				return;
			}
			for(Bitmap bitmap : bitmaps) {
				Bitmap preview = activity.scaleBitmap(bitmap);
				preview_bitmaps.add(preview == null ? bitmap : preview);
			}
		}
		// Works on the previews only; save() processes the full-size images. On null a toast has
		// already been shown, and the previous result stays on screen.
		final Bitmap new_result = processImages(preview_bitmaps, activity.test_oom_process_hdr);
		if( new_result == null )
			return;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The stored string must name a HistogramType constant. The default gives the r,g,b
		// histogram of 768 bins that ImageProcessorTest checks.
		ImageProcessor.HistogramType histogram_type = ImageProcessor.HistogramType.valueOf(sharedPreferences.getString("preference_histogram_type", "HISTOGRAM_TYPE_RGB"));
		// Computed here on the worker, so the UI callback only has to swap fields.
		final int [] new_histogram = imageProcessor.computeHistogram(new_result, histogram_type);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// result and histogram are written together on the UI thread, so showResult()
				// always pairs a bitmap with its own histogram.
				result = new_result;
				histogram = new_histogram;
				showResult();
			}
		});
	}

	/**
	 * Does nothing when there is no view or no result yet.
	 */
	private void showResult() {
		if( zoomImageView != null && result != null ) {
			zoomImageView.setImageBitmap(result);
			histogramView.setHistogram(histogram);
		}
	}

	/**
	 * Enhances one image or merges several, then applies the adjustments, all from the settings.
	 * The inputs are left unchanged. Returns null, after a toast, when processing fails.
	 */
	private Bitmap processImages(List<Bitmap> inputs, boolean test_oom) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Settings are stored as strings and parsed on every call, so a change takes effect at the
		// next processing without any listener in this class.
		float local_contrast = Float.parseFloat(sharedPreferences.getString("preference_local_contrast", "0.1"));
		int tonemap_scale = Integer.parseInt(sharedPreferences.getString("preference_tonemap_scale", "8"));
		HDRProcessor.DROTonemappingAlgorithm dro_algorithm = HDRProcessor.DROTonemappingAlgorithm.valueOf(sharedPreferences.getString("preference_dro_algorithm", "DROALGORITHM_GAIN"));
		float contrast = Float.parseFloat(sharedPreferences.getString("preference_contrast", "1.0"));
		float brightness = Float.parseFloat(sharedPreferences.getString("preference_brightness", "1.0"));
		float saturation = Float.parseFloat(sharedPreferences.getString("preference_saturation", "1.0"));
		// Colour temperature: 6500 is the neutral default; ImageProcessorTest checks that 3000
		// warms the image and 10000 cools it.
		int temperature = Integer.parseInt(sharedPreferences.getString("preference_temperature", "6500"));
		try {
			// Test hook: it throws the same error a real allocation failure would, so it exercises
			// the same toast path.
			if( test_oom ) {
				Log.e(TAG, "test_oom flag set");
				throw new OutOfMemoryError();
			}
			Bitmap processed;
			if( inputs.size() == 1 ) {
				// the input is kept for processing again, so the result goes into a copy
				processed = imageProcessor.localContrastEnhance(inputs.get(0), true, local_contrast, tonemap_scale, false, dro_algorithm);
				// A null from the enhancer is reported through the out-of-memory path.
				if( processed == null ) {
					throw new OutOfMemoryError();
				}
			}
			else {
				// The merge writes into a blank ARGB_8888 bitmap sized from the first input.
				processed = Bitmap.createBitmap(inputs.get(0).getWidth(), inputs.get(0).getHeight(), Bitmap.Config.ARGB_8888);
				hdrProcessor.processHDR(inputs, false, processed, false, null, local_contrast, tonemap_scale, true, HDRProcessor.TonemappingAlgorithm.TONEMAPALGORITHM_REINHARD, dro_algorithm);
			}
			// processed is this call's own bitmap, so it is adjusted in place
			return imageProcessor.changeBitmapPostProcess(processed, false, contrast, brightness, saturation, temperature);
		}
		catch(OutOfMemoryError e) {
			Log.e(TAG, "out of memory processing images");
			showToast(getString(R.string.out_of_memory));
		}
		catch(HDRProcessorException e) {
			e.printStackTrace();
			showToast(getString(R.string.failed_to_process));
		}
		return null;
	}

	/** Applies the crop rect of the view to the full size and preview images, then reprocesses.
	 */
	private void applyCrop() {
		// The corners are fractions of the image, so one rect maps onto bitmaps of any size.
		// Example: corners at 0.25 and 0.75, as in EditAndSaveTest's middle-half crop, give x=600,
		// y=10 and a 1200x20 crop of the 2400x40 original, and a 600x10 crop of its 1200x20
		// preview.
		float sx = zoomImageView.getCropSX();
		float sy = zoomImageView.getCropSY();
		float ex = zoomImageView.getCropEX();
		float ey = zoomImageView.getCropEY();
		zoomImageView.disableCrop();
		zoomImageView.setABBitmap(null); // the result changes size
		for(List<Bitmap> list : new List[]{bitmaps, preview_bitmaps}) {
			for(int i=0;i<list.size();i++) {
				Bitmap bitmap = list.get(i);
				int x = (int)(sx*bitmap.getWidth());
				int y = (int)(sy*bitmap.getHeight());
				// At least one pixel each way, because createBitmap() rejects a zero width or
				// height; a very thin frame still yields a one-pixel strip.
				int width = Math.max(1, (int)(ex*bitmap.getWidth()) - x);
				int height = Math.max(1, (int)(ey*bitmap.getHeight()) - y);
				// Entries are replaced in place, which keeps the two lists index-aligned. When a
				// preview is the full-size bitmap itself, the second loop crops the original
				// object again, giving the same size.
				list.set(i, Bitmap.createBitmap(bitmap, x, y, width, height));
			}
		}
		// Because bitmaps is not empty, this reprocesses the cropped images instead of reloading
		// them.
		updateForSettings();
	}

	/** Runs on the background thread: processes the full size images and writes a JPEG.
	 */
	private void save() {
		MainActivity activity = (MainActivity)getActivity();
		// Uses the same settings as the preview but on the full-size images, so the file matches
		// what is shown, at full resolution.
		Bitmap full = processImages(bitmaps, activity.test_oom_get_full_hdr);
		if( full == null )
			return;
		String name = "HDR_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		try {
			String saved_to;
			// With scoped storage the file is created through MediaStore under Pictures. Otherwise
			// it is written straight into the public Pictures folder and then scanned so that
			// media queries find it.
			if( MainActivity.useScopedStorage() ) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
				Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				// insert() returns null when the row can't be created; this takes the IOException
				// path and shows the failure toast.
				if( uri == null ) {
					throw new IOException("can't create " + name);
				}
				writeJpeg(full, activity.getContentResolver().openOutputStream(uri));
				// Recorded for the tests, which read the saved image back through this uri.
				activity.test_last_saved_imageuri = uri;
				saved_to = Environment.DIRECTORY_PICTURES + "/" + name;
			}
			else {
				File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				folder.mkdirs();
				File file = new File(folder, name);
				writeJpeg(full, new FileOutputStream(file));
				MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
				activity.test_last_saved_image = file.getAbsolutePath();
				saved_to = file.getAbsolutePath();
			}
			showToast(getString(R.string.saved_to, saved_to));
		}
		catch(IOException e) {
			e.printStackTrace();
			showToast(getString(R.string.failed_to_save));
		}
	}

	/**
	 * Closes the stream it is given once compression ends, whether or not it succeeded. Quality is
	 * 90. compress() signals failure by returning false, which becomes an IOException so that
	 * save() shows the failure toast.
	 */
	private static void writeJpeg(Bitmap bitmap, OutputStream output) throws IOException {
		try( OutputStream stream = output ) {
			if( !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream) ) {
				throw new IOException("can't compress");
			}
		}
	}

	/**
	 * Can be called from the worker thread, because the toast is posted to the UI thread.
	 */
	private void showToast(final String text) {
		final MainActivity activity = (MainActivity)getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
