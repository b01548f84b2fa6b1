/*
 * Immutable description of one shop notification, handed to RegionNotifier, which uses the shop id
 * as notification id and the control id to choose the message text. The beacon id and coordinates
 * are boxed so they can hold null.
 */
package jp.co.jalvivio.members;

/**
 * 店舗(ジオフェンス)の通知内容
 */
public class RegionNotificationContent {

    private final int shopId;
    private final Integer beaconId;
    private final int memberId;
    private final int actionId;
    // 1: お知らせ、2: イベント
    private final int controlId;
    private final Double latitude;
    private final Double longitude;

    public RegionNotificationContent(int shopId, Integer beaconId, int memberId, int actionId, int controlId,
                                     Double latitude, Double longitude) {
        this.shopId = shopId;
        this.beaconId = beaconId;
        this.memberId = memberId;
        this.actionId = actionId;
        this.controlId = controlId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getShopId() {
        return shopId;
    }

    public int getMemberId() {
        return memberId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getControlId() {
        return controlId;
    }
}
