/*
 * Draws a recorded route as a white polyline fitted into a square. setPath projects each point's
 * longitude and latitude to integer Mercator coordinates, fits their bounding box into a wh-by-wh
 * area inset by a 7dp margin, stores the screen positions and invalidates. onDraw then joins
 * consecutive points, marking the first with a circle and the last with a square. Until setPath is
 * called the point lists are null and nothing is drawn; the view's own measured size is never
 * consulted, only the wh argument.
 */
package com.evtelio.bike.customview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.evtelio.bike.pojo.BikePathModel;
import com.evtelio.bike.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class RoutePathView extends View {

    /**
     * xPoints and yPoints are parallel lists in which index i of each belongs to the same point;
     * setPath replaces both on every call.
     */
    private List<Float> xPoints;
    private List<Float> yPoints;

    public RoutePathView(Context context) {
        super(context);
    }

    public RoutePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoutePathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoutePathView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPath(List<BikePathModel> pointList, float wh) {
        xPoints = new ArrayList<>();
        yPoints = new ArrayList<>();
        // -1 marks "not set yet" before the first point. A longitude from -180 to 180 projects to
        // 0..2^28, so x values from that range never collide with it.
        int realMaxX = -1;
        int realMinX = -1;
        int realMaxY = -1;
        int realMinY = -1;

        for (BikePathModel item : pointList) {
            int mapX = longitudeToX(Double.valueOf(item.getLongitude()));
            if (realMaxX == -1) {
                realMaxX = mapX;
                realMinX = mapX;
            } else {
                realMaxX = Math.max(realMaxX, mapX);
                realMinX = Math.min(realMinX, mapX);
            }

            int mapY = latitudeToY(Double.valueOf(item.getLatitude()));
            if (realMaxY == -1) {
                realMaxY = mapY;
                realMinY = mapY;
            } else {
                realMaxY = Math.max(realMaxY, mapY);
                realMinY = Math.min(realMinY, mapY);
            }

        }
        // When every point shares one x (or one y) the span would be 0, so it is forced to 1 to
        // avoid dividing by zero; all points then sit on the margin line.
        int realWidth = realMaxX - realMinX;
        if (realWidth == 0) realWidth = 1;
        int realHeight = realMaxY - realMinY;
        if (realHeight == 0) realHeight = 1;



        double margin = ScreenUtils.dpToPx(getContext(), 7);

        for (BikePathModel item : pointList) {

            int mapX = longitudeToX(Double.valueOf(item.getLongitude()));
            // x and y are scaled separately to the full square, so the route's aspect ratio is not
            // kept. Example: wh = 200 and margin = 14 maps realMinX to 14 and realMaxX to 186.
            double x = (mapX - realMinX) * 1f / realWidth * (wh - 2 * margin) + margin;
            int mapY = latitudeToY(Double.valueOf(item.getLatitude()));
            // latitudeToY shrinks as latitude grows, so the northernmost point gets the smallest y
            // and north is drawn at the top.
            double y = (mapY - realMinY) * 1f / realHeight * (wh - 2 * margin) + margin;

            xPoints.add((float)x);
            yPoints.add((float)y);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 1));
        paint.setColor(Color.WHITE);
        // The loop starts at 1, so a single point draws nothing. With exactly two points i == 1
        // draws both the start circle and the end square.
        if (xPoints != null && xPoints.size() > 0) {
            for (int i = 1; i < xPoints.size(); i++) {
                if (i == 1) {
                    //起点
                    canvas.drawCircle(xPoints.get(i-1), yPoints.get(i-1),  ScreenUtils.dpToPx(getContext(), 3), paint);
                }
                if (i == xPoints.size() - 1) {
                    //终点
                    float centerX = xPoints.get(i);
                    float centerY = yPoints.get(i);
                    // The end marker is a square 5dp on a side centred on the last point; the
                    // right and bottom edges work out to centre plus half the side.
                    float rectEdgeSize = ScreenUtils.dpToPx(getContext(), 5);
                    canvas.drawRect(centerX - rectEdgeSize /2, centerY - rectEdgeSize /2,
                            centerX- rectEdgeSize /2 + rectEdgeSize, centerY-rectEdgeSize /2+ rectEdgeSize, paint);
                }
                // One segment per pair of neighbours, so n points give n - 1 lines.
                canvas.drawLine(xPoints.get(i-1), yPoints.get(i-1), xPoints.get(i), yPoints.get(i), paint);
            }

        }
    }

    // Mercator projection onto a square of 2^28 units
    private int longitudeToX(double longitude) {
        int TILE_RATIO = 268435456;
        // Example: longitude 0 gives 2^27 = 134217728; longitude 180 gives 2^28.
        return (int)(TILE_RATIO * ((longitude + 180.0) / 360.0));
    }

    // 0.008726646259971648 is PI / 360, 0.017453292519943295 is PI / 180
    private int latitudeToY(double latitude) {
        int TILE_RATIO = 268435456;
        double mercatorDegrees = Math.log(Math.tan((90.0 + latitude) * 0.008726646259971648)) / 0.017453292519943295;
        // Example: latitude 0 gives tan(45°) = 1 and log 0, so y = 180 / 360 * 2^28 = 2^27, the
        // same midpoint as longitude 0.
        return (int)((180.0 - mercatorDegrees) / 360.0 * TILE_RATIO);
    }
}
