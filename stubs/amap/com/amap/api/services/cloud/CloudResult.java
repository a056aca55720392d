// Stand-in for AMap's CloudResult: the places a cloud search found, nearest first.
package com.amap.api.services.cloud;

import java.util.ArrayList;

public class CloudResult {
    private final ArrayList<CloudItem> clouds;

    public CloudResult(ArrayList<CloudItem> clouds) {
        this.clouds = clouds;
    }

    public ArrayList<CloudItem> getClouds() {
        return clouds;
    }
}
