/*
 * Mutable bean for one beacon notification history row. It holds the shop, control, action and
 * member ids and the time the notification was made, each filled through a setter and read through
 * a getter.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_beacon通知履歴
 */
public class BeaconNotificationHisEntity {

    /**
     * Boxed, so a row with no shop can hold null; the int ids below cannot be null and read 0
     * until their setters run.
     */
    private Integer shopId;
    private int controlId;
    private int actionId;
    private int memberId;
    private Date notificationDatetime;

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

    public Date getNotificationDatetime() {
        return notificationDatetime;
    }

    public void setNotificationDatetime(Date notificationDatetime) {
        this.notificationDatetime = notificationDatetime;
    }
}
