/*
 * Opens a remote photo in the device's image viewer. It first looks for a MediaStore Uri cached in
 * AppCache under "photos." plus the URL, and reuses it if a query still finds a row. Otherwise it
 * downloads and decodes the image, inserts it into MediaStore and caches the new Uri. A modal
 * progress dialog runs meanwhile, and Back closes the open stream and cancels the task. On
 * completion the Uri is opened with an ACTION_VIEW intent, or an IO error toast appears when no
 * Uri was obtained.
 */
package ru.priveza.asynctask.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.AppCache;

public class LoadPhotoTask extends AsyncTask<Void, Void, String> {

	protected static Logger logger = LoggerFactory.getLogger("GS.LoadPhotoTask");
	
	Context context;
	AppCache appCache;
	ProgressDialog progressDialog;
	
	String name;
	String url;
	/**
	 * Shared between the worker thread and the dialog's key listener on the UI thread, so Back can
	 * close the stream mid-download.
	 */
	InputStream in;

	public LoadPhotoTask(Context context, String name, String url) {
		this.context = context;
    	this.name = name;
    	this.url = url;
		this.appCache = App.getAppCache(context);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading));
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	try {
                		if (in != null) {
                			in.close();
                		}
                	} catch (Exception e) {
                		logger.error("", e);
                	}
                	// cancel(true) interrupts the worker, and a cancelled AsyncTask skips
                	// onPostExecute, so the dialog has to be dismissed here.
                	cancel(true);
                	dialog.dismiss();
                	logger.debug("cancel task");
                }
                // Returning false leaves the key event unconsumed.
                return false;
			}
		});
	}

	@Override
	protected String doInBackground(Void... nothing) {
		String uri = getExistsFileUri(url);
        if (uri == null) {
	        try {
	        	in = new URL(url).openStream();
	        	// If the data cannot be decoded, decodeStream returns null; getWidth then throws,
	        	// and the catch leaves uri null.
	        	Bitmap image = BitmapFactory.decodeStream(in);
	        	in.close();
	        	logger.debug("created new image size:" + image.getWidth() + "x" + image.getHeight());
	        	uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), image, name, name);
	        	logger.debug("uri: " + uri);
	        	if (uri != null) {
	        		// The key matches the lookup in getExistsFileUri, so a later task for the same
	        		// URL reuses this Uri.
	        		appCache.put("photos." + url, uri);
	        	}
	        } catch (Exception e) {
	        	logger.error("", e);
	        }
        }
        return uri;
	}

	@Override
    protected void onPostExecute(String uriStr) {
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
			if (uriStr != null) {
	        	Intent intent = new Intent();
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.setDataAndType(Uri.parse(uriStr), "image/*");
	        	
        		context.startActivity(intent);
        	} else {
        		Toast.makeText(context, R.string.error_io, Toast.LENGTH_LONG).show();
        	}
		} catch (Exception e) {
			logger.error("", e);
		}

	}
	
	@SuppressWarnings("unused")
	private File getDir(String name) {
		File dir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			dir = new File(sdDir, name);
		} else {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Returns the cached Uri string only while MediaStore still has the image. It returns null
	 * when nothing is cached or the row is gone, which makes doInBackground download again.
	 */
	private String getExistsFileUri(String url) {
		String uriStr = appCache.get("photos." + url);
		if (uriStr != null) {
			logger.debug("found uri " + uriStr + " for url " + url);
			Uri uri = Uri.parse(uriStr);
			Cursor cursor = context.getContentResolver().query(uri,
					null, null, null, null);
			// A null cursor or an empty result means the stored image was removed.
			boolean exists = cursor != null && cursor.moveToNext();
			if (cursor != null) cursor.close();
			if (exists) {
				// the cached Uri is still valid
				logger.debug("image exists");
				return uriStr;
			}
		}
		return null;
	}

}
