package com.dranevex.cpmerchant.bean;

/**
 * The adapter fills these with optDouble defaulting to 0, so missing amounts show as 0.
 */
public class SettlementDetailsItem {

    /**
     * 实际金额
     */
    public double amount;

    /**
     * 应收金额
     */
    public double amount_origin;

    /**
     * 扣除手续费
     */
    public double deduction;

    /**
     * 手机号
     */
    public String phone;
}
