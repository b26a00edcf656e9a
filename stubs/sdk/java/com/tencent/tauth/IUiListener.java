// Stand-in for the QQ Connect SDK's com.tencent.tauth.IUiListener (the QQ SDK is not served by any
// registry here): the callback of Tencent.login, with only the methods QqUtils implements.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
