package com.syderia.model.image;

/**
 * Callbacks for ImageDownloaderAsyncTask, one for each download, on the UI thread.
 */
public interface ImageDownloaderAsyncTaskListener {
	public void onSuccessfulResult(ImageDownloaderAsyncTask task);
	
	public void onFailedResult(ImageDownloaderAsyncTask task);
}
