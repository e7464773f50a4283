/*
 * Shows a full-screen, swipeable pager of images whose URLs arrive in the IMAGES extra, starting
 * at the INDEX page. Each page loads its image through ImageLoader; the loaded bitmap is kept in
 * images at the page's position and cleared when the pager destroys that page, so saveImage can
 * only store pages that are currently alive. The hint overlay appears on start and on every page
 * change, and an AsyncTask hides it 3 s later; each new show cancels the pending hide.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;

public class ImageViewerActivity extends Activity {
	protected static final Logger logger = LoggerFactory.getLogger("GS.ImageViewer");
	public static final String IMAGES = "images";
	public static final String INDEX = "image_index";

	private PhotoAdapter adapter;
	private ViewPager pager;
	private LayoutInflater inflater;
	private LinearLayout hints;
	private ImageView backButton;
	/**
	 * An empty default keeps getCount and the label working when no extras arrive.
	 */
	String[] imagesUrls = {};
	/**
	 * Stays -1 when there are no extras; only values above 0 move the pager.
	 */
	private int imageIndex = -1;
	AsyncTask hideMenuTask;
	ProgressBar progress;

	private ImageView saveButton;

	private TextView positionLabel;

	/**
	 * One slot per URL, filled with nulls in setUpViews before the adapter is set, so
	 * set(position, ...) never goes out of range.
	 */
	private List<Bitmap> images = new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_viewer_layout);

		progress = (ProgressBar) findViewById(R.id.progress);

		Bundle extras = getIntent().getExtras();
		// Without extras the activity goes on with an empty array: zero pages and the label "1 /
		// 0".
		if (extras != null) {

			imagesUrls = extras.getStringArray(IMAGES);
			imageIndex = extras.getInt(INDEX, 0);
			logger.debug("imageIndex: " + imageIndex);
			// A missing URL array finishes the activity before any view is set up.
			if (imagesUrls == null) {
				finish();
				return;
			}
		}

		inflater = LayoutInflater.from(this);
		setUpViews();
		showMenu();
	}

	private void setUpViews() {

		hints = (LinearLayout) findViewById(R.id.hint_block);

		backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		positionLabel = (TextView) findViewById(R.id.photo_count);
		// The first label assumes page 0. For a later start index, setCurrentItem fires
		// onPageSelected, because the listener is already attached, and that corrects the label.
		positionLabel.setText("1 / " + imagesUrls.length);

		pager = (ViewPager) findViewById(R.id.photo_pager);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				logger.debug("load image: " + imagesUrls[position]);
				setLabel(position);

				showMenu();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Must come before setAdapter, because instantiateItem's load callback writes into these
		// slots.
		images.addAll(Collections.<Bitmap>nCopies(imagesUrls.length, null));
		adapter = new PhotoAdapter();
		pager.setAdapter(adapter);

		// Index 0 is the pager's default page, so only later pages need a move.
		if (imageIndex > 0)
			pager.setCurrentItem(imageIndex);

	}

	private void showMenu() {
		hints.setVisibility(View.VISIBLE);
		// cancel(true) interrupts the sleeping task; a cancelled AsyncTask skips onPostExecute, so
		// an old timer cannot hide the hints that were just shown again.
		if (hideMenuTask != null) {
			hideMenuTask.cancel(true);
			hideMenuTask = null;
		}
		hideMenuTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The hints vanish 3000 ms after the latest showMenu call.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				hints.setVisibility(View.GONE);
			}

		}.execute((Void) null);
	}

	private Uri addToMediaStore(Context context, String title, String filePath) {
		ContentValues image = new ContentValues();

		image.put(Media.TITLE, title);
		image.put(Media.DATE_TAKEN, System.currentTimeMillis());
		// The bucket id is derived from the path's hashCode.
		image.put(Media.BUCKET_ID, filePath.hashCode());
		image.put(Media.BUCKET_DISPLAY_NAME, getString(R.string.app_name));
		image.put(Media.MIME_TYPE, "image/jpeg");
		image.put(Media.DESCRIPTION, "");
		image.put(MediaStore.Images.ImageColumns.DATA, filePath);

		// Returns the new row's content URI, or null if the insert fails.
		return context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, image);
	}

	/**
	 * Returns false when the bitmap of page pos is not loaded. The name keeps the leading slash,
	 * e.g. ".../a/b.jpg" gives "/b.jpg".
	 */
	private boolean saveImage(int pos) {
		String url = imagesUrls[pos];
		// Takes the name from the last '/', keeping the slash; a URL with no '/' makes lastIndexOf
		// return -1 and substring throw.
		String name = url.substring(url.lastIndexOf("/"));
		// every page has its slot, empty until its bitmap loads
		Bitmap bitmap = images.get(pos);

		if (bitmap != null) {

			// Resolves to Pictures/<app_name>/<name>; the child name's leading slash is joined
			// under the parent directory.
			File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getString(R.string.app_name), name);
			imageFile.mkdirs();
			// An existing file of the same name is deleted so that the new JPEG replaces it.
			if (imageFile.exists()) {
				imageFile.delete();
			}

			try { // write image to storage
				FileOutputStream out = new FileOutputStream(imageFile);
				// JPEG at quality 80.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				logger.error("PhotoActivity", "Error saving image");
			}

			// Runs even when the write failed, since the catch above only logs.
			Uri uri = addToMediaStore(this, name, imageFile.getAbsolutePath());
			galleryAddPic(uri);
			return true;
		}
		return false;
	}

	private void galleryAddPic(Uri uri) {
		// The broadcast carries the MediaStore content URI, not a file URI.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		sendBroadcast(mediaScanIntent);
	}

	private void setLabel(int position) {
		// Shown 1-based, e.g. position 0 of 5 reads "1 / 5".
		positionLabel.setText((position + 1) + " / " + imagesUrls.length);
	}

	class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imagesUrls.length;
		}

		@Override
		public int getItemPosition(Object object) {
			View v = (View) object;
			return (Integer) v.getTag();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			// Inflated without a parent; it is attached to the container below.
			View v = inflater.inflate(R.layout.photo_viewer_item, null);
			final ImageView image = (ImageView) v.findViewById(R.id.photo_view);

			// All pages toggle the one shared progress bar, so while neighbouring pages load at
			// once, the bar follows whichever callback fired last.
			ImageLoader.getInstance().displayImage(imagesUrls[position], image, App.createImageOptions(), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					progress.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					progress.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Each page keeps only its latest bitmap, at its position.
					images.set(position, loadedImage);
					progress.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					progress.setVisibility(View.GONE);
				}
			});

			// The tag read back by getItemPosition.
			v.setTag(Integer.valueOf(position));

			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page's bitmap goes with it. Errors from removing a view are ignored.
			images.set(position, null);
			try {
				container.removeView((View) object);
			} catch (Exception e) {
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the view itself, as instantiateItem returns it.
			return view == object;
		}

	}

}
