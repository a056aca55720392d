// Stand-in for AMap's CloudItemDetail (one place looked up by id; the app never asks for one).
package com.amap.api.services.cloud;

public class CloudItemDetail {
}
