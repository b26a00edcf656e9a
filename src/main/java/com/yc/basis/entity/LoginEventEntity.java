package com.yc.basis.entity;

/** 登录结果的 EventBus 事件："1" 成功，其它失败。 */
public class LoginEventEntity {
    /**
     * Compare with "1".equals(flag). Any other value, including null, is a failure.
     */
    public String flag;

    public LoginEventEntity(String flag) {
        this.flag = flag;
    }
}
