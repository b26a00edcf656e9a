/*
 * Data holder for the order-creation reply. It carries the order number and a nested Params object
 * with what the client needs to start payment. Params is flat: launch_type names the launch path,
 * and the other fields are grouped by the path they serve. Nothing here validates or converts
 * anything, so every getter returns the string exactly as Gson parsed it, or null when the key was
 * absent.
 */
package com.rallalio.mylibrary.bean.v2;

/** 下单结果：订单号和拉起支付所需的参数（字段名即服务端 JSON 的键）。 */
public class OrderCreateResponse {
    /**
     * The same key that OrderQueryResponse reports and that the order query sends as order_no.
     */
    private String order_no;
    /**
     * Null when the reply has no params object, so check it before reading any launch field.
     */
    private Params params;

    public String getOrder_no() {
        return order_no;
    }

    public Params getParams() {
        return params;
    }

    public static class Params {
        /** wx_app_pay | wx_miniprogram | wx_openlink | alipay_sdk | alipay_scheme */
        private String launch_type;
        // 微信 App 支付
        private String appid;
        private String partnerid;
        private String prepayid;
        /**
         * Unlike its neighbours this name is not snake_case, and the default Gson maps by field
         * name, so the JSON key must be exactly "packageValue".
         */
        private String packageValue;
        private String noncestr;
        /**
         * Kept as a string so it is passed on exactly as received, with no numeric parsing.
         */
        private String timestamp;
        private String sign;
        // 微信小程序 / 链接
        private String mini_program_id;
        private String mini_program_path;
        private String open_link;
        // 支付宝
        private String order_string;
        private String alipay_scheme;
        private String alipay_h5_url;

        public String getLaunch_type() {
            return launch_type;
        }

        public String getAppid() {
            return appid;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }

        public String getMini_program_id() {
            return mini_program_id;
        }

        public String getMini_program_path() {
            return mini_program_path;
        }

        public String getOpen_link() {
            return open_link;
        }

        public String getOrder_string() {
            return order_string;
        }

        public String getAlipay_scheme() {
            return alipay_scheme;
        }

        public String getAlipay_h5_url() {
            return alipay_h5_url;
        }
    }
}
