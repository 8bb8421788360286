/*
 * Plain holder for a payment count and an amount total.
 */
package com.dranevex.cpmerchant.bean;

public class PaymentItemFirst {
    public int total_number;
    public double total_amount;

}
