/*
 * Shows one block-face parking location as an info window over a map. update fills the window from
 * the location given to setBlockFaceParkingLocation, and updatePosition places the window above
 * that location's screen point. The window stays visible only until its first layout pass; it then
 * hides itself and records that its size is known, so updatePosition can use a real width and
 * height. Close and directions clicks go to the hosting Context when that Context implements the
 * listener interface; otherwise close only hides the window and directions does nothing.
 */
package com.syderia.viewmodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syderia.R;
import com.syderia.model.BlockFacePublicParkingLocation;
import com.syderia.viewcontrollers.BaseFragmentActivity;
import com.google.android.gms.maps.Projection;

public class BlockFaceParkingLocationInfoWindow extends RelativeLayout
{
	private final int LayoutId = R.layout.info_window_public_parking_location;
	private final String VACANT_PARKS_FONT = "fonts/24_LED.ttf";
	
	private TextView _availableSpacesTextView;
	private TextView _parkingLocationNameTextView;
	private WebView _parkingTimeZoneDescriptionWebView;
	
	private BlockFacePublicParkingLocation _blockFaceParkingLocation;
	private BlockFaceParkingLocationInfoWindowListener _listener;
	
	/**
	 * Set once, by the one-shot layout listener in bindUI; hide and show never reset it.
	 */
	private boolean _hasSetInitialDimensions;

	public BlockFaceParkingLocationInfoWindow(Context context)
	{
		this(context, null);
	}
	
	public BlockFaceParkingLocationInfoWindow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The listener comes only from the Context and there is no setter, so a host that does not
		// implement the interface gets no click callbacks.
		if(context instanceof BlockFaceParkingLocationInfoWindowListener)
		{
			_listener = (BlockFaceParkingLocationInfoWindowListener)context;
		}
		
		bindUI();
	}

	private void bindUI()
	{
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root adds the layout's views as children of this
		// RelativeLayout, which lets the findViewById calls below find them.
		layoutInflater.inflate(LayoutId, this);
		
		_availableSpacesTextView = (TextView)findViewById(R.id.iw_public_vacant_parks);
		_availableSpacesTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), VACANT_PARKS_FONT));
		
		_parkingLocationNameTextView = (TextView)findViewById(R.id.iw_public_location_number);
		_parkingTimeZoneDescriptionWebView = (WebView)findViewById(R.id.iw_public_web_view);
		
		Button closeButton = (Button)findViewById(R.id.iw_public_close_btn);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The window hides before the listener is told, so the listener sees it already
				// gone.
				hide();
				
				if(_listener != null)
				{
					_listener.onCloseButtonClicked(BlockFaceParkingLocationInfoWindow.this);
				}
			}
		});
		
		Button directionsButton = (Button)findViewById(R.id.iw_public_direction_btn);
		directionsButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(_listener != null)
				{
					_listener.onDirectionsButtonClicked(BlockFaceParkingLocationInfoWindow.this);
				}
			}
		});
		
		// wait for this view's dimensions before initially show this info window
		ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// The listener removes itself on its first call, so the hide and the flag below
				// run only once; below Jelly Bean the older method name is used because the newer
				// one does not exist there.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else
				{
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				
				// Hiding after the first layout keeps the measured width and height that
				// updatePosition reads.
				hide();
				_hasSetInitialDimensions = true;
			}
		});
	}
	
	public void show()
	{
		setVisibility(VISIBLE);
	}
	
	public void hide()
	{
		setVisibility(GONE);
	}
	
	public void update()
	{
		// With no location set, the window shows N/A in dark grey with an empty description
		// instead of failing.
		String vacantBays = "N/A";
		int vacantBaysTextColor = Color.DKGRAY;
		String parkingLocationName = "N/A";
		String parkingTimeZoneDescription = "";
		if(hasParkingLocation())
		{
			vacantBays = String.valueOf(_blockFaceParkingLocation.getVacantBays());
			vacantBaysTextColor = _blockFaceParkingLocation.getColor();
			parkingLocationName = _blockFaceParkingLocation.getName();
			parkingTimeZoneDescription = _blockFaceParkingLocation.getParkingTimeZoneDescription();
		}
		
		_availableSpacesTextView.setText(vacantBays);
		_availableSpacesTextView.setTextColor(vacantBaysTextColor);
		
		_parkingLocationNameTextView.setText(parkingLocationName);
		
        // The description goes into the body as raw HTML. In the stylesheet, %% escapes the
        // percent sign for String.format; a % inside the description does no harm because it is an
        // argument, not part of the pattern.
        String html = String.format("<html> \n" +
                "<head> \n" +
                " <style type=\"text/css\"> \n" +
                " body { margin: 0; font-size: 12px; }" +
				" table { font-size: 12px; width: 100%%; border-spacing: 0 1em; border-collapse: collapse; }" +
				" td { padding-top: 5px; padding-bottom: 5px; }" +
				" tr { border-bottom:1px solid #ABABAB; }" +
				" tr:last-child { border-bottom: none; }\n" +
                "</style> \n" +
                "</head> \n" +
                "<body>" +
                "%s" +
                "</body> \n" +
                "</html>", parkingTimeZoneDescription);
        
        // loadData would read the page as a URL, cutting it at the stylesheet's '#'.
        _parkingTimeZoneDescriptionWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		
		// update always leaves the window visible, whether or not a location was set.
		show();
	}
	
	private boolean hasParkingLocation()
	{
		return _blockFaceParkingLocation != null;
	}
	
	public BlockFacePublicParkingLocation getBlockFaceParkingLocation()
	{
		return _blockFaceParkingLocation;
	}

	public void setBlockFaceParkingLocation(BlockFacePublicParkingLocation blockFaceParkingLocation)
	{
		_blockFaceParkingLocation = blockFaceParkingLocation;
	}
	
	/**
	 * Requires a location to be set and layout params that are RelativeLayout.LayoutParams.
	 * Example: point (200, 500), width 160, height 120 gives leftMargin 120 and topMargin 380,
	 * minus the convertDpToPixels(10) offset.
	 */
	public void updatePosition(Projection projection)
	{
		// This throws if no location is set. toScreenLocation maps the location to pixels for the
		// map's current camera.
		Point locationPoint = projection.toScreenLocation(_blockFaceParkingLocation.getLocation());
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
		layoutParams.leftMargin = locationPoint.x - (getWidth() / 2);
		layoutParams.topMargin = locationPoint.y - getHeight() - (int)BaseFragmentActivity.convertDpToPixels(10);
		// Right and bottom margins are the negatives of the left and top ones, so the parent does
		// not squeeze the window when it lies near or past its right or bottom edge.
		layoutParams.rightMargin = -layoutParams.leftMargin;
		layoutParams.bottomMargin = -layoutParams.topMargin;
		
		// setLayoutParams requests a new layout, which applies the new margins.
		setLayoutParams(layoutParams);
	}
	
	public boolean hasSetInitialDimensions()
	{
		return _hasSetInitialDimensions;
	}
}
