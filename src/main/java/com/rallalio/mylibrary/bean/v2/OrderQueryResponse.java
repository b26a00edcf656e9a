/*
 * Status reply for an order. A missing status or any value other than "paid" or "pending" makes
 * both checks false.
 */
package com.rallalio.mylibrary.bean.v2;

/** 订单状态：{"order_no":"..","status":"pending"|"paid"} */
public class OrderQueryResponse {
    private String order_no;
    private String status;

    public String getOrder_no() {
        return order_no;
    }

    /** 已支付 */
    public boolean isSettled() {
        return "paid".equals(status);
    }

    /** 待支付 */
    public boolean isPending() {
        return "pending".equals(status);
    }
}
