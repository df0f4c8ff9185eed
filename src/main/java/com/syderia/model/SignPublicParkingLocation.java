/*
 * Represents a sign-type public parking location whose map marker is a drawable chosen by its
 * MarkerAlignment, with the location's name and its vacant bay count painted onto it. The
 * constructor reads MarkerAlignmentId from the JSON and resolves it to an alignment constant.
 * createMarker then copies that alignment's bitmap and draws the name label at the alignment's
 * offset and the count at its text position. Finally it adds the marker to the map with the
 * alignment's anchor. _name, _location and _map come from PublicParkingLocation.
 */
package com.syderia.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.syderia.R;
import com.syderia.model.web.JsonResult;
import com.syderia.viewcontrollers.BaseFragmentActivity;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class SignPublicParkingLocation extends PublicParkingLocation
{
    private static final String TAG = SignPublicParkingLocation.class.getSimpleName();

    /**
     * Each constant pairs the id sent by the server with a drawable, the dp offset of the name
     * label (x, y), the dp position of the vacant-bay count, and the marker anchor as fractions of
     * the icon's width and height.
     */
    public enum MarkerAlignment
    {

        LeftTop("BB0726A1-5CF9-4F7A-B68C-75C7DF9228F3", R.drawable.parking_location_left_top, 47, 0, 102, 37, (float)0.0, (float)0.246153846),
        LeftBottom("83A488DB-3587-450E-B3B3-F9E6D21DB0DE", R.drawable.parking_location_left_bottom, 47, 0, 102, 37, (float)0.0, (float)0.753846154),
        RightTop("9B4DAD0A-6F53-48A0-BF13-945818BE23F6", R.drawable.parking_location_right_top, 2, 0, 75, 37, 1, (float)0.246153846),
        RightBottom("A9C11677-4B62-4EDA-8E31-1239A40C0F11", R.drawable.parking_location_right_bottom, 2, 0, 75, 37, 1, (float)0.753846154),
        BottomLeft("FCA9EED4-94AA-4B12-A93F-6AD6A4986575", R.drawable.parking_location_bottom_left, 20, 0, 75, 37, (float)0.05, 1),
        BottomRight("82FEAA6D-F1A2-4E68-9491-83C509952C91", R.drawable.parking_location_bottom_right, 2, 0, 75, 37, (float)0.87, 1),
        TopLeft("4F7B9D48-8D18-42DA-8CE6-C7DBEAE9E84D", R.drawable.parking_location_top_left, 20, 27, 75, 63, (float)0.05, 0),
        TopRight("426A9490-DE09-4BEC-847E-04D0C755896A", R.drawable.parking_location_top_right, 2, 27, 75, 63, (float)0.87, 0);

        private String id;
        private int drawableId;

        private int x;
        private int y;

        private int textPositionX;
        private int textPositionY;

        private float anchorX;
        private float anchorY;


        MarkerAlignment(String id, int drawableId, int x, int y, int textPositionX, int textPositionY, float anchorX, float anchorY)
        {
            this.id = id;
            this.drawableId = drawableId;
            this.x = x;
            this.y = y;
            this.textPositionX = textPositionX;
            this.textPositionY = textPositionY;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }

        /**
         * Compares case-insensitively against each constant's id, since toString returns the id,
         * and falls back to LeftTop when none matches. The id must not be null, or
         * equalsIgnoreCase throws.
         */
        public static MarkerAlignment getItemById(String id)
        {
            for (int i = 0; i < MarkerAlignment.values().length; i++)
            {
                if (id.equalsIgnoreCase(MarkerAlignment.values()[i].toString()))
                {
                    return MarkerAlignment.values()[i];
                }
            }

            return MarkerAlignment.LeftTop;
        }

        /**
         * Returns the server id rather than the constant name, which getItemById relies on for
         * matching.
         */
        @Override
        public String toString()
        {
            return id;
        }

        public int getDrawableId()
        {
            return drawableId;
        }

        public int getX()
        {
            return x;
        }

        public int getY()
        {
            return y;
        }

        public int getTextPositionX()
        {
            return textPositionX;
        }

        public int getTextPositionY()
        {
            return textPositionY;
        }

        public float getAnchorX()
        {
            return anchorX;
        }

        public float getAnchorY()
        {
            return anchorY;
        }
    }

    private MarkerAlignment _markerAlignment;

    public MarkerAlignment getMarkerAlignment()
    {
        return _markerAlignment;
    }

    /**
     * optString yields an empty string when MarkerAlignmentId is absent. Any id that, after
     * JsonResult.fromJsonString, matches no constant resolves to LeftTop.
     */
    public SignPublicParkingLocation(JSONObject publicParkingLocation)
    {
        super(publicParkingLocation);

        String markerAlignmentIdAsString = publicParkingLocation.optString("MarkerAlignmentId");

        String markerAlignmentId = JsonResult.fromJsonString(markerAlignmentIdAsString);

        _markerAlignment = MarkerAlignment.getItemById(markerAlignmentId);
    }

    @Override
    protected Marker createMarker()
    {
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        int drawableId = getMarkerAlignment().getDrawableId();

        // Decoded resource bitmaps are immutable, so a mutable ARGB_8888 copy is made for the
        // Canvas to draw on.
        Bitmap bitmap = BitmapFactory.decodeResource(BaseFragmentActivity.getContextResources(), drawableId);

        Bitmap mutableBitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(mutableBitmap);

        Rect rect;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        // Like every other size in this method, the alignment offsets pass through
        // convertDpToPixels.
        float xPos = BaseFragmentActivity.convertDpToPixels(getMarkerAlignment().getX());
        float yPos = BaseFragmentActivity.convertDpToPixels(getMarkerAlignment().getY());

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(BaseFragmentActivity.convertDpToPixels(8.5f));
        textPaint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        textPaint.setStrokeWidth(BaseFragmentActivity.convertDpToPixels(3));

        // The name wraps at a width of 60 dp, so a long name grows downwards in extra lines rather
        // than sideways.
        StaticLayout staticLayout = new StaticLayout(_name, textPaint, (int) BaseFragmentActivity.convertDpToPixels(60), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // save and translate put the label's top-left corner at the alignment offset; restore then
        // returns to bitmap coordinates for drawing the count.
        canvas.save();

        paint.setColor(Color.argb(255, 161, 161, 161));
        canvas.translate(xPos, yPos);
        // The grey background takes the layout's full 60 dp width and its wrapped height, and it
        // is drawn first so that it sits behind the text.
        rect = new Rect( 0, 0, staticLayout.getWidth(), staticLayout.getHeight());
        canvas.drawRect(rect, paint);
        staticLayout.draw(canvas);
        canvas.restore();

        paint.setColor(Color.BLACK);
        paint.setTextSize(BaseFragmentActivity.convertDpToPixels(16));
        paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        // Right alignment makes the text position the right edge of the number, so 5 and 125 both
        // end at the same spot.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setStrokeWidth(3);

        int vacantBays = getVacantBays();
        float vacantBaysStringXPos = BaseFragmentActivity.convertDpToPixels(getMarkerAlignment().getTextPositionX());
        float vacantBaysStringYPos = BaseFragmentActivity.convertDpToPixels(getMarkerAlignment().getTextPositionY());

        canvas.drawText(String.valueOf(vacantBays), vacantBaysStringXPos, vacantBaysStringYPos, paint);

        // The anchor places the point of the icon given by these fractions on _location, where 0
        // marks the left or top edge and 1 the right or bottom edge.
        float xAnchor = getMarkerAlignment().getAnchorX();
        float yAnchor = getMarkerAlignment().getAnchorY();

        MarkerOptions markerOptions = new MarkerOptions().title("Tap to view details")
                                                         .position(_location)
                                                         .anchor(xAnchor, yAnchor)
                                                         .icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap));

        // Each call adds a new marker to the map and returns it.
        return this._map.addMarker(markerOptions);
    }

}
