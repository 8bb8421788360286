/*
 * Holds the details summary row; SettlementDetailsAdapter fills amount and amount_origin from
 * JSON, defaulting each to 0.
 */
package com.dranevex.cpmerchant.bean;

public class SettlementDetailsFirst {

    /**
     * 实际收取
     */
    public double amount;

    /**
     * 应收金额
     */
    public double amount_origin;

    /**
     * 共有*笔
     */
    public String statistics;
}
