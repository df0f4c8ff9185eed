/*
 * Keeps at most one tile controller per parking location, keyed by operator id followed by
 * location id, and forwards camera changes to those controllers. A location's manifest is fetched
 * on a background task, and the result comes back on the main thread to create the controller.
 * setMap must be called first; until then, controller creation and radio-group selection are
 * skipped with a warning. After each camera change, only the controller whose marker is in view
 * and nearest the camera target is asked to show its radio group.
 */
package com.syderia.viewmodel.maps;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;

import com.syderia.R;
import com.syderia.model.PublicParkingLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class PublicParkingTileManager {
	
	private static final String TAG = PublicParkingTileManager.class.getSimpleName();
	
	private GoogleMap _map = null;
	private final Context _context;
	private final ViewGroup _parentView;
	/**
	 * A linked map keeps insertion order, so camera changes reach controllers in creation order
	 * and a distance tie goes to the earliest one.
	 */
	private final Map<String, PublicParkingTileController> _controllers = 
			new LinkedHashMap<String, PublicParkingTileController>();
	/**
	 * Controller whose radio group is shown, or null when none was in view at the last camera
	 * change.
	 */
	private PublicParkingTileController _current;
	
	public PublicParkingTileManager(Context context, ViewGroup parentView) {
		_context = context;
		_parentView = parentView;
	}

	public void setMap(GoogleMap map) {
		_map = map;
	}
	
	/**
	 * Only requests the manifest when no controller exists for this location. The callback logs a
	 * failed load, or adds the overlay from the loaded manifest.
	 */
	public void addTileOverlay(final PublicParkingLocation location) {
		// hasOverlay is checked again when the manifest arrives. Two requests for the same
		// location can both start a download before either finishes, and only the first to return
		// creates a controller.
		if (!hasOverlay(location)) {
			LoadPublicParkingTileManifestTask task = 
					new LoadPublicParkingTileManifestTask(location, new OnLoadPublicParkingTileManifestCallback() {

				@Override
				public void onLoadPublicParkingTileManifest(PublicParkingLocation location, String manifest) {
					if (manifest == null) {
						Log.w(TAG, "Hasn't loaded tile manifest for " + location);
					} else {
						addTileOverlay(location, manifest);
					}
				}
			});
			
			// doInBackground runs off the main thread and onPostExecute calls back on it, so the
			// controller and its views are created on the main thread.
			task.execute();
		}
	}
	
	public void addTileOverlay(PublicParkingLocation location, String tileManifest) {
		
		// Without a map the manifest is dropped; no controller is stored, so a later request
		// downloads it again.
		if (checkReady() && !hasOverlay(location)) {
			PublicParkingTileOptions options = new PublicParkingTileOptions()
				.location(location)
				.tileManifest(tileManifest)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.default_marker));
			
			PublicParkingTileController controller = new PublicParkingTileController(_context, _parentView, _map, options);
			_controllers.put(keyFor(location), controller);
		}
	}
	
	/**
	 * Zoom limits are applied to every controller before the nearest one in view is chosen.
	 */
	public void onCameraChange(CameraPosition cameraPosition) {
		
		for (PublicParkingTileController controller : _controllers.values()) {
			controller.onZoomChange(cameraPosition.zoom);
		}
		
		displaySingleRadioGroup(cameraPosition);
	}
	
	private class LoadPublicParkingTileManifestTask extends AsyncTask<Void, Void, String> {
		
		private static final String Manifest_Host_Fmt = "s3.amazonaws.com/example-bucket/public/";
		private static final String Manifest_File_Fmt = "maps/%s/%s/tiles.csv";
		
		private final static boolean Use_Secure_Protocol = false;
		private static final String Http = "http://";
		private static final String Https = "https://";
		
		private OnLoadPublicParkingTileManifestCallback _callback;
		private PublicParkingLocation _location;
		
		public LoadPublicParkingTileManifestTask(
				PublicParkingLocation location,
				OnLoadPublicParkingTileManifestCallback callback) {
			
			if (location != null) {
				_location = location;
			}
			
			if (callback != null) {
				_callback = callback;
			}
		}

		@Override
		protected String doInBackground(Void... unused) {
			final String protocol = Use_Secure_Protocol ? Https : Http;
			
			String manifestUrl = String.format(
					protocol + Manifest_Host_Fmt + Manifest_File_Fmt, 
					_location.getPublicParkingOperatorId(), 
					_location.getId());
			
			InputStream is = null;
			HttpURLConnection conn = null;
			
			try {
				URL url = new URL(manifestUrl);
				
				conn = (HttpURLConnection) url.openConnection();
				is = conn.getInputStream();
		        
		        // Reads the whole body as UTF-8 in 512-char chunks; an empty body gives an empty
		        // string, not null.
		        Reader reader = new InputStreamReader(is, Charset.forName("UTF-8"));
		        StringBuilder sb = new StringBuilder();
		        char[] buffer = new char[512];
		        int read;
		        
		        while ((read=reader.read(buffer)) != -1) {
		        	sb.append(buffer, 0, read);
		        }
		        
		        return sb.toString();
			}
			catch (MalformedURLException e) {
				Log.e(TAG, "Malformed tile manifest URL '" + manifestUrl + "'.");
				return null;
			}
			catch (FileNotFoundException e) {
				Log.w(TAG, "Tile manifest does not exist '" + manifestUrl + "'.");
				return null;
			}
			catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				return null;
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException e) {
						Log.e(TAG, "Closing the InputStream.", e);
					}
				}
				
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		@Override
		protected void onPostExecute(String manifest) {
			// Runs on the main thread and passes null for any failure caught above.
			_callback.onLoadPublicParkingTileManifest(_location, manifest);
		}
	}
	
	protected boolean hasOverlay(PublicParkingLocation location) {
		if (_controllers.containsKey(keyFor(location))) {
			Log.w(TAG, "Not creating tile overlay for " + location.getName() + " as one already exists.");
			return true;
		}
		else {
			return false;
		}
	}
	
	private void displaySingleRadioGroup(CameraPosition position) {
		
		if (checkReady()) {
			// Only controllers whose marker lies inside the visible region compete;
			// distanceBetween gives the distance to the camera target in meters.
			LatLngBounds bounds = _map.getProjection().getVisibleRegion().latLngBounds;
			
			double distance = Double.MAX_VALUE;
			PublicParkingTileController controller = null;
			
			for (PublicParkingTileController c : _controllers.values()) {
				
				if (bounds.contains(c.getOverlayPosition())) {
					LatLng pOverlay = c.getOverlayPosition();
					LatLng pCamera = position.target;
					
					float[] results = new float[1];
					Location.distanceBetween(
							pOverlay.latitude, pOverlay.longitude, 
							pCamera.latitude, pCamera.longitude, 
							results);

					if (results[0] < distance) {
						controller = c;
						distance = results[0];
					}
				}
			}
			
			// Hiding the old group before showing the new one means a controller that wins again
			// still ends up visible.
			if (_current != null) {
				_current.setRadioGroupVisible(false);
			}
			if (controller != null) {
				controller.setRadioGroupVisible(true);
			}
			
			_current = controller;
		}
	}
	
	private String keyFor(PublicParkingLocation location) {
		return location.getPublicParkingOperatorId() + location.getId();
	}
	
	private boolean checkReady() {
		if (_map == null) {
			Log.w(TAG, "PublicParkingTileManager's map has not been set.");
			return false;
		}
		else {
			return true;
		}
	}
	
	private interface OnLoadPublicParkingTileManifestCallback {
		/**
		 * @param manifest May be null if manifest was not found or couldn't be loaded for any reason.
		 */
		void onLoadPublicParkingTileManifest(PublicParkingLocation location, String manifest);
	}
}
