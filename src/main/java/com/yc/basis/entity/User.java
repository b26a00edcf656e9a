package com.yc.basis.entity;

/** 用户信息，与服务端的用户 JSON 同名字段。 */
public class User {
    /**
     * A key missing from the JSON leaves its field null, or 0 for time.
     */
    public String id;
    public String name;
    /** 头像地址 */
    public String photo;
    /** 会员套餐 id，非会员为空 */
    public String vipId;
    /** 会员到期时间（毫秒） */
    public long time;
}
