/*
 * Immutable row tying a shop to a control and an action, with a control value and the row's update
 * time, all fixed by the constructor.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_店舗属性
 */
public class ShopActionEntity {

    /**
     * Plain ints, so none of these ids can be null, unlike the boxed shop id in the notification
     * history beans.
     */
    private final int shopId;
    private final int controlId;
    private final int actionId;
    // 通知間隔(秒)
    private final int controlVal;
    private final Date updateDatetime;

    public ShopActionEntity(int shopId, int controlId, int actionId, int controlVal, Date updateDatetime) {
        this.shopId = shopId;
        this.controlId = controlId;
        this.actionId = actionId;
        this.controlVal = controlVal;
        this.updateDatetime = updateDatetime;
    }

    public int getShopId() {
        return shopId;
    }

    public int getControlId() {
        return controlId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getControlVal() {
        return controlVal;
    }

    public Date getUpdateDatetime() {
        return updateDatetime;
    }
}
