/*
 * A map pin with public fields, shaped for the Maps clustering library. Its position comes from
 * lat and lng.
 */
package com.norvario.core.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/** One pin of a map feed. */
public class MapPoint implements ClusterItem {
    public String title;
    public double lat;
    public double lng;
    public String pinType;

    public String getTitle() { return title; }

    /**
     * Builds a new LatLng on each call.
     */
    public LatLng getPosition() { return new LatLng(lat, lng); }

    public String getSnippet() { return null; }

    public Float getZIndex() { return null; }
}
