/*
 * Immutable shop row holding the shop id, brand id text, coordinates and update time, all set once
 * in the constructor.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_店舗
 */
public class ShopEntity {

    private final int shopId;
    private final String brandIds;
    /**
     * Coordinates are boxed Doubles so a shop without a position can hold null; GeofenceTest
     * clears a shop's latitude and then sees it drop out of the shop list.
     */
    private final Double latitude;
    private final Double longitude;
    private final Date updateDatetime;

    public ShopEntity(int shopId, String brandIds, Double latitude, Double longitude, Date updateDatetime) {
        this.shopId = shopId;
        this.brandIds = brandIds;
        this.latitude = latitude;
        this.longitude = longitude;
        this.updateDatetime = updateDatetime;
    }

    public int getShopId() {
        return shopId;
    }

    public String getBrandIds() {
        return brandIds;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Date getUpdateDatetime() {
        return updateDatetime;
    }
}
