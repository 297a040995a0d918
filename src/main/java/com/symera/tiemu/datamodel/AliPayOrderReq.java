/*
 * Holds the parameters of one AliPay order request as public string fields tagged with
 * TiFieldAnnotation ids 1 to 16 in declaration order, plus unannotated fields for times, trade
 * status, user and product. It has no behavior beyond toString, and callers fill and read the
 * fields directly.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class AliPayOrderReq {
    @TiFieldAnnotation(id = 1)
    public String partner;
    @TiFieldAnnotation(id = 2)
    public String _input_charset;
    @TiFieldAnnotation(id = 3)
    public String sign_type;
    @TiFieldAnnotation(id = 4)
    public String sign;
    @TiFieldAnnotation(id = 5)
    public String notify_url;
    @TiFieldAnnotation(id = 6)
    public String out_trade_no;
    @TiFieldAnnotation(id = 7)
    public String subject;
    /**
     * The amount is kept as a string, so no numeric check or rounding happens here, and whatever
     * text is set is carried as is.
     */
    @TiFieldAnnotation(id = 8)
    public String total_fee;
    @TiFieldAnnotation(id = 9)
    public String seller_id;
    @TiFieldAnnotation(id = 10)
    public String payment_type; 
    @TiFieldAnnotation(id = 11)
    public String body;
    @TiFieldAnnotation(id = 12)
    public String show_url;
    @TiFieldAnnotation(id = 13)
    public String it_b_pay;
    @TiFieldAnnotation(id = 14)
    public String service;
    @TiFieldAnnotation(id = 15)
    public String rsa_private;
    @TiFieldAnnotation(id = 16)
    public String rsa_public;
    
    /**
     * Fields from here down carry no TiFieldAnnotation; the long fields default to 0 and the
     * strings to null until set.
     */
    public long inserttime;
    public long updatetime;
    public String trade_status;
    public long userid;
    public String targetunionid;
    public String productid;

    @Override
    public String toString() {
        return "AliPayOrderReq [partner=" + partner + ", _input_charset="
                + _input_charset + ", sign_type=" + sign_type + ", sign=" + sign
                + ", notify_url=" + notify_url + ", out_trade_no="
                + out_trade_no + ", subject=" + subject + ", total_fee="
                + total_fee + ", seller_id=" + seller_id + ", payment_type="
                + payment_type + ", body=" + body + ", show_url=" + show_url
                + ", it_b_pay=" + it_b_pay + ", service=" + service
                + ", rsa_private=" + rsa_private + ", rsa_public=" + rsa_public
                + ", inserttime=" + inserttime + ", updatetime=" + updatetime
                + ", trade_status=" + trade_status + ", userid=" + userid
                + ", targetunionid=" + targetunionid + ", productid="
                + productid + "]";
    }
    
}
