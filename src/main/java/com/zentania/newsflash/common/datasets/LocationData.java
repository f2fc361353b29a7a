/*
 * Plain holder for a named place with coordinates and an address.
 */
package com.zentania.newsflash.common.datasets;

public class LocationData {
    public String name;
    public double latitude;
    public double longitude;
    public String address;
}
