// Stand-in for AMap's CameraUpdate: a camera move, to a point and zoom or to fit a box.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, on a view of the given size (0 while not laid out). */
    CameraPosition apply(CameraPosition from, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        int room = Math.min(width, height) - 2 * padding;
        if (span <= 0 || room <= 0) {
            return new CameraPosition(centre, from.zoom);
        }
        // Degrees count alike on both axes, without AMap's Mercator stretch, so a span of 0.01 in
        // a room of 1000 px gives zoom about 17.1.
        double z = Math.log(room * 360 / (256 * span)) / Math.log(2);
        return new CameraPosition(centre, (float) Math.max(3, Math.min(20, z)));
    }
}
