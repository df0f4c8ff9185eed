package com.syderia.viewmodel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that paints one circle at a set position, with a faint fill drawn over a stronger
 * outline.
 */
public class DrawView extends ImageView {

    private int _x, _y;
    private float _circleRadius;

    public int _innerColour, _outerColour;

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Only the circle is painted. super.onDraw is not called, so no image drawable appears.
     */
    @Override
    public void onDraw(Canvas canvas) {
        try {
            // setAlpha must follow setColor for each paint, because setColor replaces the alpha
            // with the colour's own.
            Paint innerFillPaint = new Paint();
            Paint outlinePaint = new Paint();

            // use the configured inner colour
            innerFillPaint.setColor(_innerColour);
            // set the transparency of the circle - this number is between 0 (totally transparent) and 255 (no transparency)
            innerFillPaint.setAlpha(25);
            // choose the style - fill means the shape will be painted in the color specified above
            innerFillPaint.setStyle(Paint.Style.FILL);

            // use the configured outer colour
            outlinePaint.setColor(_outerColour);
            // set the transparency of the circle - this number is between 0 (totally transparent) and 255 (no transparency)
            outlinePaint.setAlpha(150);
            // choose the style - stroke means the shape will be an outline
            outlinePaint.setStyle(Paint.Style.STROKE);
            // choose the thickness of the outline
            outlinePaint.setStrokeWidth(1.5f);
            outlinePaint.setAntiAlias(true);

            // to draw the outer strokes
            canvas.drawCircle(_x, _y, _circleRadius, outlinePaint);
            // to draw the filler circle
            canvas.drawCircle(_x, _y, _circleRadius, innerFillPaint);
        }
        catch (Exception e) {
            // Drawing errors are ignored.
        }
    }

    // we will set attributes from the calling source with this method.
    public void setAttributes(
            int x, 
            int y, 
            float circleRadius, 
            int coreFillColor, 
            int coreOutlineColor) {
        // Stores values only. The view is not invalidated, so the caller must trigger a redraw.
        // Position and radius are in this view's pixels.
        _x = x;
        _y = y;
        _innerColour = coreFillColor;
        _outerColour = coreOutlineColor;
        _circleRadius = circleRadius;
    }
}
