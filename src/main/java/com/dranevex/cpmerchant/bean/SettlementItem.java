/*
 * Holds one settled row's amount, date range, settle time and order count, filled field by field
 * from JSON in SettlementAdapter.
 */
package com.dranevex.cpmerchant.bean;

public class SettlementItem {

    /**
     * 每日结算金额
     */
    public double settlement_amount;
    /**
     * 结算范围开始日期
     */
    public long start_date;
    /**
     * 结算范围结束日期
     */
    public long end_date;
    /**
     * 每日结算日期
     */
    public long create_time;
    /**
     * 订单数量
     */
    public int settlement_count;
}
