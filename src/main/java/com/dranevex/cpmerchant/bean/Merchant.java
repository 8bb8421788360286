/*
 * Serializable holder of a merchant's id, secret, token, phone number, account number and short
 * name.
 */
package com.dranevex.cpmerchant.bean;

import java.io.Serializable;

public class Merchant implements Serializable{

    public long merchant_id;
    public String merchant_secret;
    public String merchant_token;
    public String cellphone;
    public String merchant_account_no;
    public String short_name;

}
