/*
 * Receives the WeChat SDK callbacks for this activity, hands each result to the callback held by
 * the ShareWrapper singleton, and then closes. onCreate reuses the IWXAPI stored in ShareWrapper,
 * or builds and registers one from the SHARE_WECHAT_APPID manifest meta-data and stores it back.
 * handleIntent then dispatches the launching intent to onReq or onResp, and onNewIntent repeats
 * that dispatch with the stored object. Both handlers call finish after forwarding.
 */
package com.syritec.werewolfbattle.aligames.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calnelor.platform.ShareWrapper;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The singleton holds the IWXAPI across launches, so creation and registration only run
        // while it is still unset.
        IWXAPI api = (IWXAPI)ShareWrapper.getInstance().getWechatObject();
        if(api == null) {
            try {
                Context context = getApplicationContext();
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String appId = ai.metaData.getString("SHARE_WECHAT_APPID");
                // A missing or empty app id leaves api null, so the intent below is not
                // dispatched.
                if (!(appId == null || appId.isEmpty())) {
                    api = WXAPIFactory.createWXAPI(WXEntryActivity.this, appId, false);
                    api.registerApp(appId);
                    // Storing the object lets onNewIntent and later launches reuse it without
                    // reading the meta-data again.
                    ShareWrapper.getInstance().setWechatObject(api);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if(api != null) {
            // handleIntent reads the WeChat payload and calls back into onReq or onResp on this
            // handler.
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        IWXAPI api = (IWXAPI) ShareWrapper.getInstance().getWechatObject();
        if(api != null){
            api.handleIntent(intent, this);
        }
    }

    // 微信发送的请求将回调到onReq方法
    @Override
    public void onReq(BaseReq req) {
        ShareWrapper.getInstance().getSharedCallBack().onWechatReq(req);
        finish();
    }

    // 如果调用sendReq返回true，将收到结果回调
    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "resp = "+resp.toString());
        Log.d(TAG, "type = "+resp.getType());
        // Share results go straight to the callback; every other response is an auth result, logged
        // and then handed to the callback too.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            ShareWrapper.getInstance().getSharedCallBack().onWechatResp(resp);
            finish();
            return;
        }
        // errCode is only logged here; every branch breaks and falls through to the same
        // forwarding call below.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.d(TAG, "OK");
                // 用户同意
                SendAuth.Resp result = ((SendAuth.Resp)resp);
                if (result!=null) Log.d(TAG,"wechat code received");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 用户取消
                Log.d(TAG, "USER_CANCEL");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 用户拒绝授权
                Log.d(TAG, "AUTH_DENIED");
                break;
            default:
                Log.d(TAG, "AUTH_ERROR " + resp.errCode);
                break;
        }
        // The callback gets cancelled, denied and failed results as well, so it must check errCode
        // itself.
        ShareWrapper.getInstance().getSharedCallBack().onWechatResp(resp);
        finish();
    }

}
