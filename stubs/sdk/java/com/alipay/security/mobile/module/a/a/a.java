// Stand-in for the Alipay security module's internal string helper com.alipay.security.mobile.module.a.a.a,
// which the served Alipay SDK (alipaysdk-android) does not contain. The real one decodes hidden
// strings; this one decodes nothing: it hands back the given string's UTF-8 bytes.
package com.alipay.security.mobile.module.a.a;

import java.nio.charset.StandardCharsets;

public class a {
    public static byte[] a(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
