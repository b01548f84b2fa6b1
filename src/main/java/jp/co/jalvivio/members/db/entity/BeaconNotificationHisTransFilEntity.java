/*
 * Mutable bean for a notification history row waiting in the outgoing queue. It carries a beacon
 * id and an update time alongside the same shop, control, action and member ids as the history
 * row, each set and read through plain accessors.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_beacon通知履歴transaction受信用(未送信の通知履歴)
 */
public class BeaconNotificationHisTransFilEntity {

    /**
     * Beacon and shop ids are boxed and may be null; controlId, actionId and memberId are ints
     * that read 0 until set.
     */
    private Integer beaconId;
    private Integer shopId;
    private int controlId;
    private int actionId;
    private int memberId;
    private Date updateDatetime;

    public Integer getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(Integer beaconId) {
        this.beaconId = beaconId;
    }

    public Integer getShopId() {
        return shopId;
    }

    public void setShopId(Integer shopId) {
        this.shopId = shopId;
    }

    public int getControlId() {
        return controlId;
    }

    public void setControlId(int controlId) {
        this.controlId = controlId;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public Date getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(Date updateDatetime) {
        this.updateDatetime = updateDatetime;
    }
}
