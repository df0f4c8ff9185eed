/*
 * Shows a parking location's floor-level tile overlays on a map, along with a marker and a radio
 * group for choosing one level. The constructor reads the level and zoom from each manifest line.
 * It then adds one hidden tile overlay and one radio button for each distinct level, and places
 * the marker. Checking a button shows that level's overlay and hides the one shown before. The
 * marker hides while the checked level has tiles at the current zoom, and each overlay's inner
 * provider answers tile requests only for tiles listed in the manifest.
 */
package com.syderia.viewmodel.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syderia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublicParkingTileController {

	private static final String TAG = PublicParkingTileController.class.getSimpleName();
	private static final float Default_Z_Index = 0f;
	
	private final Marker _marker;
	private final String _manifest;
	/**
	 * Maps each level name to its overlay; filled once in the constructor and read by setLevel.
	 */
	private final Map<String, TileOverlay> _tilesMap = new HashMap<String, TileOverlay>();
	private final RadioGroup _radioGroup;
	/**
	 * Lowest zoom found in the manifest, capped at the map's maximum zoom; below it onZoomChange
	 * keeps the radio group hidden.
	 */
	private int _minZoomLevel;
	/**
	 * Last value given by the manager, so onZoomChange can reapply the zoom limit without showing
	 * a group the manager hid.
	 */
	private boolean _radioGroupVisible;
	
	/**
	 * Overlay of the checked level, or null until a button is first checked.
	 */
	private TileOverlay _visibleOverlay;
	/**
	 * Shared by every controller, so each overlay added in the process gets a higher z-index than
	 * the ones before it and draws over them.
	 */
	private static int sCount = 0;
	
	@SuppressWarnings("static-access")
	@SuppressLint("NewApi")
	public PublicParkingTileController(Context context, ViewGroup parentView, GoogleMap map, PublicParkingTileOptions options) {
		
		_manifest = options.getTileManifest();
		
		// A linked set keeps levels in first-seen manifest order, which fixes the button order,
		// and drops the repeats that come from many lines per level.
		Set<String> levels = new LinkedHashSet<String>();
		_minZoomLevel = (int) map.getMaxZoomLevel();
		
		// Captures the first two comma fields of each line, level and zoom. Example: lines
		// starting P1,16, and P2,15, with map max zoom 21 leave levels {P1, P2} and _minZoomLevel
		// 15. A zoom field that is not an integer makes parseInt throw.
		Pattern pattern = Pattern.compile("^(.*?),(.*?),", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(options.getTileManifest());
		
		while (matcher.find()) {
			levels.add(matcher.group(1));
			_minZoomLevel = Math.min(_minZoomLevel, Integer.parseInt(matcher.group(2)));
		}
		
		// Setup RadioGroup.
		_radioGroup = new RadioGroup(context);
		_radioGroup.setVisibility(View.GONE);
		
		// The listener reads _marker, which is assigned at the end of this constructor; this works
		// because the listener fires only later, when a button is checked.
		_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				RadioButton button = (RadioButton) group.findViewById(id);
				CharSequence level = button.getText();
				setLevel(level.toString());
				_marker.setVisible(markerVisibility(map.getCameraPosition().zoom));
			}
		});
		
		parentView.addView(_radioGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		LayoutInflater inflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for (String level : levels) {
			LevelTileProvider provider = new LevelTileProvider(
					options.getWidth(),
					options.getHeight(), 
					options.getLocation().getPublicParkingOperatorId(),
					options.getLocation().getId(),
					level,
					options.getTileManifest());
			
			Float zIndex = Default_Z_Index + sCount++;
			
			// Added hidden, so no level shows until a radio button is checked.
			TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).visible(false).zIndex(zIndex));
			_tilesMap.put(level, overlay);
			// One radio button a level; checking it shows that level's overlay.
			RadioButton button = (RadioButton) inflater.inflate(R.layout.tile_level_radio_button, _radioGroup, false);
			button.setText(level);
			setBackgroundVersioned(button, getDrawableVersioned(context, R.drawable.custom_med_button));
			_radioGroup.addView(button);
		}
		
		// Put the marker at the location.
        MarkerOptions markerOptions = new MarkerOptions()
        		.position(options.getLocation().getLocation())
                .visible(markerVisibility(map.getCameraPosition().zoom))
                .title(options.getLocation().getName())
                .icon(options.getIcon())
                .flat(options.getMarkerFlat())
                .anchor(options.getUAnchor(), options.getVAnchor());
        
         _marker = map.addMarker(markerOptions);
	}
	
	public void setRadioGroupVisible(boolean visible) {
		_radioGroupVisible = visible;
		_radioGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Called on each camera change with the new zoom. The zoom is truncated: with _minZoomLevel
	 * 16, a zoom of 15.9 gives 15 and hides the group.
	 */
	public void onZoomChange(float zoom) {
		_marker.setVisible(markerVisibility(zoom));
		
		boolean visible = _radioGroupVisible && _minZoomLevel <= (int) zoom;
		_radioGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// Should only return false if a radio button is selected and the manifest
	// has tiles for its level at the given zoom. Marker should display otherwise.
	private boolean markerVisibility(float zoom) {
		int id = _radioGroup.getCheckedRadioButtonId();
		
		if (id != RadioButton.NO_ID) {
			RadioButton button = (RadioButton) _radioGroup.findViewById(id);
			return !hasTilesAt(button.getText(), zoom);
		}
		else {
			return true;
		}
	}
	
	private boolean hasTilesAt(CharSequence level, float zoom) {
		// Matches any manifest line that starts with the level and the truncated zoom; for
		// example, level P1 at zoom 16.4 looks for a line beginning P1,16,.
		Pattern pattern = Pattern.compile("^"+level+","+(int) zoom+",", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(_manifest);
		
		return matcher.find();
	}
	
	public LatLng getOverlayPosition() {
		return _marker.getPosition();
	}
	
	/**
	 * A level with no overlay is ignored and leaves the shown overlay unchanged; otherwise the
	 * previous overlay is hidden first, so at most one level shows.
	 */
	private void setLevel(String level) {
		if (_tilesMap.containsKey(level)) {
			if (_visibleOverlay != null) {
				_visibleOverlay.setVisible(false);
			}
			
			TileOverlay overlay = _tilesMap.get(level);
			overlay.setVisible(true);
			
			_visibleOverlay = overlay;
		}
	}

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setBackgroundVersioned(View view, Drawable background) {
    	
    	// View.setBackground exists from API 16 on; older versions only have
    	// setBackgroundDrawable.
    	int sdkVersion = android.os.Build.VERSION.SDK_INT;
    	if (sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
    		view.setBackground(background);
    	} else {
    		view.setBackgroundDrawable(background);
    	}
    }
    
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private Drawable getDrawableVersioned(Context context, int id) {
    	// Context.getDrawable exists from API 21 on; older versions go through Resources.
    	int sdkVersion = Build.VERSION.SDK_INT;
    	if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
    		return context.getDrawable(id);
    	}
    	else {
    		return context.getResources().getDrawable(id);
    	}
    }
	
	/**
	 * Provide tile images for the map view. Each level tiles are stored in S3. 
	 */
	private class LevelTileProvider extends UrlTileProvider {
		
		private static final String Tile_Host_Fmt = "s3.amazonaws.com/example-bucket/public/";
		/**
		 * Path pieces are filled in order: operator id, location id, level, zoom, x and TMS y.
		 */
		private static final String Tile_File_Fmt = "maps/%s/%s/%s/%d/%d/%d.png";
		
		private static final boolean _useSecureProtocol = false;
		private static final String Http = "http://";
		private static final String Https = "https://";
		
		private final CharSequence _tileManifest;
		private final String _operatorId;
		private final String _locationId;
		private final String _level;
		
		public LevelTileProvider(
				int width, 
				int height, 
				String operatorId, 
				String locationId,
				String level,
				CharSequence tileManifest) {
			
			super(width, height);
			
			_operatorId = operatorId;
			_locationId = locationId;
			_level = level;
			_tileManifest = tileManifest;
		}
		
		@Override
		public URL getTileUrl(int x, int y, int z) {
			// Map tile y coordinates are flipped relative to TMS, so convert.
			int tms_y = toTmsYValue(y,z);
			
			if (!inTileManifest(z, x, tms_y)) {
				// No known tile image for requested zoom, x, y.
				return null;
			}
			
			final String protocol = _useSecureProtocol ? Https : Http;
			
			String tileImageUrl = String.format(
					protocol + Tile_Host_Fmt + Tile_File_Fmt, 
					_operatorId, 
					_locationId, 
					getLevel(),
					z, x, tms_y);
			
			try {
				return new URL(tileImageUrl);
			} catch (MalformedURLException e) {
				Log.e(TAG, "Malformed tile image URL '" + tileImageUrl + "'.", e);
			}
				
			return null;
		}
		
		public String getLevel() {
			return _level;
		}
		
		private boolean inTileManifest(int z, int x, int tms_y) {
			// Manifest tile lines are ordered level, zoom, x, TMS y; y ends the line, so 2 doesn't match 23.
			Pattern pattern = Pattern.compile("^"+getLevel()+","+z+","+x+","+tms_y+"$", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(_tileManifest);
			
			if (matcher.find()) {
				return true;
			}
			else {
				return false;
			}
		}

	    /**
	     * TMS counts rows from the bottom: with 2^z rows, row y from the top becomes 2^z - y - 1,
	     * so at z = 2, y = 0 becomes 3 and y = 3 becomes 0.
	     */
	    private int toTmsYValue(int y, int z)   
	    {   
	        return (1 << z) - y - 1;
	    }	
	}
}
