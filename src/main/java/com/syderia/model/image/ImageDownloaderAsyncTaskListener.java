package com.syderia.model.image;

/**
 * Callbacks for ImageDownloaderAsyncTask. Failure arrives from the background thread, success from
 * the UI thread.
 */
public interface ImageDownloaderAsyncTaskListener {
	public void onSuccessfulResult(ImageDownloaderAsyncTask task);
	
	public void onFailedResult(ImageDownloaderAsyncTask task);
}
