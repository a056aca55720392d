// Stand-in for AMap's DriveRouteResult (the app asks for ride routes only).
package com.amap.api.services.route;

public class DriveRouteResult {
}
