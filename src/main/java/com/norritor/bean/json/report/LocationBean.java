/*
 * Latitude/longitude pair; the constructor takes lat from index 0 and lng from index 1.
 */
package com.norritor.bean.json.report;

public class LocationBean {
	public double lat;
	public double lng;
	public LocationBean(double lat_log[]){
		this.lat = lat_log[0];
		this.lng = lat_log[1];
	}
}
