/*
 * Serializable holder for a pending-settlement summary: amount kept as a String, next and latest
 * settle times, a date range and two boolean flags. Its amount is text here, while SettlementItem
 * stores a double.
 */
package com.dranevex.cpmerchant.bean;

import java.io.Serializable;

public class SettlementItemFirst implements Serializable {

    /**
     * 下次结算日
     */
    public long expected_pay_time;

    /**
     * 待结算金额
     */
    public String amount;

    /**
     * 最新结算日期
     */
    public long settle_time;

    /**
     * 结算范围开始日期
     */
    public long start_date;

    /**
     * 结算范围结束日期
     */
    public long end_date;

    public boolean can_settle;

    /**
     * 是否已经结算过
     */
    public boolean settled;
}
