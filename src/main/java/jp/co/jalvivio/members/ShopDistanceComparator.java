/*
 * Orders shops by distance from one fixed location, nearest first, placing shops without
 * coordinates after all the others.
 */
package jp.co.jalvivio.members;

import android.location.Location;

import java.util.Comparator;

public class ShopDistanceComparator implements Comparator<Shop> {

    private Location mLocation = null;

    public ShopDistanceComparator(Location loc) {
        mLocation = loc;
    }

    public ShopDistanceComparator(double la, double lo) {
        Location loc = new Location("passive");
        loc.setLatitude(la);
        loc.setLongitude(lo);
        mLocation = loc;
    }

    @Override
    public int compare(Shop lhsShop, Shop rhsShop) {

        // Two shops without coordinates both give null here and rank equal.
        if (lhsShop.distanceFrom(mLocation) == rhsShop.distanceFrom(mLocation)) {
            return 0;
        }

        if (lhsShop.distanceFrom(mLocation) == null) {
            return 1;
        }

        if (rhsShop.distanceFrom(mLocation) == null) {
            return -1;
        }

        // Distances of 80.0 and 120.5 give a negative result, so the 80-meter shop sorts first.
        return Float.compare(lhsShop.distanceFrom(mLocation), rhsShop.distanceFrom(mLocation));

    }

}
