/*
 * One plan from the plans list; the prices stay strings exactly as received.
 */
package com.yc.basis.entity;

/** 会员套餐 */
public class VipEntity {
    public String id;
    public String name;
    /** 支付宝价格（元） */
    public String zfbMoney;
    /** 微信价格（元） */
    public String wxMoney;
}
