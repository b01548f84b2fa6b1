/*
 * Holds a shop id, brand id text and a position, and reports how far a given location is from the
 * shop in meters. A null latitude or longitude marks a shop without a usable position:
 * distanceFrom and the coordinate getters then return null, even though the Location object still
 * carries default values.
 */
package jp.co.jalvivio.members;

import android.location.Location;

public class Shop {

    private String mBrandIds;

    private Location mLocation;

    private int mShopId;

    private Double mLatitude;

    private Double mLongitude;

    private Float mDistance;

    public Shop(int shopId, Location location) {
        mShopId = shopId;
        mLocation = location;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
    }

    public Shop(int shopId, String brandIds, Double la, Double lo) {
        mShopId = shopId;
        mBrandIds = brandIds;
        // A null coordinate leaves the Location at its default, while mLatitude or mLongitude
        // keeps the null that distanceFrom checks.
        Location location = new Location("passive");
        if (la != null) {
            location.setLatitude(la);
        }
        if (lo != null) {
            location.setLongitude(lo);
        }
        mLocation = location;
        mLatitude = la;
        mLongitude = lo;
    }

    public Float distanceFrom(Location loc) {
        if (mLatitude == null || mLongitude == null) {
            return null;
        }
        // Location.distanceTo returns meters; loc must be non-null.
        return loc.distanceTo(mLocation);
    }

    public int getShopId() {
        return mShopId;
    }

    public String getBrandIds() {
        return mBrandIds;
    }

    public Location getLocation() {
        return mLocation;
    }

    public Double getLatitude() {
        return mLatitude == null ? null : mLocation.getLatitude();
    }

    public Double getLongitude() {
        return mLongitude == null ? null : mLocation.getLongitude();
    }

    public Float getDistance() {
        return mDistance;
    }

}
