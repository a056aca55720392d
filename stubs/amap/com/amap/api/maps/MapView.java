// Stand-in for AMap's MapView (its renderer can't run here): a plain view that draws its map's areas, lines and markers around the camera target.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

/**
 * It takes no touch input, so unlike AMap's MapView it cannot be panned or zoomed by gesture.
 */
public class MapView extends View {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera;
    private double pixelsPerDegree;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    // The lifecycle calls have no renderer to drive here.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEDEBE4);
        camera = map.getCameraPosition();
        // This uses the same linear degree scale as CameraUpdate.apply, without AMap's Mercator
        // projection, so shapes away from the equator differ from the real map.
        pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
        for (Polygon area : map.polygons) {
            PolygonOptions o = area.getOptions();
            Path path = path(o.getPoints());
            path.close();
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(o.getFillColor());
            canvas.drawPath(path, paint);
            if (o.getStrokeWidth() > 0) {
                stroke(o.getStrokeWidth(), o.getStrokeColor(), false);
                canvas.drawPath(path, paint);
            }
        }
        for (Polyline line : map.polylines) {
            PolylineOptions o = line.getOptions();
            stroke(o.getWidth(), o.getColor(), o.isDottedLine());
            canvas.drawPath(path(o.getPoints()), paint);
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            MarkerOptions o = marker.getOptions();
            if (o.getPosition() == null) continue;
            float x = x(o.getPosition()), y = y(o.getPosition());
            Bitmap icon = o.getIcon() == null ? null : o.getIcon().getBitmap(getResources());
            if (icon != null) {
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), paint);
            } else {
                // With no icon, this stub draws a 12 px red dot where AMap shows its default
                // marker pin.
                paint.setColor(0xFFE53935);
                canvas.drawCircle(x, y, 12, paint);
            }
        }
    }

    private void stroke(float width, int color, boolean dotted) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setPathEffect(dotted ? new DashPathEffect(new float[]{width * 2, width * 2}, 0) : null);
    }

    private Path path(List<LatLng> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            LatLng p = points.get(i);
            if (i == 0) path.moveTo(x(p), y(p));
            else path.lineTo(x(p), y(p));
        }
        return path;
    }

    private float x(LatLng p) {
        return (float) (getWidth() / 2.0 + (p.longitude - camera.target.longitude) * pixelsPerDegree);
    }

    private float y(LatLng p) {
        return (float) (getHeight() / 2.0 - (p.latitude - camera.target.latitude) * pixelsPerDegree);
    }
}
