/*
 * Both ids are strings, so they serialize as quoted JSON values.
 */
package com.ym.im.entity.model;

import lombok.Data;

/**
 * 订单通知, 推送给用户的客服
 */
@Data
public class OrderModel {

    private String userId;

    private String orderId;
}
