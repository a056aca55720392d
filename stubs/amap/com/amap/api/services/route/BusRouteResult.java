// Stand-in for AMap's BusRouteResult (the app asks for ride routes only).
package com.amap.api.services.route;

public class BusRouteResult {
}
