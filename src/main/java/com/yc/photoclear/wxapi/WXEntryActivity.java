package com.yc.photoclear.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yc.basis.entity.LoginEventEntity;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.http.response.HttpCommon;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调页（SDK 约定的 包名.wxapi.WXEntryActivity）：授权成功用 code 登录，拒绝或取消发送登录失败事件。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same app id as WeChatPay, so handleIntent accepts its answers.
        api = WXAPIFactory.createWXAPI(this, BasisInfo.getWxId(), false);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest answer.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // An intent that is not a WeChat answer is not handled: nothing to wait for.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not handled here; the page just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a login answer is acted on: other answers (e.g. a mini program launch) also arrive here.
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The activity is gone by the time the answer comes: results reach screens as LoginEventEntity.
                HttpCommon.wxLogin(((SendAuth.Resp) resp).code, new BaseHttpListener() {
                    @Override
                    public void success(Object o) {
                    }

                    @Override
                    public void error(String msg) {
                    }
                });
            } else {
                // A denied or cancelled login still reaches the waiting screens as an event.
                EventBus.getDefault().post(new LoginEventEntity("0"));
            }
        }
        // Always finishes, because this page has no UI of its own.
        finish();
    }
}
