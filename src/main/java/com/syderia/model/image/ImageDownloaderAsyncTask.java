package com.syderia.model.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * This AsyncTask uses the URL of the image to download the image
 * in a background thread.
 */
public class ImageDownloaderAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private ImageDownloaderAsyncTaskListener _listener;
	private ImageView _imageView;
	
	public ImageDownloaderAsyncTask(ImageDownloaderAsyncTaskListener listener, ImageView imageView) {
		_listener = listener;
		_imageView = imageView;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first URL is used.
		String url = params[0];
		Bitmap bitmap = null;
		try (InputStream in = new URL(url).openStream()) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			// report error
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// Set the Bitmap of the imageView on the UI thread.
		_imageView.setImageBitmap(result);
		// A failed download or an undecodable image gives no bitmap.
		if (_listener != null) {
			if (result != null) {
				_listener.onSuccessfulResult(this);
			} else {
				_listener.onFailedResult(this);
			}
		}
	}
}
