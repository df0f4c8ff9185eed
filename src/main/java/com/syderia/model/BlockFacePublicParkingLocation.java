/*
 * Public parking location that also carries a block-face line. The constructor reads an optional
 * "Polygon" array of points. addToMap draws those points as a polyline in addition to what the
 * parent adds, and removeFromMap and setVisible keep that line in step with the parent's map
 * objects. Marker and line share one colour taken from the vacant-bay percentage: above 50 green,
 * above 0 yellow, otherwise red. The marker is a drawn circle with a white "$" centred on it.
 */
package com.syderia.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.syderia.model.web.entities.JsonLocation;
import com.syderia.viewcontrollers.BaseFragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockFacePublicParkingLocation extends PublicParkingLocation
{
    private static final String TAG = "BlockFacePublicParkingLocation";

    /**
     * Circle radius in pixels; the marker bitmap is twice this on each side.
     */
    public static final int MARKER_RADIUS = (int) BaseFragmentActivity.convertDpToPixels(10);
    public static final float BLOCK_FACING_BASELINE_WIDTH = BaseFragmentActivity.convertDpToPixels(3);
    /**
     * The int cast truncates to whole pixels before the value is widened back to float.
     */
    public static final float TEXT_SIZE = (int) BaseFragmentActivity.convertDpToPixels(14);

    private final int Green = Color.rgb(140, 200, 63);
    private final int Yellow = Color.rgb(255, 144, 30);
    private final int Red = Color.rgb(235, 30, 35);

    /**
     * Stays empty when the JSON has no Polygon, and then no polyline is drawn.
     */
    private final List<LatLng> _polygonLocations = new ArrayList<LatLng>();
    private Polyline _polyline;

    public List<LatLng> getPolygonLocations()
    {
        return _polygonLocations;
    }

    public BlockFacePublicParkingLocation(JSONObject jsonObject)
    {
        super(jsonObject);

        // A malformed point ends the loop early and keeps the points read before it; the fields
        // set by super are unaffected.
        try
        {
            if (!jsonObject.isNull("Polygon"))
            {
                JSONArray polygonJsonArray = jsonObject.getJSONArray("Polygon");

                for (int i = 0; i < polygonJsonArray.length(); i++)
                {
                    JsonLocation location = new JsonLocation((JSONObject) polygonJsonArray.get(i));

                    _polygonLocations.add(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public MapObject addToMap(GoogleMap map)
    {
        super.addToMap(map);

        // The null check stops a second addToMap call from drawing a second line; removeFromMap
        // resets the field so the line can be drawn again later.
        if (_polyline == null && !_polygonLocations.isEmpty())
            _polyline = createPolyline();

        return this;
    }

    protected Marker createMarker()
    {
        Bitmap bitmap = Bitmap.createBitmap(MARKER_RADIUS * 2, MARKER_RADIUS * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(getColor());
        canvas.drawCircle(MARKER_RADIUS, MARKER_RADIUS, MARKER_RADIUS, paint);

        // Text
        Rect clipBounds = canvas.getClipBounds();
        // Clip bounds cover the whole bitmap, (0,0) to (2R,2R); right and bottom are overwritten
        // with the glyph width w and height h, then left and top move by half the spare space,
        // e.g. with R = 30 and w = 16 left becomes (60 - 16) / 2 = 22. Only left and top are used
        // afterwards.
        RectF textLocation = new RectF(clipBounds);
        textLocation.right = paint.measureText("$", 0, 1);
        textLocation.bottom = paint.descent() - paint.ascent();
        textLocation.left += (clipBounds.width() - textLocation.right) / 2.0f;
        textLocation.top += (clipBounds.height() - textLocation.bottom) / 2.0f;
        paint.setColor(Color.WHITE);
        // ascent() is negative, so top - ascent puts the baseline one ascent below top and the
        // glyph's top edge lands on top.
        canvas.drawText("$", textLocation.left, textLocation.top - paint.ascent(), paint);

        // The 0.5, 0.5 anchor puts the centre of the circle on the location.
        MarkerOptions options = new MarkerOptions()
                                .title(_name)
                                .position(_location)
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .anchor(0.5f, 0.5f);

        return _map.addMarker(options);
    }

    private Polyline createPolyline()
    {
        PolylineOptions options = new PolylineOptions()
                                  .addAll(_polygonLocations)
                                  .color(getColor())
                                  .width(BLOCK_FACING_BASELINE_WIDTH);

        return _map.addPolyline(options);
    }

    @Override
    public void removeFromMap()
    {
        super.removeFromMap();

        if (_polyline != null)
            _polyline.remove();
        // Cleared even when no line existed, so the next addToMap builds a fresh one.
        _polyline = null;
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);

        if (_polyline != null)
            _polyline.setVisible(visible);
    }

    public int getColor()
    {
        // For example, 6 of 10 bays vacant gives 60, which is green; 3 of 10 gives 30, which is
        // yellow; 0 vacant gives red.
        if (getPercentageVacantBays() > 50)
            return Green;
        else if (getPercentageVacantBays() > 0)
            return Yellow;
        else
            return Red;
    }

    public int getPercentageVacantBays()
    {
        // The float division keeps the fraction before scaling, e.g. 1 of 3 bays gives 33.33,
        // which the cast truncates to 33.
        return (int) ((float) getVacantBays() / getTotalBays() * 100);
    }
}
