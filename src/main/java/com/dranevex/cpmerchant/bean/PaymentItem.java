/*
 * Plain holder for one payment's amount, order number, phone and time value.
 */
package com.dranevex.cpmerchant.bean;

public class PaymentItem {

    public double amount;
    public String order_no;
    public String phone;
    public long time;
}
